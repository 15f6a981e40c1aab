/*
 * Base for block ciphers. Subclasses give the block size and a one-block encryptOp and decryptOp,
 * and the bulk methods here check the length and walk the data one block at a time. Each key is
 * kept both as a Key and as its encoded bytes, which subclasses read and eraseKeys zeroes.
 */
package talletix;

import java.security.Key;

/**
 * Base of the ciphers: holds the encryption and decryption keys, and runs data through the
 * cipher one block at a time.
 */
public abstract class Cipher {
	protected Key encryptionKey;
	protected Key decryptionKey;
	protected byte[] encryptionKeyBytes;
	protected byte[] decryptionKeyBytes;

	public Cipher() throws CoderException { }

	public void setEncryptionKey(Key k) {
		encryptionKey = k;
		encryptionKeyBytes = k.getEncoded();
	}

	public void setDecryptionKey(Key k) {
		decryptionKey = k;
		decryptionKeyBytes = k.getEncoded();
	}

	public Key getEncryptionKey() { return encryptionKey; }
	public Key getDecryptionKey() { return decryptionKey; }

	/**
	 * Sets the cipher up for its current key; nothing to do by default.
	 */
	public void initialize() throws CipherException { }

	public abstract int blockSize();

	public abstract void encryptOp(byte[] in, int inOff, byte[] out, int outOff) throws CipherException;
	public abstract void decryptOp(byte[] in, int inOff, byte[] out, int outOff) throws CipherException;

	/**
	 * Encrypts length bytes, a whole number of blocks.
	 */
	public void encrypt(byte[] in, int inOff, int length, byte[] out, int outOff) throws CipherException {
		int size = blocks(length);
		for(int i = 0; i < length; i += size)
			encryptOp(in, inOff + i, out, outOff + i);
	}

	public void decrypt(byte[] in, int inOff, int length, byte[] out, int outOff) throws CipherException {
		int size = blocks(length);
		for(int i = 0; i < length; i += size)
			decryptOp(in, inOff + i, out, outOff + i);
	}

	/**
	 * The output has the input's length, as each op turns one block into one block of the same
	 * size.
	 */
	public byte[] encrypt(byte[] in) throws CipherException {
		byte[] out = new byte[in.length];
		encrypt(in, 0, in.length, out, 0);
		return out;
	}

	public byte[] decrypt(byte[] in) throws CipherException {
		byte[] out = new byte[in.length];
		decrypt(in, 0, in.length, out, 0);
		return out;
	}

	/**
	 * Example: with block size 8, length 16 gives ops at offsets 0 and 8, length 7 throws before
	 * any block is touched, and length 0 runs no op.
	 */
	private int blocks(int length) throws CipherException {
		int size = blockSize();
		if(length % size != 0)
			throw new CipherException("Data length "+length+" is not a multiple of "+size);
		return size;
	}

	/**
	 * Overwrites the key bytes with zeros.
	 */
	public void eraseKeys() {
		// Only these byte arrays are zeroed; the Key fields stay set.
		if(encryptionKeyBytes != null) Utils.setArray(encryptionKeyBytes, (byte)0);
		if(decryptionKeyBytes != null) Utils.setArray(decryptionKeyBytes, (byte)0);
	}
}
