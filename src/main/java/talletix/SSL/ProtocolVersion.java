/*
 * Major and minor version numbers, written and read as one byte each; the no-argument constructor
 * gives 3.0, and toString joins them with a dot.
 */
package talletix.SSL;

import talletix.Streamable;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ProtocolVersion implements Streamable
{	public int major;
	public int minor;

	public ProtocolVersion(int ma, int mi)
	{	super();
		major = ma;
		minor = mi;	
	}

	public ProtocolVersion()
	{	this(3,0);
	}

	public void output(OutputStream out) throws IOException
	{	out.write(major);
		out.write(minor);
	}

	public void input(InputStream in) throws IOException
	{	major = Utils.inputByte(in);
		minor = Utils.inputByte(in);
	}

	public int length()
	{	return 2;
	}

	public String toString()
	{	return major+"."+minor;
	}
}
