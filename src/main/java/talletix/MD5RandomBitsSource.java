/*
 * Produces pseudo-random bytes by running MD5 over a 16-byte pool followed by a counter that
 * increases with every block. seed mixes new material into the pool by hashing the old pool with
 * it, then drops buffered output. Bytes are handed out from the latest 16-byte digest, current, at
 * position index.
 */
package talletix;

import java.util.Date;

public class MD5RandomBitsSource extends RandomBitsSource {

	byte[] pool = new byte[16];
	byte[] current;
	long count = 0;
	int index = 0;
	MessageDigest md;

	public MD5RandomBitsSource()
	{
		// An empty current makes the first request generate a block.
		this.current = new byte[0];
		this.md=new MD5();
	}

	public synchronized void seed(byte[] seed) {
		this.md.init();
		this.md.update(pool);
		this.md.update(seed);
		this.md.computeCurrent();
		this.pool = this.md.digestBits.clone();
		index = 0;
		current = new byte[0];
	}

	public synchronized void seed(Object o) {
		this.md.init();
		this.md.update(pool);
		this.md.update(o.hashCode());
		this.md.update(o.toString());
		this.md.computeCurrent();
		this.pool = this.md.digestBits.clone();
		index = 0;
		current = new byte[0];
	}

	public synchronized void seed()
	{
		// add current date and time
		this.seed(new Date());

		// now add some real random bits
		RandomBitsSource rbs=new SpinnerRandomBitsSource();
		byte[] stuff=new byte[20];
		rbs.randomBytes(stuff);
		this.seed(stuff);

	}

	public synchronized byte randomByte() {
		if (index == current.length) {
			this.md.init();
			this.md.update(pool);
			this.md.update(count++);
			this.md.computeCurrent();
			current = this.md.digestBits;
			index = 0;
		}
		return current[index++];
	}

	public synchronized byte[] randomBytes(byte[] b) {

		// use up the remaining bytes, then get new bytes from the pool
		int len = Math.min(current.length-index, b.length);
		System.arraycopy(current, index, b, 0, len);
		index += len;
		int i = len;

		while (i < b.length) {
			md.init();
			md.update(pool);
			md.update(count++);
			md.computeCurrent();
			current = md.digestBits;

			// index records how many bytes of the new block were used. For 20 bytes from an empty
			// buffer, the first block gives 16 and the second gives 4, leaving 12 in current for
			// the next call.
			index = Math.min( current.length, b.length-i);
			System.arraycopy(md.digestBits, 0, b, i, index);
			i += current.length;
		}
		return b;
	}
}
