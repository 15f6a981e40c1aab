/*
 * Builds, serializes, parses and checks the server key exchange handshake message. It carries
 * either Diffie-Hellman values (p, g, gx) or an RSA modulus and exponent, chosen by
 * state.currentCS.keyExchange. On the sending side a constructor supplies the values, and output
 * encodes them into paramBytes, then signs clientRandom, serverRandom and paramBytes into sigBytes
 * with the server certificate's private key. On the receiving side input parses the values, keeps
 * their exact wire bytes in paramBytes and verifies sigBytes against the peer certificate. Both
 * sides need SSLState to already hold the cipher spec, both randoms and the certificate.
 */
package talletix.SSL;

import talletix.AuthenticationException;
import talletix.CoderException;
import talletix.DiffieHellman;
import talletix.DigestOutputStream;
import talletix.MD5;
import talletix.NullOutputStream;
import talletix.RSAPrivateKey;
import talletix.RSAPublicKey;
import talletix.RSApkcs1;
import talletix.RandomBitsSource;
import talletix.SHA;
import talletix.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.Signature;

class ServerKeyExchange extends HandshakeMessage {

    /**
     * Shared handshake state; every branch reads currentCS, and signing or verifying also reads
     * clientRandom, serverRandom and serverCert.
     */
    SSLState state;	

    // for DH
    public Biguint p;
    public Biguint g;
    public Biguint gx;

    /**
     * Set only by the DH constructor, so preMasterSecret works only on an instance built that way.
     */
    public DiffieHellman dh;

    // for RSA
    public Biguint modulus;
    public Biguint exponent;

    /**
     * Cached encoding of the key parameters, each as a 2-byte length plus its bytes; null until
     * computed or read.
     */
    public byte[] paramBytes;
    /**
     * An empty array means no signature, and then the 2-byte signature length is also left out of
     * the encoding.
     */
    public byte[] sigBytes;

    public RandomBitsSource rbs;

    public ServerKeyExchange(SSLState state) {
	this.state = state;
    }

   public ServerKeyExchange(RandomBitsSource rbs, BigInteger p, BigInteger g, SSLState state)
    {
	this.state = state;
	
	this.rbs = rbs;
	this.p = new Biguint(p);
	this.g = new Biguint(g);
	
	// gx is taken from dh so the value sent belongs to the same dh later used by preMasterSecret.
	dh = new DiffieHellman(this.p.val, this.g.val, this.rbs);
	this.gx = new Biguint(dh.myValue());
    }

    public ServerKeyExchange(RSAPublicKey rsa, SSLState state) {
	this.state = state;
	this.modulus = new Biguint(rsa.getModulus());
	this.exponent = new Biguint(rsa.getExponent());
    }
    
    public void output(OutputStream out) throws IOException
    {
	// length() also fills paramBytes and sigBytes, so the checks below only recompute when signing
	// failed there. The 3-byte header excludes itself: e.g. 200 parameter bytes and a 64-byte
	// signature give length() 269 and n 266.
	int n = length()-3;

	// message header 
	out.write((byte)(n >> 16));
	out.write((byte)(n >> 8));
	out.write((byte)(n));

	// message content
	if (paramBytes == null)
	    computeParamBytes();
	
	if (sigBytes == null)
	    computeSigBytes();

	out.write(paramBytes);
	if (sigBytes.length != 0) {
	    short sigLen = (short) sigBytes.length;
	    out.write((byte)(sigLen >> 8));
	    out.write((byte)(sigLen));
	    out.write(sigBytes);
	}
    }
    
