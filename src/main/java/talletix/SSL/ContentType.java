/*
 * Wraps the one-byte record content type, with constants for the four known types, read and
 * written as a single byte.
 */
package talletix.SSL;

import talletix.Streamable;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ContentType implements Streamable {

public int type;

public static final int change_cipher_spec	= 20;
public static final int alert				= 21;
public static final int handshake			= 22;
public static final int application_data	= 23;

/**
 * Defaults to application_data when no type is given.
 */
public ContentType() { type = application_data; }
public ContentType(int type) { this.type = type; }

public void output(OutputStream os) throws IOException { os.write((byte) type); }
public void input(InputStream is) throws IOException { type = Utils.inputByte(is); }
public int length() { return 1; }

/**
 * Any value without a constant here, such as 0, maps to "unknown".
 */
public static String toString(int type) {
	String s = "unknown";
	switch(type) {
	case change_cipher_spec:	s = "change_cipher_spec"; break;
	case alert:					s = "alert"; break;
	case handshake:				s = "handshake"; break;
	case application_data:		s = "application_data"; break;
	}
	return s;
}

} // ~ContentType
