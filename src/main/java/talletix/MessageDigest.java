package talletix;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

public abstract class MessageDigest {
	
	public MessageDigest()
	{
		// This calls the subclass init before the subclass's own fields are set, so every init
		// must tolerate running with them unset.
		this.init();
	}

	public abstract void init();
	
	public abstract void update(byte b) ;
	
	public synchronized void update(boolean b) {
		if (b)
			this.update((byte)1);
		else 
			this.update((byte)0);
	}

	public synchronized void update(short s) {
		this.update(Utils.shortToBytes(s));
	}

	public synchronized void update(int s) {
		this.update(Utils.wordToBytes(s));
	}

	public synchronized void update(long s) {
		this.update(Utils.longToBytes(s));
	}


	/**
	 * The default feeds bytes one at a time; MD5 overrides this with a block copy.
	 */
	public synchronized void update(byte[] b, int offset, int length) {
		for (int i=offset; i<offset+length; i++) {
			this.update(b[i]);
		}
	}

	public synchronized void update(byte[] b) {
		this.update(b, 0, b.length);
	}

	public synchronized void update(short[] s) {
		byte[] b = new byte[s.length << 1];
		Utils.shortsToBytes(s, b);
		this.update(b);
	}

	public synchronized void update(int[] w) {
		byte[] b = new byte[w.length << 2];
		Utils.wordsToBytes(w, 0, b, 0, w.length);
		this.update(b);
	}

	public synchronized void update(long[] quad) {
		byte[] b = new byte[quad.length << 3];
		Utils.longsToBytes(quad, b);
		this.update(b);
	}

	/** Update using characters (16 bits) forming a String.
		To update with bytes (8 bits) use updateASCII.
	*/
	public void update(String str) {
		// Two bytes per char, so "abc" adds 6 bytes and hashes differently from
		// updateASCII("abc").
		char[] c = new char[str.length()];
		byte[] b = new byte[c.length<<1];
		str.getChars(0, c.length, c, 0);
		Utils.charsToBytes(c, b);
		this.update(b);
	}

	/** Update using the bytes of a String in the platform's default charset.
		To update with full character (16 bits) use update.
	*/
	public void updateASCII(String str) {
		// For non-ASCII text the result depends on the platform's default charset.
		this.update(str.getBytes());
	}
	
	/** Update the digest with input from the specified InputStream.
		Note this simply reads in blocks and calls the corresponding update method.
	*/
	public void update(InputStream in) throws IOException {
		byte[] b = new byte[4096];
        int n;
		// Reads until end of stream; the stream is left open.
		while ((n = in.read(b)) != -1) {
			update(b, 0, n);
		}
	}

	/** Updates the hash with the current remainder and puts the digestBits into digestBits. */
	public abstract void computeCurrent();

	/** Computes a digest of the given byte array. */
	public void computeDigest(byte[] bb) {
		// init comes first, so earlier input does not carry into this digest.
		this.init();
		this.update(bb);
		this.computeCurrent();
	}

	// -----------------------------------------------------
	// Static Utility Methods
	// -----------------------------------------------------

	/** Prints a byte as two lower-case hex digits. */
	public static void hexDigit(PrintStream ps, byte bb) {
		// Masking before the shift keeps negative bytes in range: (byte)0xAB prints "ab".
		ps.print("0123456789abcdef".charAt((bb & 0xFF) >> 4));
		ps.print("0123456789abcdef".charAt(bb & 0x0F));
	}

	public static boolean isEqual(byte[] a, byte[] b) {
		// The same reference, including both null, counts as equal. A single null array throws
		// NullPointerException.
		if (a==b)
			return true;
		if (a.length!=b.length)
			return false;
		for (int i=0; i<a.length; i++)
			if (a[i]!=b[i])
				return false;
		return true;
	}

	public boolean isEqual(byte[] b) {
		return isEqual(this.digestBits, b);
	}

	/** Returns string representation of algorithm. Used for toString(). */
	public abstract String algName();
	
	public byte[] digestBits;

	public boolean digestValid;

	/** Implements serialization to a string of the form:  "ALG digest"
		where ALG is the algorithm name and digest is in hex.
		The digest part is only present when the digest is valid.
	*/
	
	public String toString() {
		StringBuffer buf=new StringBuffer();
		buf.append(this.algName());
		// With no valid digest the result is the bare algorithm name, e.g. "MD5".
		buf.append(this.digestValid?" "+(this.digestBits==null?"":Utils.toHexString(this.digestBits, 0, this.digestBits.length)):"");
		return buf.toString();
	}

	public abstract Object clone();
}
