/*
 * Handshake message listing acceptable certificate-type bytes and CA distinguished names. Its body
 * is a 3-byte length, a count byte, the type bytes, a 2-byte total for the names, then each name
 * as a 2-byte length plus the name's DER body without its outer header. inputX500Name puts that
 * header back (from ASN1Utils.structHeader) before parsing, while outputX500Name and nameLength
 * strip it by reparsing the serialized name, so CAsLength and output agree on sizes.
 */
package talletix.SSL;

import talletix.ASN1.ASN1Header;
import talletix.ASN1.ASN1Utils;
import talletix.Utils;
import talletix.X500Name;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

class CertificateRequest extends HandshakeMessage {

  /**
   * Type codes held in certTypes; toString uses them directly as indexes into its name table.
   */
  static public final int rsa_sign = 1;
  static public final int dss_sign = 2;
  static public final int rsa_fixed_dh = 3;
  static public final int dss_fixed_dh = 4;
  static public final int rsa_ephemeral_dh = 5;
  static public final int dss_ephemeral_dh = 6;
  static public final int fortezza_dms = 20;

  public CertificateRequest() {}

  /**
   * Requests only rsa_sign certificates.
   */
  public CertificateRequest(X500Name[] CAs) {
    certTypes = new byte[1];
    certTypes[0] = rsa_sign;
    this.CAs = CAs;
  }

  public CertificateRequest(byte[] types, X500Name[] CAs) {
    certTypes = types;
    this.CAs = CAs;
  }

  public void input(InputStream is) throws IOException {
    // The 24-bit message length is discarded; parsing relies on the inner count and length fields.
    Utils.input24bit(is);
    // Masking makes the count unsigned, 0–255.
    certTypes = new byte[Utils.inputByte(is)&0xff];
    Utils.inputByteArray(certTypes, 0, certTypes.length, is);
    Vector names = new Vector();
    int len = Utils.inputShort(is)&0xffff;
    // Each name consumes its 2-byte prefix plus body; a list length of 10 holding two 3-byte names
    // ends after two passes.
    while (len > 0) {
      int l = Utils.inputShort(is)&0xffff;
      len -= 2+l;
      names.addElement(inputX500Name(is,l));
    }
    CAs = new X500Name[names.size()];
    names.copyInto(CAs);
  }

  public void output(OutputStream os) throws IOException {
    // Excludes the three length bytes themselves from the value written.
    int len = length()-3;
    os.write((byte)(len>>16));
    os.write((byte)(len>>8));
    os.write((byte)len);
    os.write(certTypes.length);
    os.write(certTypes);
    // Equals the sum of 2+body per name, exactly what the loop below writes.
    len = CAsLength();
    os.write((byte)(len>>8));
    os.write((byte)len);
    for (int i=0; i<CAs.length; i++) {
      outputX500Name(CAs[i],os);
    }
  }

  int CAsLength() {
    int n = 0;
    for (int i=0; i<CAs.length; i++) {
      n += nameLength(CAs[i]);
    }
    return n;
  }

  /**
   * Serializes the name and reads back only its outer header to get the body size; an IOException
   * counts the name as 0 bytes.
   */
  int nameLength(X500Name n) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      n.output(baos);
      ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
      ASN1Header h = new ASN1Header();
      h.input(bais);
      return 2+h.bodyLength;
    } catch (IOException e) {
      return 0;
    }
  }

  public int length() {
    // Four covers the 3-byte length plus the count byte, two the CA list prefix; one type and a
    // 50-byte name body give 4+1+2+52 = 59.
    return 4+certTypes.length+2+CAsLength();
  }

  public String toString() {
    // Indexed by type code, with blanks at 0 and 7–19 so fortezza_dms lands at index 20.
    String[] certTypeName = {"",
                      "rsa_sign",
                      "dss_sign",
                      "rsa_fixed_dh",
                      "dss_fixed_dh",
                      "rsa_ephemeral_dh",
                      "dss_ephemeral_dh",
                      "",
                      "",
                      "",
                      "",
                      "",
                      "",
                      "",
                      "",
                      "",
                      "",
                      "",
                      "",
                      "",
                      "fortezza_dms"};
    StringBuffer s = new StringBuffer();
    // The first type prints without a separator and later ones are prefixed with ", ".
    s.append("certTypes = {"+certTypeName[certTypes[0]]);
    for (int i=1; i<certTypes.length; i++) {
      s.append(", "+certTypeName[certTypes[i]]);
    }
    s.append("}, CAs = \n");
    for (int i=0; i<CAs.length; i++) {
      s.append(CAs[i]+";\n");
    }
    return s.toString();
  }

  /**
   * The wire carries only the body, so a header for len bytes is prepended to give X500Name.input
   * a complete structure.
   */
  X500Name inputX500Name(InputStream is, int len) throws IOException {
    byte[] bytes = new byte[len];
    Utils.inputByteArray(bytes, 0, bytes.length, is);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ASN1Header header = ASN1Utils.structHeader(len);
    header.output(baos);
    baos.write(bytes);
    ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
    X500Name name = new X500Name();
    name.input(bais);
    return name;
  }

  /**
   * Mirror of inputX500Name: writes the 16-bit body length and then the body, dropping the outer
   * header.
   */
  void outputX500Name(X500Name name, OutputStream os) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    name.output(baos);
    ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
    ASN1Header h = new ASN1Header();
    h.input(bais);
    int len = h.bodyLength;
    os.write((byte)(len>>8));
    os.write((byte)len);
    byte[] bytes = h.readBody(bais);
    os.write(bytes);
  }

  public byte[] certTypes;
  public X500Name[] CAs;

}