    public void input(InputStream in) throws IOException
    {
	/*  assumes input is called immediately after consuming message
            header.
	 */
	Utils.input24bit(in);

	ByteArrayOutputStream bo = new ByteArrayOutputStream();
	// Any key exchange other than DH is read as an RSA modulus and exponent.
	if (state.currentCS.keyExchange == CipherSpec.DH) {
	    p  = getInt(in, bo);
	    g  = getInt(in, bo);
	    gx = getInt(in, bo);
	}
	else {
	    modulus  = getInt(in, bo);
	    exponent = getInt(in, bo);
	}
	
	// Holds the exact bytes received, length prefixes included, so the signature check hashes what
	// the server signed.
	paramBytes = bo.toByteArray();
	

	// no server certificate, so no signature
	if (state.currentCS.serverCertType != CipherSpec.ANON) {
	    // Anonymous suites carry no signature, and sigBytes stays null.
	    int len = Utils.inputShort(in) & 0xffff;
	    sigBytes = new byte[len];
	    Utils.inputByteArray(sigBytes, 0, sigBytes.length, in);

	    verifySignature();
	}
    }
    
    public int length() 
    {
	if (paramBytes == null)
	    computeParamBytes();
	
	if (sigBytes == null) {
	    try {
		computeSigBytes();
	    } catch (IOException ie) {
		ie.printStackTrace();
		// output computes it again and throws
		sigBytes = null;
		return 3;
	    }
	}


	// E.g. an anonymous suite with 150 parameter bytes gives 153.
	return 3 + paramBytes.length + 
	    ((sigBytes.length == 0) ? 0 : (2 + sigBytes.length));
    }

    /**
     * Combines the client's gx from the ClientKeyExchange with dh to get the shared value,
     * returned through Biguint's byte encoding.
     */
    public byte[] preMasterSecret(ClientKeyExchange cke)
    {
	/* Invoke only after ClientKeyExchange has been output/input, so 
	   opponent's public value is present. */
	BigInteger m = dh.getKey(cke.gx.val);
	Biguint mg = new Biguint(m);
	return mg.toByteArray();
    }

    public String toString()
    {
	if (state.currentCS.keyExchange == CipherSpec.DH) 
	    return "p = " + p + ", g = " + g + ", gx = " + gx + ", dh = " + dh;
	else 
	    return "modulus = " + modulus + ", " +
		"exponent = " + exponent;
    }

    // ---------------------------------------------------------------------
    // private and package methods
    // ---------------------------------------------------------------------

    void computeParamBytes() {
	try {
	    ByteArrayOutputStream bo = new ByteArrayOutputStream();
	    if (state.currentCS.keyExchange == CipherSpec.DH) {
		p.output(bo);
		g.output(bo);
		gx.output(bo);
	    }
	    else {
		modulus.output(bo);
		exponent.output(bo);
	    }
	    paramBytes = bo.toByteArray();
	} catch (IOException ie) {
	    // won't ever happen -- don't do anything
	}
    }
  
    void computeSigBytes() throws IOException {
	// Starts empty so that suites without an RSA or DSA server certificate send no signature;
	// paramBytes must already be computed, since both branches hash it.
	sigBytes = new byte[0];
	if (state.currentCS.serverCertType == CipherSpec.RSA) {
	    try {
		RSApkcs1 r = new RSApkcs1();
		r.setEncryptionKey((RSAPrivateKey) state.serverCert.getPrivateKey());

		// The RSA signature input is the 16-byte MD5 digest followed by the 20-byte SHA digest of
		// the same data (36 bytes), encrypted with the private key through RSApkcs1.
		DigestOutputStream mdo = new DigestOutputStream(new NullOutputStream(), new MD5());
		state.clientRandom.output(mdo);
		state.serverRandom.output(mdo);
		mdo.write(paramBytes);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		bo.write(mdo.computeCurrent());
		DigestOutputStream mdo2 = new DigestOutputStream(new NullOutputStream(), new SHA());
		state.clientRandom.output(mdo2);
		state.serverRandom.output(mdo2);
		mdo2.write(paramBytes);
		bo.write(mdo2.computeCurrent());

		sigBytes = r.encrypt(bo.toByteArray());
	    }
	    catch (Exception e) { throw new IOException(e.toString()); }
	}
	else if (state.currentCS.serverCertType == CipherSpec.DSA) {
	    try {
		// DSA signs the concatenated randoms and parameters directly through
		// java.security.Signature rather than the MD5 and SHA pair; any failure surfaces as
		// IOException.
		Signature s = Signature.getInstance("DSA");
		s.initSign(state.serverCert.getPrivateKey());
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		state.clientRandom.output(bo);
		state.serverRandom.output(bo);
		bo.write(paramBytes);
		s.update(bo.toByteArray());
		sigBytes = s.sign();
	    } catch (Exception e) { throw new IOException(e.toString()); }
	}
    }

