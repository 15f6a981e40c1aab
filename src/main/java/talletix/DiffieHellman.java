/*
 * Holds one side's random secret exponent for a Diffie-Hellman exchange and computes both the
 * public value and the shared key from it, anew on each call.
 */
package talletix;

import java.math.BigInteger;

/**
 * Diffie-Hellman key agreement over the group of p with generator g.
 */
public class DiffieHellman {
	protected BigInteger p;
	protected BigInteger g;
	private BigInteger x;		// secret exponent

	public DiffieHellman(BigInteger p, BigInteger g, RandomBitsSource rand) {
		this.p = p;
		this.g = g;
		// One bit shorter than p, so x is always below p; rand serves as the java.util.Random that
		// BigInteger takes.
		x = new BigInteger(p.bitLength() - 1, rand);
	}

	/**
	 * The public value g^x mod p.
	 */
	public BigInteger myValue() {
		return g.modPow(x, p);
	}

	/**
	 * The agreed key y^x mod p, from the other side's public value y.
	 */
	public BigInteger getKey(BigInteger y) {
		return y.modPow(x, p);
	}

	public String toString() {
		return "p = "+p+", g = "+g+", myValue = "+myValue();
	}
}
