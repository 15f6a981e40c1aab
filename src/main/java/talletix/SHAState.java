/*
 * Holds the working buffers and bit counters for a 20-byte digest computed over 64-byte blocks.
 */
package talletix;

class SHAState {
	public static final int DIGESTSIZE = 20;
	public static final int DATASIZE = 64;
	int digest[] = new int[DIGESTSIZE/4];
	int data[] = new int[DATASIZE/4];
	int eData[] = new int[DATASIZE/4];
	byte bdata[] = new byte[DATASIZE];
	int countLo, countHi;

	public Object clone() {
		SHAState s = new SHAState();
		copyTo(s);
		return s;
	}
	/**
	 * Copies the counters, buffered bytes and digest words; data and eData are left as they are in
	 * the target.
	 */
	public void copyTo(SHAState s) {
		s.countLo = countLo; s.countHi = countHi;
              System.arraycopy(bdata, 0, s.bdata, 0,
					bdata.length);
		System.arraycopy(digest, 0, s.digest, 0,
					digest.length);
	}
}
