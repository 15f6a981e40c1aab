/*
 * Turns one record fragment into its encrypted wire form and back. On write, init() computes the
 * MAC and block padding, and output() lays out content, MAC, zero pad bytes and a pad-length byte,
 * then encrypts them after a 16-bit length. On read, input() decrypts, strips the padding and the
 * MAC, then checks the MAC. generateMAC() reads type, content, off and len from the instance, so
 * those fields must hold the record before it runs.
 */
package talletix.SSL;

import talletix.CipherException;
import talletix.MessageDigest;
import talletix.StreamCipher;
import talletix.Streamable;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Encrypts and decrypts a single record, appending/verifying the MAC and the
// block cipher padding. MAC verification is not as simple as we'd like, since the
// MAC includes the sequence number, which is implicit in the protocol rather
// than being explicitly transmitted. That is why the MAC is recomputed from the
// shared SSLState in checkMAC() and generateMAC().
class GenericCipher implements Streamable
{	public SSLState state;
	public byte[] buffer;			// plaintext record buffer; input fragments are limited to 2^14+2048 bytes
	/**
	 * Holds ciphertext on write and decrypted plaintext on read; it is always reallocated together
	 * with buffer.
	 */
	public byte[] outBuf; 
	public int type;									// ContentType
	public byte[] content;				// next level up like Handshake data
	public int off;										// offset in content above to start processing
	public int len;										// length of the content
	/**
	 * Null when the MAC algorithm is CipherSpec.NULL; on read it is reused if its size already
	 * matches the hash size.
	 */
	public byte[] MAC;
	/**
	 * Number of zero pad bytes that come before the pad-length byte, or -1 for a stream cipher,
	 * where neither the padding nor the length byte is present.
	 */
	public int padLen;

	/**
	 * Starts with 256-byte arrays, which output() and input() replace when a record needs more
	 * room.
	 */
	public GenericCipher(SSLState st)
	{	buffer = new byte[256];
		outBuf = new byte[256];
		content = new byte[256];
		this.state = st;
	}

	public GenericCipher(int t, SSLState st)
	{	this.state = st;
		this.type = t;
	}
	public GenericCipher(int t, byte[] b, int o, int l, SSLState st)
	{	this(st);
		init(t, b, o, l);
	}

	public void init(int t, byte[] b, int o, int l)
	{	this.type = t;
		this.content = b;
		this.off = o;
		this.len = l;
		// Computed only after type, content, off and len are assigned, since generateMAC reads
		// them; it uses the outgoing sequence number and the write-side secret.
		MAC = generateMAC(state.outSeqNum, state.writeMACalg, false, state.writeMACsecret);

		// the pad length is chosen so the total length is an integer multiple of the block length 
		if (!(state.writeCipher instanceof StreamCipher))
		{	int blocklen = state.writeCipher.blockSize();
			// With an 8-byte block, 10 content bytes and a 16-byte MAC, (10+16+1)%8 is 3, so
			// padLen is 5 and the record is 10+16+5+1 = 32 bytes, a multiple of the block size. A
			// remainder of 0 would give a full block of padding, which the next check trims to
			// none.
			padLen = blocklen - (len+MAC.length+1)%blocklen;
			if (padLen == blocklen) padLen=0;
		} else padLen = -1;
	}

	public void init(int t)
	{	this.type = t;
	}

	/**
	 * Two nested digests: the inner one covers the secret, pad1, the 64-bit sequence number, the
	 * type byte, the 16-bit length and the content, and the outer one covers the secret, pad2 and
	 * the inner result. The read flag picks the read-side or write-side digest pair from state.
	 * Returns null for CipherSpec.NULL.
	 */
	public byte[] generateMAC(long seqNum, int macAlg, boolean read, byte[] secret)
	{	if (macAlg == CipherSpec.NULL) return null;

		long t1=0;
		if (SSLState.debug)
		{	String s = "Computing MAC of "+len+" bytes...";
			System.out.println(s);
			t1 = System.currentTimeMillis();
		}

		MessageDigest md1, md2;
		if (read)
		{	md1 = state.readMACalgs[macAlg][0];
			md2 = state.readMACalgs[macAlg][1];
		} else
		{	md1 = state.writeMACalgs[macAlg][0];
			md2 = state.writeMACalgs[macAlg][1];
		}


		// The digest objects come from state and serve every record, so each must be reset first.
		md1.init();
		md2.init();

		md1.update(secret); 									// write mac key
		md1.update(CipherSpec.pad2[macAlg]);
		md2.update(secret); 
		md2.update(CipherSpec.pad1[macAlg]);
		md2.update(seqNum);
		md2.update((byte)type);
		md2.update((short)len);
		md2.update(content, off, len);
		md2.computeCurrent();
		md1.update(md2.digestBits);
		md1.computeCurrent();

		if (SSLState.debug)
		{	long t2 = System.currentTimeMillis();
			double time = (double)(t2-t1)/1000;
			String s = "MAC of "+len+" bytes: throughput = "+(double)len/time+" bytes/sec";
			System.out.println(s);
		}

		return md1.digestBits;
	}

