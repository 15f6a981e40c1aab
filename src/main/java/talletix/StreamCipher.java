package talletix;

import java.security.Key;

/**
 *    A symmetric, single-key cipher that permits
 * arbitrary length encryption and decryption.
 */
public abstract class StreamCipher extends SymmetricCipher {


	public StreamCipher() throws CoderException  {
		super();
	}

	/**
	 * A block size of 1 lets any input length be processed.
	 */
	public int blockSize() {
		return 1;
	}

	/**
	 * Sets the key and reinitializes the cipher when the key changes.
	 */
	public void setKey(Key k) {
		// The check is by reference. Passing the same Key object again leaves the current cipher
		// state untouched.
		if(k != getKey()) {
 			super.setKey(k);
			try {
				initialize();
 			} catch(CipherException e) {
				throw new IllegalArgumentException(e.toString());
			}
		}
	}
}
