/*
 * Holds the settings shared by a socket and its handshake: offered cipher suites for each side,
 * certificates, trusted fingerprint lists, Diffie-Hellman values, session reuse settings and the
 * random source. The constructor and field initializers fill in defaults. Most setters store the
 * given object by reference, so later changes to an array passed in show up here. setServerCert
 * filters the server suite list against the certificate, setRequireClientCert also turns on
 * requesting, and setSessionParams narrows the client list to one suite. SSLServerSocket writes
 * the random source and session cache into this object, and SSLCertificateVerifier reads the
 * fingerprint lists from it.
 */
package talletix.SSL;

import talletix.RSAPrivateKey;
import talletix.RandomBitsSource;
import talletix.X500Name;

import java.math.BigInteger;
import java.util.Hashtable;

/**
 * A SSLParams object encapsulates all of the parameters that are used in
 * creating and managing SSL connections. It will be used to pass information
 * to an <code>SSLSocket</code> or <code>SSLServerSocket</code> as that
 * socket is being created.
 *
 */
public class SSLParams {

  /**
   * Cipher suite codes as used by SSL 3.0; codes 6, 7 and 11 through 16 have no constant here.
   */
  public final static short SSL_NULL_WITH_NULL_NULL = 0;
  public final static short SSL_RSA_WITH_NULL_MD5 = 1;
  public final static short SSL_RSA_WITH_NULL_SHA = 2;
  public final static short SSL_RSA_EXPORT_WITH_RC4_40_MD5 = 3;
  public final static short SSL_RSA_WITH_RC4_128_MD5 = 4;
  public final static short SSL_RSA_WITH_RC4_128_SHA = 5;
  public final static short SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA = 8;
  public final static short SSL_RSA_WITH_DES_CBC_SHA = 9;
  public final static short SSL_RSA_WITH_3DES_EDE_CBC_SHA = 10;
  public final static short SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA = 17;
  public final static short SSL_DHE_DSS_WITH_DES_CBC_SHA = 18;
  public final static short SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA = 19;
  public final static short SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA = 20;
  public final static short SSL_DHE_RSA_WITH_DES_CBC_SHA = 21;
  public final static short SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA = 22;
  public final static short SSL_DH_anon_EXPORT_WITH_RC4_40_MD5 = 23;
  public final static short SSL_DH_anon_WITH_RC4_128_MD5 = 24;
  public final static short SSL_DH_anon_EXPORT_WITH_DES_40_CBC_SHA = 25;
  public final static short SSL_DH_anon_WITH_DES_CBC_SHA = 26;
  public final static short SSL_DH_anon_WITH_3DES_EDE_CBC_SHA = 27;
  
  /**
   * The client certificate types defined by the SSL protocol.
   */
  public final static int rsa_sign = 1;
  /**
   * The default clientCertTypes bytes 1 and 2 equal rsa_sign and dss_sign.
   */
  public final static int dss_sign = 2;
  public final static int rsa_fixed_dh = 3;
  public final static int dss_fixed_dh = 4;
  public final static int rsa_ephemeral_dh = 5;
  public final static int dss_epehemeral_dh = 6;
  public final static int fortezza_dms = 20;

  /**
   * Our debugging flag.
   */
  protected boolean debug;
  
  /**
   * Store whether this connection should use SSLv2 hello messages for the
   * initial handshake.
   */
  protected boolean useV2Hello;

  /**
   * True iff the server should request (but not require) a client cert.
   */
  protected boolean requestClientCert;
  
  /**
   * True iff the client should require (and the server demand) a client
   * cert.
   */
  protected boolean requireClientCert;

  /**
   * An array of the client considers valid cipher suites.
   */
  protected short[] clientCipherSuites;
  
  /**
   * An array of the server considers valid cipher suites.
   */
  protected short[] serverCipherSuites;

  /**
   * The server's certificate. This is only used on the server side.
   */
  protected SSLCertificate serverCert;
  /**
   * Set only through setServerCerts and never initialized, so it stays null until that method
   * runs; setServerCert leaves it unchanged.
   */
  protected SSLCertificate serverCertDSA;
  
