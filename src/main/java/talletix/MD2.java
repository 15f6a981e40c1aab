/*
 * Adapts the platform's MD2 to this package's MessageDigest. It keeps one running platform digest
 * and reads each result from a clone of it, so hashing continues after every result.
 */
package talletix;

import java.security.NoSuchAlgorithmException;

/**
 * MD2 message digest (RFC 1319); the hashing is done by the platform's MD2.
 */
public class MD2 extends MessageDigest {
	private java.security.MessageDigest md;

	public MD2() {
		init();
		digestBits = new byte[16];
	}

	public void init() {
		try {
			// init replaces the running digest with a new one; a platform without MD2 makes it
			// throw IllegalStateException.
			md = java.security.MessageDigest.getInstance("MD2");
		} catch(NoSuchAlgorithmException e) {
			throw new IllegalStateException(e.toString());
		}
		digestValid = false;
	}

	public synchronized void update(byte b) {
		md.update(b);
		digestValid = false;
	}

	public synchronized void update(byte[] b, int offset, int length) {
		md.update(b, offset, length);
		digestValid = false;
	}

	/**
	 * Finishes a copy of the running digest, so updates may go on.
	 */
	public void computeCurrent() {
		digestBits = copy().digest();
		digestValid = true;
	}

	private java.security.MessageDigest copy() {
		try {
			return (java.security.MessageDigest)md.clone();
		} catch(CloneNotSupportedException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	public String algName() { return "MD2"; }

	public Object clone() {
		MD2 other = new MD2();
		// The new MD2 gets its own copy of the running state and of the last result, so the two
		// digests then go on apart.
		other.md = copy();
		other.digestBits = digestBits.clone();
		other.digestValid = digestValid;
		return other;
	}
}
