/*
 * Sends an HTTPS request over an SSLSocket, or through a proxy tunnel when a proxy host and port
 * are both set, and parses the response header block. Calls run in a fixed order guarded by three
 * flags: connect, then the request line and headers (sentHeaders), then the body or the blank line
 * that ends the headers (sentRequest), then the response headers (gotHeaders). Each step runs at
 * most once. A body with no Content-Length property is buffered so its length can be written
 * before it is sent. With the property set, the headers go out at once and the body is written
 * straight to the socket.
 */
package talletix.https;

import talletix.SSL.SSLParams;
import talletix.SSL.SSLSocket;
import talletix.SSL.SSLTunneledSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class HttpsURLConnection extends HttpURLConnection
{
	public static final int DEFAULT_PORT = 443;
	
	
	private static final String EOL = "\r\n";
	
	private String proxyHost = null;
	/**
	 * -1 means no proxy port; the tunnel is used only when both proxyHost and proxyPort are set.
	 */
	private int proxyPort = -1;
	private Hashtable proxyHeaders = new Hashtable();
	
	private SSLSocket socket = null;
	private SSLParams params = null;
	private OutputStream socketOut = null;
	private InputStream socketIn = null;
	
	private boolean usingProxy = false;
	
	private Hashtable requestProperties = new Hashtable();
	/**
	 * Stays null when the caller set Content-Length, in which case the body goes straight to
	 * socketOut.
	 */
	private ByteArrayOutputStream contentBuffer = null;
	
	private Hashtable headersTable = null;
	/**
	 * headerFields and headerFieldKeys are parallel: index 0 is the status line with a null key,
	 * and a final null/null pair marks the end.
	 */
	private Vector headerFields = null;
	private Vector headerFieldKeys = null;
	private boolean sentHeaders = false;
	private boolean sentRequest = false;
	private boolean gotHeaders = false;
	
	
	public HttpsURLConnection(String url, SSLParams p) throws MalformedURLException
	{
		super(fromURLString(url));
		params = p;
	}
	
	
	public HttpsURLConnection(String url, SSLParams p, String pHost, int pPort) throws MalformedURLException
	{
		this(url, p);
		proxyHost = pHost;
		proxyPort = pPort;
	}
	
	
	protected HttpsURLConnection(URL u, SSLParams p)
	{
		super(u);
		params = p;
	}
	
	
	protected HttpsURLConnection(URL u, SSLParams p, String pHost, int pPort)
	{
		this(u, p);
		proxyHost = pHost;
		proxyPort = pPort;
	}
	
	
	public void connect() throws IOException
	{
		if (!(connected))
		{
			String host = url.getHost();
			int port = url.getPort();
			
			if (port == -1)
				port = DEFAULT_PORT;
			
			// Each proxy header becomes one "Name: value\r\n" line, and the joined lines go to the
			// tunnel socket.
			if ((proxyHost != null) && (proxyPort != -1))
			{
				String headers = "";
				Enumeration headerNames = proxyHeaders.keys();
				while (headerNames.hasMoreElements())
				{
					String header = (String)headerNames.nextElement();
					headers = headers + header + ": " + getProxyHeader(header) + EOL;
				}
				
				socket = new SSLTunneledSocket(host, port, proxyHost, proxyPort, headers, params);
				usingProxy = true;
			}
			else
			{
				socket = new SSLSocket(host, port, params);
			}
			
			connected = true;
		}
	}
	
	
	public void disconnect()
	{
		if (connected)
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
			}
			finally
			{
				// The flag is cleared even if close fails, and the close error is dropped.
				connected = false;
			}
		}
	}
	
	
	private void doGetOutputStream() throws IOException
	{
		if (!(sentHeaders))
		{
			connect();
			
			if (socketOut == null)
			{
				socketOut = socket.getOutputStream();
			}
			
			// Without a declared length the body must be buffered, so sendRequest can count its
			// bytes before writing it.
			if ((contentBuffer == null) && (getRequestProperty("Content-Length") == null))
			{
				contentBuffer = new ByteArrayOutputStream();
			}
			
			// With a declared length the headers, including the ending blank line, are sent now,
			// so the caller's bytes land on the socket as the body.
			if (getRequestProperty("Content-Length") != null)
			{
				sendRequestHeaders();
			}
		}
	}
	
	private static URL fromURLString(String url) throws MalformedURLException
	{
		// builds the URL with the http scheme in place of https
		
		if (!(url.toLowerCase().startsWith("https:/")))
		{
			throw new MalformedURLException("Protocol scheme must be 'https'");
		}
		
		return new URL(new StringBuffer("http").append(url.substring(5)).toString());
	}
	
	public String getHeaderField(int n)
	{
		try
		{
			getInputStream();
		}
		catch (IOException e)
		{
			// Rethrown unchecked because the overridden signature allows no IOException; the same
			// holds in the two getters below.
			throw new RuntimeException(e.toString());
		}
		
		// Throws from Vector.elementAt past the trailing null entry; n equal to the header count
		// returns null.
		return (String)headerFields.elementAt(n);
	}
	
	
	public String getHeaderField(String key)
	{
		try
		{
			getInputStream();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e.toString());
		}
		
		return (String)headersTable.get(toTitleCase(key));
	}
	
	
	public String getHeaderFieldKey(int n)
	{
		try
		{
			getInputStream();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e.toString());
		}
		return (String)headerFieldKeys.elementAt(n);
	}
	
	
	public InputStream getInputStream() throws IOException
	{
		if (doInput)
		{
			// Runs the request steps first, so reading a response needs no explicit connect or
			// write by the caller.
			doGetOutputStream();
			sendRequest();
			if (socketIn == null)
			{
				socketIn = socket.getInputStream();
			}
			
			readHeaders();
			return socketIn;
		}
		else
		{
			throw new ProtocolException("Connection does not allow input -- use setDoInput(true).");
		}
	}
	
	
	public OutputStream getOutputStream() throws IOException
	{
		if (!(doOutput))
		{
			throw new ProtocolException("Connection does not allow output -- use setDoOutput(true).");
		}
		
		if (gotHeaders)
		{
			throw new ProtocolException("Request already sent -- no more output allowed.");
		}
		
		// Asking for a body stream turns a GET into a POST.
		if (method.equals("GET"))
		{
			method = "POST";
		}
		
		doGetOutputStream();
		
		if (contentBuffer != null)
		{
			return contentBuffer;
		}
		else
		{
			return socketOut;
		}
	}
	
	
	public SSLParams getParams()
	{
		return params;
	}
	
	
	public String getProxyHeader(String key)
	{
		return (String)proxyHeaders.get(toTitleCase(key));
	}
	
	
	public String getRequestProperty(String key)
	{
		return (String)requestProperties.get(toTitleCase(key));
	}
	
	
	private static String readCanonicalLine(InputStream in) throws IOException
	{
		StringBuffer sb = new StringBuffer(128);
		boolean reading = true;
		int c;
		
		do
		{
			// Each byte becomes one char with no decoding, and reading stops at LF or end of
			// stream.
			switch (c = in.read())
			{
				case -1:
				case '\n':
					reading = false;
					break;
				
				default:
					sb.append((char)c);
			}
		}
		while (reading);
		
		int len = sb.length();
		// Null only when the stream has ended with nothing read; a bare blank line returns "".
		if ((c == -1) && (len == 0))
			return null;
		
		if ((len > 0) && (sb.charAt(len - 1) == '\r'))
		{
			sb.setLength(len - 1);
		}
		
		return sb.toString();
	}
	
	
	private void readHeaders() throws IOException
	{
		if (gotHeaders)
		{
			return;
		}
		
		headersTable = new Hashtable();
		headerFields = new Vector();
		headerFieldKeys = new Vector();
		
		String line = null;
		String name = null;
		String value = null;
		boolean first = true;
		
		// Each header is held in name/value until the next header or the blank line, so folded
		// lines can still be appended to it.
		while ((line = readCanonicalLine(socketIn)) != null)
		{
			// the status line is kept with a null header field key
			
			if (first)
			{
				// Leading blank lines before the status line are skipped.
				if (line.length() != 0)
				{
					headerFieldKeys.addElement(null);
					headerFields.addElement(line);
					first = false;
				}
				continue;
			}
			
			int i = -1;
			
			if (line.length() == 0)
			{
				if ((name != null) && (value != null))
				{
					headerFieldKeys.addElement(name);
					headerFields.addElement(value);
					headersTable.put(name, value);
				}
				break;
			}
			else if ((line.charAt(0) == ' ') || (line.charAt(0) == '\t'))
			{
				// A line starting with a space or tab continues the previous value; for "X: a"
				// then "  b" the value becomes "a\r\n b".
				value = value + EOL + " " + line.trim();
			}
			else if ((i = line.indexOf(":")) != -1)
			{
				if ((name != null) && (value != null))
				{
					headerFieldKeys.addElement(name);
					headerFields.addElement(value);
					// With duplicate names both stay in the vectors, but the table keeps the last
					// value.
					headersTable.put(name, value);
				}
				
				name = toTitleCase(line.substring(0, i++));
				value = line.substring(i).trim();
			}
		}
		
		headerFieldKeys.addElement(null);
		headerFields.addElement(null);
		
		gotHeaders = true;
	}
	
	
	private void sendRequest() throws IOException
	{
		if (!(sentRequest))
		{
			sendRequestHeaders();
			
			// For an 11-byte buffered POST this writes "Content-Length: 11", a blank line, then
			// the 11 bytes.
			if ((contentBuffer != null) && (method.equals("POST") || method.equals("PUT")))
			{
				byte[] content = contentBuffer.toByteArray();
				writeASCII(socketOut, "Content-Length: " + content.length + EOL);
				writeASCII(socketOut, EOL);
				socketOut.write(content);
			}
			else if (!method.equals("POST") && !method.equals("PUT"))
			{
				writeASCII(socketOut, EOL);
			}
			
			sentRequest = true;
		}
	}
	
	
	private void sendRequestHeaders() throws IOException
	{
		if (!(sentHeaders))
		{
			// getFile gives the path plus any query string; the request line always uses HTTP/1.0.
			writeASCII(socketOut, method + " " + url.getFile() + " HTTP/1.0" + EOL);
			
			Enumeration headerNames = requestProperties.keys();
			while (headerNames.hasMoreElements())
			{
				String header = (String)headerNames.nextElement();
				writeASCII(socketOut, header + ": " + getRequestProperty(header) + EOL);
			}
			
			if (getRequestProperty("Host") == null)
			{
				// The default Host is the URL host alone, without the port.
				writeASCII(socketOut, "Host: " + url.getHost() + EOL);
			}
			
			if ((getRequestProperty("If-Modified-Since") == null) && (ifModifiedSince != 0))
			{
				// RFC 1123 date in GMT, with the US locale so day and month names are English.
				DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
				df.setTimeZone(TimeZone.getTimeZone("GMT"));
				writeASCII(socketOut, "If-Modified-Since: " + df.format(new Date(ifModifiedSince)) + EOL);
			}
			
			if ((getRequestProperty("Cache-Control") == null) && (useCaches != true))
			{
				writeASCII(socketOut, "Cache-Control: no-cache" + EOL);
			}
			
			if (method.equals("POST") || method.equals("PUT"))
			{
				if (getRequestProperty("Content-Type") == null)
				{
					writeASCII(socketOut, "Content-Type: application/x-www-form-urlencoded" + EOL);
				}
				
				if (getRequestProperty("Content-Length") != null)
				{
					// The blank line ends the headers so the caller can stream the body; without a
					// declared length, sendRequest writes the length and blank line instead.
					writeASCII(socketOut, EOL);
				}
			}
			
			sentHeaders = true;
		}
	}
	
	
	public void setProxyHeader(String key, String value)
	{
		proxyHeaders.put(toTitleCase(key), value);
	}
	
	
	public void setRequestProperty(String key, String value)
	{
		requestProperties.put(toTitleCase(key), value);
	}
	
	
	private static String toTitleCase(String key)
	{
		// Expects a non-empty key, since charAt(0) is read; for example "content-length" becomes
		// "Content-Length".
		StringBuffer sb = new StringBuffer(key.toLowerCase());
		
		sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
		
		for (int i = 1; i < key.length(); i++)
		{
			if (sb.charAt(i - 1) == '-')
			{
				sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
			}
		}
		
		return sb.toString();
	}
	
	public boolean usingProxy()
	{
		return usingProxy;
	}
	
	private static void writeASCII(OutputStream out, String s) throws IOException
	{
		for (int i = 0; i < s.length(); i++)
		{
			// OutputStream.write(int) keeps only the low 8 bits of each char.
			out.write(s.charAt(i));
		}
	}
}