  /**
   * The client's certificate. This is only used on the client side.
   */
  protected SSLCertificate clientCert;

  /**
   * An array of trusted root CA fingerprints. Each entry is a 16 byte MD5
   * fingerprint.
   */
  protected byte[][] rootCAfingerprints;
  
  /**
   * Used to verify the signature on the server's certificate. This can be
   * set by the user.
   */
  protected SSLCertificateVerifier certVerifier =
      new SSLCertificateVerifier(true);
  
  /**
   * An array of root CA distinguished names for client certificates. This
   * is null unless set.
   */
  protected X500Name[] clientRootCAs; 

  /**
   * An array of root CA fingerprints trusted for client certificates. Each
   * entry is a 16 byte MD5 fingerprint. This is only used if the
   * SSLCertificateVerifier is instantiated to require it.
   */
  protected byte[][] clientRootCAfingerprints = {
      {0x00, (byte) 0xEC, 0x35, (byte) 0xD1, 0x64, (byte) 0xA0, (byte) 0xB9, 0x24,
       0x16, 0x79, (byte) 0xC0, 0x64, (byte) 0xC1, 0x06, 0x48, (byte) 0x84},
      {(byte) 0xEF, 0x74, 0x0A, 0x05, (byte) 0xF9, 0x4D, 0x5A, (byte) 0xA2,
       0x19, 0x71, 0x74, (byte) 0x82, 0x39, (byte) 0xA2, 0x14, 0x68},
      {(byte) 0xED, 0x41, 0x01, (byte) 0xFF, (byte) 0xF1, 0x4B, (byte) 0x93, 0x23,
       0x37, 0x4C, 0x17, 0x16, (byte) 0xE9, 0x4A, (byte) 0xF3, 0x0B}
  };
  
  /**
   * An array of the certificate types that the client can use to identify
   * itself to the server. This is initialized to RSA and DSS, but the user is
   * free to change it.
   */
  protected byte[] clientCertTypes = { 0x01, 0x02 };
  
  
  /**
   * The public modulus to use for the Diffie-Hellman algorithm.
   */
  protected BigInteger dhModulus = new BigInteger("120643146720241146742674304125842117998143805514448411061865279761243058990649481072105630130828388727635875191903594522667236243814198374174583764874551505977117158828808948871254284977481256982921449561013872693509294426425418748315498252459326106907106292694972398318898182271154478282562159489207828934059");
  
  /**
   * The generator to use for the Diffie-Hellman algorithm.
   */
  protected BigInteger dhGenerator = BigInteger.valueOf(4);
  
  /**
   * The cache of valid sessions when sessions are reusable. Points to
   * null if not resumable sessions.
   */
  protected Hashtable sessionCache;
  
  /**
   * True iff resumable sessions are enabled. Note that the server socket
   * only creates its session cache when it is constructed.
   */
  protected boolean resumableSessions;
  
  /**
   * A set of current session parameters (used on the client).
   */
  protected SessionParams sessionParams;

  /**
   * A random number generator
   */
  protected RandomBitsSource rng;

  /**
   * The server's temporary (exportable) key for EXPORT ciphersuites
   */
  protected RSAPrivateKey tempKey;

