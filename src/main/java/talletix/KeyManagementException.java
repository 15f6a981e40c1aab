/*
 * Checked exception for failures reading or handling keys and certificates.
 */
package talletix;

public class KeyManagementException extends Exception {
	public KeyManagementException(String message) {
		super(message);
	}
}
