/*
 * Computes MD5 digests over streamed input, keeping the running hash in an MD5State. Bytes gather
 * in state.buf; each full 64-byte block is packed little-endian into state.M, and transform()
 * mixes it into the four-word chaining value state.D. computeCurrent() pads a copy of the state,
 * writes the 16-byte result into digestBits, then restores the unpadded state, so updates may
 * continue after a digest is read. init() must run before the first update to load the starting
 * values.
 */
package talletix;

public class MD5 extends MessageDigest {
	
	public MD5()
	{
		state=new MD5State();
		old=new MD5State();
		// Needed here because the superclass constructor's call to init returned early while state
		// was still null.
		init();
		digestBits=new byte[16];
	}

	/**
	 * state holds the running hash; old is scratch space that computeCurrent uses to save and
	 * restore it.
	 */
	public MD5State state, old;

	/**
	 * Packs four bytes into one word, least significant first; the & 0xff masks stop negative
	 * bytes from sign-extending over the higher bits.
	 */
	protected int bytesToWord(byte a, byte b, byte c, byte d) {
		return (a&0xff) | 
		((b&0xff)<<8) | 
		((c&0xff)<<16) | 
		((d&0xff)<<24);
	}

	/**
	 * Little-endian inverse of bytesToWord: B must hold at least 4 * W.length bytes, so the
	 * four-word D fills a 16-byte digest.
	 */
	protected void wordsToBytes(int[] W, byte[] B) {
		for (int i=0,j=0; i<W.length; i++) {
			B[j++] = (byte) W[i];
			B[j++] = (byte) (W[i] >> 8);
			B[j++] = (byte) (W[i] >> 16);
			B[j++] = (byte) (W[i] >> 24);
		}
	}

	protected static int rotl(int x, int n) {
		return (x << n) | (x >>> (32-n));
	}

	public void init() {
		// the superclass constructor calls this before state exists
		if (state == null) return;
		state.count = 0;				// reset block buffer
		state.length = 0;				// reset bit count
		// The standard MD5 starting chaining values; count is the number of bytes waiting in buf
		// and length the total input in bits.
		state.D[0] = 0x67452301;
		state.D[1] = 0xefcdab89;
		state.D[2] = 0x98badcfe;
		state.D[3] = 0x10325476;
		digestValid = false;
	}

	

	/**
	 * FF, GG, HH and II each perform one step in the same form as the inline steps of transform:
	 * add the round function of b, c and d, the word data[i] and the constant ac to a, rotate left
	 * by s, then add b.
	 */
	protected static int FF(int a, int b, int c, int d, int[] data, int i, int s, int ac)
	{
		int x = a + ((b&c)|(~b&d)) + data[i] + ac;
		return b + (x<<s | x>>>(32-s));
	}

	protected static int GG(int a, int b, int c, int d, int[] data, int i, int s, int ac)
	{
		int x = a + (b&d | c&~d) + data[i] + ac;
		return b + (x<<s | x>>>(32-s));
	}

	protected static int HH(int a, int b, int c, int d, int[] data, int i, int s, int ac)
	{
		int x = a + (b^c^d) + data[i] + ac;
		return b + (x<<s | x>>>(32-s));
	}

	protected static int II(int a, int b, int c, int d, int[] data, int i, int s, int ac)
	{
		int x = a + (c ^ (b | ~d)) + data[i] + ac;
		return b + (x<<s | x>>>(32-s));
	}

	/**
	 * Appends 0x80 and then zeros until 56 bytes are buffered, leaving room for the 8-byte length.
	 * If 0x80 lands past byte 56, the zeros run to 64, the next update flushes that block and the
	 * count restarts from 0.
	 */
	protected void pad() {
		update((byte)0x80);
		while (state.count != 56)
			update((byte)0);
	}

