/*
 * Parses an X.509 certificate from its encoding and checks its validity period and signature.
 * input keeps the whole encoding in contents and records its MD5 fingerprint. It then walks the
 * to-be-signed part to read the issuer and subject names, the validity dates and the public key,
 * which becomes a DSA or RSA key. output and length only return the stored bytes, so input must
 * run first. verify checks the dates and then the signature; the key comes from issuerCertificate
 * when it is set, otherwise from this certificate.
 */
package talletix;

import talletix.ASN1.ASN1Header;
import talletix.ASN1.ASN1Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Date;

import sun.security.provider.DSAPublicKey;

/**
 * X509 implements the X509 certificate interface.
 */
public class X509 extends Certificate implements Streamable {

    protected byte [] contents;
    protected byte [] fingerprint;

    protected X500Name issuer;
    protected X509 issuerCertificate;
    protected Date notBeforeDate;
    protected Date notAfterDate;

    public X509 (InputStream ins)
        throws KeyManagementException {
        super(ins);
    }

    public X509 (File fi)
        throws KeyManagementException {
        super(fi);
    }

    public X509 (URL url)
        throws KeyManagementException {
        super(url);
    }
    
    /**
     * Reads the certificate through input, printing the trace of any IOException and rethrowing it
     * as a KeyManagementException.
     */
    public void initialize (InputStream ins)
        throws KeyManagementException {
        try {
            input(ins);
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new KeyManagementException (e.toString());
        }
    }

    /**
     * Writes the stored encoding; an IOException ends the call without reaching the caller.
     */
    public void save (OutputStream ous) {
        try {
            output(ous);
        }
        catch (IOException e) {
            return;
        }
    }
    
    public void input (InputStream ins)
        throws IOException {
        ASN1Header hdr = new ASN1Header();
        ByteArrayOutputStream org = new ByteArrayOutputStream();
        hdr.input(ins);
        hdr.output(org);
        org.write(hdr.readBody(ins));
        contents = org.toByteArray();

        // The fingerprint is the MD5 digest of the entire encoding, outer header included.
        MD5 digest = new MD5();
        digest.update(contents);
        digest.computeCurrent();
        fingerprint = digest.digestBits;

        ByteArrayInputStream bins = new ByteArrayInputStream(contents);
        // Only the headers of the two outer sequences are read, so the next header is the first
        // field of the to-be-signed part.
        hdr.input (bins); // sequence
        hdr.input (bins); // sequence: tobesigned
        hdr.input (bins); // version
        hdr.skipBody (bins);
        // If the element just skipped had tag 0, it was the explicit version, so the serial number
        // follows and is skipped too. Otherwise the skipped element was already the serial number.
        if (hdr.tag == 0) // serial number
            {
                hdr.input (bins);
                hdr.skipBody (bins);
            }
        hdr.input (bins); // signing alg id
        hdr.skipBody(bins);

        issuer = new X500Name(); 
        // The issuer parser reads exactly one name element from bins, leaving the stream at the
        // validity sequence.
        issuer.input(bins); // issuer RDN seq
        // Only the validity header is read, so the next two headers are its two dates.
        hdr.input (bins); // validity
        hdr.input (bins);
        notBeforeDate = ASN1Utils.inputASN1Date (hdr, bins); // notBefore
        hdr.input (bins);
        notAfterDate = ASN1Utils.inputASN1Date (hdr, bins); // notAfter
        holder = new X500Name(); 
        ((X500Name)holder).input(bins); // subject RDN seq

        hdr.input (bins); // subjectPublicKeyInfo
        // The whole subjectPublicKeyInfo, header and body, is copied so it can be parsed on its
        // own and handed to the DSA key as one encoding.
        ByteArrayOutputStream org2 = new ByteArrayOutputStream();
        hdr.output(org2);
        org2.write(hdr.readBody(bins));
        byte [] spki = org2.toByteArray();
        ByteArrayInputStream bins2 = new ByteArrayInputStream(spki);
        hdr.input(bins2); // subjectPublicKeyInfo sequence
        hdr.input(bins2); // algorithm identifier sequence
        hdr.input(bins2); // algorithm object identifier
        int [] OID = ASN1Utils.inputASN1ObjectID(hdr, bins2);
        // A DSA key needs the identifier to be oiwAlgID followed only by 12; an RSA key needs
        // pkcsID followed only by 1, 1. Any other identifier fails the parse.
        if (ASN1Utils.isPrefix(ASN1Utils.oiwAlgID, OID) &&
            OID.length == ASN1Utils.oiwAlgID.length + 1 &&
            OID[ASN1Utils.oiwAlgID.length] == 12) {
            try {
                key = new DSAPublicKey(org2.toByteArray());
            }
            catch (InvalidKeyException e) {
                throw new IOException (e.toString());
            }
        } 
        else if (ASN1Utils.isPrefix(ASN1Utils.pkcsID, OID) &&
                 OID.length == ASN1Utils.pkcsID.length + 2 &&
                 OID[ASN1Utils.pkcsID.length] == 1 &&
                 OID[ASN1Utils.pkcsID.length + 1] == 1) {
            hdr.input(bins2); // null param
            hdr.skipBody(bins2);
            hdr.input(bins2); // bit str 
            // The RSA key is built from the bit string contents alone, after the parameter element
            // has been skipped.
            byte [] publickey = ASN1Utils.inputASN1BitString(hdr, bins2);
            key = new RSAPublicKey(publickey);
        }
        else {
           throw new IOException("Unknown public-key algorithm");

        }
    }

