/*
 * Runs HttpsURLConnection against a one-request HTTP/1.0 server built on our own SSLServerSocket.
 * serve() records the request line, headers and body in a shared buffer, and the tests then check
 * them. It answers 201 with an X-Length header echoing the Content-Length it saw and a body of
 * "got " plus the request body. Each test uses an anonymous DH suite, so the server needs no
 * certificate. One test goes through the CONNECT proxy from LoopbackTest.
 */
package talletix.https;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.concurrent.*;

import org.junit.After;
import org.junit.Test;

import talletix.SSL.LoopbackTest;
import talletix.SSL.SSLParams;
import talletix.SSL.SSLServerSocket;
import talletix.SSL.SSLSocket;

public class HttpsTest {
    static final ExecutorService pool = LoopbackTest.pool;

    SSLServerSocket server;
    /**
     * StringBuffer because the server task appends to it and the test thread reads it after the
     * response.
     */
    StringBuffer request = new StringBuffer();

    /** An HTTP/1.0 server for one request: answers with the request's body. */
    int serve() throws IOException {
        server = new SSLServerSocket(0, new SSLParams());
        pool.submit(() -> {
            SSLSocket s = (SSLSocket) server.accept();
            InputStream in = s.getInputStream();
            String line;
            // Stays 0 when the request has no Content-Length, so a GET reads no body and gets back
            // just "got ".
            int length = 0;
            while (!(line = LoopbackTest.readLine(in)).isEmpty()) {
                request.append(line).append('\n');
                // 16 is the length of the "Content-Length: " prefix, so the remainder is the
                // number.
                if (line.startsWith("Content-Length: ")) length = Integer.parseInt(line.substring(16));
            }
            String body = LoopbackTest.read(in, length);
            request.append(body);
            // X-Length lets the client see which Content-Length the server received.
            s.getOutputStream().write(("HTTP/1.0 201 Created\r\nContent-Type: text/plain\r\nX-Length: "
                    + length + "\r\n\r\ngot " + body).getBytes());
            s.close();
            return null;
        });
        return server.getLocalPort();
    }

    @After
    public void closeServer() throws IOException {
        if (server != null) server.close();
    }

    static SSLParams params() {
        SSLParams p = new SSLParams();
        p.setClientCipherSuites(new short[] {SSLParams.SSL_DH_anon_WITH_RC4_128_MD5});
        return p;
    }

    static String body(java.net.URLConnection c) throws IOException {
        return new String(c.getInputStream().readAllBytes());
    }

    @Test(timeout = 60000)
    public void get() throws Exception {
        int port = serve();
        HttpsURLConnection c = new HttpsURLConnection("https://127.0.0.1:" + port + "/dir/page?q=1", params());
        // The time must reach the server as an If-Modified-Since header in HTTP's GMT date format,
        // checked below.
        c.setIfModifiedSince(1797292800000L);
        assertEquals(201, c.getResponseCode());
        assertEquals("Created", c.getResponseMessage());
        // The lookup by a lower-case name still finds "Content-Type", so header names are matched
        // without regard to case.
        assertEquals("text/plain", c.getHeaderField("content-type"));
        // Indexes 1 and 2 are the response's first and second header lines, Content-Type and
        // X-Length.
        assertEquals("Content-Type", c.getHeaderFieldKey(1));
        assertEquals("0", c.getHeaderField(2));
        assertEquals("got ", body(c));
        assertTrue(request.toString(), request.toString().startsWith("GET /dir/page?q=1 HTTP/1.0\n"));
        // The Host header carries the host name without the port.
        assertTrue(request.toString(), request.toString().contains("Host: 127.0.0.1\n"));
        assertTrue(request.toString(), request.toString().contains("If-Modified-Since: Tue, 15 Dec 2026 00:00:00 GMT\n"));
        assertFalse(c.usingProxy());
    }

    @Test(timeout = 60000)
    public void postCountsTheBufferedBody() throws Exception {
        HttpsURLConnection c = new HttpsURLConnection("https://127.0.0.1:" + serve() + "/form", params());
        c.setDoOutput(true);
        // The body is buffered until the response is read, which is how the connection can count
        // it for Content-Length.
        c.getOutputStream().write("a=1&b=2".getBytes());
        assertEquals("got a=1&b=2", body(c));
        assertTrue(request.toString(), request.toString().startsWith("POST /form HTTP/1.0\n"));
        // "a=1&b=2" is 7 bytes, so the counted length is 7.
        assertTrue(request.toString(), request.toString().contains("Content-Length: 7\n"));
    }

    @Test(timeout = 60000)
    public void postWithCallersContentLength() throws Exception {
        HttpsURLConnection c = new HttpsURLConnection("https://127.0.0.1:" + serve() + "/form", params());
        c.setDoOutput(true);
        // A Content-Length set by the caller is sent as given, and the server's X-Length echoes it
        // back.
        c.setRequestProperty("content-length", "5");
        c.getOutputStream().write("hello".getBytes());
        assertEquals("got hello", body(c));
        assertEquals("5", c.getHeaderField("X-Length"));
    }

    @Test(timeout = 60000)
    public void urlFactoryOpensHttpsConnections() throws Exception {
        // The JVM accepts a stream handler factory only once, so no other test in the same run may
        // set one.
        URL.setURLStreamHandlerFactory(new HttpsURLStreamHandlerFactory(params()));
        java.net.URLConnection c = new URL("https://127.0.0.1:" + serve() + "/via/url").openConnection();
        assertTrue(c instanceof HttpsURLConnection);
        assertEquals("got ", body(c));
        assertTrue(request.toString().startsWith("GET /via/url HTTP/1.0\n"));
    }

    @Test(timeout = 60000)
    public void getThroughProxy() throws Exception {
        int port = serve();
        StringBuffer connect = new StringBuffer();
        int proxy = LoopbackTest.proxy("200 OK", connect);
        HttpsURLConnection c = new HttpsURLConnection("https://127.0.0.1:" + port + "/p", params(), "127.0.0.1", proxy);
        // The lower-case name must come out as "Proxy-Authorization" in the CONNECT request
        // checked below.
        c.setProxyHeader("proxy-authorization", "Basic dGVzdA==");
        assertEquals(201, c.getResponseCode());
        assertTrue(c.usingProxy());
        assertEquals("CONNECT 127.0.0.1:" + port + " HTTP/1.0\nProxy-Authorization: Basic dGVzdA==\n", connect.toString());
    }

    @Test
    public void refusesOtherSchemesAndUnrequestedOutput() throws Exception {
        try {
            // A URL with another scheme is refused when the connection is constructed.
            new HttpsURLConnection("http://127.0.0.1/", params());
            fail("http accepted");
        } catch (MalformedURLException e) { }
        try {
            // Output is refused unless setDoOutput(true) was called first.
            new HttpsURLConnection("https://127.0.0.1/", params()).getOutputStream();
            fail("output without setDoOutput");
        } catch (ProtocolException e) { }
    }
}
