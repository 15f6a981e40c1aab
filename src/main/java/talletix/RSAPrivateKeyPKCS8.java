package talletix;

import talletix.ASN1.ASN1Header;
import talletix.ASN1.ASN1Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * An RSA private key stored in PKCS #8 form, encrypted with
 * PKCS #5 password based encryption.
 */
public class RSAPrivateKeyPKCS8 extends RSAPrivateKey implements Streamable {
	/**
	 * Holds the password, salt, iteration count and mode that encrypt and decrypt the PKCS #8
	 * body.
	 */
	protected PKCS5 pkcs5;

	public RSAPrivateKeyPKCS8()	{
		this((RandomBitsSource)null);
	}
	/**
	 * With a null source, count and salt stay at whatever PKCS5 starts with.
	 */
	public RSAPrivateKeyPKCS8(RandomBitsSource rbs) {
		this.pkcs5 = new PKCS5();

		//  With a random source, use an iteration count of 100
		//  and a fresh 8 byte salt.
		if( rbs != null ) {
 			pkcs5.setCount(100);
			byte[] salt = new byte[8];
			rbs.randomBytes(salt);
			pkcs5.setSalt(salt);
 		}
	}

	public RSAPrivateKeyPKCS8(RSAPrivateKey key) {
		this(key, null);
	}
	/**
	 * The BigInteger fields are shared with the given key, not copied. BigInteger is immutable, so
	 * sharing is harmless.
	 */
	public RSAPrivateKeyPKCS8(RSAPrivateKey key, RandomBitsSource rbs) {
		this(rbs);
		modulus = key.modulus;
		exponent = key.exponent;
		publicExponent = key.publicExponent;
		prime1 = key.prime1;
		prime2 = key.prime2;
		exponent1 = key.exponent1;
		exponent2 = key.exponent2;
		coefficient = key.coefficient;
	}

	/**
	 * Reads PKCS #8 format private key file, using password given.
	 * @see #setPassword(byte[])
	 */
	public RSAPrivateKeyPKCS8(byte[] password, File f)
		throws FileNotFoundException, IOException {
		// The password must be set before input(), because input() decrypts the body. Salt, count
		// and mode come from the file.
		this.pkcs5 = new PKCS5();
 		pkcs5.setPassword(password);
		input(new FileInputStream(f));
	}

	public RSAPrivateKeyPKCS8(String password, File f)
		throws FileNotFoundException, IOException {
		this.pkcs5 = new PKCS5();
		pkcs5.setPassword(password);
		input(new FileInputStream(f));
	}

	/**
	 * Reads the outer sequence: algorithm identifier, then PKCS5 parameters, then the encrypted
	 * octet string. It then parses the decrypted PrivateKeyInfo and hands the key body to
	 * RSAPrivateKey.input.
	 */
	public void input(InputStream input) throws IOException {
		ASN1Header header = new ASN1Header();

		//  Outer sequence.
		header.input(input);

		//  Encryption algorithm identifier sequence.
		header.input(input);

		//  Encryption algorithm object ID.
		header.input(input);
		int[] pkcsID = ASN1Utils.inputASN1ObjectID(header, input);
		try {
			// CipherException is rewrapped here and below, so callers only handle IOException.
			pkcs5.setMode(pkcsID);
		} catch (CipherException e) {
	   		throw new IOException( e.toString() );
   		}

		// Reads the PKCS5 parameters that follow the OID, mirroring pkcs5.output() in output().
		pkcs5.input(input);

		//  The encrypted private key info.
		header.input(input);
		byte[] keyBits = ASN1Utils.inputASN1OctetString(header, input);

		byte[] decryptedKeyBits;
		try {
			decryptedKeyBits = pkcs5.decrypt(keyBits);
		} catch (CipherException e) {
   	 throw new IOException( e.toString() );
   }

		//  The decrypted bytes hold their own ASN.1 structure.
		ByteArrayInputStream subStream = new ByteArrayInputStream(decryptedKeyBits);

		// Headers of the PrivateKeyInfo sequence and its version integer. Only the version body is
		// skipped.
		header.input(subStream);
		header.input(subStream);
		header.skipBody(subStream);  // the version

		// Headers of the algorithm identifier sequence and its object ID.
		header.input(subStream);
		header.input(subStream);

		int[] rsaID = ASN1Utils.inputASN1ObjectID(header, subStream);
		if( !ASN1Utils.isPrefix(ASN1Utils.pkcsID, rsaID) )  {
			throw new IOException("Unknown private key algorithm");
		}
		// The two arcs after ASN1Utils.pkcsID must both be 1, or the key is rejected.
		if( rsaID[ASN1Utils.pkcsID.length] != 1 ||
		    rsaID[ASN1Utils.pkcsID.length + 1] != 1 )  {
		   	 throw new IOException("Unknown private key algorithm");
		}

		//  the algorithm parameters
		header.input(subStream);
		header.skipBody(subStream);

		super.input(subStream);
	}

