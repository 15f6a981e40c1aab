/*
 * Lets a chaining cipher take a new initialization vector.
 */
package talletix;

/**
 * A cipher in cipher block chaining mode, which takes an initialization vector.
 */
public interface CBC {
	public void setIV(byte[] iv) throws CipherException;
}
