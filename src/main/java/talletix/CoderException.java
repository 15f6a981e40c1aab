/*
 * Base checked exception of the coders, with or without a message.
 */
package talletix;

public class CoderException extends Exception {
	public CoderException() { }

	public CoderException(String message) {
		super(message);
	}
}
