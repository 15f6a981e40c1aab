/*
 * Hands the java.net URL machinery an HttpsURLConnection for each URL it opens, passing the SSL
 * parameters on. When both a proxy host and port are set, the connection tunnels through that
 * proxy.
 */
package talletix.https;

import talletix.SSL.SSLParams;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class HttpsURLStreamHandler extends URLStreamHandler
{
	private SSLParams params;
	private String proxyHost = null;
	private int proxyPort = -1;
	
	
	protected HttpsURLStreamHandler(SSLParams p)
	{
		params = p;
	}
	
	
	public HttpsURLStreamHandler(SSLParams p, String pHost, int pPort)
	{
		params = p;
		proxyHost = pHost;
		proxyPort = pPort;
	}
	
	
	public URLConnection openConnection(URL url) throws IOException
	{
		if (( proxyHost != null ) && ( proxyPort != -1 ))
		{
			return new HttpsURLConnection(url, params, proxyHost, proxyPort);
		}
		else
		{
			return new HttpsURLConnection(url, params);
		}
	}
}
