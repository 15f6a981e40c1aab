/*
 * Runs our client against our own server over loopback, with the server side of each test in a
 * task on the shared thread pool. serve() opens a server on a free port, accepts a single
 * connection, and runs the given Session on it. The test then joins through the returned Future,
 * so an exception thrown on the server side fails the test. Two helpers stand between the two
 * ends: a relay that corrupts one record, and an HTTP CONNECT proxy. Both the proxy and the
 * blocking read() and readLine() helpers are also used by HttpsTest.
 */
package talletix.SSL;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.*;

import org.junit.After;
import org.junit.Test;

/** Our client against our server, with the anonymous suites. */
public class LoopbackTest {
    /**
     * Cached, so every concurrently running server, relay and copy task gets its own thread and
     * none waits behind another.
     */
    public static final ExecutorService pool = Executors.newCachedThreadPool();

    interface Session { void run(SSLSocket s) throws Exception; }

    /**
     * Kept in a field so that closeServer() can close it after each test, even when the test fails
     * midway.
     */
    SSLServerSocket server;
    Future<Object> served;

    /** Starts a server that accepts one connection and runs the session on it. */
    int serve(SSLParams params, Session session) throws IOException {
        // Port 0 lets the system choose a free port, which serve() returns for the client to
        // connect to.
        server = new SSLServerSocket(0, params);
        served = pool.submit(() -> {
            SSLSocket s = (SSLSocket) server.accept();
            session.run(s);
            return null;
        });
        return server.getLocalPort();
    }

    @After
    public void closeServer() throws IOException {
        if (server != null) server.close();
    }

    static SSLParams client(short... suites) {
        SSLParams p = new SSLParams();
        p.setClientCipherSuites(suites);
        return p;
    }

    /**
     * Loops because one read may return fewer bytes than asked for; it reaches end of stream only
     * by throwing. ISO-8859-1 maps each byte to one char, so getBytes("ISO-8859-1") gives back the
     * exact bytes.
     */
    public static String read(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        for (int off = 0; off < n; ) {
            int r = in.read(b, off, n - off);
            if (r < 0) throw new IOException("End of input");
            off += r;
        }
        return new String(b, "ISO-8859-1");
    }

    /**
     * Echoes one 5-byte message and closes; all tests that use it send exactly five bytes.
     */
    static final Session echo = s -> {
        s.getOutputStream().write(read(s.getInputStream(), 5).getBytes());
        s.close(true);
    };

    @Test(timeout = 60000)
    public void everyAnonymousSuiteWithBothHellos() throws Exception {
        for (short cs : new short[] {SSLParams.SSL_DH_anon_WITH_RC4_128_MD5, SSLParams.SSL_DH_anon_EXPORT_WITH_RC4_40_MD5,
                SSLParams.SSL_DH_anon_EXPORT_WITH_DES_40_CBC_SHA, SSLParams.SSL_DH_anon_WITH_DES_CBC_SHA,
                SSLParams.SSL_DH_anon_WITH_3DES_EDE_CBC_SHA})
            for (boolean v2 : new boolean[] {true, false}) {
                // A new server for each suite and hello form, since each serve() call accepts one
                // connection; it is closed at the end of the iteration.
                int port = serve(new SSLParams(), echo);
                SSLParams p = client(cs);
                p.setUseV2Hello(v2);
                SSLSocket c = new SSLSocket("127.0.0.1", port, p);
                c.getOutputStream().write("hello".getBytes());
                assertEquals("hello", read(c.getInputStream(), 5));
                // The client offered only cs, so the negotiated suite must be exactly that one.
                assertEquals(cs, c.getSessionParams().cipherSuite);
                c.close(true);
                served.get();
                server.close();
            }
    }

