/*
 * Supplies HttpsURLStreamHandler instances to java.net.URL for the https scheme. Each handler
 * shares one SSLParams and the optional proxy settings. The constructors without parameters create
 * a fresh default SSLParams. A proxy is applied only when the host is non-null and the port is not
 * -1.
 */
package talletix.https;

import talletix.SSL.SSLParams;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class HttpsURLStreamHandlerFactory implements URLStreamHandlerFactory
{
	private SSLParams params = null;
	private String proxyHost = null;
	private int proxyPort = -1;
	
	
	public HttpsURLStreamHandlerFactory()
	{
		this(new SSLParams());
	}
	
	
	public HttpsURLStreamHandlerFactory(SSLParams p)
	{
		params = p;
	}
	
	
	public HttpsURLStreamHandlerFactory(SSLParams p, String pHost, int pPort)
	{
		params = p;
		proxyHost = pHost;
		proxyPort = pPort;
	}
	
	
	public HttpsURLStreamHandlerFactory(String pHost, int pPort)
	{
		this(new SSLParams(), pHost, pPort);
	}
	
	
	public URLStreamHandler createURLStreamHandler(String protocol)
	{
		// Only "https", in any letter case, is served. The null returned for any other protocol
		// lets java.net fall back to its built-in handler.
		if (protocol.equalsIgnoreCase("https"))
		{
			if (( proxyHost != null ) && ( proxyPort != -1 ))
			{
				return new HttpsURLStreamHandler(params, proxyHost, proxyPort);
			}
			else
			{
				return new HttpsURLStreamHandler(params);
			}
		}
		else
		{
			return null;
		}
	}
}