    public void output (OutputStream ous)     
        throws IOException {
        ous.write(contents);
    }

    public int length() {
        return contents.length;
    }

    /**
     * The dates are checked first, so a certificate outside its period returns false without any
     * signature work; validated is set only when both checks pass.
     */
    public boolean verify()
        throws KeyManagementException, AuthenticationException {
        if (!verifyCertDate())
            return false;
        if (!verifyCertSignature())
            return false;
        validated = true;
        return true;
    }

    /**
     * Both bounds are inclusive: a current time equal to notBeforeDate or notAfterDate still
     * passes, because before and after are strict comparisons.
     */
    public boolean verifyCertDate() {
        Date today = new Date();
        if (today.before(notBeforeDate) || today.after(notAfterDate))
            return false;
        else
            return true;
    }

    public boolean verifyCertSignature()
        throws KeyManagementException, AuthenticationException {
        try {
            ByteArrayInputStream bins = new ByteArrayInputStream(contents);
            ByteArrayOutputStream org = new ByteArrayOutputStream();
            ASN1Header hdr = new ASN1Header();
            // The first header opens the outer sequence. The second is the to-be-signed part,
            // whose header and body are copied together because the signature covers exactly those
            // bytes. The algorithm element after it is skipped, and the bit string that follows is
            // the signature.
            hdr.input(bins);
            hdr.input(bins);
            hdr.output(org);
            org.write(hdr.readBody(bins));
            byte [] tobesigned = org.toByteArray();
            hdr.input(bins);
            hdr.skipBody(bins);
            hdr.input(bins);
            byte [] signature = ASN1Utils.inputASN1BitString(hdr, bins);
            // with no issuer certificate set, the certificate must be self-signed
            return ((issuerCertificate != null) ? issuerCertificate : this).verifySignature(tobesigned, signature);
        }
        catch (IOException e) {
            throw new AuthenticationException(e.toString());
        }
    }

    public X500Name getIssuer() {
        return issuer;
    }

    public void setIssuerCertificate (X509 cert) {
        issuerCertificate = cert;
    }

    public X509 getIssuerCertificate () {
        return issuerCertificate;
    }

    public byte [] getFingerprint() {
        return fingerprint;
    }

    /**
     * Checks a signature with this certificate's key, chosen by its algorithm name. RSA goes
     * through RSAMDSignature built on this certificate, and DSA through the platform Signature
     * service. Any other algorithm, and every failure below, raises AuthenticationException.
     */
    public boolean verifySignature (byte [] tobesigned, byte [] signature)
        throws AuthenticationException {
        try {
            if (key.getAlgorithm().equals("RSA")) {
                return new RSAMDSignature(this, signature, tobesigned).verify();
            }
            else if (key.getAlgorithm().equals("DSA")) {
                java.security.Signature verifier = java.security.Signature.getInstance("DSA");
                verifier.initVerify (key);
                verifier.update (tobesigned);
                return verifier.verify(signature);
            }
            else 
                throw new AuthenticationException("Unknown signature algorithm");
        }
        catch (CipherException e) {
            e.printStackTrace();
            throw new AuthenticationException (e.toString());
        } 
        catch (NoSuchAlgorithmException e) {
            throw new AuthenticationException (e.toString());
        }
        catch (SignatureException e) {
            throw new AuthenticationException (e.toString());
        }
        catch (InvalidKeyException e) {
            throw new AuthenticationException (e.toString());
        }
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        // The fingerprint is shown in hex, or as empty when input has not run.
        buf.append("fingerprint = ").append(((fingerprint == null) ? "" : Utils.toHexString(fingerprint, 0, fingerprint.length))).append(", not before = ").append(notBeforeDate).append(", not after = ").append(notAfterDate).append(", holder = ").append(holder).append(", issuer = ").append(issuer).append(", key = ").append(key);
        return buf.toString();
    }
 
}