  /**
   * Constructor -- Creates parameters with default values set for each
   * property.
   */
  public SSLParams() {
    // Field initializers have already run before this body: the client fingerprint list,
    // clientCertTypes, the DH values and the verifier. The server fingerprint list is set here
    // instead.
    debug = false;
    // Client hellos start in the v2-compatible form unless setUseV2Hello(false) is called.
    useV2Hello = true;
    requestClientCert = false;
    requireClientCert = false;
    // Eleven client suites, with no anonymous DH, no NULL cipher and no RSA with 3DES.
    clientCipherSuites = new short[] {
      SSL_RSA_WITH_RC4_128_SHA,
      SSL_RSA_WITH_RC4_128_MD5,
      SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA,
      SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA,
      SSL_RSA_WITH_DES_CBC_SHA,
      SSL_DHE_RSA_WITH_DES_CBC_SHA,
      SSL_DHE_DSS_WITH_DES_CBC_SHA,
      SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA,
      SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA,
      SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA,
      SSL_RSA_EXPORT_WITH_RC4_40_MD5
    };
    // The server list holds all eleven client suites plus RSA with 3DES and five anonymous DH
    // suites, 17 in all; setServerCert later replaces this array with a filtered copy.
    serverCipherSuites = new short[] {
      SSL_RSA_WITH_DES_CBC_SHA,
      SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA,
      SSL_RSA_WITH_3DES_EDE_CBC_SHA,
      SSL_RSA_WITH_RC4_128_SHA,
      SSL_RSA_WITH_RC4_128_MD5,
      SSL_RSA_EXPORT_WITH_RC4_40_MD5,
      SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA,
      SSL_DHE_RSA_WITH_DES_CBC_SHA,
      SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA,
      SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA,
      SSL_DHE_DSS_WITH_DES_CBC_SHA,
      SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA,
      SSL_DH_anon_WITH_RC4_128_MD5,
      SSL_DH_anon_WITH_3DES_EDE_CBC_SHA,
      SSL_DH_anon_WITH_DES_CBC_SHA,
      SSL_DH_anon_EXPORT_WITH_DES_40_CBC_SHA,
      SSL_DH_anon_EXPORT_WITH_RC4_40_MD5 
    };
    // Both certificates start null, so the getters return null until a setter runs.
    serverCert = null;
    clientCert = null;
    // The last two entries are the same bytes as the last two entries of clientRootCAfingerprints,
    // so by default those roots are accepted for both server and client chains.
    rootCAfingerprints = new byte[][] {  
        { 0x11, 0x56, 0x32, (byte) 0xB0, (byte) 0xC4, 0x27, 0x39, 0x45, (byte) 0x8D, 0x5C, (byte) 0xF4, 0x41, (byte) 0x89, 0x5F, 0x1C, 0x72 },
        { (byte) 0xEF, 0x74, 0x0A, 0x05, (byte) 0xF9, 0x4D, 0x5A, (byte) 0xA2, 0x19, 0x71, 0x74, (byte) 0x82, 0x39, (byte) 0xA2, 0x14, 0x68 },
        { (byte) 0xED, 0x41, 0x01, (byte) 0xFF, (byte) 0xF1, 0x4B, (byte) 0x93, 0x23, 0x37, 0x4C, 0x17, 0x16, (byte) 0xE9, 0x4A, (byte) 0xF3, 0x0B }
    };
    // SSLServerSocket creates a cache only if resumableSessions is true when it is constructed;
    // with these defaults no cache exists.
    sessionCache = null;
    resumableSessions = false;
    sessionParams = null;
  }
  
  /**
   * Set whether debugging should be on for this connection.
   */
  public void setDebug(boolean debug) {
    // This flag belongs to these params only; SSLServerSocket's connection log checks the static
    // SSLState.debug instead.
    this.debug = debug;
  }
  
  /**
   * Check whether debugging are being output for this connection.
   */
  public boolean getDebug() {
    return debug;
  }
  
  /**
   * Set the server's certificate
   */
  public void setServerCert(SSLCertificate cert) {
    serverCert = cert;

    // keep only the cipher suites that match the certificate
    short [] newCS;
    // Two passes over the list: the first counts matching suites so the new array can be sized
    // exactly, and the second copies them in their original order. For example, if 6 of the 17
    // default suites match, the new list holds those 6 in the same order; if none match, it
    // becomes empty.
    int count = 0;
    for (int i = 0; i < serverCipherSuites.length; i ++)
      if ((new CipherSpec(serverCipherSuites[i])).matches(cert)) count ++;
    newCS = new short [count];
    int index = 0;
    for (int i = 0; i < serverCipherSuites.length; i ++)
      if ((new CipherSpec(serverCipherSuites[i])).matches(cert)) 
        newCS [index++] = serverCipherSuites[i];
    // The old list is replaced, so a second call filters what the first call left;
    // setServerCipherSuites is the way to put back a wider list.
    serverCipherSuites = newCS;
  }


