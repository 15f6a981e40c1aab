/*
 * Adapts the platform's DES to this package's cipher API through a no-padding transformation.
 * Every change of key or IV builds fresh encrypt and decrypt objects. Those two objects keep
 * separate chain states, so encrypting and decrypting do not disturb each other.
 */
package talletix;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES on 8-byte blocks, by the platform's DES. <code>new DES()</code> encrypts each block on its
 * own; <code>new DES(1)</code> chains the blocks (CBC) from the IV given to setIV, and carries the
 * chaining from one call to the next.
 */
public class DES extends SymmetricCipher implements CBC {
	protected javax.crypto.Cipher enc, dec;
	protected byte[] iv;	// null unless in CBC mode

	public DES() throws CoderException { }

	public DES(int mode) throws CoderException {
		// Any other mode leaves iv null, which selects ECB.
		if(mode == 1)
			iv = new byte[8];
	}

	/**
	 * The platform's name of the algorithm.
	 */
	protected String algorithm() { return "DES"; }

	public int blockSize() { return 8; }

	public void setKey(Key k) {
		super.setKey(k);
		try {
			// This runs after super.setKey so it sees the new key. A key the platform refuses,
			// such as 5 bytes, comes out as IllegalArgumentException, because setKey declares no
			// checked exception.
			initialize();
		} catch(CipherException e) {
			throw new IllegalArgumentException(e.toString());
		}
	}

	public void setIV(byte[] iv) throws CipherException {
		this.iv = iv.clone();
		initialize();
	}

	/**
	 * Starts the cipher afresh from the key and, in CBC mode, the IV.
	 */
	public void initialize() throws CipherException {
		// With no key bytes yet nothing is built and enc and dec stay as they were, so setIV may
		// come before setKey.
		if(encryptionKeyBytes == null || encryptionKeyBytes.length == 0)
			return;
		try {
			// Example: DES with a null iv gives DES/ECB/NoPadding; DES_EDE always gives
			// DESede/CBC/NoPadding.
			String mode = algorithm() + (iv == null? "/ECB/NoPadding" : "/CBC/NoPadding");
			SecretKeySpec key = new SecretKeySpec(encryptionKeyBytes, algorithm());
			enc = javax.crypto.Cipher.getInstance(mode);
			dec = javax.crypto.Cipher.getInstance(mode);
			if(iv == null) {
				enc.init(javax.crypto.Cipher.ENCRYPT_MODE, key);
				dec.init(javax.crypto.Cipher.DECRYPT_MODE, key);
			} else {
				enc.init(javax.crypto.Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
				dec.init(javax.crypto.Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			}
		} catch(GeneralSecurityException e) {
			throw new CipherException(e.toString());
		}
	}

	public void encryptOp(byte[] in, int inOff, byte[] out, int outOff) throws CipherException {
		op(enc, in, inOff, out, outOff);
	}

	public void decryptOp(byte[] in, int inOff, byte[] out, int outOff) throws CipherException {
		op(dec, in, inOff, out, outOff);
	}

	private void op(javax.crypto.Cipher c, byte[] in, int inOff, byte[] out, int outOff) throws CipherException {
		if(c == null)
			throw new CipherException("No key set");
		try {
			// Exactly 8 bytes go in per call, and with no padding each update hands back one
			// 8-byte block.
			c.update(in, inOff, 8, out, outOff);
		} catch(GeneralSecurityException e) {
			throw new CipherException(e.toString());
		}
	}

	public void generateKey(RandomBitsSource bits, int keySize) {
		byte[] key = new byte[keySize];
		bits.randomBytes(key);
		setKey(new SymmetricKey(key, algorithm()));
	}
}
