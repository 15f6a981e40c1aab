/*
 * Stream cipher that copies each byte unchanged. generateKey ignores its arguments and sets an
 * empty SymmetricKey.
 */
package talletix;

/**
 * The cipher that leaves data as it is.
 */
public class NullCipher extends StreamCipher {
	public NullCipher() throws CoderException { }

	public void encryptOp(byte[] in, int inOff, byte[] out, int outOff) {
		out[outOff] = in[inOff];
	}

	public void decryptOp(byte[] in, int inOff, byte[] out, int outOff) {
		out[outOff] = in[inOff];
	}

	public void generateKey(RandomBitsSource bits, int keySize) {
		setKey(new SymmetricKey());
	}
}