    @Test(timeout = 60000)
    public void largeWritesAreSplitIntoRecords() throws Exception {
        // 40000 bytes is larger than the SSLv3 record limit of 16384 plaintext bytes, so the write
        // must span several records. Filling with (byte) i repeats all 256 byte values, which the
        // ISO-8859-1 round trip must keep.
        byte[] data = new byte[40000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        int port = serve(new SSLParams(), s -> {
            s.getOutputStream().write(read(s.getInputStream(), data.length).getBytes("ISO-8859-1"));
            s.close();
        });
        SSLSocket c = new SSLSocket("127.0.0.1", port, client(SSLParams.SSL_DH_anon_WITH_3DES_EDE_CBC_SHA));
        c.getOutputStream().write(data);
        assertArrayEquals(data, read(c.getInputStream(), data.length).getBytes("ISO-8859-1"));
        served.get();
    }

    @Test(timeout = 60000)
    public void sessionIsResumedFromTheServersCache() throws Exception {
        SSLParams sp = new SSLParams();
        sp.setResumableSessions(true);
        // The server is started directly instead of through serve() because it has to accept three
        // connections for the three clients below.
        server = new SSLServerSocket(0, sp);
        served = pool.submit(() -> {
            for (int i = 0; i < 3; i++) echo.run((SSLSocket) server.accept());
            return null;
        });
        SSLSocket c1 = new SSLSocket("127.0.0.1", server.getLocalPort(), client(SSLParams.SSL_DH_anon_WITH_RC4_128_MD5));
        SessionParams first = c1.getSessionParams();
        c1.getOutputStream().write("first".getBytes());
        assertEquals("first", read(c1.getInputStream(), 5));
        c1.close(true);
        // The server handed out a 32-byte session ID, which is what makes the second connection
        // resumable.
        assertEquals(32, first.sessionID.id.length);

        SSLParams p2 = new SSLParams();
        // Giving the saved session to a new client makes its hello ask for that session.
        p2.setSessionParams(first);
        SSLSocket c2 = new SSLSocket("127.0.0.1", server.getLocalPort(), p2);
        c2.getOutputStream().write("again".getBytes());
        assertEquals("again", read(c2.getInputStream(), 5));
        // An equal ID shows that the server resumed the cached session instead of starting a new
        // one.
        assertEquals(first.sessionID, c2.getSessionParams().sessionID);
        c2.close(true);

        // a session the server does not know gets a new one
        SessionParams unknown = first;
        unknown.sessionID = new SessionID(new byte[32]);
        SSLParams p3 = new SSLParams();
        p3.setSessionParams(unknown);
        SSLSocket c3 = new SSLSocket("127.0.0.1", server.getLocalPort(), p3);
        c3.getOutputStream().write("fresh".getBytes());
        assertEquals("fresh", read(c3.getInputStream(), 5));
        // The server answered with a different ID, so a full handshake took place.
        assertNotEquals(unknown.sessionID, c3.getSessionParams().sessionID);
        c3.close(true);
        served.get();
    }

    @Test(timeout = 60000)
    public void clientRenegotiatesToAnotherSuite() throws Exception {
        // The server reads one message before the renegotiation and one after it on the same
        // connection.
        int port = serve(new SSLParams(), s -> {
            InputStream in = s.getInputStream();
            s.getOutputStream().write(read(in, 5).getBytes());
            s.getOutputStream().write(read(in, 5).getBytes());
            s.close(true);
        });
        SSLSocket c = new SSLSocket("127.0.0.1", port, client(SSLParams.SSL_DH_anon_WITH_RC4_128_MD5));
        c.getOutputStream().write("one..".getBytes());
        assertEquals("one..", read(c.getInputStream(), 5));
        // Renegotiating with a client list that holds only 3DES forces the suite to change.
        c.renegotiate(client(SSLParams.SSL_DH_anon_WITH_3DES_EDE_CBC_SHA));
        assertEquals(SSLParams.SSL_DH_anon_WITH_3DES_EDE_CBC_SHA, c.getSessionParams().cipherSuite);
        c.getOutputStream().write("two..".getBytes());
        assertEquals("two..", read(c.getInputStream(), 5));
        c.close(true);
        served.get();
    }

    @Test(timeout = 60000)
    public void serverRenegotiatesWithHelloRequest() throws Exception {
        int port = serve(new SSLParams(), s -> {
            // The server starts the renegotiation; the client has to handle it while it waits in
            // read() for the reply below.
            s.renegotiate(new SSLParams());
            s.getOutputStream().write("after".getBytes());
            s.close(true);
        });
        SSLSocket c = new SSLSocket("127.0.0.1", port, client(SSLParams.SSL_DH_anon_WITH_DES_CBC_SHA));
        assertEquals("after", read(c.getInputStream(), 5));
        c.close(true);
        served.get();
    }

    @Test(timeout = 60000)
    public void noCommonSuiteEndsInHandshakeFailure() throws Exception {
        SSLParams sp = new SSLParams();
        // The server accepts only RC4 and the client offers only 3DES, so no suite is common.
        sp.setServerCipherSuites(new short[] {SSLParams.SSL_DH_anon_WITH_RC4_128_MD5});
        int port = serve(sp, echo);
        try {
            new SSLSocket("127.0.0.1", port, client(SSLParams.SSL_DH_anon_WITH_3DES_EDE_CBC_SHA));
            fail("handshake succeeded");
        } catch (IOException e) {
            // The client learns of the failure from the server's alert, whose name appears in the
            // exception message.
            assertTrue(e.getMessage(), e.getMessage().contains("handshake_failure"));
        }
        try {
            served.get();
            fail("server accepted");
        } catch (ExecutionException e) {
            // On the server side the refusal surfaces as the cause of the Future's
            // ExecutionException.
            assertTrue(e.getCause().getMessage().contains("Unsupported ciphersuites"));
        }
    }

    /** Relays one connection, flipping a byte of the first application data record from the client. */
    static int flippingRelay(int target) throws IOException {
        // Bound to loopback with a backlog of one; the relay forwards a single connection and then
        // closes its listening socket.
        ServerSocket relay = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        pool.submit(() -> {
            Socket a = relay.accept();
            Socket b = new Socket("127.0.0.1", target);
            relay.close();
            // Server-to-client bytes are copied unchanged on another task; only the
            // client-to-server direction is parsed below.
            pool.submit(() -> b.getInputStream().transferTo(a.getOutputStream()));
            InputStream in = a.getInputStream();
            OutputStream out = b.getOutputStream();
            boolean flipped = false;
            byte[] header;
            // Each SSLv3 record has a 5-byte header: content type, two version bytes, and a
            // big-endian length. Lengths 0x01 and 0x00 give 256 body bytes. The loop ends when the
            // stream ends before a full header arrives.
            while ((header = in.readNBytes(5)).length == 5) {
                byte[] body = in.readNBytes(((header[3] & 0xFF) << 8) | (header[4] & 0xFF));
                // 23 is the SSLv3 application_data content type; only the first such record gets
                // its last body byte flipped, and the handshake records pass unchanged.
                if (header[0] == 23 && !flipped) { body[body.length - 1] ^= 1; flipped = true; }
                out.write(header);
                out.write(body);
            }
            return null;
        });
        return relay.getLocalPort();
    }

    @Test(timeout = 60000)
    public void changedRecordIsRefusedWithBadMAC() throws Exception {
        for (short cs : new short[] {SSLParams.SSL_DH_anon_WITH_RC4_128_MD5, SSLParams.SSL_DH_anon_WITH_DES_CBC_SHA}) {
            // The server session just reads, so reading the altered record is what throws.
            int port = serve(new SSLParams(), s -> s.getInputStream().read());
            SSLParams p = client(cs);
            // An SSLv2 hello has a different header layout, so every record must use the 5-byte
            // SSLv3 header that the relay parses.
            p.setUseV2Hello(false);
            SSLSocket c = new SSLSocket("127.0.0.1", flippingRelay(port), p);
            c.getOutputStream().write("data".getBytes());
            try {
                served.get();
                fail("changed record accepted");
            } catch (ExecutionException e) {
                // Both the stream cipher suite and the block cipher suite must report the altered
                // record as a BadMACException.
                assertTrue(e.getCause().toString(), e.getCause() instanceof BadMACException);
            }
            server.close();
        }
    }

    /** A CONNECT proxy for one connection; answers with the given status, and relays on 200. */
    public static int proxy(String status, StringBuffer request) throws IOException {
        // A single connection only; the listening socket is closed as soon as the client is
        // accepted.
        ServerSocket proxy = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        pool.submit(() -> {
            Socket a = proxy.accept();
            proxy.close();
            InputStream in = a.getInputStream();
            String line;
            while (!(line = readLine(in)).isEmpty()) request.append(line).append('\n');
            a.getOutputStream().write(("HTTP/1.0 " + status + "\r\n\r\n").getBytes());
            // For any status other than 200 the proxy closes after the reply and relays nothing.
            if (!status.startsWith("200")) { a.close(); return null; }
            String[] target = request.toString().split(" ")[1].split(":");
            Socket b = new Socket(target[0], Integer.parseInt(target[1]));
            // The client's bytes are copied to the target on another task while this task copies
            // the target's replies back, so both directions run at once.
            pool.submit(() -> in.transferTo(b.getOutputStream()));
            b.getInputStream().transferTo(a.getOutputStream());
            a.close();
            return null;
        });
        return proxy.getLocalPort();
    }

    /**
     * Drops carriage returns and stops at a newline or end of stream. A blank line and end of
     * stream both give an empty string, so the header loops above end on either.
     */
    public static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n' && c != -1) if (c != '\r') sb.append((char) c);
        return sb.toString();
    }

