/*
 * Listens on a TCP port and hands out SSLSocket objects built from one shared SSLParams. Each
 * constructor binds the port, seeds a fresh MD5RandomBitsSource and installs it in the params. It
 * also creates a session cache if resumption is enabled at that moment. accept wraps
 * acceptNoHandshake and then runs the server-side handshake before returning, while
 * acceptNoHandshake returns a connected socket with no handshake done.
 */
package talletix.SSL;

import talletix.MD5RandomBitsSource;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

/**
 * An SSL Server socket. A wrapper for <code>ServerSocket</code> that
 * handles all of the details for understanding
 * the SSL protocol: chiefly the <code>SSL Handshake Protocol</code>.
 */
public class SSLServerSocket extends ServerSocket {

  ServerSocket ssocket; 
  /**
   * The same object is passed to every SSLSocket this server creates.
   */
  SSLParams params;
  MD5RandomBitsSource rng;
  
  /**
   * Constructor -- Creates a server socket from a port. Builds the
   * socket with default parameters.
   * @param port the port
   */
  public SSLServerSocket(int port) throws IOException {
    this(port, new SSLParams());
  }


  /**
   * Constructor -- Creates a server socket from a port and parameters for
   * the SSL protocol.
   * @param port the port
   * @param params the parameters for SSL
   */
  public SSLServerSocket(int port, SSLParams params) throws IOException {
    super(port);
    this.params = params;     
  
    // The generator is seeded before it is stored, and it overwrites any random source already set
    // in params.
    rng = new MD5RandomBitsSource();
    rng.seed();
    this.params.setRNG(rng);
    // Any cache set earlier with setSessionCache is replaced here by an empty table.
    if (this.params.resumableSessions)
      this.params.sessionCache = new Hashtable();
  } 

  /**
   * Constructor -- Creates a server socket from a port, and a queue
   * length. Builds the socket with default parameters.
   * @param port the port
   * @param backlog the queue length
   */
  public SSLServerSocket(int port, int backlog) throws IOException {
    this(port, backlog, new SSLParams());
  }

  /**
   * Constructor -- Creates a server socket from a port, queue
   * length, and parameters for the SSL protocol.
   * @param port the port
   * @param backlog the queue length
   * @param params the parameters for SSL
   */
  public SSLServerSocket(int port, int backlog, SSLParams params)
  	  throws IOException {
    super(port, backlog);
    this.params = params;

    rng = new MD5RandomBitsSource();
    rng.seed();
    this.params.setRNG(rng);
    if (this.params.resumableSessions)
      this.params.sessionCache = new Hashtable();
  }

  /**
   * Listens for a connection to be made to this socket and accepts it. The
   * method blocks until a connection is made.
   * @exception IOException if an I/O error occurs when accepting the socket.
   */
  public Socket accept() throws IOException {
    // acceptNoHandshake always builds an SSLSocket, so the cast holds; if the handshake throws,
    // the exception propagates and the socket is not returned.
    Socket s = acceptNoHandshake();
    ((SSLSocket) s).performAcceptHandshake();
    return s;
  }

  /**
   * Listens for a connection to be made to this socket and accepts it. The
   * method blocks until a connection is made. No handshake is performed.
   * @exception IOException if an I/O error occurs when accepting the socket.
   */
  public Socket acceptNoHandshake() throws IOException {
    Socket s = new SSLSocket(params);
    // implAccept attaches the new, unconnected SSLSocket to the incoming connection.
    implAccept(s);
    // This is the static SSLState flag, not params.debug; getHostName may perform a reverse name
    // lookup.
    if (SSLState.debug)
      System.out.println("Connection from " + 
          s.getInetAddress().getHostName());
    return s;
  }

}
