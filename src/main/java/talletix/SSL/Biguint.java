/*
 * Wraps a BigInteger for streaming as a 16-bit big-endian length prefix followed by the value's
 * bytes from Utils.toByteArray.
 */
package talletix.SSL;

import talletix.RandomBitsSource;
import talletix.Streamable;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public class Biguint implements Streamable {

  public Biguint() {
    val = BigInteger.valueOf(0);
  }

  public Biguint(BigInteger val) {
	  this.val = val;
  }
  public Biguint(int i) {
    val = BigInteger.valueOf(i);
  }

  /**
   * Signum 1 reads the bytes as an unsigned magnitude, so {0xFF} gives 255, not -1.
   */
  public Biguint(byte[] bits) {
    val = new BigInteger(1,bits);
  }

  public void output(OutputStream os) throws IOException {
	// The prefix is length() minus its own two bytes, high byte first; 300 goes out as 0x01, 0x2C.
	int len = length()-2;
    os.write((byte)(len >> 8));
    os.write((byte)len);
    os.write(Utils.toByteArray(val));
  }

  public void input(InputStream is) throws IOException {
    int len = Utils.inputShort(is);
    val = Utils.inputBignum(len,is);
  }

  public int length() {
    return 2+Utils.length(val);
  }

  /**
   * Gives a uniform value in 0 to 2^len − 1 through BigInteger(int, Random).
   */
  public void makeRandom(RandomBitsSource rng, int len) {
    val = new BigInteger(len,rng);
  }

  public String toString() {
    return val.toString();
  }

  public byte[] toByteArray() {
    return Utils.toByteArray(val);
  }

  public BigInteger val;

}
