/*
 * Wraps any SymmetricCipher in CBC mode and keeps the running chain block in iv, so successive
 * calls go on with one chain until setIV restarts it.
 */
package talletix;

import java.security.Key;

/**
 * Runs a block cipher in cipher block chaining mode.
 */
public class CipherCBC extends SymmetricCipher implements CBC {
	protected SymmetricCipher cipher;
	protected byte[] iv;

	public CipherCBC(SymmetricCipher cipher, byte[] iv) throws CoderException {
		this.cipher = cipher;
		this.iv = iv.clone();
	}

	public void setIV(byte[] iv) {
		this.iv = iv.clone();
	}

	public void setKey(Key k) {
		super.setKey(k);
		cipher.setKey(k);
	}

	public int blockSize() { return cipher.blockSize(); }

	public void encryptOp(byte[] in, int inOff, byte[] out, int outOff) throws CipherException {
		// The XOR of plaintext and iv is encrypted straight into iv, which so becomes the
		// ciphertext block that chains into the next call.
		byte[] block = new byte[iv.length];
		for(int i = 0; i < block.length; i++)
			block[i] = (byte)(in[inOff + i] ^ iv[i]);
		cipher.encryptOp(block, 0, iv, 0);
		System.arraycopy(iv, 0, out, outOff, iv.length);
	}

	public void decryptOp(byte[] in, int inOff, byte[] out, int outOff) throws CipherException {
		byte[] block = new byte[iv.length];
		System.arraycopy(in, inOff, block, 0, block.length);
		cipher.decryptOp(block, 0, out, outOff);
		for(int i = 0; i < block.length; i++)
			out[outOff + i] ^= iv[i];
		// The ciphertext block was copied before decrypting, so it can become the next iv even
		// when in and out are the same array.
		iv = block;
	}

	public void generateKey(RandomBitsSource bits, int keySize) {
		cipher.generateKey(bits, keySize);
		setKey(cipher.getKey());
	}
}
