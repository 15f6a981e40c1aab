/*
 * Extends the RSA key with the public exponent, the two primes, the CRT exponents and the
 * coefficient, read and written as the nine-INTEGER PKCS#1 private key SEQUENCE. The inherited
 * exponent field holds the private exponent, so an RSA operation with this key raises data to d.
 * getPublicKey pairs the modulus with publicExponent to give the matching public key. Only input
 * fills the extra fields.
 */
package talletix;

import talletix.ASN1.ASN1Header;
import talletix.ASN1.ASN1Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.PrivateKey;

/**
 * RSA private key in PKCS#1 syntax.
 */
public class RSAPrivateKey extends RSAKey implements PrivateKey, Streamable {
	/**
	 * Public exponent.
	 */
	protected BigInteger publicExponent; // e
	protected BigInteger prime1;         // p
	protected BigInteger prime2;         // q
	protected BigInteger exponent1;      // d % (p-1)
	protected BigInteger exponent2;      // d % (q-1)
	protected BigInteger coefficient;    // (q ** -1) % p

	/**
	 * Creates an uninitialized RSA private key.
	 */
	public RSAPrivateKey() { }

	/**
	 * Create a new RSA private key from data provided as an array of bytes.
	 * @param data Array of bytes in the format returned by {@link #getEncoded}.
	 */
	public RSAPrivateKey(byte[] data) {
		// RSAKey's constructor calls setBytes, which dispatches to this class's input, so the full
		// private layout is parsed. These fields have no initializers, so the values read there
		// are kept.
		super(data);
	}

	public RSAPrivateKey(BigInteger modulus, BigInteger exponent) {
		// Sets only the modulus and the private exponent; publicExponent, the primes and the CRT
		// values stay null, so getPublicKey then passes a null public exponent.
		super(modulus, exponent);
	}

	public RSAPrivateKey(File file) throws FileNotFoundException, IOException {
		FileInputStream is = new FileInputStream(file);
		try {
			input(is);
		} finally {
			// The finally block closes the file whether or not parsing throws.
			is.close();
		}
	}

	public boolean isPublic() { return false; }
	/**
	 * Input a private key from a stream, as defined by the PKCS#1 standard.
	 */
	public void input(InputStream is) throws IOException {
		ASN1Header header = new ASN1Header();
		header.input(is);  // Private keys are SEQUENCE types

		header.input(is);
		// The version INTEGER must be present, but its value is not checked; the eight integers
		// that follow must come in exactly this order.
		ASN1Utils.inputASN1Integer(header, is); // version, ignored
		header.input(is);
		modulus = ASN1Utils.inputASN1Integer(header, is);
		header.input(is);
		publicExponent = ASN1Utils.inputASN1Integer(header, is);
		header.input(is);
		exponent = ASN1Utils.inputASN1Integer(header, is);
		header.input(is);
		prime1 = ASN1Utils.inputASN1Integer(header, is);
		header.input(is);
		prime2 = ASN1Utils.inputASN1Integer(header, is);
		header.input(is);
		exponent1 = ASN1Utils.inputASN1Integer(header, is);
		header.input(is);
		exponent2 = ASN1Utils.inputASN1Integer(header, is);
		header.input(is);
		coefficient = ASN1Utils.inputASN1Integer(header, is);
	}

	/**
	 * Output a private key to a stream, as defined by the PKCS#1 standard.
	 */
	public void output(OutputStream os) throws IOException {
		// Every element's header is built first so the outer SEQUENCE length can be summed before
		// anything is written; the version is always written as 0.
		ASN1Header
			headerV = ASN1Utils.integerHeader(0),
			headerN = ASN1Utils.integerHeader(modulus),
			headerE = ASN1Utils.integerHeader(publicExponent),
			headerD = ASN1Utils.integerHeader(exponent),
			headerP = ASN1Utils.integerHeader(prime1),
			headerQ = ASN1Utils.integerHeader(prime2),
			headerEP = ASN1Utils.integerHeader(exponent1),
			headerEQ = ASN1Utils.integerHeader(exponent2),
			headerC = ASN1Utils.integerHeader(coefficient);
		int paramLength =
			headerV.totalLength()
			+ headerN.totalLength()
			+ headerE.totalLength()
			+ headerD.totalLength()
			+ headerP.totalLength()
			+ headerQ.totalLength()
			+ headerEP.totalLength()
			+ headerEQ.totalLength()
			+ headerC.totalLength();
		ASN1Header headerParam = ASN1Utils.structHeader(paramLength);
		headerParam.output(os);
		headerV.output(os); ASN1Utils.outputASN1Integer(BigInteger.valueOf(0), os); // v
		headerN.output(os); ASN1Utils.outputASN1Integer(modulus, os);
		headerE.output(os); ASN1Utils.outputASN1Integer(publicExponent, os);
		headerD.output(os); ASN1Utils.outputASN1Integer(exponent, os);
		headerP.output(os); ASN1Utils.outputASN1Integer(prime1, os);
		headerQ.output(os); ASN1Utils.outputASN1Integer(prime2, os);
		headerEP.output(os); ASN1Utils.outputASN1Integer(exponent1, os);
		headerEQ.output(os); ASN1Utils.outputASN1Integer(exponent2, os);
		headerC.output(os); ASN1Utils.outputASN1Integer(coefficient, os);
	}

	/**
	 * Return the size of the output representation of this object.
	 */
	public int length() {
		ASN1Header
			headerV = ASN1Utils.integerHeader(0),
			headerN = ASN1Utils.integerHeader(modulus),
			headerE = ASN1Utils.integerHeader(publicExponent),
			headerD = ASN1Utils.integerHeader(exponent),
			headerP = ASN1Utils.integerHeader(prime1),
			headerQ = ASN1Utils.integerHeader(prime2),
			headerEP = ASN1Utils.integerHeader(exponent1),
			headerEQ = ASN1Utils.integerHeader(exponent2),
			headerC = ASN1Utils.integerHeader(coefficient);
		int paramLength =
			headerV.totalLength()
			+ headerN.totalLength()
			+ headerE.totalLength()
			+ headerD.totalLength()
			+ headerP.totalLength()
			+ headerQ.totalLength()
			+ headerEP.totalLength()
			+ headerEQ.totalLength()
			+ headerC.totalLength();
		// Same sizes as output without writing; the outer header's totalLength is the full encoded
		// size.
		ASN1Header headerParam = ASN1Utils.structHeader(paramLength);
		return headerParam.totalLength();
	}

	/**
	 * Return the public key associated with this private key.
	 */
	public RSAPublicKey getPublicKey() {
		// Builds a new public key object on each call from the modulus and the publicExponent read
		// by input.
		return new RSAPublicKey(modulus, publicExponent);
	}
}
