/*
 * Password-based encryption: a DES key and IV are derived by hashing the password followed by the
 * salt, then rehashing the digest count-1 more times with MD5 or MD2. The data is padded with n
 * bytes, each of value n, and then DES-CBC encrypted. encrypt and decrypt derive the key the same
 * way from the shared passwd, salt, count and mode fields, so both sides must set these
 * identically before either call. output, input and length handle only the salt and count, as an
 * ASN.1 SEQUENCE of an OCTET STRING and an INTEGER; the password is not written. setMode(int[])
 * and getModeID map the mode to and from an object identifier whose last arc is 1 or 3.
 */
package talletix;

import talletix.ASN1.ASN1Header;
import talletix.ASN1.ASN1Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * PKCS5 encryption function providing DES-CBC encryption with an
 * initialization vector derived from the password and salt.
 */
public class PKCS5 implements Streamable {
    /**
     * Mode using MD2 for key derivation and DES for encryption.
     */
    public static final int MD2_DES = 0;

    /**
     * Mode using MD5 for key derivation and DES for encryption.
     */
    public static final int MD5_DES = 1;

    /**
     * Password to use when encrypting/decrypting.
     */
    protected byte[] passwd;

    /**
     * Salt parameter.
     */
    protected byte[] salt;

    /**
     * Iteration count.
     */
    protected int count;

    /**
     * Mode: either {@link #MD2_DES} or {@link #MD5_DES}.
     */
    protected int mode;

    /**
     * Creates an uninitialized PKCS5 function.
     */
    public PKCS5() {
        // Only the mode gets a default here; passwd and salt stay null and count stays zero, so
        // they must be set through the setters before encrypt or decrypt.
        mode = MD5_DES;
    }

    /**
     * Create a new PKCS5 function with the specified parameters.
     * @param passwd Password to use when performing encryption/decryption.
     * @param salt Salt to be added before encryption/decryption
     * @param count Number of iterations of the message digest
     * @param mode Determines whether MD2 or MD5 are used as message digest.
     */
    public PKCS5(byte[] passwd, byte[] salt, int count, int mode) {
        this.passwd = passwd;
        this.salt = salt;
        this.count = count;
        this.mode = mode;
    }

    /**
     * Create a new PKCS5 function with the specified parameters, using MD5.
     * @param passwd Password to use when performing encryption/decryption.
     * @param salt Salt to be added before encryption/decryption
     * @param count Number of iterations of the message digest
     */
    public PKCS5(byte[] passwd, byte[] salt, int count) {
        this(passwd, salt, count, MD5_DES);
    }

    /**
     * Encrypt a block of data.
     */
    public byte[] encrypt(byte[] data) {
        // Any mode value other than MD5_DES selects MD2, including unsupported numbers.
        MessageDigest messageDigest = (mode == MD5_DES)?
            new MD5() : new MD2();
        messageDigest.update(passwd);       // append passwd
        messageDigest.update(salt);          // append salt
        // Count is the total number of digest passes: count 1 uses this first digest as is, count
        // 3 hashes it twice more, and zero or negative counts behave like 1 because the loop body
        // does not run.
        messageDigest.computeCurrent();         // digest result

        // take the original digest result
        byte[] digBits = messageDigest.digestBits;

        // reiterate count -1 times
        for(int i = 0; i < count - 1; i++) {
            // Each later pass digests only the previous result, not the password or salt again.
            messageDigest.init();   // reinit MD
            messageDigest.update(digBits);   // MD(:digest_result:)
            messageDigest.computeCurrent();             // digest result (again)
            digBits = messageDigest.digestBits; // copy result (again) to digBits
        }
        // now, digBits contains derived key and iv

        byte[] derivedKey = new byte[8];  // length is 8
        byte[] iv = new byte[8];          // length is 8

        // copy digBits into derivedKey and iv
        System.arraycopy(digBits, 0, derivedKey, 0, 8);
        // The 16-byte MD5 or MD2 digest is split in half: bytes 0 to 7 become the DES key and
        // bytes 8 to 15 the CBC IV.
        System.arraycopy(digBits, 8, iv, 0, 8);

        // pad string
        byte[] pad = new byte[8 - data.length % 8];
        // Padding is always added, from 1 to 8 bytes, each holding the pad length: 13 data bytes
        // get three bytes of value 3 for 16 in total, while 16 data bytes get a full block of
        // eight 8s for 24. This lets decrypt always read the pad length from the last byte.
        Utils.setArray(pad, (byte)pad.length);
        byte[] encrypted = new byte[data.length + pad.length];
        System.arraycopy(data, 0, encrypted, 0, data.length);
        System.arraycopy(pad, 0, encrypted, data.length, pad.length);   // padded plaintext

        try {
            // A new CipherCBC is built on each call with the derived IV, so no chaining state
            // carries over between calls.
            CipherCBC pcipher = new CipherCBC(new DES(), iv);
            pcipher.setKey(new SymmetricKey(derivedKey, "DES-CBC"));
            return pcipher.encrypt(encrypted);
        }
        catch(CoderException e) { }
        // If the cipher throws CoderException, the exception is discarded and an empty array is
        // returned.
        return new byte[0];
    }

