/*
 * Contract for handshake bodies: each one writes, reads and sizes itself, including its own length
 * prefix.
 */
package talletix.SSL;

import talletix.Streamable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract class HandshakeMessage implements Streamable
{	public abstract void output(OutputStream out) throws IOException ;
	public abstract void input(InputStream in) throws IOException ;
	public abstract int length();
}
