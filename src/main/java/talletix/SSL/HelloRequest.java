/*
 * Body of a handshake message with no content: it writes a zero 24-bit length and on input reads
 * the length without checking it.
 */
package talletix.SSL;

import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// HelloRequest is special.  it's 3 bytes wide of 0's.
class HelloRequest extends HandshakeMessage
{	public HelloRequest()
	{	super();
	}

	public void output(OutputStream out) throws IOException
	{	out.write(0);
		out.write(0);
		out.write(0);
	}

	public void input(InputStream in) throws IOException
	{	Utils.input24bit(in);	// dummy read
	}

	/**
	 * Counts only the 3-byte length prefix.
	 */
	public int length()
	{	return 3;
	}
}
