/*
 * Sends and checks the handshake verification message: one MD5 and one SHA hash taken from the
 * shared SSLState for the chosen side. output() writes the stored hashes; input() reads the peer's
 * values and, on a mismatch, alerts, aborts the socket and throws.
 */
package talletix.SSL;

import talletix.MessageDigest;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class Finished extends HandshakeMessage {

public SSLState state;
public byte[] md5Hash;
public byte[] shaHash;
public static int client = 0x43 << 24 | 0x4c << 16 | 0x4e << 8 | 0x54 << 0; // CLNT
public static int server = 0x53 << 24 | 0x52 << 16 | 0x56 << 8 | 0x52 << 0; // SRVR

public Finished(SSLState state, boolean isClient) { this.state = state;
	// The state's arrays are captured by reference here, so they must already hold the computed
	// hashes, and a later reassignment in state is not seen.
	if (isClient) { md5Hash = this.state.md5HashClient; shaHash = this.state.shaHashClient; }
	else { md5Hash = this.state.md5HashServer; shaHash = this.state.shaHashServer; }
}

/* output precomputed hashes and verify incoming ones */
public void output(OutputStream os) throws IOException {
	int l = length() - 3;
	os.write((byte) (l>>16));
	os.write((byte) (l>>8));
	os.write((byte) l);
	os.write(md5Hash);
	os.write(shaHash);
}

public void input(InputStream is) throws IOException {
	// The 24-bit length is read and ignored; the body is always taken as exactly 16 MD5 bytes
	// followed by 20 SHA bytes.
	Utils.input24bit(is);
	byte[] inputMd5 = new byte[16];
	byte[] inputSha = new byte[20];
	Utils.inputByteArray(inputMd5, 0, inputMd5.length, is);
	Utils.inputByteArray(inputSha, 0, inputSha.length, is);
	if (!MessageDigest.isEqual(inputMd5, md5Hash) || !MessageDigest.isEqual(inputSha, shaHash)) {
		// The fatal alert is sent first, then the socket is aborted, then the exception carries
		// both the expected and the received hashes in hex.
		state.socket.sendAlert(Alert.fatal, Alert.handshake_failure);
		state.socket.abort();
		throw new IOException(new StringBuffer("Incorrect handshake hash: should be ").append(toString()).
			append("; is md5 = ").append(inputMd5 == null? "" : Utils.toHexString(inputMd5, 0, inputMd5.length)).
			append(", sha = ").append(inputSha == null? "" : Utils.toHexString(inputSha, 0, inputSha.length)).toString());
	}
}

public int length() { return 3 + md5Hash.length + shaHash.length; }
public String toString() {
	return new StringBuffer("md5 = ").append(md5Hash == null? "" : Utils.toHexString(md5Hash, 0, md5Hash.length)).
		append(", sha = ").append(shaHash == null? "" : Utils.toHexString(shaHash, 0, shaHash.length)).toString();
}

} // ~Finished