  /** 
   * Set the server's RSA and DSA certificates
   */
  public void setServerCerts(SSLCertificate certRSA, SSLCertificate certDSA) {
    // check if the certificates are of correct type 
    if (!certRSA.getPublicKey().getAlgorithm().equals("RSA"))
      throw  new IllegalArgumentException("The first argument has to be an RSA certificate");
    // Both checks run before either field is assigned, so a rejected pair leaves the old
    // certificates in place; a null argument fails with a NullPointerException on getPublicKey.
    if (!certDSA.getPublicKey().getAlgorithm().equals("DSA"))
      throw  new IllegalArgumentException("The second argument has to be a DSA certificate");
    
    // Unlike setServerCert, this method does not filter the server cipher suite list.
    serverCert = certRSA;
    serverCertDSA = certDSA; 

  }

  /**
   * Get the server's certificate
   */
  public SSLCertificate getServerCert() {
    return serverCert;
  }
  
  /**
   * Get the server's DSA certificate
   */
  public SSLCertificate getServerCertDSA() {
    return serverCertDSA;
  }
  
  /**
   * Set the client's certificate
   */
  public void setClientCert(SSLCertificate cert) {
    clientCert = cert;
  }


  /**
   * Get the client's certificate
   */
  public SSLCertificate getClientCert() {
    return clientCert;
  }

  /**
   * Set the cipher suites that the client will support.
   */
  public void setClientCipherSuites(short[] data) {
    clientCipherSuites = data;
  }

  /**
   * Get the cipher suites that the client supports.
   */
  public short[] getClientCipherSuites() {
    return clientCipherSuites;
  }

  /**
   * Set the cipher suites that the server supports.
   */
  public void setServerCipherSuites(short[] data) {
    serverCipherSuites = data;
  }

  /**
   * Get the cipher suites that the server supports.
   */
  public short[] getServerCipherSuites() {
    return serverCipherSuites;
  }
  
  /**
   * Set whether the client should try to use a version 2 (compliant
   * with both SSLv2 and SSLv3) hello as its initial transmission.
   * Default value is <code>true</code>.
   */
  public void setUseV2Hello(boolean useV2Hello) {
    this.useV2Hello = useV2Hello;
  }
  
  /**
   * Get whether this connection should use SSL v2-compatible hellos
   * for its initial transmission.
   */
  public boolean getUseV2Hello() {
    return useV2Hello;
  }
  
  /**
   * Set whether the server should request a client certificate.
   */
  public void setRequestClientCert(boolean requestClientCert) {
    this.requestClientCert = requestClientCert;
  }
  
  /**
   * Should the server request a client certificate?
   */
  public boolean getRequestClientCert() {
    return requestClientCert;
  }
  
  /**
   * Set whether the client should require a client certificate.
   */
  public void setRequireClientCert(boolean requireClientCert) {
    this.requireClientCert = requireClientCert;
    // Requiring implies requesting, so true sets both flags; false clears only requireClientCert
    // and leaves requestClientCert as it was.
    if (this.requireClientCert) requestClientCert = true;
  }
  
  /**
   * Should the client send a certificate? Defaults value is false.
   */
  public boolean getRequireClientCert() {
    return requireClientCert;
  }
  
  /**
   * Set the trusted root CA fingerprints. Each entry in the
   * fingerprints array should be a 16 byte array with an MD5 fingerprint.
   */
  public void setRootCAFingerprints(byte[][] rootCAfingerprints) {
    this.rootCAfingerprints = rootCAfingerprints;
  }
  
  /**
   * Gets the trusted root CA fingerprints.
   */
  public byte[][] getRootCAFingerprints() {
    return rootCAfingerprints;
  }

  /**
   * Set the client root CA list.
   */
  public void setClientRootCAs(X500Name[] clientRootCAs) {
    this.clientRootCAs = clientRootCAs;
  }
  
  /**
   * Gets the client root CA list.
   */
  public X500Name[] getClientRootCAs() {
    return clientRootCAs;
  }
  
  /**
   * Set the root CA fingerprints trusted for client certificates. Each entry
   * in the fingerprints array should be a 16 byte array with an MD5
   * fingerprint.
   */
  public void setClientRootCAFingerprints(byte[][] clientRootCAfingerprints) {
    // This replaces the built-in client list entirely; SSLCertificateVerifier reads it when
    // checking with clientSide set to true.
    this.clientRootCAfingerprints = clientRootCAfingerprints;
  }
  
