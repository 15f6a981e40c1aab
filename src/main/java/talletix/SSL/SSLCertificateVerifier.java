/*
 * Checks a certificate chain held in an SSLCertificate link by link. If the verifier was built to
 * require a known CA, it then checks the chain's root against a fingerprint list taken from the
 * socket's SSLParams. verifyCertificate sets each X509's issuer to the next entry before verifying
 * it and turns every failure into one of the integer codes. It returns OK only when every link
 * passes and the root test, when required, succeeds.
 */
package talletix.SSL;

import talletix.AuthenticationException;
import talletix.KeyManagementException;
import talletix.X509;

import java.util.Date;

/**
 * An <code>SSLCertificateVerifier</code> verifies an SSL certificate. It checks
 * to determine that the certificate is signed appropriately, has a valid date,
 * and (if <code>requireKnownCA</code> is true) was signed by a known CA.
 * 
 */
public class SSLCertificateVerifier {
  /*
   * Return values for verifyCertificate()
   */
  public static final int OK = 0;
  /**
   * verifyCertificate in this class returns only OK, BAD or EXPIRED; UNSUPPORTED, REVOKED and
   * UNKNOWN_ERROR are never produced here.
   */
  public static final int BAD = 1;
  public static final int UNSUPPORTED = 2;
  public static final int REVOKED = 3;
  public static final int EXPIRED = 4;
  public static final int UNKNOWN_ERROR = 5;
  
  /**
   * Does this cert verifier require a known CA?
   */
  protected boolean requireKnownCA;

  /**
   * Constructor -- builds an <code>SSLCertificateVerifier</code> that
   * requires a known CA.
   */
  public SSLCertificateVerifier() {
    // The no-argument form is the strict one, so a default verifier always consults a fingerprint
    // list after the chain passes.
    this(true);
  }
  
  /**
   * Constructor -- builds an <code>SSLCertificateVerifier</code> that
   * requires a known CA if <code>requireKnownCA</code> is true.
   */
  public SSLCertificateVerifier(boolean requireKnownCA) {
    // Read only in verifyCertificate, where it decides whether the root fingerprint test runs at
    // all.
    this.requireKnownCA = requireKnownCA;
  }

  /**
   * Returns a code telling whether the given certificate chain is valid for
   * the given socket. Each certificate is checked against the next one in
   * the chain; an expired root CA certificate at the end of a longer chain
   * is accepted with a warning. If a known CA is required, the root CA must
   * also be among the trusted fingerprints.
   */
  public int verifyCertificate(boolean clientSide, SSLCertificate cert,
      SSLSocket sslSocket) {
    // Evaluation builds stop working after the expiry date.
    if (new Date().after(new Date(100, 12, 15))) {
      System.err.println("\007This eval has expired - please contact "
          + "Vendor at www.vendor.example or 555-0100.");
      System.exit(0);
    }
    // Entry i is issued by entry i+1, and the last entry gets a null issuer; for a chain of three,
    // entry 0 is checked against 1, entry 1 against 2, and entry 2 with no issuer. An empty list
    // skips the loop and goes straight to the root test.
    for (int i = 0; i < cert.certificateList.size(); i++) {
      X509 cert2 = (X509) cert.certificateList.elementAt(i);
      if (i != cert.certificateList.size() - 1)
        cert2.setIssuerCertificate((X509) cert.certificateList.elementAt(i + 1));
      else cert2.setIssuerCertificate(null);
      try {
        // A certificate that fails verify() is sorted by its date: a bad date gives EXPIRED, or a
        // warning for the root of a longer chain, while a good date gives BAD. A certificate that
        // passes verify() is not date-checked here.
        if (!cert2.verify())
          if (!cert2.verifyCertDate()) {
            // An expired root certificate is let through; an expired
            // certificate further down the chain is not.
            if (i == cert.certificateList.size() - 1 &&
                cert.certificateList.size() > 1) {
              System.out.println("Warning: Root CA Certificate " + cert2
                  + " is expired, \nAllowing connection. \n"
                  + " Please obtain an updated root CA certificate on "
                  + "your server.");
              // The break ends nothing early because this is already the last index; a one-element
              // chain with a bad date goes to EXPIRED instead.
              break;
            } else return EXPIRED;
          } else return BAD;
      } catch (AuthenticationException ae) {
        return BAD;
      } catch (KeyManagementException km) {
        return BAD;
      }
    }
    // Check that the root CA is a trusted one.
    if (requireKnownCA) {
      // clientSide selects the fingerprint list for client certificates; otherwise the general
      // root CA list from the same params is used.
      if (clientSide && !cert.rootCAvalid(
          sslSocket.getParams().getClientRootCAFingerprints()))
        return BAD;
      else if (!clientSide && !cert.rootCAvalid(
          sslSocket.getParams().getRootCAFingerprints()))
        return BAD;
    }
    return OK;
  }
}
