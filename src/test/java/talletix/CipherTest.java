/*
 * Checks the ciphers against fixed expected outputs and against each other: RC4, DES in ECB and
 * CBC form, triple DES, raw RSA and its PKCS #1 padding, Diffie-Hellman and the random sources.
 * The RSA tests use KeyTest's private key file, whose modulus is 128 bytes.
 */
package talletix;

import static org.junit.Assert.*;

import java.math.BigInteger;

import org.junit.Test;

public class CipherTest {
    static byte[] hex(String s) { return Utils.fromHexString(s); }
    static String hex(byte[] b) { return Utils.toHexString(b).toLowerCase(); }

    /**
     * Keys the cipher from hex and returns the same object, so a test can build and key it in one
     * expression.
     */
    static <C extends SymmetricCipher> C keyed(C c, String key) {
        c.setKey(new SymmetricKey(hex(key)));
        return c;
    }

    @Test
    public void rc4() throws Exception {
        RC4 rc4 = new RC4();
        rc4.setKey(new SymmetricKey("Key".getBytes()));
        byte[] out = rc4.encrypt("Plaintext".getBytes());
        assertEquals("bbf316e8d940af0ad3", hex(out));
        RC4 back = new RC4();
        back.setKey(new SymmetricKey("Key".getBytes()));
        assertEquals("Plaintext", new String(back.decrypt(out)));
    }

    @Test
    public void desBlock() throws Exception {
        DES des = keyed(new DES(), "133457799bbcdff1");
        assertEquals("85e813540f0ab405", hex(des.encrypt(hex("0123456789abcdef"))));
        assertEquals("0123456789abcdef", hex(des.decrypt(hex("85e813540f0ab405"))));
        // Seven bytes is not a whole DES block, so the inherited length check throws.
        try {
            des.encrypt(new byte[7]);
            fail("partial block accepted");
        } catch (CipherException e) { }
        // The platform refuses a 5-byte key inside initialize, and setKey turns that failure into
        // IllegalArgumentException.
        try {
            des.setKey(new SymmetricKey(new byte[5]));
            fail("short key taken");
        } catch (IllegalArgumentException e) { }
    }

    /** DES(1) chains from its IV and carries the chaining from call to call, as CipherCBC does. */
    @Test
    public void desCbcCarriesChaining() throws Exception {
        String plain = "0123456789abcdef0123456789abcdef", cipher = "f02b595eb219ab97e6db189e19af7792";
        DES cbc = keyed(new DES(1), "133457799bbcdff1");
        cbc.setIV(hex("1234567890abcdef"));
        byte[] out = new byte[16];
        // Two separate 8-byte calls must equal the one-call CipherCBC result below, which shows
        // that the chain carries over between calls.
        cbc.encrypt(hex(plain), 0, 8, out, 0);
        cbc.encrypt(hex(plain), 8, 8, out, 8);
        assertEquals(cipher, hex(out));

        CipherCBC wrapped = new CipherCBC(new DES(), hex("1234567890abcdef"));
        wrapped.setKey(new SymmetricKey(hex("133457799bbcdff1")));
        assertEquals(cipher, hex(wrapped.encrypt(hex(plain))));
        // After encrypting, the wrapper's iv holds the last ciphertext block, so it must be reset
        // before the same message is decrypted.
        wrapped.setIV(hex("1234567890abcdef"));
        assertEquals(plain, hex(wrapped.decrypt(hex(cipher))));

        DES back = keyed(new DES(1), "133457799bbcdff1");
        back.setIV(hex("1234567890abcdef"));
        assertEquals(plain, hex(back.decrypt(hex(cipher))));
    }

    @Test
    public void tripleDes() throws Exception {
        DES_EDE ede = keyed(new DES_EDE(), "0123456789abcdef23456789abcdef01456789abcdef0123");
        ede.setIV(new byte[8]);
        byte[] out = ede.encrypt("The qufck brown fox jump".getBytes());
        assertEquals("a826fd8ce53b855f854b649a0a3903c970d563820afe8b35", hex(out));
        // setIV rebuilds both platform ciphers, so decryption starts its chain from the IV again.
        ede.setIV(new byte[8]);
        assertEquals("The qufck brown fox jump", new String(ede.decrypt(out)));
    }

    static RSAPrivateKey key() throws Exception {
        return new RSAPrivateKey(KeyTest.RSA_KEY);
    }

    @Test
    public void rawRsaUndoesItself() throws Exception {
        RSAPrivateKey priv = key();
        BigInteger m = new BigInteger("123456789");
        // The public key and then the private key must give the number back, and the test also
        // checks that the value changed in between.
        BigInteger c = new RSA(priv.getPublicKey()).performOp(m);
        assertNotEquals(m, c);
        assertEquals(m, new RSA(priv).performOp(c));
    }

