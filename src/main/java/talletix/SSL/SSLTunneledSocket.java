/*
 * Opens a plain TCP connection to an HTTP proxy and asks it, with CONNECT, to relay to the
 * destination host and port. Once the proxy answers with a 2xx status, the proxy socket's streams
 * become the SSL transport. The constructor must finish connectToProxy before it builds the record
 * streams and the client-mode SSLState, because clientInit runs the handshake over them. Address
 * and port queries report the destination for the remote side and the proxy connection for the
 * local side.
 */
package talletix.SSL;

import talletix.MyPushbackInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/** 
 * This class extends the SSLSocket class and allows a client to establish 
 * an SSL connection through a proxy server using the <code>HTTP CONNECT</code> 
 * method.
 * @see talletix.SSL.SSLSocket
 * @see talletix.SSL.SSLParams
 */

public class SSLTunneledSocket extends SSLSocket 
{
    String host;
    String proxyHost;
    String headerLines;
    int    port;
    int    proxyPort;
    
    /**
     * The only TCP connection here; local address, local port and close all go through it.
     */
    Socket proxySocket;
    
    /*---------------------------------------------------------------*/
    /** Constructs a new <code>SSLTunneledSocket</code> with the default parameters
    * <code>new SSLParams()</code>.
    *@param host the host name of the destination SSL server
    *@param port the port at which the SSL server is listening
    *@param proxyHost the host name of the proxy server
    *@param proxyPort the port of the proxy server
    */
    public SSLTunneledSocket(String host, int port, String proxyHost, int proxyPort)
    throws UnknownHostException, IOException
    {
        this(host, port, proxyHost, proxyPort, "", new SSLParams());
    }
    
    /*---------------------------------------------------------------*/
    /** Constructs a new <code>SSLTunneledSocket</code> with the default parameters
    * <code>new SSLParams()</code>.
    *@param host the host name of the destination SSL server
    *@param port the port at which the SSL server is listening
    *@param proxyHost the host name of the proxy server
    *@param proxyPort the port of the proxy server
    *@param headerLines header lines that can be sent along with the CONNECT request
    */
    public SSLTunneledSocket(String host, int port, String proxyHost, int proxyPort, String headerLines)
    throws UnknownHostException, IOException
    {
        this(host, port, proxyHost, proxyPort, headerLines, new SSLParams());
    }
    
    /*---------------------------------------------------------------*/
    /** Constructs a new <code>SSLTunneledSocket</code> with user-defined parameters.
    *@param host the host name of the destination SSL server
    *@param port the port at which the SSL server is listening
    *@param proxyHost the host name of the proxy server
    *@param proxyPort the port of the proxy server
    *@param params custom parameters used to set up the SSL socket
    */
    public SSLTunneledSocket(String host, int port, String proxyHost, int proxyPort, SSLParams params)
    throws UnknownHostException, IOException
    {
        this(host, port, proxyHost, proxyPort, "", params);
    }
    
    /*---------------------------------------------------------------*/
    /** Constructs a new <code>SSLTunneledSocket</code> with user-defined parameters.
    *@param host the host name of the destination SSL server
    *@param port the port at which the SSL server is listening
    *@param proxyHost the host name of the proxy server
    *@param proxyPort the port of the proxy server
    *@param headerLines header lines that can be sent along with the CONNECT request
    *@param params custom parameters used to set up the SSL socket
    */
    public SSLTunneledSocket(String host, int port, String proxyHost, int proxyPort, String headerLines, SSLParams params)
    throws UnknownHostException, IOException
    {
        // The proxy connection is made after the superclass is built; if it fails, a partly opened
        // proxy socket is closed before the exception is rethrown.
        super(params);
        this.host = host;
        this.port = port;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.headerLines = headerLines;
        
        try {
            connectToProxy();
        } catch (IOException e) {
            if (proxySocket != null) proxySocket.close();
            throw e;
        }
            
        ccsStream = new RecordInputStream(this, ContentType.change_cipher_spec);
        alertStream = new RecordInputStream(this, ContentType.alert);
        handshakeStream = new RecordInputStream(this, ContentType.handshake);
        dataStream = new RecordInputStream(this, ContentType.application_data);
        
        // true marks this state as the client side.
        state = new SSLState(this, true, params);
        
        clientInit();   //perform SSL handshake
    }
    