	/**
	 * Mixes the block in M into D; M must already hold the 16 packed words of a full block.
	 * Constants appear as signed decimals, so a subtraction is the addition of a large unsigned
	 * constant.
	 */
	protected void transform() {
		int a = state.D[0];
		int b = state.D[1];
		int c = state.D[2];
		int d = state.D[3];
		int[] M = state.M;

		// Round one uses (b&c)|(~b&d) and rotations of 7, 12, 17 and 22, taking M words in order 0
		// to 15.
		a = b + rotl( a + (b&c | ~b&d) + M[0] - 680876936, 7);
		d = a + rotl( d + (a&b | ~a&c) + M[1] - 389564586, 12);
		c = d + rotl( c + (d&a | ~d&b) + M[2] + 606105819, 17);
		b = c + rotl( b + (c&d | ~c&a) + M[3] - 1044525330, 22);

		a = b + rotl( a + (b&c | ~b&d) + M[4] - 176418897, 7);
		d = a + rotl( d + (a&b | ~a&c) + M[5] + 1200080426, 12);
		c = d + rotl( c + (d&a | ~d&b) + M[6] - 1473231341, 17);
		b = c + rotl( b + (c&d | ~c&a) + M[7] - 45705983, 22);

		a = b + rotl( a + (b&c | ~b&d) + M[8] + 1770035416, 7);
		d = a + rotl( d + (a&b | ~a&c) + M[9] - 1958414417, 12);
		c = d + rotl( c + (d&a | ~d&b) + M[10] - 42063, 17);
		b = c + rotl( b + (c&d | ~c&a) + M[11] - 1990404162, 22);

		a = b + rotl( a + (b&c | ~b&d) + M[12] + 1804603682, 7);
		d = a + rotl( d + (a&b | ~a&c) + M[13] - 40341101, 12);
		c = d + rotl( c + (d&a | ~d&b) + M[14] - 1502002290, 17);
		b = c + rotl( b + (c&d | ~c&a) + M[15] + 1236535329, 22);

		// Round two swaps the roles to (d&b)|(~d&c) and takes M words in steps of five starting at
		// 1.
		a = b + rotl( a + (d&b | ~d&c) + M[1] - 165796510, 5);
		d = a + rotl( d + (c&a | ~c&b) + M[6] - 1069501632, 9);
		c = d + rotl( c + (b&d | ~b&a) + M[11] + 643717713, 14);
		b = c + rotl( b + (a&c | ~a&d) + M[0] - 373897302, 20);

		a = b + rotl( a + (d&b | ~d&c) + M[5] - 701558691, 5);
		d = a + rotl( d + (c&a | ~c&b) + M[10] + 38016083, 9);
		c = d + rotl( c + (b&d | ~b&a) + M[15] - 660478335, 14);
		b = c + rotl( b + (a&c | ~a&d) + M[4] - 405537848, 20);

		a = b + rotl( a + (d&b | ~d&c) + M[9] + 568446438, 5);
		d = a + rotl( d + (c&a | ~c&b) + M[14] - 1019803690, 9);
		c = d + rotl( c + (b&d | ~b&a) + M[3] - 187363961, 14);
		b = c + rotl( b + (a&c | ~a&d) + M[8] + 1163531501, 20);

		a = b + rotl( a + (d&b | ~d&c) + M[13] - 1444681467, 5);
		d = a + rotl( d + (c&a | ~c&b) + M[2] - 51403784, 9);
		c = d + rotl( c + (b&d | ~b&a) + M[7] + 1735328473, 14);
		b = c + rotl( b + (a&c | ~a&d) + M[12] - 1926607734, 20);

		// Round three uses the XOR of all three registers, taking M words in steps of three
		// starting at 5.
		a = b + rotl( a + (b^c^d) + M[5] - 378558, 4);
		d = a + rotl( d + (a^b^c) + M[8] - 2022574463, 11);
		c = d + rotl( c + (d^a^b) + M[11] + 1839030562, 16);
		b = c + rotl( b + (c^d^a) + M[14] - 35309556, 23);

		a = b + rotl( a + (b^c^d) + M[1] - 1530992060, 4);
		d = a + rotl( d + (a^b^c) + M[4] + 1272893353, 11);
		c = d + rotl( c + (d^a^b) + M[7] - 155497632, 16);
		b = c + rotl( b + (c^d^a) + M[10] - 1094730640, 23);

		a = b + rotl( a + (b^c^d) + M[13] + 681279174, 4);
		d = a + rotl( d + (a^b^c) + M[0] - 358537222, 11);
		c = d + rotl( c + (d^a^b) + M[3] - 722521979, 16);
		b = c + rotl( b + (c^d^a) + M[6] + 76029189, 23);

		a = b + rotl( a + (b^c^d) + M[9] - 640364487, 4);
		d = a + rotl( d + (a^b^c) + M[12] - 421815835, 11);
		c = d + rotl( c + (d^a^b) + M[15] + 530742520, 16);
		b = c + rotl( b + (c^d^a) + M[2] - 995338651, 23);

		// Round four uses c^(b|~d), taking M words in steps of seven starting at 0.
		a = b + rotl( a + (c^(b|~d)) + M[0] - 198630844, 6);
		d = a + rotl( d + (b^(a|~c)) + M[7] + 1126891415, 10);
		c = d + rotl( c + (a^(d|~b)) + M[14] - 1416354905, 15);
		b = c + rotl( b + (d^(c|~a)) + M[5] - 57434055, 21);

		a = b + rotl( a + (c^(b|~d)) + M[12] + 1700485571, 6);
		d = a + rotl( d + (b^(a|~c)) + M[3] - 1894986606, 10);
		c = d + rotl( c + (a^(d|~b)) + M[10] - 1051523, 15);
		b = c + rotl( b + (d^(c|~a)) + M[1] - 2054922799, 21);

		a = b + rotl( a + (c^(b|~d)) + M[8] + 1873313359, 6);
		d = a + rotl( d + (b^(a|~c)) + M[15] - 30611744, 10);
		c = d + rotl( c + (a^(d|~b)) + M[6] - 1560198380, 15);
		b = c + rotl( b + (d^(c|~a)) + M[13] + 1309151649, 21);

		a = b + rotl( a + (c^(b|~d)) + M[4] - 145523070, 6);
		d = a + rotl( d + (b^(a|~c)) + M[11] - 1120210379, 10);
		c = d + rotl( c + (a^(d|~b)) + M[2] + 718787259, 15);
		b = c + rotl( b + (d^(c|~a)) + M[9] - 343485551, 21);

		// Adding the block result onto the old chaining value, rather than replacing it, links
		// each block to all earlier ones.
		state.D[0] += a;
		state.D[1] += b;
		state.D[2] += c;
		state.D[3] += d;
	}