    /**
     * Decrypt a block of data.
     */
    public byte[] decrypt(byte[] data) throws CipherException {
        // Output from encrypt is always a whole number of 8-byte DES blocks, so any other length
        // is rejected before key derivation starts.
        if(data.length % 8 != 0)
            throw new CipherException("Data length "+data.length+" is not a multiple of 8");
        byte[] decrypted;
        // Key and IV derivation repeats encrypt's steps exactly, and changing one without the
        // other breaks round trips.
        MessageDigest messageDigest = (mode == MD5_DES)?
            new MD5() : new MD2();
        messageDigest.update(passwd);                           // append passwd
        messageDigest.update(salt);                              // append salt
        messageDigest.computeCurrent();                     // result changes here

        // take the original digest result
        byte[] digBits = messageDigest.digestBits;

        // reiterate count-1 times
        for(int i = 0; i < count - 1; i++) {
            // do MD
            messageDigest.init();                        // reinit MD
            messageDigest.update(digBits);           // MD updated
            messageDigest.computeCurrent();
            digBits = messageDigest.digestBits;
        }
        // now, digBits contains derived secret key and iv
        byte[] derivedKey = new byte[8];       // length is 8
        byte[] iv = new byte[8];               // length is 8

        // copy digBits into derivedKey and iv
        System.arraycopy(digBits, 0, derivedKey, 0, 8);
        System.arraycopy(digBits, 8, iv, 0, 8);
        try {
            CipherCBC pcipher = new CipherCBC(new DES(), iv);
            pcipher.setKey(new SymmetricKey(derivedKey, "DES-CBC"));
            decrypted = pcipher.decrypt(data);
        }
        catch(CoderException e) {
            decrypted = new byte[0];
        }

        // The last plaintext byte gives the pad length, which must be 1 to 8, and each of the last
        // padLength bytes must equal it; for example, a block ending in 03 03 03 yields the data
        // with those three bytes removed.
        int padLength = decrypted[decrypted.length - 1] & 0xFF;
        if(padLength < 1 || padLength > 8)
            throw new CipherException("Invalid padding length "+
                                                     padLength);
        for(int i = decrypted.length - padLength; i < decrypted.length; i++) {
            if(decrypted[i] != padLength)
                throw new CipherException("Invalid padding string");
        }
        byte[] realDecryptString = new byte[decrypted.length - padLength];
        System.arraycopy(decrypted, 0, realDecryptString, 0,
                         realDecryptString.length);
        return realDecryptString;
    }

    /**
     * Return the encrypted length of a block of data with the specified length.
     * @param length Length of the unencrypted data.
     */
    public int encryptedLength(int length) {
        // Matches encrypt's padding: length 13 gives 13 + 8 - 5 = 16, length 16 gives 24, and
        // length 0 gives one full pad block of 8.
        return length + 8 - (length % 8);
    }