    @Test
    public void pkcs1BothPaddings() throws Exception {
        RSAPrivateKey priv = key();
        RSApkcs1 encrypt = new RSApkcs1();
        // Sets the padding source; the size argument is ignored.
        encrypt.initialize(new SpinnerRandomBitsSource(), 0);
        encrypt.setEncryptionKey(priv.getPublicKey());
        byte[] c = encrypt.encrypt("secret".getBytes());
        assertEquals(128, c.length);
        RSApkcs1 decrypt = new RSApkcs1();
        decrypt.setDecryptionKey(priv);
        assertEquals("secret", new String(decrypt.decrypt(c)));
        byte[] raw = new byte[128];
        // decryptOp is raw RSA without unpadding, so index 1 still shows block type 2.
        decrypt.decryptOp(c, 0, raw, 0);
        assertEquals(2, raw[1]);

        RSApkcs1 sign = new RSApkcs1();
        // A private encryption key gives type 1 padding, which needs no random source.
        sign.setEncryptionKey(priv);
        byte[] s = sign.encrypt("digest".getBytes());
        RSApkcs1 verify = new RSApkcs1();
        verify.setDecryptionKey(priv.getPublicKey());
        assertEquals("digest", new String(verify.decrypt(s)));
        verify.decryptOp(s, 0, raw, 0);
        assertEquals("0001ffffffff", hex(raw).substring(0, 12));
    }

    @Test
    public void pkcs1RefusesBadPaddingAndLongData() throws Exception {
        RSAPrivateKey priv = key();
        RSApkcs1 raw = new RSApkcs1();
        raw.setEncryptionKey(priv.getPublicKey());
        byte[] block = new byte[128];
        block[1] = 3;  // no such block type
        // Indices 2 to 99 are non-zero and index 100 onwards is zero, so the scan finds a
        // separator at 100 and only the block type makes decrypt throw.
        java.util.Arrays.fill(block, 2, 100, (byte) 1);
        byte[] c = new byte[128];
        raw.encryptOp(block, 0, c, 0);
        RSApkcs1 decrypt = new RSApkcs1();
        decrypt.setDecryptionKey(priv);
        try {
            decrypt.decrypt(c);
            fail("bad padding accepted");
        } catch (CipherException e) { }
        try {
            // 118 bytes exceed the 117 that a 128-byte modulus leaves after eleven bytes of
            // padding.
            raw.encrypt(new byte[118]);
            fail("data longer than the padding allows");
        } catch (CipherException e) { }
    }

    @Test
    public void diffieHellmanAgrees() {
        // Both sides share p and g, and each draws its own secret, so the public values differ
        // while the agreed keys match.
        BigInteger p = new talletix.SSL.SSLParams().getDHModulus(), g = BigInteger.valueOf(4);
        DiffieHellman a = new DiffieHellman(p, g, new SpinnerRandomBitsSource());
        DiffieHellman b = new DiffieHellman(p, g, new SpinnerRandomBitsSource());
        assertNotEquals(a.myValue(), b.myValue());
        assertEquals(a.getKey(b.myValue()), b.getKey(a.myValue()));
    }

    /** Output blocks are MD5(pool || count), pool being MD5(old pool || seed). */
    @Test
    public void md5RandomBitsFollowTheSeeds() {
        MD5RandomBitsSource a = new MD5RandomBitsSource(), b = new MD5RandomBitsSource();
        a.seed("seed".getBytes());
        b.seed("seed".getBytes());
        // 40 bytes take two full 16-byte blocks and part of a third; the loop below checks the
        // first two.
        byte[] first = a.randomBytes(new byte[40]);
        assertArrayEquals(first, b.randomBytes(new byte[40]));

        MD5 md = new MD5();
        // The pool is rebuilt as MD5 of sixteen zero bytes followed by the seed.
        md.computeDigest((new String(new byte[16]) + "seed").getBytes());
        byte[] pool = md.digestBits.clone();
        for (long count = 0; count < 2; count++) {
            md.init();
            md.update(pool);
            // update(long) adds the block counter: 0 for the first block, 1 for the second.
            md.update(count);
            md.computeCurrent();
            assertEquals(hex(md.digestBits), hex(java.util.Arrays.copyOfRange(first, (int) count * 16, (int) count * 16 + 16)));
        }
        MD5RandomBitsSource c = new MD5RandomBitsSource();
        c.seed("other".getBytes());
        assertFalse(java.util.Arrays.equals(first, c.randomBytes(new byte[40])));
    }

    @Test
    public void spinnerGivesFreshBytes() {
        RandomBitsSource s = new SpinnerRandomBitsSource();
        // Two successive draws from one source must differ, with no seeding at all.
        assertFalse(java.util.Arrays.equals(s.randomBytes(new byte[16]), s.randomBytes(new byte[16])));
    }
}
