/*
 * Hello random value: a 32-bit seconds-since-epoch timestamp followed by 28 bytes, 32 bytes in all
 * on the wire.
 */
package talletix.SSL;

import talletix.RandomBitsSource;
import talletix.Streamable;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

class Random implements Streamable
{	public int gmtUnixTime;
	byte[] randomBytes = new byte[28];

	public Random()
	{	this(null);
	}

	/**
	 * With null, the time and bytes stay zero, for instances that input() will fill; otherwise
	 * they take the current time and fresh bytes from the source.
	 */
	public Random(RandomBitsSource rbs)
	{	super();
		if (rbs != null)
		{	gmtUnixTime =(int) (new Date().getTime()/1000);
			rbs.randomBytes(randomBytes);
		}
	}

	public void output(OutputStream out) throws IOException
	{	Utils.outputWord(gmtUnixTime, out);
		out.write(randomBytes);
	}

	public void input(InputStream in) throws IOException
	{	gmtUnixTime = Utils.inputWord(in);
		Utils.inputByteArray(randomBytes, 0, randomBytes.length, in);
	}

	public int length()
	{	return 4 + randomBytes.length;
	}	

	/**
	 * Falls back to the raw number if building the date throws.
	 */
	public String toString()
	{	try
		{	return "Date = "+(new Date((long)gmtUnixTime*1000))+", randomBytes = "+
				(randomBytes==null?"":Utils.toHexString(randomBytes,0,randomBytes.length));
		} catch (Exception e)
		{	return "Date = "+gmtUnixTime+", randomBytes ="+
				(randomBytes==null?"":Utils.toHexString(randomBytes,0,randomBytes.length));	
		}
	}
}
