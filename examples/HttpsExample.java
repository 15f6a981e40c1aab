/*
 * Runs an SSL server socket on a port the system picks and serves one HTTP request from it on a
 * background thread. The main thread fetches that page through HttpsURLConnection, limited to a
 * single cipher suite. The serving thread starts before the client connects, because the client
 * waits for accept to answer. The main thread joins that thread before it closes the server
 * socket.
 */
import talletix.SSL.SSLParams;
import talletix.SSL.SSLServerSocket;
import talletix.https.HttpsURLConnection;

import java.io.InputStream;
import java.net.Socket;

/**
 * Serves one HTTP request over SSL 3.0 on a free port and fetches it with HttpsURLConnection.
 * The suite is an anonymous Diffie-Hellman one, as certificate checks end evaluation builds.
 */
public class HttpsExample {
    public static void main(String[] args) throws Exception {
        SSLServerSocket server = new SSLServerSocket(0, new SSLParams());
        Thread serving = new Thread(() -> {
            try {
                Socket s = server.accept();
                // The loop below keeps in last the previous character other than a carriage
                // return, so CRLF CRLF and LF LF both end the headers, and end of stream also
                // stops it.
                InputStream in = s.getInputStream();
                // the request ends with an empty line
                for (int last = 0, c; (c = in.read()) != -1 && !(c == '\n' && last == '\n'); )
                    if (c != '\r') last = c;
                // The HTTP/1.0 reply has no Content-Length, so its body ends when the socket
                // closes, and the client reads until then.
                s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nHello over SSL 3.0\n".getBytes());
                s.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        serving.start();

        SSLParams params = new SSLParams();
        params.setClientCipherSuites(new short[] {SSLParams.SSL_DH_anon_WITH_3DES_EDE_CBC_SHA});
        HttpsURLConnection c = new HttpsURLConnection("https://127.0.0.1:" + server.getLocalPort() + "/", params);
        System.out.println(c.getHeaderField(0));
        System.out.print(new String(c.getInputStream().readAllBytes()));
        serving.join();
        server.close();
    }
}
