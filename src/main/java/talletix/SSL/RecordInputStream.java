/*
 * Buffers one record type's data for readers. read() keeps calling socket.getData() until bytes
 * are buffered or the state is closed, and addData() appends new data after the unread part. count
 * marks the next unread byte and left how many remain.
 */
package talletix.SSL;

import java.io.IOException;
import java.io.InputStream;

class RecordInputStream extends InputStream
{	SSLSocket socket;

	byte[] buf;
	int count, left, type;

	public RecordInputStream(SSLSocket s, int t)
	{	super();
		socket=s;
		left=0;
		count=0;
		buf=new byte[256];
		type=t;
	}

	/**
	 * Returns at most the buffered bytes and does not wait for len in full. It returns -1 only
	 * once the state is closed and nothing is buffered. An IOException aborts the socket before
	 * being rethrown.
	 */
	public synchronized int read(byte[] b, int off, int len) throws IOException
	{	try
		{	while (left==0 && !socket.state.closed)
			{	socket.getData();
			}
			// emulate end of file
			if (left==0 && socket.state.closed) return -1;
			if (len>left) len = left;
			System.arraycopy(buf, count, b, off, len);
			count+=len;
			left-=len;
			return len;
		} catch (IOException e)
		{	socket.abort();
			throw e;
		}
	}

	public synchronized int read() throws IOException
	{	try
		{	while (left==0&&!socket.state.closed) 
			{	socket.getData();
			}
			// emulate end of file
			if (left==0&&socket.state.closed) return -1;
			count++;
			left--;
			return buf[count-1]&0x000000FF;
		} catch (IOException e)
		{	socket.abort();
			throw e;
		}
	}

	public synchronized int available() throws IOException
	{	return left;
	}

	/**
	 * Unread bytes move to the front, and the buffer grows to exactly the needed size. When buf is
	 * reused the copy overlaps, which System.arraycopy handles.
	 */
	synchronized void addData(byte[] newdata, int off, int len)
	{	byte[] oldbuf = buf;
		int newleft = left + len;

		if (buf.length < newleft)
		{	if (SSLState.debug)
			{	String s = "Allocating new RecordInputStream.buf of size "+newleft;
				System.out.println(s);
			}	
			buf = new byte[newleft];
		}

		if (left != 0) System.arraycopy(oldbuf, count, buf, 0, left);
		System.arraycopy(newdata, off, buf, left, len);
		count = 0;
		left = newleft;
	}
}
