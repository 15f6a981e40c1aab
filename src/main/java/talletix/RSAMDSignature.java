/*
 * Creates and checks PKCS#1 v1.5 RSA signatures over the inherited document. Signing hashes the
 * document with MD5, wraps the digest in a DER DigestInfo naming its algorithm, and encrypts that
 * with the private key through an RSApkcs1 cipher. Verification decrypts signatureBytes with the
 * public key, parses the DigestInfo, picks MD2, MD5 or SHA from its identifier, and compares a
 * fresh digest of the document. The constructor used decides which half works: sign needs the
 * private key, and verify needs the public key plus signatureBytes and document.
 */
package talletix;

import talletix.ASN1.ASN1Header;
import talletix.ASN1.ASN1Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * RSA MDx signature object defined using PKCS#1 v1.5 padding scheme.
 */
public class RSAMDSignature extends Signature {
    /**
     * RSA public key.
     */
    protected RSAPublicKey publicKey;

    /**
     * RSA private key.
     */
    protected RSAPrivateKey privateKey;

    /**
     * Create a new empty RSA signature class.
     */
    public RSAMDSignature() { }

    /**
     * Create a new RSA signature class with the specified public key.
     * The signature verification function is initialized.
     */
    public RSAMDSignature(RSAPublicKey publicKey) {
        this();
        this.publicKey = publicKey;
        try {
            cipher = new RSApkcs1();
        } catch(CoderException e) { }
        // Only the decryption side is keyed, so this instance can verify but not sign.
        cipher.setDecryptionKey(this.publicKey);
    }

    /**
     * Create a new RSA signature class with the specified public/private keys.
     * Both the signature and the signature verification functions are initiali-
     * zed.
     */
    public RSAMDSignature(RSAPublicKey publicKey, RSAPrivateKey privateKey) {
        this();
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        try {
            cipher = new RSApkcs1();
        } catch(CoderException e) { }
        // The private key goes in the encryption slot and the public key in the decryption slot,
        // so encrypt produces a signature and decrypt recovers the DigestInfo.
        cipher.setEncryptionKey(this.privateKey);
        cipher.setDecryptionKey(this.publicKey);
    }

    /**
     * Create a new RSA signature class with the specified public/private keys
     * and binary data to be signed, then call {@link #sign()}.
     * Both the signature and the signature verification functions are initiali-
     * zed.
     */
    public RSAMDSignature(RSAPublicKey publicKey, RSAPrivateKey privateKey,
                          byte[] data) throws CipherException {
        this(publicKey, privateKey);
        // document must be set before sign, which reads it; the result is also kept in
        // signatureBytes.
        this.document = data; sign();
    }

    /**
     * Create an RSA MDx signature class with the specified certificate, binary
     * data to be signed and the generated signature.
     * The certificate holder is used as the signer of the data, the public key
     * to initialize the signature verification function, and the signature is
     * used as received.
     * Signature verification can be performed with {@link #verify()}.
     */
    public RSAMDSignature(X509 certificate, byte[] signature, byte[] data) {
        // A certificate whose key is not an RSAPublicKey fails this cast with ClassCastException.
        this((RSAPublicKey)certificate.key);
        this.signer = certificate.holder;
        this.signatureBytes = signature; this.document = data;
    }

    public String algName() { return "RSA_with_MD"; }

    /**
     * Sign the document: its MD5 digest in a PKCS#1 DigestInfo, encrypted
     * under the private key.
     */
    public byte[] sign() throws CipherException {
        try {
            MD5 md = new MD5();
            md.update(document);
            md.computeCurrent();
            int[] md5ID = {1, 2, 840, 113549, 2, 5};
            // Header lengths come first because each DER header states the size of what follows
            // it. The algorithm SEQUENCE holds the OID and a NULL, and the outer SEQUENCE holds
            // that plus the OCTET STRING with the digest.
            ASN1Header headerOID = ASN1Utils.objectIDHeader(md5ID);
            ASN1Header headerAlg = ASN1Utils.structHeader(headerOID.totalLength()
                                   + ASN1Utils.nullHeader().totalLength());
            ASN1Header headerDigest = ASN1Utils.octetStringHeader(md.digestBits);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            ASN1Utils.structHeader(headerAlg.totalLength()
                                   + headerDigest.totalLength()).output(os);
            // Writes follow the nesting, matching the precomputed lengths: outer header, algorithm
            // SEQUENCE, OID header and arcs, NULL, digest header, then the digest bytes.
            headerAlg.output(os);
            headerOID.output(os);
            ASN1Utils.outputASN1ObjectID(md5ID, os);
            ASN1Utils.nullHeader().output(os);
            headerDigest.output(os);
            os.write(md.digestBits);
            signatureBytes = cipher.encrypt(os.toByteArray());
            return signatureBytes;
        }
        catch(IOException e) {
            throw new CipherException(e.toString());
        }
    }

    /**
     * Verify an RSA MDX signature.
     */
    public boolean verify() throws AuthenticationException, CipherException {
        try {
            // Fields are read in the order sign writes them; the element after the OID, the
            // algorithm parameters, is skipped without checking its type.
            ByteArrayInputStream is = new ByteArrayInputStream(cipher.decrypt(signatureBytes));
            ASN1Header header = new ASN1Header();
            header.input(is);  // DigestInfo
            header.input(is);  // AlgorithmIdentifier
            header.input(is);  // OBJECT IDENTIFIER
            int oid[] = ASN1Utils.inputASN1ObjectID(header, is);
            header.input(is);
            header.skipBody(is);
            header.input(is);
            byte signedDigest[] = header.readBody(is);
            MessageDigest md;
            // Accepted identifiers are rsaID followed by 2 and then 2 for MD2 or 5 for MD5, or
            // oiwAlgID followed by 26 for SHA. Any other length or arc throws, so verify accepts
            // more digests than the MD5 that sign produces.
            if(ASN1Utils.isPrefix(ASN1Utils.rsaID, oid)) {
                if(oid.length != ASN1Utils.rsaID.length+2)
                    throw new CipherException("Unknown digest algorithm");
                if(oid[ASN1Utils.rsaID.length] != 2)
                    throw new CipherException("Unknown digest algorithm");
                switch(oid[ASN1Utils.rsaID.length+1]) {
                    case 2:
                        md = new MD2();
                        break;
                    case 5:
                        md = new MD5();
                        break;
                    default:
                        throw new CipherException("Unsupported MD" +
                                                               oid[oid.length-1]);
                }
            }
            else if(ASN1Utils.isPrefix(ASN1Utils.oiwAlgID, oid)) {
                if(oid.length != ASN1Utils.oiwAlgID.length+1)
                    throw new CipherException("Unknown digest algorithm");
                switch(oid[ASN1Utils.oiwAlgID.length]) {
                    case 26: md = new SHA(); break;
                    default:
                        throw new CipherException("Unknown digest algorithm");
                }
            }
            else
                throw new CipherException("Unknown digest algorithm");

            // check if digests match
            md.update(document);         // processed document
            md.computeCurrent();
            // A digest mismatch returns false rather than throwing.
            return md.isEqual(signedDigest);
        }
        catch(IOException e) {
            throw new CipherException(e.toString());
        }
    }
}
