/*
 * Applies RSA with no padding: performOp raises the number to the key's exponent modulo its
 * modulus. The same code therefore encrypts or decrypts depending on whether a public or private
 * key is supplied.
 */
package talletix;

import java.math.BigInteger;

/**
 * RSA performs the actual RSA encryption and decryption (no padding).
 */
public class RSA {
	/**
	 * RSA key.
	 */
	protected RSAKey key;

	/**
	 * Create a new RSA encryptor or decryptor with the specified key.
	 */
	public RSA(RSAKey pkey) { key = pkey; }

	/**
	 * Raw encryption or decryption, i.e. data^d mod n, where d is the exponent
	 * of the key and n is its modulus.
	 * @param data Number to be encrypted/decrypted.
	 * @return Result of the encryption/decryption in the same format.
	 */
	public BigInteger performOp(BigInteger data) {
		return data.modPow(key.getExponent(), key.getModulus());
	}
}