    /*---------------------------------------------------------------*/
    protected void connectToProxy() throws UnknownHostException, IOException
    {
        proxySocket = new Socket(proxyHost, proxyPort);
        
        InputStream proxyIn = proxySocket.getInputStream();
        OutputStream proxyOut = proxySocket.getOutputStream();
        
        // Lines end in a bare LF and headerLines goes in verbatim, so each extra header must carry
        // its own trailing newline; with the default "" the request is just the CONNECT line and a
        // blank line, encoded with the platform default charset.
        proxyOut.write(("CONNECT "+host+":"+port+" HTTP/1.0\n"+headerLines+"\n").getBytes());
        String hdr, resp;
        
        //parse out proxy's response, should be of form HTTP/1.? <code> <reason>
        resp = readLine(proxyIn);

        if(!resp.startsWith("HTTP/1."))
            throw new IOException("Invalid response from proxy: \""+resp+"\"");
        
        //+1 because the separation in the HTTP response is only ONE space ' '
        int index1 = resp.indexOf(' ', 0);
        int index2 = resp.indexOf(' ', index1+1);
        
        int result;
        if((index1 == -1) || (index2 == -1))    //no two tokens
            throw new IOException("Invalid response from proxy: \""+resp+"\"");
        try
        {
            result = Integer.parseInt(resp.substring(index1+1, index2));
        }
        catch(NumberFormatException e)
        {
            throw new IOException("Invalid response from proxy: \""+resp+"\"");
        }
        // Any 2xx counts as success; for other codes the error text is everything after the first
        // space, such as "407 Proxy Authentication Required".
        if(result >= 200 && result <= 299)  //success code
        {
            do
            {
                // readLine also returns "" at end of stream, so the loop stops if the proxy closes
                // after the headers.
                hdr = readLine(proxyIn);    //read till we get a blank string
            } while(hdr.length() != 0);
                
            //ok, now we're (basically) connected to the server via the proxy
            //fill up is with proxyIn.  Also skip a leading null character
            //that a proxy may send before the tunneled stream.
                
            is = new MyPushbackInputStream(proxyIn);
            // The leading zero byte is only looked for if it has already arrived; any other byte
            // is pushed back so the SSL layer reads it first.
            if(is.available() != 0)
            {
                int resp1 = is.read();
                if(resp1 == -1)
                    throw new IOException("End of input");
                if(resp1 != 0)
                    is.unread(resp1);
            }
            // From here on the inherited is and os carry all SSL records through the proxy.
            os = proxyOut;
        }
        else
            throw new IOException("Proxy error: \""+resp.substring(index1+1)+"\"");
    }
        
    /*---------------------------------------------------------------*/
    protected String readLine(InputStream is) throws IOException
    {
        // Reads one byte at a time and widens each byte straight to one char; the LF is dropped, a
        // CR before it stripped, and at end of stream whatever was read, possibly "", is returned.
        String ret = "";
        int bit = is.read();
        while(bit != -1)
        {
            if(bit == '\n')
            {
                if(ret.endsWith("\r"))
                    ret = ret.substring(0, ret.length()-1);
                return ret;
            }
            ret = ret+(char)bit;
            bit = is.read();
        }            
        return ret;
    }
    
    /*---------------------------------------------------------------*/
    public InetAddress getInetAddress()
    {
        try {
            // Resolves the destination host, not the proxy, and reports a failed lookup as an
            // unchecked RuntimeException.
            return InetAddress.getByName(host);
        } catch(UnknownHostException e) {
            throw new RuntimeException(e.toString());
        }
    }
    
    /*---------------------------------------------------------------*/
    public InetAddress getLocalAddress()
    {
        // The local side is that of the proxy connection.
        return proxySocket.getLocalAddress();
    }

    /*---------------------------------------------------------------*/
    public int getPort()
    {
        // The destination port, not the proxy port.
        return port;
    }
    
    /*---------------------------------------------------------------*/
    public int getLocalPort()
    {
        return proxySocket.getLocalPort();
    }
    
    /*---------------------------------------------------------------*/
    public synchronized void close(boolean immediate) throws IOException
    {
        // The SSL layer is closed before the underlying proxy socket.
        super.close(immediate);
        proxySocket.close();
    }
}