    @Test(timeout = 60000)
    public void tunnelThroughProxy() throws Exception {
        int port = serve(new SSLParams(), echo);
        StringBuffer request = new StringBuffer();
        // The extra header text is passed through as given and appears in the recorded CONNECT
        // request below.
        SSLTunneledSocket c = new SSLTunneledSocket("127.0.0.1", port, "127.0.0.1", proxy("200 Connection established", request),
                "Proxy-Authorization: Basic dGVzdA==\n", client(SSLParams.SSL_DH_anon_WITH_RC4_128_MD5));
        c.getOutputStream().write("tunel".getBytes());
        assertEquals("tunel", read(c.getInputStream(), 5));
        c.close(true);
        served.get();
        // The request holds the CONNECT line with the tunnel's target and the caller's header
        // line, and nothing else.
        assertEquals("CONNECT 127.0.0.1:" + port + " HTTP/1.0\nProxy-Authorization: Basic dGVzdA==\n", request.toString());
    }

    @Test(timeout = 60000)
    public void proxyErrorIsRefused() throws Exception {
        try {
            // Port 1 is never contacted, because the proxy answers 403 and closes before any relay
            // starts.
            new SSLTunneledSocket("127.0.0.1", 1, "127.0.0.1", proxy("403 Forbidden", new StringBuffer()));
            fail("proxy error accepted");
        } catch (IOException e) {
            // The message quotes the proxy's status line exactly as the proxy sent it.
            assertEquals("Proxy error: \"403 Forbidden\"", e.getMessage());
        }
    }
}