	/**
	 * Depends on init() having set MAC and padLen, because cipherLen comes from length() and the
	 * buffer layout depends on both.
	 */
	public void output(OutputStream out) throws IOException
	{	int cipherLen = length() - 2;
		int bufLen = len;		// buffer is off from content place by this much

		// First output length; because we got called, it'll be the returned length()-2.
		out.write((byte)(cipherLen>>8));
		out.write((byte)cipherLen);

		long t1=0;
		if (SSLState.debug)
		{	String s = "Encrypting "+cipherLen+" bytes...";
			System.out.println(s);
			t1 = System.currentTimeMillis();
		}

		// A new buffer is sized to the ciphertext but capped at 20480 bytes.
		if (cipherLen > buffer.length)
		{	int a = (cipherLen<20480)?cipherLen:20480;
			if (SSLState.debug)
			{	String s = "Allocating new GenericCipher.buffer and outBuf of size "+a;
				System.out.println(s);
			}
			buffer = new byte[a];
			outBuf = new byte[a];
		}

		System.arraycopy(content, off, buffer, 0, len);
		if (MAC != null)
		{	System.arraycopy(MAC, 0, buffer, bufLen, MAC.length);
			bufLen += MAC.length;
		}
		// Pad bytes are zero, and the pad-length byte comes right after them as the last byte, at
		// index cipherLen-1.
		if (padLen >= 0)
		{	for (int i=0; i<padLen; i++)
				buffer[bufLen++] = (byte)0x00;						// this is the padding
			buffer[bufLen] = (byte)padLen;
		}

		try
		{	state.writeCipher.encrypt(buffer, 0, cipherLen, outBuf, 0);
		} catch (CipherException e)
		{	throw new IOException(e.toString());	
		}

		out.write(outBuf, 0, cipherLen);

		if (SSLState.debug)
		{	long t2 = System.currentTimeMillis();
			double time = (double)(t2-t1)/1000;
			String s = "Finished encrypting "+cipherLen+" bytes";
			System.out.println(s);
			s = "Write throughput = "+(double)cipherLen/time+" bytes/sec";
			System.out.println(s);
		}
	} 

	/**
	 * Reads the 16-bit fragment length and the ciphertext, decrypts into outBuf, then splits it
	 * into content and MAC and verifies them. type is not read here, so it must already hold the
	 * record's content type for the MAC check. If the MAC and padding don't fit, or the MAC does
	 * not match, this sends a fatal bad_record_mac alert and aborts before throwing
	 * BadMACException.
	 */
	public void input(InputStream in) throws IOException
	{	short length = Utils.inputShort(in);
		// A negative value comes from the signed short. Lengths above 2^14+2048 are refused before
		// any allocation.
		if (length < 0 || length > 16384+2048) throw new IOException("fragment longer than 2^14+2048 bytes");
		if (length > buffer.length)
		{	short a=(length<20480)?length:20480;
			if (SSLState.debug)
			{	String s = "Allocating new GenericCipher.buffer and outBuf of size "+a;
				System.out.println(s);
			}
			buffer = new byte[a];
			outBuf = new byte[a];
		}
		Utils.inputByteArray(buffer, 0, length, in);

		long t1=0;
		if (SSLState.debug)
		{	String s = "Decrypting "+length+" bytes...";
			System.out.println(s);
			t1 = System.currentTimeMillis();
		}

		try
		{	state.readCipher.decrypt(buffer, 0, length, outBuf, 0);
		} catch (CipherException e)
		{	throw new IOException(e.toString());	
		}

		if (SSLState.debug)
		{	long t2 = System.currentTimeMillis();
			double time = (double)(t2-t1)/1000;
			String s = "Finished decrypting "+length+" bytes";
			System.out.println(s);
			s = "Read throughput = "+(double)length/time+" bytes/sec";
			System.out.println(s);
		}

		// determine padLength and MAC length, and check MAC
		if (!(state.readCipher instanceof StreamCipher)) padLen = (length>0)?(outBuf[length-1]&0xFF):0; else padLen = -1;
		if(state.readMACalg==CipherSpec.NULL) MAC = null;
		else if (MAC == null || MAC.length != CipherSpec.hashSize[state.readMACalg])
		{	if (SSLState.debug)
			{	String s = "Allocating new GenericCipher.MAC of size "+CipherSpec.hashSize[state.readMACalg];
				System.out.println(s);
			}	
			MAC = new byte[CipherSpec.hashSize[state.readMACalg]];
		}

		// determine the length of the message...
		length -= (MAC==null?0:MAC.length) + ((padLen<0)?0:(padLen+1));
		if (length < 0)
		{	state.socket.sendAlert(Alert.fatal, Alert.bad_record_mac);
			state.socket.abort();
			throw new BadMACException("Bad MAC on type "+type);
		}
		if (length > content.length)
		{	int a = (length<20480)?length:20480;
			if (SSLState.debug)
			{	String s = "Allocating new GenericCipher.content of size "+a;
				System.out.println(s);
			}	
			content = new byte[a];
		}
		// After input, content always starts at index 0.
		off = 0;
		len = length;
		// given length, assign this to the proper value
		System.arraycopy(outBuf, 0, content, 0, len);
		if (MAC != null)
			System.arraycopy(outBuf, len, MAC, 0, MAC.length);

		if (!checkMAC())
		{	state.socket.sendAlert(Alert.fatal, Alert.bad_record_mac);
			state.socket.abort();
			throw new BadMACException("Bad MAC on type "+type+", content "+Utils.toHexString(content,off,len));
		}
	}

	// return length of encrypted record
	public int length()
	{	return 2 + len + (MAC==null?0:MAC.length) + ((padLen<0)?0:(padLen+1));
	}	

	/**
	 * Recomputes the MAC with the inbound sequence number and read secret over the content just
	 * stored by input(), then compares it with the received MAC.
	 */
	public boolean checkMAC()
	{	// recompute it from current info.
		byte[] tempMAC = generateMAC(state.inSeqNum, state.readMACalg, true, state.readMACsecret);	
		return MessageDigest.isEqual(MAC, tempMAC);
	}
}
