/*
 * Sets up a client state and a server state, each on its own unconnected socket. One message
 * object is written to bytes with Utils.toBytes, and a second object bound to the peer's state
 * parses those bytes back. Each test checks the round trip and then alters the bytes or the state
 * to see the message refused. state() gives each side its own socket, output buffer and cipher
 * spec. cert() loads a DER certificate with an optional private key: the sending side passes the
 * key and the receiving side passes null.
 */
package talletix.SSL;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;

import org.junit.Test;

import talletix.MD5RandomBitsSource;
import talletix.RSAPrivateKey;
import talletix.Utils;
import talletix.X500Name;
import talletix.X509;

/** The client's side of the handshake messages behind the certificate check, called directly. */
public class HandshakeMessagesTest {
    /**
     * A relative path, so the tests expect the project root as the working directory.
     */
    static final String DATA = "src/test/resources/";

    /**
     * Each call seeds a new source, so every message that needs randomness gets its own generator
     * and none of them share state.
     */
    static MD5RandomBitsSource rng() {
        MD5RandomBitsSource r = new MD5RandomBitsSource();
        r.seed();
        return r;
    }

    /** A state on an unconnected socket whose alerts go to a buffer. */
    static SSLState state(boolean client, short suite) throws IOException {
        SSLSocket socket = new SSLSocket(new SSLParams());
        // Alerts that a failing input() writes land in this buffer instead of on a network stream,
        // so a refused message only surfaces as the IOException the tests catch.
        socket.os = new ByteArrayOutputStream();
        socket.state = new SSLState(socket, client, new SSLParams());
        // The suite in the current cipher spec decides which key exchange the messages below build
        // and expect, so both sides of a test must use the same suite.
        socket.state.currentCS = new CipherSpec(suite);
        return socket.state;
    }

    static SSLCertificate cert(String der, java.security.PrivateKey key) throws Exception {
        SSLCertificate c = new SSLCertificate();
        // The certificate list starts with the loaded certificate; a chain is built by appending
        // more entries, as the chain test does with the CA.
        c.certificateList.addElement(new X509(new File(DATA + der)));
        c.privateKey = key;
        return c;
    }

    static RSAPrivateKey rsaKey() throws IOException {
        return new RSAPrivateKey(new File(DATA + "rsa.key"));
    }

