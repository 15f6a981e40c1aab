/*
 * Exercises key storage and signatures with fixed key and certificate files under
 * src/test/resources. It covers RSA keys in DER, password-protected PKCS #8 keys through PKCS5 in
 * both digest modes, and symmetric key round trips. RSA and DSA signatures are checked against the
 * platform's java.security.Signature.
 */
package talletix;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.RSAPrivateKeySpec;

import org.junit.Test;

public class KeyTest {
    static final File RSA_KEY = new File("src/test/resources/rsa.key");

    /**
     * A fixed seed makes the source give the same bytes on every run.
     */
    static MD5RandomBitsSource seeded() {
        MD5RandomBitsSource r = new MD5RandomBitsSource();
        r.seed("fixed".getBytes());
        return r;
    }

    @Test
    public void rsaKeysInPkcs1Der() throws Exception {
        byte[] der = Files.readAllBytes(RSA_KEY.toPath());
        RSAPrivateKey priv = new RSAPrivateKey(RSA_KEY);
        // getEncoded must reproduce the file byte for byte, so reading the key keeps its whole DER
        // form.
        assertArrayEquals(der, priv.getEncoded());
        assertEquals(der.length, priv.length());
        assertEquals(128, priv.modulusLength());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // save and then initialize must round-trip through a stream to the same DER bytes.
        priv.save(out);
        RSAPrivateKey again = new RSAPrivateKey();
        again.initialize(new ByteArrayInputStream(out.toByteArray()));
        assertArrayEquals(der, again.getEncoded());

        RSAPublicKey pub = priv.getPublicKey();
        RSAPublicKey decoded = new RSAPublicKey(pub.getEncoded());
        assertEquals(priv.getModulus(), decoded.getModulus());
        assertEquals(java.math.BigInteger.valueOf(65537), decoded.getExponent());
        assertTrue(decoded.isPublic());
        try {
            // A lone 0x30 opens a DER sequence and gives no length, so reading must fail with
            // KeyManagementException.
            new RSAPublicKey().initialize(new ByteArrayInputStream(new byte[] {0x30}));
            fail("truncated key read");
        } catch (KeyManagementException e) { }
    }

    static void pkcs8RoundTrip(int mode) throws Exception {
        RSAPrivateKeyPKCS8 key = new RSAPrivateKeyPKCS8(new RSAPrivateKey(RSA_KEY), seeded());
        // setMode picks the digest under test, and output must write exactly length() bytes.
        key.pkcs5.setMode(mode);
        key.setPassword("secret");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        key.output(out);
        assertEquals(key.length(), out.size());
        File f = File.createTempFile("key", ".p8");
        f.deleteOnExit();
        Files.write(f.toPath(), out.toByteArray());

        // Reading back with the same password must recover both the mode and the original DER key.
        RSAPrivateKeyPKCS8 read = new RSAPrivateKeyPKCS8("secret", f);
        assertEquals(mode, read.pkcs5.getMode());
        assertArrayEquals(Files.readAllBytes(RSA_KEY.toPath()), read.getKey().getEncoded());
        try {
            // A wrong password must fail with an IOException instead of returning a key.
            new RSAPrivateKeyPKCS8("wrong", f);
            fail("wrong password accepted");
        } catch (IOException e) { }
    }

    @Test
    public void passwordProtectedKeyWithMd5() throws Exception {
        pkcs8RoundTrip(PKCS5.MD5_DES);
    }

    @Test
    public void passwordProtectedKeyWithMd2() throws Exception {
        pkcs8RoundTrip(PKCS5.MD2_DES);
    }

    @Test
    public void pkcs5RefusesBadCiphertext() throws Exception {
        PKCS5 p = new PKCS5("pw".getBytes(), new byte[8], 5);
        // Four bytes come back as one 8-byte block, so encrypt pads to whole blocks and decrypt
        // strips the padding.
        byte[] c = p.encrypt("data".getBytes());
        assertEquals(8, c.length);
        assertEquals("data", new String(p.decrypt(c)));
        try {
            p.decrypt(new byte[7]);
            fail("partial block accepted");
        } catch (CipherException e) { }
        try {
            // An identifier that setMode does not know must be refused with CipherException.
            p.setMode(new int[] {1, 2, 840, 113549, 1, 5, 10});
            fail("unknown mode accepted");
        } catch (CipherException e) { }
    }

    @Test
    public void symmetricKeySavedAndRead() throws Exception {
        SymmetricKey key = new SymmetricKey(new byte[] {1, 2, 3, 4, 5}, "RC4");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        key.save(out);
        SymmetricKey read = new SymmetricKey();
        read.initialize(new ByteArrayInputStream(out.toByteArray()));
        assertArrayEquals(key.getBytes(), read.getBytes());
    }

    @Test
    public void rsaSignatureSignsAndVerifies() throws Exception {
        RSAPrivateKey priv = new RSAPrivateKey(RSA_KEY);
        RSAMDSignature sig = new RSAMDSignature(priv.getPublicKey(), priv, "document".getBytes());
        X509 cert = new X509(new File("src/test/resources/rsa.der"));
        // The certificate file holds the public half of rsa.key, so the signature verifies through
        // it, and one changed letter must fail.
        assertTrue(new RSAMDSignature(cert, sig.signatureBytes, "document".getBytes()).verify());
        assertFalse(new RSAMDSignature(cert, sig.signatureBytes, "documenT".getBytes()).verify());
        // The platform's MD5withRSA, given the modulus and public exponent 65537, accepts the same
        // bytes, so the two implementations agree on the signature format.
        java.security.Signature jdk = java.security.Signature.getInstance("MD5withRSA");
        jdk.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                new java.security.spec.RSAPublicKeySpec(priv.getModulus(), java.math.BigInteger.valueOf(65537))));
        jdk.update("document".getBytes());
        assertTrue(jdk.verify(sig.signatureBytes));
    }

    /** Signatures made by the JDK with the other digests verify through RSAMDSignature. */
    @Test
    public void md2AndShaSignaturesVerify() throws Exception {
        RSAPrivateKey priv = new RSAPrivateKey(RSA_KEY);
        // The modulus and private exponent alone are enough for the platform to sign.
        PrivateKey jdkKey = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(priv.getModulus(), priv.getExponent()));
        X509 cert = new X509(new File("src/test/resources/rsa.der"));
        for (String alg : new String[] {"MD2withRSA", "SHA1withRSA"}) {
            java.security.Signature s = java.security.Signature.getInstance(alg);
            s.initSign(jdkKey);
            s.update("document".getBytes());
            assertTrue(alg, cert.verifySignature("document".getBytes(), s.sign()));
        }
    }

    @Test
    public void dsaPrivateKeySignsForItsCertificate() throws Exception {
        PrivateKey key = Utils.inputDSAPrivateKey(new File("src/test/resources/dsa.key"));
        assertEquals("DSA", key.getAlgorithm());
        java.security.Signature s = java.security.Signature.getInstance("DSA");
        s.initSign(key);
        s.update("document".getBytes());
        byte[] signature = s.sign();
        X509 cert = new X509(new File("src/test/resources/dsa.der"));
        assertEquals("DSA", cert.getKey().getAlgorithm());
        // The platform's DSA signature verifies through the DSA certificate, and an altered
        // document fails.
        assertTrue(cert.verifySignature("document".getBytes(), signature));
        assertFalse(cert.verifySignature("documenT".getBytes(), signature));
    }
}
