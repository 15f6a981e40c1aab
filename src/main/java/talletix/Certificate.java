/*
 * Base for certificates that bind a holder to a public key, filled in by a subclass's initialize
 * from a stream, a file or a URL. The file and URL constructors close their stream whatever
 * happens and wrap I/O failures in KeyManagementException; the stream constructor leaves closing
 * to the caller.
 */
package talletix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.PublicKey;

/**
 * A certificate: binds a holder to a public key.
 */
public abstract class Certificate {
	protected Entity holder;
	protected PublicKey key;
	protected boolean validated;

	/**
	 * initialize runs from these constructors, before a subclass's own field initializers have
	 * run.
	 */
	public Certificate(InputStream in) throws KeyManagementException {
		initialize(in);
	}

	public Certificate(File file) throws KeyManagementException {
		try {
			read(new FileInputStream(file));
		} catch(IOException e) {
			throw new KeyManagementException(e.toString());
		}
	}

	public Certificate(URL url) throws KeyManagementException {
		try {
			read(url.openStream());
		} catch(IOException e) {
			throw new KeyManagementException(e.toString());
		}
	}

	private void read(InputStream in) throws IOException, KeyManagementException {
		try {
			initialize(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Reads the certificate from the stream.
	 */
	public abstract void initialize(InputStream in) throws KeyManagementException;

	public PublicKey getKey() {
		return key;
	}
}
