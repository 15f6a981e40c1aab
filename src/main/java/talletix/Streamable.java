package talletix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An object that can be written to and read from a byte stream.
 */
public interface Streamable {
   /** Writes the contents of the object to the stream. */
      public void output(OutputStream output) throws IOException;
   /** Reads the contents of the object from the stream. */
   public void input( InputStream input) throws IOException;
   /** Returns the number of bytes written by output. */
   public int length();
}
