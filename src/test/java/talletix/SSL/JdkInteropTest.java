/*
 * Runs the library against the JDK's own SSLv3 implementation in both directions over loopback. A
 * class-level setup re-enables the protocol and its legacy suites in the JDK and builds one shared
 * SSLContext. jdkClient then, for each suite name, starts one of our servers, lets a background
 * task echo the first bytes it reads, and has a JDK client send four bytes and check both the echo
 * and the negotiated suite. The last test reverses the roles, with our client talking to a JDK
 * server over an anonymous DH suite.
 */
package talletix.SSL;

import static org.junit.Assert.*;

import java.io.File;
import java.net.Socket;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.concurrent.*;

import javax.net.ssl.*;

import org.junit.BeforeClass;
import org.junit.Test;

import talletix.RSAPrivateKey;
import talletix.Utils;

public class JdkInteropTest {
    /**
     * The pool is shared with LoopbackTest so that every background server task runs on the same
     * cached thread pool.
     */
    static final ExecutorService pool = LoopbackTest.pool;
    static SSLContext jdk;

    @BeforeClass
    public static void enableSSLv3() throws Exception {
        // The JDK disables SSLv3 and these old suites through these two security properties;
        // emptying them must happen before the context is created.
        Security.setProperty("jdk.tls.disabledAlgorithms", "");
        Security.setProperty("jdk.certpath.disabledAlgorithms", "");
        // A context for SSLv3, shared by every test; the null key managers give the JDK server no
        // certificate of its own.
        jdk = SSLContext.getInstance("SSLv3");
        jdk.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) { }
            public void checkServerTrusted(X509Certificate[] c, String a) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
    }

    static SSLCertificate rsaCert() throws Exception {
        return HandshakeMessagesTest.cert("rsa.der", HandshakeMessagesTest.rsaKey());
    }

    /** Echoes the first bytes of one connection. */
    static Future<Object> echoOnce(java.net.ServerSocket server) {
        // Accepts one connection, echoes whatever a single read returned (at most four bytes), and
        // closes; the Future reports any failure to the test thread.
        return pool.submit(() -> {
            Socket s = server.accept();
            byte[] b = new byte[4];
            int n = s.getInputStream().read(b);
            s.getOutputStream().write(b, 0, n);
            s.close();
            return null;
        });
    }

    /** The JDK's client sends data to our server and reads the echo. */
    static void jdkClient(SSLParams params, String... suites) throws Exception {
        // Every suite gets a new server on a free port, because echoOnce serves only one
        // connection.
        for (String suite : suites) {
            SSLServerSocket server = new SSLServerSocket(0, params);
            Future<Object> f = echoOnce(server);
            javax.net.ssl.SSLSocket c = (javax.net.ssl.SSLSocket) jdk.getSocketFactory().createSocket("127.0.0.1", server.getLocalPort());
            // Only SSLv3 and the one suite are enabled, so the handshake either negotiates exactly
            // that suite or fails.
            c.setEnabledProtocols(new String[] {"SSLv3"});
            c.setEnabledCipherSuites(new String[] {suite});
            c.getOutputStream().write("ping".getBytes());
            byte[] b = new byte[4];
            // The suite name is the assertion message, so a failure shows which suite broke.
            assertEquals(suite, 4, c.getInputStream().read(b));
            assertEquals(suite, c.getSession().getCipherSuite());
            assertEquals("ping", new String(b));
            c.close();
            // Waiting on the echo task with a time limit turns a hung or failed server into a test
            // failure instead of a silent leak.
            f.get(20, TimeUnit.SECONDS);
            server.close();
        }
    }

    @Test(timeout = 120000)
    public void rsaSuites() throws Exception {
        SSLParams p = new SSLParams();
        p.setServerCert(rsaCert());
        jdkClient(p, "SSL_RSA_WITH_RC4_128_MD5",
                "SSL_RSA_WITH_RC4_128_SHA", "SSL_RSA_WITH_DES_CBC_SHA", "SSL_RSA_WITH_3DES_EDE_CBC_SHA",
                "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", "SSL_DHE_RSA_WITH_DES_CBC_SHA", "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA");
        try {
            // A default server must refuse the suite without encryption, and the JDK client
            // reports that as SSLHandshakeException.
            jdkClient(p, "SSL_RSA_WITH_NULL_MD5");
            fail("the default server took a suite without encryption");
        } catch (SSLHandshakeException e) { }
        // Once the null suites are set explicitly as the server's list, the same clients must
        // succeed.
        p.setServerCipherSuites(new short[] {SSLParams.SSL_RSA_WITH_NULL_MD5, SSLParams.SSL_RSA_WITH_NULL_SHA});
        jdkClient(p, "SSL_RSA_WITH_NULL_MD5", "SSL_RSA_WITH_NULL_SHA");
    }

    @Test(timeout = 120000)
    public void exportSuitesWithTempKey() throws Exception {
        SSLParams p = new SSLParams();
        p.setServerCert(rsaCert());
        // The export RSA suites need this temporary key in addition to the certificate, so the
        // test sets both on the server.
        p.setTempKey(new RSAPrivateKey(new File("src/test/resources/temp512.key")));
        jdkClient(p, "SSL_RSA_EXPORT_WITH_RC4_40_MD5", "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA");
    }

    @Test(timeout = 120000)
    public void dssSuites() throws Exception {
        SSLParams p = new SSLParams();
        // With two certificates the server must pick the DSA one for the DSS suites; these suites
        // only work if it does.
        p.setServerCerts(rsaCert(), HandshakeMessagesTest.cert("dsa.der", Utils.inputDSAPrivateKey(new File("src/test/resources/dsa.key"))));
        jdkClient(p, "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", "SSL_DHE_DSS_WITH_DES_CBC_SHA", "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA");
    }

    @Test(timeout = 120000)
    public void ourClientAgainstJdkServer() throws Exception {
        // Runs once with an SSLv2-format client hello and once with an SSLv3 hello; the JDK server
        // accepts the first only because "SSLv2Hello" is enabled below.
        for (boolean v2 : new boolean[] {true, false}) {
            javax.net.ssl.SSLServerSocket server = (javax.net.ssl.SSLServerSocket) jdk.getServerSocketFactory().createServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
            server.setEnabledProtocols(new String[] {"SSLv3", "SSLv2Hello"});
            // An anonymous suite, so the JDK server needs no certificate.
            server.setEnabledCipherSuites(new String[] {"SSL_DH_anon_WITH_3DES_EDE_CBC_SHA"});
            Future<Object> f = echoOnce(server);
            SSLParams p = new SSLParams();
            p.setClientCipherSuites(new short[] {SSLParams.SSL_DH_anon_WITH_3DES_EDE_CBC_SHA});
            p.setUseV2Hello(v2);
            talletix.SSL.SSLSocket c = new talletix.SSL.SSLSocket("127.0.0.1", server.getLocalPort(), p);
            c.getOutputStream().write("pong".getBytes());
            byte[] b = new byte[4];
            assertEquals(4, c.getInputStream().read(b));
            assertEquals("pong", new String(b));
            c.close(true);
            f.get(20, TimeUnit.SECONDS);
            server.close();
        }
    }
}
