/*
 * IOException subtype, so a failed record check travels the normal stream error path.
 */
package talletix.SSL;

import java.io.IOException;

/**
 * Thrown when a record's MAC or padding does not check out.
 */
public class BadMACException extends IOException {
	public BadMACException(String message) {
		super(message);
	}
}
