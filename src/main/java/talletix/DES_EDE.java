/*
 * Same wrapper, always in CBC mode, under the platform's DESede algorithm.
 */
package talletix;

/**
 * Triple DES (encrypt, decrypt, encrypt under a 24-byte key) in CBC mode.
 */
public class DES_EDE extends DES {
	public DES_EDE() throws CoderException {
		super(1);
	}

	protected String algorithm() { return "DESede"; }
}
