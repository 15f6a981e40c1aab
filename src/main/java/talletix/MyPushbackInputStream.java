package talletix;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Pushed-back bytes sit at the end of buf and grow downward. pos == buf.length means empty, and
 * pos == 0 means full.
 */
public class MyPushbackInputStream extends FilterInputStream {
	/**
	 * The pushback buffer.
	 *
	 * @see     java.io.PushbackInputStream#pos
	 */
	protected byte[] buf;

	/**
	 * The position within the pushback buffer from which the next byte
	 * will be read. When the buffer is empty,
	 * <code>pos</code> is equal to the length of <code>buf</code> (pos starts at buflen, not 0) .
	 * Thus, this position serves both as an indicator
	 * as to whether or not the buffer is empty and, if not,
	 * as an indication of the next byte in the buffer to
	 * be read.
	 *
	 * @see     java.io.PushbackInputStream#buf
	 */
	protected int pos;

	/**
	 * Creates a <code>PushbackInputStream</code>
	 * with a pushback buffer of the specified <code>size</code>,
	 * and saves its  argument, the input stream
	 * <code>in</code>, for later use.  Initially,
	 * there is no pushed-back byte.
	 *
	 * @param   in    the input stream to be "wrapped"
	 * @param   size  the size of the pushback buffer.
	 */
	public MyPushbackInputStream(InputStream in, int size) {
		super(in);
		// A size of 0 is allowed but makes every unread throw. A negative size fails here.
		buf = new byte[size];
		pos = buf.length;
	}

	/**
	 * Creates a <code>PushbackInputStream</code>
	 * with a one-byte pushback buffer, and saves its argument,
	 * the input stream
	 * <code>in</code>, for later use.  Initially,
	 * there is no pushed-back byte.
	 *
	 * @param   in   the input stream to be "wrapped"
	 */
	public MyPushbackInputStream(InputStream in) {
		this(in, 1);
	}

	/**
	 * Reads the next byte of data from this input stream. The
	 * value byte is returned as an <code>int</code> in the range
	 * <code>0</code> to <code>255</code>. If a byte was pushed back
	 * it is returned, otherwise it calls the <code>read</code>
	 * method of the underlying input stream and returns whatever value
	 * that method returns.
	 *
	 * @return     the next byte of data, or <code>-1</code> if the end of the
	 *             stream is reached.
	 * @exception  IOException  if an I/O error occurs.
	 * @see        java.io.FilterInputStream#in
	 */
	public synchronized int read() throws IOException {
		if (pos < buf.length) {
			// Masking returns byte 0xFF as 255, so it cannot be mistaken for -1 at end of stream.
			return buf[pos++] & 0xff;
		}
		return super.read();
	}

	/**
	 * Reads up to <code>len</code> bytes of data from this input stream
	 * into an array of bytes, starting at <code>offset</code>.
	 * This method first reads any pushed back bytes;  after these are
	 * read, if fewer than <code>len</code> bytes have been read then it
	 * reads from the underlying input stream via a single call to its
	 * <code>read()</code> method.  The number of bytes actually read is
	 * returned as an integer.
	 *
	 * <p> If the read on the underlying stream returns <code>-1</code>
	 * and no pushed-back bytes were read, this method returns <code>-1</code>.
	 * Otherwise this method returns, at the lowest, the number of pushed
	 * bytes read.
	 *
	 * @param      b     the buffer into which the data is read.
	 * @param      off   the start offset of the data.
	 * @param      len   the maximum number of bytes read.
	 * @return     the total number of bytes read into the buffer, or
	 *             <code>-1</code> if there is no more data because the end of
	 *             the stream has been reached.
	 * @exception  IOException  if the stream has been closed or other I/O errors
	 */
	public synchronized int read(byte b[], int offset, int len) throws IOException
	{
		int avail = buf.length - pos;	// number of pushed-back bytes
		// A len of 0 returns 0 here without touching the wrapped stream. Example: a buffer of 4
		// holding 2 bytes (pos 2) and len 5 copies those 2, then asks the wrapped stream for up to
		// 3 at offset+2.
		if (avail >= len) {		// the pushback buffer alone is enough
			System.arraycopy(buf, pos, b, offset, len);
			pos+=len;
			return len;
		}

		if (avail > 0)
			System.arraycopy(buf, pos, b, offset, avail);
		pos = buf.length;  // all bytes are now consumed;
		
		// super.read forwards to the wrapped stream's read, not to this class's read, so there is
		// no recursion.
		int readlen = super.read(b, offset+avail, len - avail);  // then read the rest

		// at end of the underlying stream, return only what came from the pushback buffer
		if (readlen==-1) 
			if (avail==0) 
				return -1; 
			else 
				return avail;
		// readlen may be less than len-avail; the count returned is the exact number of bytes
		// placed in b.
		return avail + readlen;
	}

	/**
	 * Pushes back a byte by copying it to the front of the pushback buffer.
	 * After this method returns, the next byte to be read will have the value
	 * <code>(byte)b</code>.
	 *
	 * @param      b   the <code>int</code> value whose least significant
	 *		           byte is the byte to be pushed back.
	 * @exception IOException If there is not enough room in the pushback
	 *            buffer for the byte.
	 */
	public void unread(int b) throws IOException {
		// Writing at --pos puts the newest byte in front, so bytes unread one at a time come back
		// in reverse order.
		if (pos > 0)
			buf[--pos] = (byte) b;
		else
			throw new IOException("Not enough room in the pushback buffer");
	}

	/**
	 * Pushes back the data of the specified byte array. the next byte to be
	 * read will have the value <code>(byte)b[offset]</code>.
	 *
	 * @param      b   the byte array with data to be pushed back
	 * @param	   offset the offset in b the copying begins
	 * @param	   len length you want to copy
	 * @exception IOException If there is not enough room in the pushback
	 *            buffer for the data.
	 */
	public void unread(byte b[], int offset, int len) throws IOException {
		// Example: size 4 and empty (pos 4). Unreading 3 bytes sets pos to 1, and the next read
		// returns b[offset].
		if (pos >= len) { //enough room
			pos -= len;
			System.arraycopy(b, offset, buf, pos, len);
		} else
			throw new IOException("Not enough room in the pushback buffer");
	}

	/**
	 * Pushes back the data of the specified byte array. the next byte to be
	 * read will have the value <code>(byte)b[0]</code>.
	 *
	 * @param      b   the byte array with data to be pushed back
	 * @exception IOException If there is not enough room in the pushback
	 *            buffer for the data.
	 */
	public void unread(byte b[]) throws IOException {
		unread(b, 0, b.length);
	}

	/**
	 * Returns an estimate of the number of bytes that can be read (or
	 * skipped over) from this input stream without blocking by the next
	 * invocation of a method for this input stream. The next invocation might be
	 * the same thread or by another thread.
	 * <p>
	 * It returns the result of the addition of <code>buf.length - pos</code>
	 * (the number of bytes yet to be consumed in the pushback buffer) and the
	 * result of calling the <code>available()</code> method of the underlying
	 * input stream.
	 *
	 * @return an estimate of the number of bytes that can be read (or skipped
	 * over) from this input stream without blocking.
	 * @exception  IOException  if an I/O error occurs.
	 * @see        java.io.FilterInputStream#in
	 */
	public int available() throws IOException {
		// Pushed-back bytes are counted even when the wrapped stream reports none.
		return buf.length-pos + super.available();
	}

	public boolean markSupported() {
		// Mark and reset are reported unsupported, whatever the wrapped stream allows.
		return false;
	}
}