    @Test
    public void signedServerKeyExchangeIsVerified() throws Exception {
        SSLState server = state(false, SSLParams.SSL_DHE_RSA_WITH_DES_CBC_SHA);
        server.serverCert = cert("rsa.der", rsaKey());
        server.clientRandom = new Random(rng());
        server.serverRandom = new Random(rng());
        // The server side holds the RSA private key, so this constructor signs the DH parameters
        // it builds from the default modulus of SSLParams.
        ServerKeyExchange skx = new ServerKeyExchange(rng(), new SSLParams().getDHModulus(), BigInteger.valueOf(4), server);
        byte[] bytes = Utils.toBytes(skx);

        SSLState client = state(true, SSLParams.SSL_DHE_RSA_WITH_DES_CBC_SHA);
        // The client sees the same certificate without a key and checks the signature with the
        // certificate's public key.
        client.serverCert = cert("rsa.der", null);
        // In SSLv3 the ServerKeyExchange signature also covers both hello randoms, so the client
        // must see the exact randoms the server signed or verification fails.
        client.clientRandom = server.clientRandom;
        client.serverRandom = server.serverRandom;
        ServerKeyExchange received = new ServerKeyExchange(client);
        received.input(new ByteArrayInputStream(bytes));
        // Equal public values show that the parameters were parsed back unchanged.
        assertEquals(skx.gx.val, received.gx.val);

        bytes[10] ^= 1; // a changed DH modulus
        try {
            // A new object is used for each parse so that nothing from the accepted message
            // carries over into the refused one.
            new ServerKeyExchange(client).input(new ByteArrayInputStream(bytes));
            fail("changed parameters accepted");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("Invalid signature"));
        }
    }

    @Test
    public void rsaClientKeyExchangeCarriesThePreMasterSecret() throws Exception {
        SSLState client = state(true, SSLParams.SSL_RSA_WITH_RC4_128_MD5);
        client.serverCert = cert("rsa.der", null);
        client.serverCert.state = client;
        ClientKeyExchange sent = new ClientKeyExchange(client.serverCert, rng(), client);
        // The pre-master secret is RSA-encrypted under the certificate's public key, so its length
        // is the modulus size in bytes, 128 for this key.
        assertEquals(128, sent.encryptedPMS.length);
        byte[] bytes = Utils.toBytes(sent);

        SSLState server = state(false, SSLParams.SSL_RSA_WITH_RC4_128_MD5);
        // The server compares this version with the one carried inside the decrypted secret; the
        // default instance is the version the client sent.
        server.clientVersion = new ProtocolVersion();
        // Only the receiving side has the private key needed to decrypt the block.
        ClientKeyExchange received = new ClientKeyExchange(cert("rsa.der", rsaKey()), server);
        received.input(new ByteArrayInputStream(bytes));
        byte[] pms = received.preMasterSecret();
        assertEquals(48, pms.length);
        // SSLv3 puts the client's version in the first two bytes of the pre-master secret, here
        // major 3 and minor 0.
        assertEquals(3, pms[0]);
        assertEquals(0, pms[1]);
        assertArrayEquals(sent.preMasterSecret(), pms);

        // another version than the hello's, or a damaged block, leaves the server a random secret
        server.clientVersion = new ProtocolVersion(3, 1);
        // The same bytes parsed again under version 3.1 no longer match. input() still returns
        // normally, and the secret it keeps is a fresh random 48 bytes, which the next lines check
        // by length and by difference.
        received.input(new ByteArrayInputStream(bytes));
        assertEquals(48, received.preMasterSecret().length);
        assertFalse(java.util.Arrays.equals(pms, received.preMasterSecret()));
        server.clientVersion = new ProtocolVersion();
        // Flipping the last ciphertext byte damages the RSA block; the server again ends with a
        // random secret of the same length instead of an error.
        bytes[bytes.length - 1] ^= 1;
        received.input(new ByteArrayInputStream(bytes));
        assertEquals(48, received.preMasterSecret().length);
        assertFalse(java.util.Arrays.equals(pms, received.preMasterSecret()));
    }

    @Test
    public void certificateRequestTypesAndNames() throws Exception {
        X500Name ca = new X509(new File(DATA + "ca.der")).getIssuer();
        // Two certificate type codes and one acceptable CA name, which is the issuer of the CA
        // certificate.
        CertificateRequest sent = new CertificateRequest(new byte[] {1, 2}, new X500Name[] {ca});
        CertificateRequest received = new CertificateRequest();
        received.input(new ByteArrayInputStream(Utils.toBytes(sent)));
        assertArrayEquals(new byte[] {1, 2}, received.certTypes);
        assertEquals(1, received.CAs.length);
        // toString lists the attributes in C, O, CN order, each followed by a space, including
        // after the last one.
        assertEquals("C=US O=Talletix Test CN=Test CA ", received.CAs[0].toString());
    }

    /**
     * Shared by the RSA and DSA tests. The message signs the running handshake hashes together
     * with the master secret, so the same state must verify its own output, and the same bytes
     * must fail once the secret differs.
     */
    static void certificateVerify(SSLCertificate clientCert) throws Exception {
        SSLState state = state(true, SSLParams.SSL_RSA_WITH_RC4_128_MD5);
        state.clientCert = clientCert;
        state.masterSecret = new byte[48];
        // The MD5 and SHA running hashes are fed identical bytes because the verify message is
        // built from both hashes of the handshake so far.
        state.md5Handshake.update("handshake messages".getBytes());
        state.shaHandshake.update("handshake messages".getBytes());
        byte[] bytes = Utils.toBytes(new CertificateVerify(state));

        // Verified against the unchanged state, so no exception may be thrown here.
        new CertificateVerify(state).input(new ByteArrayInputStream(bytes));
        // Changing one byte of the master secret changes the hashes the verifier computes, so the
        // old signature must be refused.
        state.masterSecret[0] = 1;
        try {
            new CertificateVerify(state).input(new ByteArrayInputStream(bytes));
            fail("signature over other hashes accepted");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("Invalid signature"));
        }
    }

    @Test
    public void rsaCertificateVerify() throws Exception {
        certificateVerify(cert("rsa.der", rsaKey()));
    }

    @Test
    public void dsaCertificateVerify() throws Exception {
        certificateVerify(cert("dsa.der", Utils.inputDSAPrivateKey(new File(DATA + "dsa.key"))));
    }

    /** The chain a peer is sent, and the root CA check that the verifier makes on it. */
    @Test
    public void certificateChainAndKnownRootCA() throws Exception {
        // The chain's first certificate is the leaf, without a key, since only the encoding and
        // the CA check are tested.
        SSLCertificate chain = cert("rsa.der", null);
        X509 ca = new X509(new File(DATA + "ca.der"));
        chain.certificateList.addElement(ca);
        byte[] bytes = Utils.toBytes(chain);
        // Six leading bytes, then each certificate as a 3-byte length followed by its DER encoding
        // (483 and 481 bytes), giving 976 in all.
        assertEquals(6 + 3 + 483 + 3 + 481, bytes.length);
        // The first certificate starts at offset 6 + 3 = 9 and runs for its 483 encoded bytes.
        X509 first = new X509(new ByteArrayInputStream(bytes, 9, 483));
        assertArrayEquals(chain.getBottomCert().getFingerprint(), first.getFingerprint());
        // Passes because one entry of the list equals the CA's fingerprint; the other entry does
        // not have to match.
        assertTrue(chain.rootCAvalid(new byte[][] {new byte[16], ca.getFingerprint()}));
        // The default fingerprints of SSLParams do not include the test CA, so the same chain is
        // refused.
        assertFalse(chain.rootCAvalid(new SSLParams().getRootCAFingerprints()));
    }
}
