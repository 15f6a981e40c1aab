/*
 * Maps each SSL cipher-suite code to the parameters a connection needs: MAC algorithm, key and IV
 * sizes, key-exchange and server certificate types, export status, and a new cipher object for
 * each direction. A spec is filled by initialize(), which both constructors call, and it can be
 * reinitialized in place. Static tables indexed by the MAC constants give hash sizes and the two
 * MAC pad arrays. matches() then tests a server certificate's key algorithm against
 * serverCertType, and toString() turns the numeric fields back into names.
 */
package talletix.SSL;

import talletix.CoderException;
import talletix.DES;
import talletix.DES_EDE;
import talletix.NullCipher;
import talletix.RC4;
import talletix.SymmetricCipher;
import talletix.Utils;

/** SSL spec table sect. A.6 */
class CipherSpec {

/* cipher_suite */
public static final short	SSL_NULL_WITH_NULL_NULL = 0;
public static final short	SSL_RSA_WITH_NULL_MD5 = 1;
public static final short	SSL_RSA_WITH_NULL_SHA = 2;
public static final short	SSL_RSA_EXPORT_WITH_RC4_40_MD5 = 3;
public static final short	SSL_RSA_WITH_RC4_128_MD5 = 4;
public static final short	SSL_RSA_WITH_RC4_128_SHA = 5;
public static final short	SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA = 8;
public static final short	SSL_RSA_WITH_DES_CBC_SHA = 9;
public static final short	SSL_RSA_WITH_3DES_EDE_CBC_SHA = 10;
public static final short	SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA = 17;
public static final short	SSL_DHE_DSS_WITH_DES_CBC_SHA = 18;
public static final short	SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA = 19;
public static final short	SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA = 20;
public static final short	SSL_DHE_RSA_WITH_DES_CBC_SHA = 21;
public static final short	SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA = 22;
public static final short	SSL_DH_anon_EXPORT_WITH_RC4_40_MD5 = 23;
public static final short	SSL_DH_anon_WITH_RC4_128_MD5 = 24;
public static final short	SSL_DH_anon_EXPORT_WITH_DES_40_CBC_SHA = 25;
public static final short	SSL_DH_anon_WITH_DES_CBC_SHA = 26;
public static final short	SSL_DH_anon_WITH_3DES_EDE_CBC_SHA = 27;

/* MAC algorithms */
public static final int		NULL		= 0;
public static final int		MD5			= 1;
public static final int		SHA			= 2;
/**
 * Indexed by NULL, MD5 or SHA, so hashSize[MD5] is 16 and hashSize[SHA] is 20 bytes.
 */
public static final int[]	hashSize	= { 0, 16, 20 };
/**
 * Also indexed by the MAC constants; the static block fills only the MD5 and SHA slots, so
 * pad1[NULL] and pad2[NULL] stay null. The arrays are shared by every spec, so writing into them
 * changes the pads for all of them.
 */
public static byte[][]		pad1		= new byte[3][];
public static byte[][]		pad2		= new byte[3][];

/* key exchange algorithms */
public static final int		ANON		= 0;
public static final int		RSA 		= 1;
public static final int		DH			= 2;
public static final int		DSA			= 3;

public short			cipherSuite;

public SymmetricCipher	clientCipher;	// NullCipher if no encryption
public SymmetricCipher 	serverCipher;
public int				MACalgorithm;
public int				keyMaterial;	// number of bytes to derive
public int				expKeyMaterial;	// number of bytes to derive if exportable
public int				IVsize;
public int				keyExchange;
/**
 * Holds ANON, RSA or DSA, while keyExchange holds ANON, RSA or DH; matches() and toString() index
 * by these values.
 */
public int				serverCertType;
public boolean			isExportable;

static {
	// The MD5 pads are longer than the SHA pads (48 versus 40 bytes), and each array repeats one
	// byte value written by Utils.setArray.
	pad1[MD5] = new byte[48];
	pad2[MD5] = new byte[48];
	Utils.setArray(pad1[MD5], (byte) 0x36);
	Utils.setArray(pad2[MD5], (byte) 0x5C);
	pad1[SHA] = new byte[40];
	pad2[SHA] = new byte[40];
	Utils.setArray(pad1[SHA], (byte) 0x36);
	Utils.setArray(pad2[SHA], (byte) 0x5C);
}


/**
 * Starts with the null suite, so both ciphers are NullCipher objects and MACalgorithm is NULL
 * until initialize() is called with another suite.
 */
public CipherSpec() { this(SSL_NULL_WITH_NULL_NULL); }

/* instantiate a cipher algorithm -- errors are silently ignored */
public CipherSpec(int i) { initialize(i); }

/* cipher_suite needs to be in this table or the remaining fields are left unchanged */
public void initialize(int ciphersuite) {
	// Stored before the lookup, so cipherSuite reflects the argument even when no branch matches;
	// the int is narrowed to short, so values outside the short range wrap.
	cipherSuite = (short) ciphersuite;
	// A CoderException from a cipher constructor is swallowed, and fields assigned before the
	// throwing constructor keep their new values.
	try {
		if (ciphersuite == SSL_NULL_WITH_NULL_NULL) {
			isExportable = true;
			
			MACalgorithm = NULL;
			keyExchange = ANON;
			serverCertType = ANON;
			IVsize = 0;
			keyMaterial = 0;
			expKeyMaterial = 0;
			// Every branch creates new cipher objects, so a reinitialized spec never reuses its
			// previous ciphers and the two directions never share one object.
			clientCipher = new NullCipher();
			serverCipher = new NullCipher();
		} else if (ciphersuite == SSL_RSA_WITH_NULL_MD5) {
			isExportable = true;
			
			serverCertType = RSA;
			keyExchange = RSA;
			MACalgorithm = MD5;
			IVsize = 0;
			keyMaterial = 0;
			expKeyMaterial = 0;
			clientCipher = new NullCipher();
			serverCipher = new NullCipher();
		} else if (ciphersuite == SSL_RSA_WITH_NULL_SHA) {
			isExportable = true;
			serverCertType = RSA;
			keyExchange = RSA;
			MACalgorithm = SHA;
			IVsize = 0;
			keyMaterial = 0;
			expKeyMaterial = 0;
			clientCipher = new NullCipher();
			serverCipher = new NullCipher();
		} else if (ciphersuite == SSL_RSA_EXPORT_WITH_RC4_40_MD5) {
			isExportable = true;
			serverCertType = RSA;
			keyExchange = RSA;
			MACalgorithm = MD5;
			// Export suites derive fewer bytes than the full key: here 5 derived bytes become a
			// 16-byte RC4 key, while the 128-bit RC4 suites set both values to 16.
			keyMaterial = 5;
			expKeyMaterial = 16;
			IVsize = 0;
			clientCipher = new RC4();
			serverCipher = new RC4();
		} else if (ciphersuite == SSL_RSA_WITH_RC4_128_MD5) {
			isExportable = false;
			serverCertType = RSA;
			keyExchange = RSA;
			MACalgorithm = MD5;
			keyMaterial = 16;
			expKeyMaterial = 16;
			IVsize = 0;
			clientCipher = new RC4();
			serverCipher = new RC4();
		} else if (ciphersuite == SSL_RSA_WITH_RC4_128_SHA) {
			isExportable = false;
			
			serverCertType = RSA;
			keyExchange = RSA;
			MACalgorithm = SHA;
			keyMaterial = 16;
			expKeyMaterial = 16;
			IVsize = 0;
			clientCipher = new RC4();
			serverCipher = new RC4();
		} else if (ciphersuite == SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA) {
			isExportable = true;
			serverCertType = RSA;
			keyExchange = RSA;
			MACalgorithm = SHA;
			keyMaterial = 5;
			expKeyMaterial = 8;
			// IVsize is 8 for every DES and DES_EDE suite and 0 for the RC4 and null suites.
			IVsize = 8;
			clientCipher = new DES(1);
			serverCipher = new DES(1);
		} else if (ciphersuite == SSL_RSA_WITH_DES_CBC_SHA) {
			isExportable = false;
			
			serverCertType = RSA;
			keyExchange = RSA;
			MACalgorithm = SHA;
			keyMaterial = 8;
			expKeyMaterial = 8;
			IVsize = 8;
			clientCipher = new DES(1);
			serverCipher = new DES(1);
		} else if (ciphersuite == SSL_RSA_WITH_3DES_EDE_CBC_SHA) {
			isExportable = false;
			
			serverCertType = RSA;
			keyExchange = RSA;
			MACalgorithm = SHA;
			// DES_EDE takes 24 key bytes against 8 for single DES; every non-export suite sets
			// keyMaterial equal to expKeyMaterial.
			keyMaterial = 24;
			expKeyMaterial = 24;
			IVsize = 8;
			clientCipher = new DES_EDE();
			serverCipher = new DES_EDE();
		} else if (ciphersuite == SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA) { // DH is temp
			isExportable = true;
			
			keyExchange = DH;
			serverCertType = RSA;
			MACalgorithm = SHA;
			keyMaterial = 5;
			expKeyMaterial = 8;
			
			IVsize = 8;
			clientCipher = new DES(1);
			serverCipher = new DES(1);
		} else if (ciphersuite == SSL_DHE_RSA_WITH_DES_CBC_SHA) {
			isExportable = false;
			
			keyExchange = DH;
			serverCertType = RSA;
			MACalgorithm = SHA;
			keyMaterial = 8;
			expKeyMaterial = 8;
			
			IVsize = 8;
			clientCipher = new DES(1);
			serverCipher = new DES(1);
		} else if (ciphersuite == SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA) {
			isExportable = false;
			
			keyExchange = DH;
			serverCertType = RSA;
			MACalgorithm = SHA;
			keyMaterial = 24;
			expKeyMaterial = 24;
			
			IVsize = 8;
			clientCipher = new DES_EDE();
			serverCipher = new DES_EDE();
		} else if (ciphersuite == SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA) {
			isExportable = true;
			
			keyExchange = DH;
			serverCertType = DSA;
			MACalgorithm = SHA;
			keyMaterial = 5;
			expKeyMaterial = 8;
			
			IVsize = 8;
			clientCipher = new DES(1);
			serverCipher = new DES(1);
		} else if (ciphersuite == SSL_DHE_DSS_WITH_DES_CBC_SHA) {
			isExportable = false;
			
			keyExchange = DH;
			serverCertType = DSA;
			MACalgorithm = SHA;
			keyMaterial = 8;
			expKeyMaterial = 8;
			
			IVsize = 8;
			clientCipher = new DES(1);
			serverCipher = new DES(1);
		} else if (ciphersuite == SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA) {
			isExportable = false;
			
			keyExchange = DH;
			serverCertType = DSA;
			MACalgorithm = SHA;
			keyMaterial = 24;
			expKeyMaterial = 24;
			IVsize = 8;
			clientCipher = new DES_EDE();
			serverCipher = new DES_EDE();
		} else if (ciphersuite == SSL_DH_anon_EXPORT_WITH_RC4_40_MD5) {
			isExportable = true;
			
			keyExchange = DH;
			// DH_anon suites set serverCertType to ANON, which makes matches() accept any
			// certificate.
			serverCertType = ANON;
			MACalgorithm = MD5;
			keyMaterial = 5;
			expKeyMaterial = 16;
			IVsize = 0;
			clientCipher = new RC4();
			serverCipher = new RC4();
		} else if (ciphersuite == SSL_DH_anon_WITH_RC4_128_MD5) {
			isExportable = false;
			keyExchange = DH;
			serverCertType = ANON;
			MACalgorithm = MD5;
			keyMaterial = 16;
			expKeyMaterial = 16;
			IVsize = 0;
			clientCipher = new RC4();
			serverCipher = new RC4();
		} else if (ciphersuite == SSL_DH_anon_EXPORT_WITH_DES_40_CBC_SHA) {
			isExportable = true;
			keyExchange = DH;
			serverCertType = ANON;
			MACalgorithm = SHA;
			keyMaterial = 5;
			expKeyMaterial = 8;
			IVsize = 8;
			clientCipher = new DES(1);
			serverCipher = new DES(1);
		} else if (ciphersuite == SSL_DH_anon_WITH_DES_CBC_SHA) {
			isExportable = false;
			keyExchange = DH;
			serverCertType = ANON;
			MACalgorithm = SHA;
			keyMaterial = 8;
			expKeyMaterial = 8;
			IVsize = 8;
			clientCipher = new DES(1);
			serverCipher = new DES(1);
		} else if (ciphersuite == SSL_DH_anon_WITH_3DES_EDE_CBC_SHA) {
			isExportable = false;
			keyExchange = DH;
			serverCertType = ANON;
			MACalgorithm = SHA;
			keyMaterial = 24;
			expKeyMaterial = 24;
			IVsize = 8;
			clientCipher = new DES_EDE();
			serverCipher = new DES_EDE();
		}
	} catch(CoderException ex) {}
}

/* Server cert is compatible with ciphersuite */
public boolean matches(SSLCertificate cert) {
	// ANON returns true before cert is touched, so cert may be null for anonymous suites;
	// otherwise the public key's algorithm name must be exactly "RSA" or "DSA".
	if (   serverCertType == ANON ||
	    ( (serverCertType == RSA) && cert.getPublicKey().getAlgorithm().equals("RSA") ) ||
	    ( (serverCertType == DSA) && cert.getPublicKey().getAlgorithm().equals("DSA") ) )
		return true;
	else
		return false;
}

public String toString() {
	// Name tables indexed by MACalgorithm, keyExchange and serverCertType; keyExchange ANON (0)
	// prints as "NULL" because t2 has no ANON entry.
	String[] t1 = { "NULL", "MD5", "SHA" };
	String[] t2 = { "NULL", "RSA", "DH" };
	String[] t3 = { "ANON", "RSA", "DH", "DSA" };
	// The suite code is printed in hex without padding, e.g. SSL_RSA_WITH_3DES_EDE_CBC_SHA (10)
	// prints as "0xa".
	return new StringBuffer("cipherSuite = 0x").append(Integer.toString(cipherSuite, 16)).
		append(", clientCipher = ").append(clientCipher).append(", serverCipher = ").append(serverCipher).
		append(", MACalgorithm = ").append(t1[MACalgorithm]).append(", keyMaterial = ").append(keyMaterial).
		append(", expKeyMaterial = ").append(expKeyMaterial).append(", IVsize = ").append(IVsize).
		append(", keyExchange = ").append(t2[keyExchange]).append(", serverCertType = ").append(t3[serverCertType]).
		append(", isExportable = ").append(isExportable).toString();
}

} // ~CipherSpec
