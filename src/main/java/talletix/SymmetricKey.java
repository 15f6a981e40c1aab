/*
 * Holds raw symmetric key bytes and an algorithm name as a java.security Key, reading and writing
 * them as an unframed byte stream.
 */
package talletix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;

public class SymmetricKey implements Key {
protected byte[] keyBytes;
protected String algorithm;

	public SymmetricKey(byte[] keyBytes, String algorithm) {
		setBytes(keyBytes);
		this.algorithm = algorithm;
	}

	public SymmetricKey(byte[] keyBytes) {
		this(keyBytes, "");
	}

	public SymmetricKey() {
		this(new byte[0]);
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public int keySize() {
		return keyBytes.length;
	}

	/**
	 * Copies the array, so later changes to the caller's array leave the key alone; a null array
	 * throws.
	 */
	public void setBytes(byte[] b) {
		keyBytes = new byte[b.length];
		System.arraycopy(b, 0, keyBytes, 0, b.length);
	}

	public byte[] getBytes() {
		return keyBytes;
	}

	public byte[] getEncoded() {return getBytes(); }
	public String getFormat() {return "Unencoded"; }

/**
 * Replaces the key with every remaining byte of the stream, and turns any IOException into a
 * KeyManagementException.
 */
public void initialize(InputStream o) throws KeyManagementException {
		try {
			keyBytes = o.readAllBytes();
		} catch(IOException e) {
			throw new KeyManagementException(e.toString());
		}
	}
	public void save(OutputStream o) throws KeyManagementException {
		try {
			o.write(keyBytes);
		} catch(IOException e) {
			throw new KeyManagementException(e.toString());
		}
	}
}
