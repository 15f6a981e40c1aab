/*
 * Filter stream that feeds each written byte to a MessageDigest before passing it to the wrapped
 * stream, so the digest of the output so far can be read at any point.
 */
package talletix;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Digests every byte written to it and passes it on.
 */
public class DigestOutputStream extends FilterOutputStream {
	protected MessageDigest md;

	public DigestOutputStream(OutputStream out, MessageDigest md) {
		super(out);
		this.md = md;
	}

	public void write(int b) throws IOException {
		md.update((byte)b);
		out.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		// Overriding the array form gives one digest update and one write per call instead of
		// FilterOutputStream's byte-by-byte fallback.
		md.update(b, off, len);
		out.write(b, off, len);
	}

	/**
	 * The digest of what has been written so far.
	 */
	public byte[] computeCurrent() {
		md.computeCurrent();
		return md.digestBits;
	}

	public MessageDigest getMessageDigest() {
		return md;
	}
}
