/*
 * Holder of MD5's working state, copied whole so that a digest can be cloned or snapshotted.
 */
package talletix;

/**
 * The block state of MD5: buffered bytes, message length in bits and the chaining words.
 */
class MD5State {
	int count;			// bytes buffered in buf, 0..64
	long length;		// message length in bits
	int D[] = new int[4];
	int M[] = new int[16];
	byte buf[] = new byte[64];

	public Object clone() {
		MD5State s = new MD5State();
		copyTo(s);
		return s;
	}

	/**
	 * Copies into the target's own arrays, so the two states share no arrays afterwards.
	 */
	public void copyTo(MD5State s) {
		s.count = count; s.length = length;
		System.arraycopy(D, 0, s.D, 0, D.length);
		System.arraycopy(M, 0, s.M, 0, M.length);
		System.arraycopy(buf, 0, s.buf, 0, buf.length);
	}
}
