/*
 * Hands every write straight to the socket's sendData and splits arrays into pieces of 16384
 * bytes.
 */
package talletix.SSL;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sends what is written to it at once as application data, in records of at most 2^14 bytes.
 */
class SSLSocketOutputStream extends OutputStream {
	SSLSocket socket;

	SSLSocketOutputStream(SSLSocket socket) {
		this.socket = socket;
	}

	public void write(int b) throws IOException {
		socket.sendData(new byte[] { (byte)b });
	}

	public void write(byte[] b, int off, int len) throws IOException {
		while(len > 0) {
			// Example: 40000 bytes go out as 16384, 16384 and 7232; a zero length sends nothing.
			int n = Math.min(len, 16384);
			socket.sendData(b, off, n);
			off += n;
			len -= n;
		}
	}
}
