/*
 * One-byte message: output writes the value 1, input reads and discards one byte, and length
 * reports 1.
 */
package talletix.SSL;

import talletix.Streamable;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ChangeCipherSpec implements Streamable {

  public void output(OutputStream os) throws IOException {
    os.write(1);
  }

  public void input(InputStream is) throws IOException {
    Utils.inputByte(is);
  }

  public int length() {
    return 1;
  }

}
