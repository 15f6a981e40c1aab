/*
 * Reads and writes the SSL version 2 style client hello. Its record starts with a 2-byte header
 * holding a marker bit and a 15-bit length, followed by type byte 1, the version and three 2-byte
 * lengths, then 3-byte cipher specs, the session ID and the challenge. Both input and output feed
 * the body, without the header, into state.md5Handshake and state.shaHandshake, so each must run
 * once per message and in handshake order. The remaining methods turn the v2 fields into SSL3
 * forms: a 32-byte Random, the SSL3 cipher suites and a SessionID.
 */
package talletix.SSL;

import talletix.RandomBitsSource;
import talletix.Streamable;
import talletix.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class V2ClientHello implements Streamable
{
    public SSLState state;

    public ProtocolVersion version;
    public int[] cipherSpecs;
    public byte[] sessionID;
    public byte[] challenge;

    public V2ClientHello(SSLState state)
    {
	this.state = state;

	version    = new ProtocolVersion();
	cipherSpecs = new int[0];
	sessionID  = new byte[0];
	challenge  = new byte[0];
    }

    public V2ClientHello(short[] cs, RandomBitsSource rbs, 
			 SessionID sessionID, SSLState state)
    {
	this.state = state;

	this.version = new ProtocolVersion();
	this.cipherSpecs = new int[cs.length];
	for (int i = 0; i < cs.length; i++) 
	    cipherSpecs[i] = cs[i];

	// Shares the given SessionID's array; null becomes an empty ID.
	this.sessionID = (sessionID == null) ? new byte[0] : sessionID.id;
	this.challenge = Utils.toBytes(new Random(rbs));
    }

    // ---------------------------------------------------------------------
    // public methods -- Streamable and other
    // ---------------------------------------------------------------------
    public void input(InputStream in) throws IOException
    {
	/* Assumes the caller has made sure in points to the first 
	   byte of the message.
	 */
	int len = Utils.inputByte(in) & 0x7f;
	// Masking the first byte with 0x7f drops the v2 marker bit and leaves a 15-bit length; e.g.
	// bytes 0x80 0x2e give 46.
	len = (len << 8) | (Utils.inputByte(in) & 0xff);

	byte[] msg = new byte[len];
	Utils.inputByteArray(msg, 0, msg.length, in);
	// Hashes only the body, before parsing, so the digests match what output hashes on the sending
	// side.
	state.md5Handshake.update(msg);
	state.shaHandshake.update(msg);
	InputStream min = new ByteArrayInputStream(msg);

	// 1: client hello message type
	if (Utils.inputByte(min) != 1)
	    throw new IOException("Incorrect message type");
	version.input(min);

	// All three lengths come before any data, so every array is sized first; e.g. a cipher list
	// length of 9 gives 3 specs.
	cipherSpecs = new int[(Utils.inputShort(min) & 0xffff)/3];
	sessionID   = new byte[Utils.inputShort(min) & 0xffff];
	challenge   = new byte[Utils.inputShort(min) & 0xffff];

	for (int i = 0; i < cipherSpecs.length; i++)
	    cipherSpecs[i] = Utils.input24bit(min);
	Utils.inputByteArray(sessionID, 0, sessionID.length, min);
	Utils.inputByteArray(challenge, 0, challenge.length, min);
    }

    public void output(OutputStream out) throws IOException
    {	
	// message length without the two header bytes
	int len = length()-2;

	// write v2 message header 
	out.write(0x80 | ((len >> 8) & 0xff));
	out.write(len & 0xff);

	// write client hello body into temporary buffer
	ByteArrayOutputStream bo = new ByteArrayOutputStream();

	bo.write(1);
	version.output(bo);

	short csLen = (short) (3*cipherSpecs.length);
	bo.write((byte) (csLen >> 8));
	bo.write((byte) (csLen));

	short sessionIDLen = (short) sessionID.length;
	bo.write((byte) (sessionIDLen >> 8));
	bo.write((byte) (sessionIDLen));

	short challengeLen = (short) challenge.length;
	bo.write((byte) (challengeLen >> 8));
	bo.write((byte) (challengeLen));

	for (int i = 0; i < cipherSpecs.length; i++) {
	    int n = cipherSpecs[i];
	    bo.write((byte) (n>>16));
	    bo.write((byte) (n>>8));
	    bo.write((byte) (n));
	}

	bo.write(sessionID);
	bo.write(challenge);

	byte[] msg = bo.toByteArray();
	state.md5Handshake.update(msg);
	state.shaHandshake.update(msg);
	out.write(msg);
    }

    public int length()
    {
	// The 3 is the two header bytes plus the message type byte; the 2+2+2 are the three length
	// fields.
	return 3+version.length() + 2+2+2 + 
	    3*cipherSpecs.length + sessionID.length + challenge.length;
    }
    

    // ---------------------------------------------------------------------
    // public methods -- SSL specific
    // ---------------------------------------------------------------------
    /**
     * Return random object represented in this message.
     */
    public Random getRandom()
    {
	byte[] b = new byte[32];
	Utils.setArray(b, (byte) 0);

	// Right-aligns the challenge in 32 zero bytes and keeps its last 32 bytes when it is longer;
	// e.g. a 16-byte challenge lands in b[16..31] with b[0..15] left zero.
	System.arraycopy(challenge, Math.max(challenge.length-32, 0), 
			 b, Math.max(32-challenge.length, 0), 
			 Math.min(challenge.length, 32));
	Random r = new Random();
	try {
	    r.input(new ByteArrayInputStream(b));
	} catch (IOException ie) {}
	return r;
    }

    /**
     * Return a list of SSL3 cipher suites advertised in this message.
     */
    public short[] getCipherSuites()
    {
	int count = 0;
	for (int i = 0; i < cipherSpecs.length; i++) 
	    if ((cipherSpecs[i] & 0x00ff0000) == 0) count += 1;
	
	
	short[] result = new short[count];
	int j = 0;
	for (int i = 0; i < cipherSpecs.length; i++) 
	    if ((cipherSpecs[i] & 0x00ff0000) == 0)
		result[j++] = (short) cipherSpecs[i];
	return result;
    }


    /** 
     * Return session ID represented in this message.
     */
    public SessionID getSessionID() 
    {
	// Wraps the array directly, so later changes to sessionID show through the returned object.
	return new SessionID(sessionID);
    }

    public String toString() 
    {
	String s = "";
	s += "version = " + version + ", ";
	s += "cipherSpecs = " + cipherSpecs.length + " {"; 
	for (int i = 0; i < cipherSpecs.length; i++) {
	    s += Integer.toString(cipherSpecs[i], 16);
	    if (i < cipherSpecs.length-1) 
		s += ", ";
	    else 
		s += "}, ";
	}
	s += "sessionID = " + sessionID.length + " " 
	    + ((sessionID == null) ? "" : Utils.toHexString(sessionID, 0, sessionID.length)) 
	    + ", ";
	s += "challenge = " + challenge.length + " " 
	    + ((challenge == null) ? "" : Utils.toHexString(challenge, 0, challenge.length));

	return s;
    }
}
