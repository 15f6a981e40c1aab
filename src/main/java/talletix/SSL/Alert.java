/*
 * Represents a two-byte alert: a level byte followed by a description byte, written by output and
 * read back in the same order by input, with toString mapping known codes to readable names.
 */
package talletix.SSL;

import talletix.Streamable;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class Alert implements Streamable {

  /**
   * Level codes; any other level value prints as unknown.
   */
  static public final int warning = 1;
  static public final int fatal = 2;
  /**
   * Description codes recognised by toString; values not listed here, such as 50, print as
   * unknown.
   */
  static public final int close_notify = 0;
  static public final int unexpected_message = 10;
  static public final int bad_record_mac = 20;
  static public final int decompression_failure = 30;
  static public final int handshake_failure = 40;
  static public final int no_certificate = 41;
  static public final int bad_certificate = 42;
  static public final int unsupported_certificate = 43;
  static public final int certificate_revoked = 44;
  static public final int certificate_expired = 45;
  static public final int certificate_unknown = 46;
  static public final int illegal_parameter = 47;

  public Alert() {}

  public Alert(int l, int d) {
    level = l;
    description = d;
  }

  /**
   * OutputStream.write(int) keeps only the low eight bits, so each field must lie in 0–255; 258
   * would go out as 2.
   */
  public void output(OutputStream os) throws IOException {
    os.write(level);
    os.write(description);
  }

  /**
   * Reads level first, then description, matching the order output writes them.
   */
  public void input(InputStream is) throws IOException {
    level = Utils.inputByte(is);
    description = Utils.inputByte(is);
  }

  /**
   * Fixed at two, one byte per field written by output.
   */
  public int length() {
    return 2;
  }

  /**
   * Each field is named independently; for example level 2 with description 99 yields "fatal
   * unknown".
   */
  public String toString() {
    String l = "unknown";
    String d = "unknown";
    switch (level) {
      case warning:
      l = "warning"; break;
      case fatal:
      l = "fatal"; break;
    }
    switch (description) {
      case close_notify:
      d = "close_notify"; break;
      case unexpected_message:
      d = "unexpected_message"; break;
      case bad_record_mac:
      d = "bad_record_mac"; break;
      case decompression_failure:
      d = "decompression_failure"; break;
      case handshake_failure:
      d = "handshake_failure"; break;
      case no_certificate:
      d = "no_certificate"; break;
      case bad_certificate:
      d = "bad_certificate"; break;
      case unsupported_certificate:
      d = "unsupported_certificate"; break;
      case certificate_revoked:
      d = "certificate_revoked"; break;
      case certificate_expired:
      d = "certificate_expired"; break;
      case certificate_unknown:
      d = "certificate_unknown"; break;
      case illegal_parameter:
      d = "illegal_parameter"; break;
    }
    return l+" "+d;
  }

  public int level;
  public int description;

}
