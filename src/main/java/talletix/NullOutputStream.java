/*
 * Sink stream: every write, single byte or array, returns with no effect.
 */
package talletix;

import java.io.OutputStream;

/**
 * Discards what is written to it.
 */
public class NullOutputStream extends OutputStream {
	public void write(int b) { }

	public void write(byte[] b, int off, int len) { }
}
