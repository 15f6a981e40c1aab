/*
 * Coder failure raised by cipher operations, carrying a message.
 */
package talletix;

public class CipherException extends CoderException {
	public CipherException(String message) {
		super(message);
	}
}
