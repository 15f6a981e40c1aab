/*
 * Wraps a session identifier of at most 32 bytes, serialized as a one-byte length followed by the
 * bytes; equals and hashCode go by content, so two instances with the same bytes match.
 */
package talletix.SSL;

import talletix.MessageDigest;
import talletix.RandomBitsSource;
import talletix.Streamable;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class SessionID implements Streamable
{
    public byte[] id;

    public SessionID()
    {
	id = new byte[0];
    }

    public SessionID(RandomBitsSource rbs)
    {
	// Generated IDs are 32 bytes: the first 4 come from the current time in seconds, the other 28
	// from rbs.
	id = new byte[32];
	byte[] temp = Utils.wordToBytes((int)(System.currentTimeMillis()/1000));
	System.arraycopy(temp, 0, id, 0, 4);
	temp = new byte[28];
	rbs.randomBytes(temp);
	System.arraycopy(temp, 0, id, 4, 28);
    }

    public SessionID(byte[] id)
    {
	this.id = id;
    }

    public void output(OutputStream out) throws IOException
    {
	out.write((byte) id.length);
	out.write(id);
    }

    public void input(InputStream in) throws IOException
    {
	int len = Utils.inputByte(in) & 0xff;

	// Lengths above 32 are rejected before allocation; 0 is allowed and gives an empty ID.
	if (len > 32) 
	    throw new IOException("Session ID too long: " + len);
	id = new byte[len];
	Utils.inputByteArray(id, 0, id.length, in);
    }

    public int length()
    {
	return 1+id.length;
    }

    public String toString() 
    {
	return "Length = " + id.length + " " + 
	    ((id == null) ? "" : Utils.toHexString(id, 0, id.length));
    }

    public boolean equals(Object o) 
    {
	if (!(o instanceof SessionID)) return false;
	return MessageDigest.isEqual(id, ((SessionID) o).id);
    }

    public int hashCode()
    {
	int result = 0;
	for (int i = 0; i < this.id.length; i++)
	    result = (result<<8 | result>>>(32-8)) ^ id[i];
	return result;
    }	
}
