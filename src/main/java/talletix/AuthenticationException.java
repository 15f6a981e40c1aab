/*
 * Checked exception for failed authentication, carrying only a message.
 */
package talletix;

public class AuthenticationException extends Exception {
	public AuthenticationException(String message) {
		super(message);
	}
}
