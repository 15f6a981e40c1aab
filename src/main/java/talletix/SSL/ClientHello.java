/*
 * Builds, writes and parses the client's opening handshake message: protocol version, random,
 * session ID, offered cipher-suite codes and compression methods. The no-argument constructor
 * prepares an empty object for input(), the other builds one for sending, and output() and input()
 * share one layout that length() sizes.
 */
package talletix.SSL;

import talletix.RandomBitsSource;
import talletix.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ClientHello extends HandshakeMessage {

public ProtocolVersion	version = new ProtocolVersion();
public Random			random;
public SessionID		sessionID;		// length known at input
public short[]			cipherSuites;
public byte[]			compressionMethods;

public ClientHello() {
	random = new Random();
	sessionID = new SessionID(); // default
	cipherSuites = new short[0];
	compressionMethods = new byte[0];
}

/**
 * The suite array is copied so the caller may reuse its own; a null sid becomes a new SessionID,
 * and only the null compression method is offered.
 */
public ClientHello(short[] cipherSuites, RandomBitsSource rbs, SessionID sid) {
	random = new Random(rbs);
	sessionID = sid == null? new SessionID() : sid;
	
	this.cipherSuites = new short[cipherSuites.length];
	System.arraycopy(cipherSuites, 0, this.cipherSuites, 0, cipherSuites.length);
	compressionMethods = new byte[1];
	compressionMethods[0] = 0x00; // null
}

public void output(OutputStream os) throws IOException {
	// length() counts the 3-byte length header itself, so it is subtracted before the rest is
	// written big-endian in 24 bits.
	int l = length() - 3;

	os.write((byte) (l>>16));
	os.write((byte) (l>>8));
	os.write((byte) l);
	version.output(os);
	random.output(os);
	sessionID.output(os);

	// The list prefix counts bytes, not suites: three suites give 6, written as 0x00 0x06, then
	// each code in two bytes.
	l = 2*cipherSuites.length;
	os.write((byte) (l>>8));
	os.write((byte) l);
	for (int i=0; i < cipherSuites.length; i++) {
		l = cipherSuites[i];
		os.write((byte) (l>>8));
		os.write((byte) l);
	}

	os.write(compressionMethods.length);
	os.write(compressionMethods);
}

public void input(InputStream is) throws IOException {
	int l = Utils.input24bit(is);
	// The whole body is buffered first, so the fields below are parsed from it and never consume
	// bytes of the next message.
	byte[] b = new byte[l];
	Utils.inputByteArray(b, 0, b.length, is);
	
	ByteArrayInputStream bais = new ByteArrayInputStream(b);
	version.input(bais);
	random.input(bais);
	sessionID.input(bais);

	// The byte count is halved into a suite count, e.g. a prefix of 6 yields three entries.
	cipherSuites = new short[Utils.inputShort(bais)/2];
	for (int i=0; i < cipherSuites.length; i++)
		cipherSuites[i] = Utils.inputShort(bais);

	compressionMethods = new byte[Utils.inputByte(bais)];
	for (int i=0; i < compressionMethods.length; i++)
		compressionMethods[i] = Utils.inputByte(bais);
}

public int length() {
	int l = 3 + version.length() + random.length() + sessionID.length();
	l += 2 + 2*cipherSuites.length;
	l += 1 + compressionMethods.length;
	return l;
}

public String toString() {
	String s = new StringBuffer("Version = ").append(version).
			append(", random = ").append(random).
			append(", sessionID = ").append(sessionID).
			append(", cipherSuites = ").append(cipherSuites.length).append(" {").toString();
	for (int i=0; i < cipherSuites.length; i++) {
		s += Integer.toString(cipherSuites[i], 16);
		if (i < cipherSuites.length-1)
			s += ", ";
		else
			s += "}, ";
	}
	s += new StringBuffer("compressionMethods = ").append(compressionMethods.length).append(" {").toString();
	for (int i=0; i < compressionMethods.length; i++) {
		s += Integer.toString(compressionMethods[i], 16);
		if (i < compressionMethods.length-1)
			s += ", ";
		else
			s += "}";
	}
	return s;
}

} // ~ClientHello
