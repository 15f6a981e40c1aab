/*
 * Holds an RSA modulus and one exponent, and reads or writes them as a DER SEQUENCE of two
 * INTEGERs. Subclasses decide whether the exponent is public or private and may override input,
 * output and length with other layouts. initialize, save and getEncoded wrap input and output for
 * streams and byte arrays. They turn I/O failures into KeyManagementException or an empty array.
 */
package talletix;

import talletix.ASN1.ASN1Header;
import talletix.ASN1.ASN1Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;

/**
 * Base class for RSA keys.
 */
public abstract class RSAKey implements Key, Streamable {
	protected BigInteger modulus;  // n
	protected BigInteger exponent; // d or e

    /**
     * Return whether this is a private or public key.
     */
    public abstract boolean isPublic();

	/**
	 * Creates an uninitialized RSA key.
	 */
	public RSAKey() { }

	/**
	 * Create a new RSA key from data provided as an array of bytes.
	 * @param data Array of bytes in the format returned by {@link #getEncoded}.
	 */
	public RSAKey(byte[] data) {
		// setBytes calls the overridable input, so a subclass such as RSAPrivateKey parses its own
		// layout here, before its own constructor body runs.
		setBytes(data);
	}

	/**
	 * Create a new RSA key with the specified exponent and modulus.
	 */
	public RSAKey(BigInteger modulus, BigInteger exponent) {
		setModulusExponent(modulus, exponent);
	}

	public String getAlgorithm() { return "RSA"; }

	/**
	 * Set the key from the data provided as an array of bytes.
	 */
	public void setBytes(byte[] data) {
		// An empty array leaves both fields null.
		if(data.length != 0)
			try {
				input(new ByteArrayInputStream(data));
			} catch(IOException e) { }
	}

	/**
	 * Obtain the effective length of keys, which is the length of the modulus.
	 */
	public int modulusLength() { return Utils.length(modulus); }

	/**
	 * Return the modulus.
	 */
	public BigInteger getModulus() { return modulus; }

	/**
	 * Return the exponent (d or e).
	 */
	public BigInteger getExponent() { return exponent; }

	/**
	 * Set the modulus and exponent.
	 */
	public void setModulusExponent(BigInteger n, BigInteger d) {
		modulus = n; exponent = d;
	}

	/**
	 * Input a public key from a stream, as defined by the PKCS#1 standard.
	 */
	public void input(InputStream is) throws IOException {
		ASN1Header header = new ASN1Header();
		// Only the outer header is consumed, and its length is not checked against what follows;
		// the modulus must come before the exponent.
		header.input(is);  // SEQUENCE of RSAPublicKey
		
		header.input(is);
		modulus = ASN1Utils.inputASN1Integer(header, is);
		header.input(is);
		exponent = ASN1Utils.inputASN1Integer(header, is);
	}

	/**
	 * Output a public key to a stream, as defined by the PKCS#1 standard.
	 */
	public void output(OutputStream os) throws IOException {
		ASN1Header headerN = ASN1Utils.integerHeader(modulus);
		ASN1Header headerE = ASN1Utils.integerHeader(exponent);
		// The outer length is the sum of the two INTEGER elements' total sizes, computed first
		// because the SEQUENCE header is written before them.
		int paramLength = headerN.totalLength()
						+ headerE.totalLength();
		ASN1Header headerParam = ASN1Utils.structHeader(paramLength);
		headerParam.output(os);
		headerN.output(os);
		ASN1Utils.outputASN1Integer(modulus, os);
		headerE.output(os);
		ASN1Utils.outputASN1Integer(exponent, os);
	}

	/**
	 * Return the size of the output representation of this object.
	 */
	public int length() {
		ASN1Header headerN = ASN1Utils.integerHeader(modulus);
		ASN1Header headerE = ASN1Utils.integerHeader(exponent);
		int paramLength = headerN.totalLength()
						+ headerE.totalLength();
		ASN1Header headerParam = ASN1Utils.structHeader(paramLength);
		// Same computation as output without writing; the outer header's totalLength gives the
		// full encoding size.
		return headerParam.totalLength();
	}

	/**
	 * Initialize the key from a stream. The stream contents is in PKCS#1 syntax.
	 */
	public void initialize(InputStream is) throws KeyManagementException {
		try {
			input(is);
		} catch(IOException e) {
			throw new KeyManagementException(e.toString());
		}
	}

	/**
	 * Output the key to a stream in PKCS#1 syntax.
	 */
	public void save(OutputStream os) throws KeyManagementException {
		try {
			output(os);
		} catch(IOException e) {
			throw new KeyManagementException(e.toString());
		}
	}

	/**
	 * Return a binary representation of this key in PKCS#1 syntax.
	 */
	public byte[] getEncoded() {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			output(os);
			// Produces exactly the bytes output writes, which setBytes and the byte-array
			// constructor read back.
			return os.toByteArray();
		} catch(IOException e) {
			return new byte[0];
		}
	}

	/**
	 * Keys are stored in PKCS#1 DER syntax.
	 * Returns "PKCS1-DER".
	 */
	public String getFormat() {
		return "PKCS1-DER";
	}

	public String toString() {
		return "modulus = "+modulus+", exponent = " + exponent;
	}
}
