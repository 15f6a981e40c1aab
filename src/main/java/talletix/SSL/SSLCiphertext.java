/*
 * Reads and writes one SSL record: a content-type byte, two version bytes fixed at 3 and 0, then
 * the fragment. A GenericCipher built from the same SSLState handles the fragment's encoding.
 */
package talletix.SSL;

import talletix.Streamable;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A Ciphertext Record.
 * 
 */
class SSLCiphertext implements Streamable {

  // The content type of the record
  public int type;
  
  // The encrypted data (could be appdata or handshake data)
  public GenericCipher fragment;

  //The current SSL state
  public SSLState state; 

  /**
   * Constructor -- creates a ciphertext object from the given state.
   */
  public SSLCiphertext(SSLState state) {
    this.state = state;
    // The fragment shares this record's SSLState, so both see the same connection state.
    fragment = new GenericCipher(state);
  }

  /**
   * Output the SSL ciphertext message on the stream
   */
  public void output(OutputStream stream) throws IOException {
    stream.write(type);
    stream.write(3);
    stream.write(0);
    fragment.output(stream);
  }

  /**
   * Input the SSL ciphertext message from the stream
   */
  public void input(InputStream stream) throws IOException {
    type = stream.read();
    if (type == -1) throw new IOException("End of input");
    // read() returns -1 at end of stream, which also fails this test, hence the combined message.
    if (stream.read() != 3) throw new IOException("Invalid version or end "
        + "of input");
    if (stream.read() != 0) throw new IOException("Invalid version or end "
        + "of input");
    // init must come before input so the fragment knows the record type before it parses its
    // bytes.
    fragment.init(type); 
    fragment.input(stream);
  }
  
  /**
   * Length of ciphertext 
   */
  public int length() {
    // The 3 counts the type byte and the two version bytes; the fragment reports its own length.
    return 3 + fragment.length(); 
  }
  
  /**
   * Show the contents of the data
   */
  public String toString() {
    return "Type " + ContentType.toString(type) + ", contents= " +
        Utils.toHexString(fragment.content, fragment.off, fragment.len);
  }
  
}