	public void output(OutputStream output) throws IOException {
		//  The version, always zero.
		int version = 0;
		// The version length is 0/8 + 1 = 1 byte.
		ASN1Header header = ASN1Utils.integerHeader(version);

		//  PKCS #1 RSA encryption object ID.
		int[] privateKeyID = new int[] {1,2,840,113549,1,1,1};
		ASN1Header pkOidHeader = ASN1Utils.objectIDHeader(privateKeyID);

		//  And one NULL for the parameters.
		ASN1Header pkNullHeader = ASN1Utils.nullHeader();

			//  Wrapper, for the "AlgorithmID",
		int algorithmIDbodySize = pkOidHeader.totalLength() +
						pkNullHeader.totalLength();
		ASN1Header algorithmIDheader = ASN1Utils.structHeader(algorithmIDbodySize);

		//  The private key info is built in memory so it can be encrypted.
	  ByteArrayOutputStream privateKeyHolder = new ByteArrayOutputStream();

		// Inner sequence body = version INTEGER + AlgorithmIdentifier + the RSA key body from
		// super.length().
		int privateKeyLength = header.totalLength() +
		 algorithmIDheader.totalLength() + super.length();
		ASN1Utils.structHeader(privateKeyLength).output(privateKeyHolder);

		header.output(privateKeyHolder);
		ASN1Utils.outputASN1Integer(BigInteger.valueOf(version), privateKeyHolder);

		algorithmIDheader.output(privateKeyHolder);

		pkOidHeader.output(privateKeyHolder);
		ASN1Utils.outputASN1ObjectID(privateKeyID, privateKeyHolder);

		pkNullHeader.output(privateKeyHolder);

		super.output(privateKeyHolder);


		//  Now the encrypted bytes get wrapped in an outer sequence.

		byte[] keyBits = privateKeyHolder.toByteArray();

		// Encryption must happen before the outer headers are sized, because the octet string
		// length is the ciphertext length, not the plain length.
		byte[] encryptedKeyBits = pkcs5.encrypt(keyBits);

		//  The encryption algorithm ID and its parameters.
		int[] pkcs5ID = pkcs5.getModeID();
		ASN1Header pkcs5IDheader = ASN1Utils.objectIDHeader(pkcs5ID);

		int encryptionAlgorithmIDsize = pkcs5IDheader.totalLength() +
						pkcs5.length();

		ASN1Header encryptionAlgorithmIDheader = ASN1Utils.structHeader(encryptionAlgorithmIDsize);

		ASN1Header keyBitsHeader = ASN1Utils.octetStringHeader(encryptedKeyBits);

		int 	encryptedSize = encryptionAlgorithmIDheader.totalLength() +
			    keyBitsHeader.totalLength();

		ASN1Header encryptedHeader = ASN1Utils.structHeader(encryptedSize);



		encryptedHeader.output(output);
			encryptionAlgorithmIDheader.output(output);
				pkcs5IDheader.output(output);
				ASN1Utils.outputASN1ObjectID(pkcs5.getModeID(), output);
				pkcs5.output(output);
			keyBitsHeader.output(output);
			output.write(encryptedKeyBits);
	}

	/**
	 * Must mirror output() step for step, or the reported size will not match the bytes written.
	 * Any change to output() has to be repeated here.
	 */
	public int length()  {
		//  The version, always zero.
		int version = 0;
		ASN1Header header = ASN1Utils.integerHeader(version);

		//  PKCS #1 RSA encryption object ID.
		int[] privateKeyID = new int[] {1,2,840,113549,1,1,1};
		ASN1Header pkOidHeader = ASN1Utils.objectIDHeader(privateKeyID);

		//  And one NULL for the parameters.
		ASN1Header pkNullHeader = ASN1Utils.nullHeader();

			//  Wrapper, for the "AlgorithmID",
		int algorithmIDbodySize = pkOidHeader.totalLength() +
						pkNullHeader.totalLength();
		ASN1Header algorithmIDheader = ASN1Utils.structHeader(algorithmIDbodySize);


	  int privateKeyLength =
	     header.totalLength() + algorithmIDheader.totalLength() +
	     super.length();
	  ASN1Header privateKeyHeader=ASN1Utils.structHeader(privateKeyLength);
	  int keyBits=privateKeyHeader.totalLength();

		  //  Size of the private key info once encrypted.
		  keyBits=pkcs5.encryptedLength(keyBits);

	  //  The encryption algorithm ID and its parameters.
	  int[] pkcs5ID=pkcs5.getModeID();
	  ASN1Header pkcs5IDheader = ASN1Utils.objectIDHeader(pkcs5ID);
	  int encryptionAlgorithmIDsize=pkcs5IDheader.totalLength() +  pkcs5.length();
	  ASN1Header encryptionAlgorithmIDheader=ASN1Utils.structHeader(encryptionAlgorithmIDsize);
	  ASN1Header keyBitsHeader = new ASN1Header(ASN1Header.OCTET_STRING, ASN1Header.UNIVERSAL
		  , ASN1Header.PRIMITIVE, keyBits);
	  keyBits=encryptionAlgorithmIDheader.totalLength()+keyBitsHeader.totalLength();
	  ASN1Header encryptedHeader= ASN1Utils.structHeader(keyBits);

	  keyBits= encryptedHeader.totalLength();
	  return keyBits;
	}

	/**
	 * Sets the PKCS #5 password used to encrypt and decrypt the key.
	 */
	public void setPassword(byte[] password) {
		pkcs5.setPassword(password);
 	 	}
	public void setPassword(String password) {
 		this.pkcs5.setPassword(password);
	}

	/**
	 * Returns the unencrypted RSA private key.
 	 */
	public RSAPrivateKey getKey() {
		// Returns a plain RSAPrivateKey holding the same number objects, with no PKCS5 state
		// attached.
		RSAPrivateKey key = new RSAPrivateKey();
		key.modulus = modulus;
		key.exponent = exponent;
		key.publicExponent = publicExponent;
		key.prime1 = prime1;
		key.prime2 = prime2;
		key.exponent1 = exponent1;
		key.exponent2 = exponent2;
		key.coefficient = coefficient;
		return key;
	 }
}
