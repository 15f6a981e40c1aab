package talletix;

import java.util.Random;

/**
 *  A source of random bytes that can also be used as a <samp>java.util.Random</samp>.
 *  @see SpinnerRandomBitsSource
 */
public abstract class RandomBitsSource extends Random {

/**
  Adds seed material to the source.
*/
   public abstract void seed(byte[] values);

	public abstract byte randomByte();

	/**
	 * Fills the given array in place and returns that same array. A zero-length array is returned
	 * unchanged.
	 */
	public synchronized byte[] randomBytes(byte[] value) {
		for(int i = 0; i < value.length; i++)
			value[i] = randomByte();
		return value;
	}

/**
 * Returns an estimate of the entropy of the output; zero by default.
 */
public int entropy() {
		return 0;
}

	/*
	  Overrides java.util.Random so that its methods draw on randomBytes.
	*/
	public synchronized int next(int bits) {
		final byte[] result=new byte[4];
		randomBytes(result);
		// Packs four bytes big endian and keeps the top bits bits. For example, with bits = 8 the
		// result is result[0] & 0xFF.
		return ( ((result[0] &  0xFF)<<24) | ((result[1] &  0xFF)<<16) | ((result[2] &  0xFF)<<8) | (result[3]  &  0xFF) ) >>>(32-bits);
	}
}