    Biguint getInt(InputStream in, OutputStream out) throws IOException
    {
	// Reads one length-prefixed integer and copies both the prefix and the body into out, so out
	// rebuilds the wire bytes; e.g. a length of 0x0080 writes 0x00, 0x80 and then 128 bytes.
	int len = Utils.inputShort(in) & 0xffff;
	byte[] temp = new byte[len];
	Utils.inputByteArray(temp, 0, temp.length, in);
	
	out.write((byte) (len >> 8));
	out.write((byte) len);
	out.write(temp);
	
	return new Biguint(temp);
    }

    void verifySignature() throws IOException
    {
	// Coder and authentication failures send a fatal handshake_failure alert and abort the socket
	// before being rethrown as IOException.
	try {
	    PublicKey serverPublicKey = state.serverCert.getPublicKey();

	    if (state.currentCS.serverCertType == CipherSpec.DSA) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		state.clientRandom.output(bo);
		state.serverRandom.output(bo);
		bo.write(paramBytes);
		// DSA verification goes through getBottomCert() over the same randoms-plus-parameters data
		// that computeSigBytes signs.
		if (!state.serverCert.getBottomCert().verifySignature(bo.toByteArray(), sigBytes))
		    throw new IOException("Invalid signature");
	    } 
	    else if (state.currentCS.serverCertType == CipherSpec.RSA) {
		RSApkcs1 r = new RSApkcs1();
		r.setDecryptionKey((RSAPublicKey) serverPublicKey);
		// The decrypted block must start with 16 MD5 bytes and then 20 SHA bytes, the layout
		// computeSigBytes produces.
		byte[] msigBytes = r.decrypt(sigBytes);

		ByteArrayInputStream bi = new ByteArrayInputStream(msigBytes);
		byte[] md5Bytes = new byte[16];
		byte[] shaBytes = new byte[20];
		Utils.inputByteArray(md5Bytes, 0, md5Bytes.length, bi);
		Utils.inputByteArray(shaBytes, 0, shaBytes.length, bi);

		DigestOutputStream mdo = new DigestOutputStream(new NullOutputStream(), new MD5());
		state.clientRandom.output(mdo);
		state.serverRandom.output(mdo);
		mdo.write(paramBytes);
		mdo.computeCurrent();
		DigestOutputStream mdo2 = new DigestOutputStream(new NullOutputStream(), new SHA());
		state.clientRandom.output(mdo2);
		state.serverRandom.output(mdo2);
		mdo2.write(paramBytes);
		mdo2.computeCurrent();

		// Both digests must match; a mismatch in either one rejects the message.
		if (!(mdo.getMessageDigest().isEqual(md5Bytes) &&
		      mdo2.getMessageDigest().isEqual(shaBytes)))
		    throw new IOException ("Invalid signature");
	    }
	} catch (CoderException ce) {
	    // fatal alert, handshake failure
	    state.socket.sendAlert(Alert.fatal, Alert.handshake_failure);
	    state.socket.abort();
	    throw new IOException(ce.toString());
	} catch (AuthenticationException ae) {
	    state.socket.sendAlert(Alert.fatal, Alert.handshake_failure);
	    state.socket.abort();
	    throw new IOException(ae.toString());
	}
	if (SSLState.debug) 
	    System.out.println("Valid signature on serverKeyExchange");
    }

    public RSAPublicKey getPublicKey() {
	// modulus and exponent are set only for non-DH key exchange, by the RSA constructor or by
	// input.
	return new RSAPublicKey(modulus.val, exponent.val);
    }
}