	public synchronized void update(byte b) {
		byte[] buf = state.buf;
		int[] M = state.M;
		// A full buffer is flushed only when the next byte arrives, so count can rest at 64.
		// computeCurrent relies on this: the eighth length byte fills the buffer without
		// triggering a transform.
		if (state.count == 64) {
			int i=0;
			for (int j=0; j<16; ++j) {
				M[j] =  (buf[i++] & 0xFF) |
					((buf[i++] & 0xFF) <<  8) |
					((buf[i++] & 0xFF) << 16) |
					((buf[i++] & 0xFF) << 24);
			}
			transform();
			state.count = 0;
		}
		buf[state.count++] = b;
		state.length += 8;
		digestValid = false;
	}

	public synchronized void update(byte[] b, int offset, int length) {

		digestValid = false;

		byte[] buf = state.buf;
		int[] M = state.M;
		state.length += (length << 3);	// state.length is in bits
		while (length > 0) {
			// fill is the room left in buf. With count 60 and 4 bytes given, fill is 4, so the
			// bytes complete the block, which is transformed at once and count returns to 0.
			int fill = 64 - state.count;
			if (length < fill) {
				System.arraycopy(b, offset, buf, state.count, length);
				state.count += length;
				length = 0;
			} else {

				// when buffer contains one full block, transform it
				System.arraycopy(b, offset, buf, state.count, fill);
				length -= fill; offset += fill;		// subtract out filled length
				// Pack the 64 bytes into 16 unsigned integers.
				for (int i=0,j=0; j<16; ++j) {
					M[j] =  (buf[i++] & 0xFF) |
						((buf[i++] & 0xFF) <<  8) |
						((buf[i++] & 0xFF) << 16) |
						((buf[i++] & 0xFF) << 24);
				}
				transform();
				state.count = 0;
			}
		}
	}

	public void computeCurrent() {

		// Save the state to old, finish the digest on state, then swap them back.
		state.copyTo(old);
		byte[] buf = state.buf;
		int[] M = state.M;			// convenience references

		// pad and the eight length bytes below go through update(byte), which adds 8 to
		// state.length each time, so the length written is taken from old, the copy saved before
		// padding.
		pad();

		// add 64 bits of old message length
		update( (byte) old.length);
		update( (byte) (old.length  >> 8));
		update( (byte) (old.length  >> 16));
		update( (byte) (old.length  >> 24));

		update( (byte) (old.length  >> 32));
		update( (byte) (old.length  >> 40));
		update( (byte) (old.length  >> 48));
		update( (byte) (old.length  >> 56));


		// Force termination of last 512-bit chunk.
		// (buf should already contain the needed padding)

		// Pack final 64-byte buffer into 16 unsigned integers.
		for (int i=0,j=0; j<16; j++) {
			M[j] =  (buf[i++] & 0xFF) |
				((buf[i++] & 0xFF) <<  8) |
				((buf[i++] & 0xFF) << 16) |
				((buf[i++] & 0xFF) << 24);
		}

		// have our final digest, copy it out
		transform();
		// D's four words become the 16 digest bytes, lowest byte of D[0] first.
		wordsToBytes( state.D, digestBits);
		digestValid = true;

		// restore state
		MD5State sw = state; state = old; old = sw;
	}

	public String algName() { return "MD5"; }

	/**
	 * Only state and digestBits are copied into the new object.
	 */
	public Object clone() {
		MD5 other = new MD5();
		other.state = (MD5State) state.clone();
		other.digestBits = new byte[16];
		System.arraycopy(digestBits, 0, other.digestBits, 0, 16);
		return other;
	}
}
