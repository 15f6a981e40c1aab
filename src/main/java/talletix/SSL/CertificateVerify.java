/*
 * Produces or checks the client's certificate-verify signature from handshake state held in
 * SSLState. The constructor derives MD5 and SHA digests from clones of the running handshake
 * hashes, the master secret and fixed pads. output signs lazily through computeSigBytes using the
 * client certificate's private key. input checks received bytes against the public key and, on any
 * failure, sends a fatal handshake_failure alert and aborts the socket.
 */
package talletix.SSL;

import talletix.AuthenticationException;
import talletix.CipherException;
import talletix.MD5;
import talletix.RSAPrivateKey;
import talletix.RSAPublicKey;
import talletix.RSApkcs1;
import talletix.SHA;
import talletix.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

class CertificateVerify extends HandshakeMessage {

  public CertificateVerify(SSLState state) {
    this.state = state;

    // MD5 uses 48-byte pads and SHA 40-byte pads; 0x36 fills the inner pad and 0x5c the outer.
    byte[] ipad = new byte[48];
    byte[] opad = new byte[48];
    Utils.setArray(ipad, (byte)0x36);
    Utils.setArray(opad, (byte)0x5c);
    // Inner hash covers the handshake hash so far, master secret and ipad; the outer hash covers
    // master secret, opad and the inner digest. Working on a clone leaves the shared handshake
    // hash free to keep accumulating.
    md5Inner = (MD5)this.state.md5Handshake.clone();
    md5 = new MD5();
    md5Inner.update(this.state.masterSecret);
    md5Inner.update(ipad);
    md5Inner.computeCurrent();
    md5.update(this.state.masterSecret);
    md5.update(opad);
    md5.update(md5Inner.digestBits);
    md5.computeCurrent();

    ipad = new byte[40];
    opad = new byte[40];
    Utils.setArray(ipad, (byte)0x36);
    Utils.setArray(opad, (byte)0x5c);
    shaInner = (SHA)this.state.shaHandshake.clone();
    sha = new SHA();
    shaInner.update(this.state.masterSecret);
    shaInner.update(ipad);
    shaInner.computeCurrent();
    sha.update(this.state.masterSecret);
    sha.update(opad);
    sha.update(shaInner.digestBits);
    sha.computeCurrent();
  } // CertificateVerify(...)

  /**
   * The signature is computed on first use; the body is a 2-byte signature length plus the
   * signature.
   */
  public void output(OutputStream os) throws IOException {
    if (sigBytes == null) computeSigBytes();
    int len = length()-3;
    os.write((byte)(len>>16));
    os.write((byte)(len>>8));
    os.write((byte)len);
    len = sigBytes.length;
    os.write((byte)(len>>8));
    os.write((byte)len);
    os.write(sigBytes);
  }

  public void input(InputStream is) throws IOException {
    // The 24-bit message length is discarded; the 16-bit signature length drives the read.
    Utils.input24bit(is);
    int len = Utils.inputShort(is);
    sigBytes = new byte[len];
    Utils.inputByteArray(sigBytes, 0, sigBytes.length, is);
    try {
      // For RSA the recovered block must start with the 16-byte MD5 digest then the 20-byte SHA
      // digest, both compared with the values computed in the constructor.
      PublicKey pubkey = state.clientCert.getPublicKey();
      if (pubkey.getAlgorithm().equals("RSA")) {
        RSApkcs1 RSA = new RSApkcs1();
        RSA.setDecryptionKey((RSAPublicKey)pubkey);
        byte[] decrypted = RSA.decrypt(sigBytes);
        ByteArrayInputStream bais = new ByteArrayInputStream(decrypted);
        byte[] md5sig = new byte[16];
        byte[] shasig = new byte[20];
        Utils.inputByteArray(md5sig, 0, md5sig.length, bais);
        Utils.inputByteArray(shasig, 0, shasig.length, bais);
        if (!md5.isEqual(md5sig) || !sha.isEqual(shasig)) {
          throw new CipherException("Invalid signature");
        }
        if (SSLState.debug) {
          System.out.println("Valid client signature");
        }
      } else if (pubkey.getAlgorithm().equals("DSA")) {
        // DSA covers only the SHA part: it feeds the same input as the outer SHA hash and lets
        // Signature hash and verify it.
        byte[] spad = new byte[40];
        Utils.setArray(spad, (byte)0x5c);
        Signature sig = Signature.getInstance("DSA");
        sig.initVerify(pubkey);
        sig.update(state.masterSecret);
        sig.update(spad);
        sig.update(shaInner.digestBits);
        boolean valid = sig.verify(sigBytes);
        if (!valid) {
          throw new CipherException("Invalid signature");
        }
        if (SSLState.debug) {
          System.out.println("Valid client signature");
        }
      } else {
        throw new AuthenticationException("Unknown signature algorithm "+
                                          pubkey.getAlgorithm());
      }
      } catch (Exception e) {
        // Any failure here, whether a bad signature, an unknown algorithm or a provider error,
        // ends the connection before being rethrown as an IOException.
        state.socket.sendAlert(Alert.fatal, Alert.handshake_failure);
        state.socket.abort();
        throw new IOException(e.toString());
      }
  } // input(InputStream)

  /**
   * Mirrors input: RSA encrypts the 36-byte MD5‖SHA concatenation with the private key, and DSA
   * signs the outer-SHA input; any exception becomes an IOException.
   */
  void computeSigBytes() throws IOException {
    try {
      PrivateKey privkey = state.clientCert.getPrivateKey();
      if (privkey.getAlgorithm().equals("RSA")) {
        RSApkcs1 RSA = new RSApkcs1();
        RSA.setEncryptionKey((RSAPrivateKey)privkey);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(md5.digestBits);
        baos.write(sha.digestBits);
        sigBytes = RSA.encrypt(baos.toByteArray());
      } else if (privkey.getAlgorithm().equals("DSA")) {
        byte[] spad = new byte[40];
        Utils.setArray(spad, (byte)0x5c);
        Signature sig = Signature.getInstance("DSA");
        sig.initSign(privkey);
        sig.update(state.masterSecret);
        sig.update(spad);
        sig.update(shaInner.digestBits);
        sigBytes = sig.sign();
      } else {
        throw new AuthenticationException("Unknown signature algorithm "+
                                          privkey.getAlgorithm());
      }
    } catch (Exception e) {
      throw new IOException(e.toString());
    }
  } // computeSigBytes()

  /**
   * The size depends on the signature, so it is computed here if needed; on failure 5 is returned,
   * the header sizes with an empty signature.
   */
  public int length() {
    if (sigBytes == null) {
      try {
        computeSigBytes();
      } catch (IOException e) {
        e.printStackTrace();
        return 5;
      }
    }
    // A 128-byte signature gives 3+2+128 = 133.
    return 3+2+sigBytes.length;
  }

  public String toString() {
    return "MD5 = "+md5+", SHA = "+sha;
  }

  SSLState state;
  MD5 md5;
  MD5 md5Inner;
  SHA sha;
  SHA shaInner;
  /**
   * Null until computed by computeSigBytes or read by input, then reused.
   */
  byte[] sigBytes;

}