  /**
   * Gets the root CA fingerprints trusted for client certificates.
   */
  public byte[][] getClientRootCAFingerprints() {
    return clientRootCAfingerprints;
  }
  
  /**
   * Set the certificate verifier that the client and server will use to
   * verify certificates. The default is the <code>SSLCertificateVerifier</code>
   * object.
   */
  public void setCertVerifier(SSLCertificateVerifier verifier) {
    // The default, built in the field initializer, is a verifier that requires a known CA.
    certVerifier = verifier;
  }
  
  /**
   * Gets the certificate verifier. The argument is ignored.
   */
  public SSLCertificateVerifier getCertVerifier(SSLCertificateVerifier v) {
    return certVerifier;
  }
  
  /**
   * Set the client certificate types.
   */
  public void setClientCertTypes(byte[] clientCertTypes) {
    this.clientCertTypes = clientCertTypes;
  }

  /**
   * Gets the client's certificate types list
   */
  public byte[] getClientCertTypes() {
    return clientCertTypes;
  }
  
  /**
   * Set the public modulus to use in the algorithm for Diffie Hellman.
   */
  public void setDHModulus(BigInteger dhModulus) {
    this.dhModulus = dhModulus;
  }
  
  /**
   * Get the public modulus to use in the algorithm for Diffie Hellman.
   */
  public BigInteger getDHModulus() {
    return dhModulus;
  }
  
  /**
   * Set the DH generator to use to generate the public value.
   */
  public void setDHGenerator(BigInteger dhGenerator) {
    this.dhGenerator = dhGenerator;
  }
  
  /**
   * Get the DH generator element.
   */
  public BigInteger getDHGenerator() {
    return dhGenerator;
  }
  
  /**
   * Set the session cache -- this should get called with a <code>Hashtable</code>
   * to cache sessions on the server side.
   */
  public void setSessionCache(Hashtable sessionCache) {
    // A cache set here is replaced by a new empty Hashtable if resumableSessions is true when an
    // SSLServerSocket is built from these params.
    this.sessionCache = sessionCache;
  }
  
  /**
   * Gets the session cache.
   */
  public Hashtable getSessionCache() {
    return sessionCache;
  }

  /**
   * Set whether sessions are resumable.
   */
  public void setResumableSessions(boolean resumableSessions) {
    // SSLServerSocket reads this flag only in its constructor, so turning it on afterwards does
    // not give that server a cache.
    this.resumableSessions = resumableSessions;
  }
  
  /**
   * Get whether sessions are resumable.
   */
  public boolean getResumableSessions() {
    return resumableSessions;
  }
  
  /**
   * Set the session parameters to use on this connection. This also
   * restricts the client cipher suites to the session's cipher suite.
   */
  public void setSessionParams(SessionParams params) {
    this.sessionParams = params;
    // The client list becomes a one-element array holding the session's suite, and the previous
    // list is discarded. With null params, sessionParams is cleared and this array is already
    // replaced before the NullPointerException on the next line.
    clientCipherSuites = new short [1];
    clientCipherSuites [0] = params.cipherSuite;
  }
  
  /**
   * Get the session parameters to use on this connection. Return value
   * might be null if not used.
   */
  public SessionParams getSessionParams() {
    // Null until setSessionParams is called, because the constructor sets it to null.
    return sessionParams;
  }

  /**
   * Set the random bits source for this connection 
   */
  public void setRNG(RandomBitsSource data) {
    // SSLServerSocket's constructors call this with their own seeded generator, overwriting any
    // source set before.
    rng = data;
  }

  /**
   * Get the random bits source 
   */
  public RandomBitsSource getRNG() {
    return rng;
  }

  /**
   * Set the ephemeral server key to be used for EXPORT cipher suites
   */
  public void setTempKey(RSAPrivateKey data) {
    tempKey = data;
  }


  /**
   * Get the ephemeral key used for EXPORT cipher suites
   */
  public RSAPrivateKey getTempKey() {
    return tempKey;
  }
}
