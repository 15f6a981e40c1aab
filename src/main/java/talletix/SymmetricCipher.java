/*
 * Ties encryption and decryption to one shared key: every key setter and getter goes through
 * setKey and getKey, which store the same key as both Cipher keys.
 */
package talletix;

import java.security.Key;

public abstract class SymmetricCipher extends Cipher {
	public SymmetricCipher() throws CoderException {
		super();
	}

	public void setKey(Key k) {
		super.setEncryptionKey(k);
		super.setDecryptionKey(k);
	}

	public Key getKey() {
		return super.getEncryptionKey();
	}

	/**
	 * Routing through setKey means an override there, such as in StreamCipher, also handles these
	 * calls.
	 */
	public void setEncryptionKey(Key k) {setKey(k); }
	public void setDecryptionKey(Key k) {setKey(k); }

	public Key getEncryptionKey() {return getKey(); }
	public Key getDecryptionKey() {return getKey(); }

	public abstract void generateKey(RandomBitsSource bits, int keySize);
	public void generateKeys(RandomBitsSource bits, int keySize) {generateKey(bits, keySize); }
}
