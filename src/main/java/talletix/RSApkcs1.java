/*
 * Pads and unpads RSA blocks as long as the modulus. encrypt builds a type 1 or type 2 block,
 * chosen by whether the encryption key is public, then the inherited block loop runs raw RSA once.
 * decrypt runs raw RSA and strips either padding. The roles of the keys pick the operation:
 * signing uses a private encryption key, and verifying uses a public decryption key.
 */
package talletix;

import java.math.BigInteger;

/**
 * RSA with the padding of PKCS #1 v1.5: block type 1 under a private key (signatures), block
 * type 2, with random non-zero bytes, under a public key (encryption).
 */
public class RSApkcs1 extends Cipher {
	protected RandomBitsSource rand;

	public RSApkcs1() throws CoderException { }

	/**
	 * Sets the source of the random padding bytes.
	 */
	public void initialize(RandomBitsSource rand, int parameterInBits) {
		this.rand = rand;
	}

	public int blockSize() {
		// The encryption key is preferred and the decryption key is the fallback; with neither
		// set, this fails with a NullPointerException.
		return ((RSAKey)(encryptionKey != null? encryptionKey : decryptionKey)).modulusLength();
	}

	public void encryptOp(byte[] in, int inOff, byte[] out, int outOff) {
		op((RSAKey)encryptionKey, in, inOff, out, outOff);
	}

	public void decryptOp(byte[] in, int inOff, byte[] out, int outOff) {
		op((RSAKey)decryptionKey, in, inOff, out, outOff);
	}

	/**
	 * Raw RSA on one block as long as the modulus.
	 */
	private void op(RSAKey key, byte[] in, int inOff, byte[] out, int outOff) {
		int k = key.modulusLength();
		byte[] block = new byte[k];
		System.arraycopy(in, inOff, block, 0, k);
		byte[] r = Utils.toByteArray(new RSA(key).performOp(new BigInteger(1, block)));
		Utils.setArray(block, (byte)0);
		// The RSA result has no leading zero bytes, so it is right-aligned in a zeroed block of k
		// bytes; a 127-byte result lands at offset 1 of 128.
		System.arraycopy(r, 0, block, k - r.length, r.length);
		System.arraycopy(block, 0, out, outOff, k);
	}

	/**
	 * Pads the data and encrypts it under the encryption key; the result is as long as the modulus.
	 */
	public byte[] encrypt(byte[] data) throws CipherException {
		RSAKey key = (RSAKey)encryptionKey;
		int k = key.modulusLength();
		// With k = 128 at most 117 data bytes fit: byte 0, the type byte, eight padding bytes and
		// the zero separator take the other eleven.
		if(data.length > k - 11)
			throw new CipherException("Data too long for the key");
		byte[] block = new byte[k];
		block[1] = (byte)(key.isPublic()? 2 : 1);
		// For 6 data bytes and k = 128, padding fills indices 2 to 120 and index 121 stays zero as
		// the separator. The data takes 122 to 127, and the zero byte 0 keeps the number below the
		// modulus.
		for(int i = 2; i < k - data.length - 1; i++) {
			if(!key.isPublic())
				block[i] = (byte)0xFF;
			else {
				if(rand == null)
					rand = new SpinnerRandomBitsSource();
				do block[i] = rand.randomByte(); while(block[i] == 0);
			}
		}
		System.arraycopy(data, 0, block, k - data.length, data.length);
		return super.encrypt(block);
	}

	/**
	 * Decrypts under the decryption key and removes either padding.
	 */
	public byte[] decrypt(byte[] data) throws CipherException {
		if(data.length != blockSize())
			throw new CipherException("Data length "+data.length+" is not the modulus length");
		byte[] block = super.decrypt(data);
		int i = 2;
		while(i < block.length && block[i] != 0) {
			if(block[1] == 1 && block[i] != (byte)0xFF)
				break;
			i++;
		}
		// i < 10 demands at least eight padding bytes; i at the end of the block means no zero
		// separator was found.
		if(block[0] != 0 || (block[1] != 1 && block[1] != 2) || i < 10 || i >= block.length || block[i] != 0)
			throw new CipherException("Invalid PKCS #1 padding");
		byte[] result = new byte[block.length - i - 1];
		System.arraycopy(block, i + 1, result, 0, result.length);
		return result;
	}
}