    /**
     * Set the PKCS5 mode: one of {@link #MD2_DES} or {@link #MD5_DES}.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Get the PKCS5 mode: {@link #MD2_DES} or {@link #MD5_DES}, or some other
     * number if an unsupported mode was specified.
     */
    public int getMode() {
        return mode;
    }

    /**
     * Set the password to be used for encryption or decryption.
     * @param passwd Vector of octets
     */
    public void setPassword(byte[] passwd) {
        this.passwd = passwd;
    }

    /**
     * Set the password from a string.
     */
    public void setPassword(String password) {
        this.passwd = password.getBytes();
    }

    /**
     * Get the password.
     */
    public byte[] getPassword() {
        return passwd;
    }

    /**
     * Set the salt to be used for encryption or decryption.
     * @param salt Salt vector of octets
     */
    public void setSalt(byte[] salt) {
        this.salt = salt;
    }

    /**
     * Get the salt vector.
     */
    public byte[] getSalt() {
        return salt;
    }

    /**
     * Set the iteration count.
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Get the iteration count.
     */
    public int getCount() {
        return count;
    }

    /**
     * Set the object identifier for the PKCS5 mode.
     */
    public void setMode(int[] id) throws CipherException {
        // The identifier must start with ASN1Utils.pkcsID, continue with arc 5, and then have 1
        // for MD2_DES or 3 for MD5_DES. Every rejection throws before mode is assigned, so a
        // rejected identifier leaves the previous mode in place.
        if(!ASN1Utils.isPrefix(ASN1Utils.pkcsID, id))
            throw new CipherException("Unknown PKCS5 algorithm");
        if(id[ASN1Utils.pkcsID.length] != 5)
            throw new CipherException("Unknown PKCS5 algorithm");
        switch(id[ASN1Utils.pkcsID.length + 1]) {
            case 1: mode = MD2_DES; break;
            case 3: mode = MD5_DES; break;
            default:
                throw new CipherException("Unknown PKCS5 algorithm");
        }
    }

    /**
     * Get the OID of the PKCS5 mode.
     */
    public int[] getModeID() {
        // A new array is built on each call, so callers may modify it. Its last arc stays 1 unless
        // the mode is MD5_DES, so an unsupported mode number reports the MD2 identifier.
        int id[] = {1, 2, 840, 113549, 1, 5, 1};
        if(mode == MD5_DES)
            id[id.length - 1] = 3;
        return id;
    }

    /**
     * Output the salt and count.
     */
    public void output(OutputStream os) throws IOException {
        ASN1Header headerSalt = ASN1Utils.octetStringHeader(salt);
        ASN1Header headerCount = ASN1Utils.integerHeader(count);
        // The outer SEQUENCE length is the sum of the two inner elements' total sizes, so all
        // headers are computed before anything is written.
        int paramLength = headerSalt.totalLength()
                        + headerCount.totalLength();
        ASN1Header headerParam = ASN1Utils.structHeader(paramLength);
        headerParam.output(os);
        headerSalt.output(os);
        os.write(salt);
        headerCount.output(os);
        ASN1Utils.outputASN1Integer(BigInteger.valueOf(count), os);
    }
    /**
     * Input the salt and count.
     */
    public void input(InputStream is) throws IOException {
        // Elements are read in the order output writes them, reusing one header object; the outer
        // SEQUENCE header is consumed but its length is not compared with what follows.
        ASN1Header header = new ASN1Header();
        header.input(is);     // PBEParameter (SEQUENCE)

        header.input(is);
        salt = ASN1Utils.inputASN1OctetString(header, is);
        header.input(is);
        count = ASN1Utils.inputASN1Integer(header, is).intValue();
    }
    /**
     * Return the size of the output representation of the salt and count.
     */
    public int length() {
        // Repeats output's header computation without writing, and returns the outer header's
        // totalLength as the full encoded size.
        ASN1Header headerSalt = ASN1Utils.octetStringHeader(salt);
        ASN1Header headerCount = ASN1Utils.integerHeader(count);
        int paramLength = headerSalt.totalLength()
                        + headerCount.totalLength();
        ASN1Header headerParam = ASN1Utils.structHeader(paramLength);
        return headerParam.totalLength();
    }
}
