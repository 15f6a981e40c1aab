/*
 * Carries the client's part of the pre-master secret, either a Diffie-Hellman public value when
 * skx is set or an RSA-encrypted secret when it is null. Constructors given a RandomBitsSource
 * build the sending side's values for output(); those without one leave fields for input(), which
 * recovers the shared key or decrypts the secret. preMasterSecret() returns the secret in either
 * mode and erasePMS() clears the stored one.
 */
package talletix.SSL;

import talletix.CoderException;
import talletix.DiffieHellman;
import talletix.RSAPrivateKey;
import talletix.RSApkcs1;
import talletix.RandomBitsSource;
import talletix.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

class ClientKeyExchange extends HandshakeMessage {

public Biguint			gx;
public DiffieHellman	dh;
public ServerKeyExchange skx; // null unless DH
public BigInteger		k;
public SSLCertificate	serverCert; // null unless RSA
public byte[]			encryptedPMS; // if RSA
public byte[]			pms;

public SSLState			state;

// dh
public ClientKeyExchange(ServerKeyExchange skx, SSLState state) {
	this(skx, null, state);
}

public ClientKeyExchange(ServerKeyExchange skx, RandomBitsSource rbs, SSLState s) {
	state = s;
	this.skx = skx;
	
	if (rbs != null) {
		// Uses the server's p and g from skx, so both the public value gx and the shared key k are
		// ready before output().
		dh = new DiffieHellman(this.skx.p.val, this.skx.g.val, rbs);
		gx = new Biguint(dh.myValue());
		k = dh.getKey(this.skx.gx.val);
	}
	else { // value is read later by input()
		gx = new Biguint();
	}
}

// rsa
public ClientKeyExchange(SSLCertificate serverCert, SSLState state) throws IOException {
	this(serverCert, null, state);
}

public ClientKeyExchange(SSLCertificate cert, RandomBitsSource rbs, SSLState s) throws IOException {
	state = s;
	this.serverCert = cert;
	if (rbs != null) {
		// Two protocol-version bytes plus 46 random bytes form the 48-byte secret that input() on
		// the receiving side requires.
		byte[] b = new byte[48-2];
		rbs.randomBytes(b);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			new ProtocolVersion().output(baos);
			baos.write(b);
		} catch (IOException shouldNotHappen) {}
		pms = baos.toByteArray();
		try {
			RSApkcs1 rsa = new RSApkcs1();
			rsa.initialize(rbs, 0);
			// A key carried in the server key exchange takes priority over the certificate's own
			// public key.
			if (serverCert.state.skx == null)
				rsa.setEncryptionKey(serverCert.getPublicKey());
			else
				rsa.setEncryptionKey(serverCert.state.skx.getPublicKey());
			encryptedPMS = rsa.encrypt(pms);
		} catch (CoderException e) { throw new IOException(e.toString()); }
	}
}

public void output(OutputStream os) throws IOException {
	int l = length() - 3;
	os.write((byte) (l>>16));
	os.write((byte) (l>>8));
	os.write((byte) l);
	
	// The RSA ciphertext has no length field of its own; the 24-bit header gives its size, which
	// input() uses to size encryptedPMS.
	if (skx != null)
		gx.output(os);
	else
		os.write(encryptedPMS);
}

public void input(InputStream is) throws IOException {
	int l = Utils.input24bit(is);
	if (skx != null) {
		gx.input(is);
		// Decodes the peer's value and derives the shared key with the DH object held by skx, so
		// skx.dh must be set beforehand.
		k = skx.dh.getKey(gx.val);
	}
	else { // RSA
		encryptedPMS = new byte[l];
		Utils.inputByteArray(encryptedPMS, 0, encryptedPMS.length, is);
		// a bad block, length or version gets a random secret, so the handshake fails only at Finished
		byte[] random = new byte[48];
		state.rng.randomBytes(random);
		try {
			RSApkcs1 rsa = new RSApkcs1();
			if (state.tempKey != null)
				rsa.setDecryptionKey(state.tempKey);
			else
				rsa.setDecryptionKey((RSAPrivateKey) serverCert.getPrivateKey());

			pms = rsa.decrypt(encryptedPMS);
		} catch (CoderException e) {
			pms = null;
		}
		// Besides being 48 bytes long, the secret must start with the two version bytes the client
		// advertised.
		if (pms == null || pms.length != 48 || pms[0] != state.clientVersion.major || pms[1] != state.clientVersion.minor)
			pms = random;
	}
}

public int length() {
	return 3 + (skx != null? gx.length() : encryptedPMS.length);
}

public byte[] preMasterSecret() {
	if (skx != null)
		return new Biguint(k).toByteArray();
	else {
		byte[] b = new byte[pms.length]; // defensive
		System.arraycopy(pms, 0, b, 0, pms.length);
		return b;
	}
}

/**
 * Only the stored secret is cleared; copies returned by preMasterSecret() are unaffected, and the
 * DH path replaces k rather than overwriting it.
 */
public void erasePMS() { if (skx != null) k = BigInteger.valueOf(0); else Utils.setArray(pms, (byte) 0x00); }

public String toString() {
	if (skx != null)
		return new StringBuffer("gx = ").append(gx).append(", dh = ").append(dh).
			append(", skx = {").append(skx).append("}, k = ").append(k).toString();
	else
		return new StringBuffer("pms = ").append(pms == null? "" : Utils.toHexString(pms, 0, pms.length)).toString();
}

} // ~ClientKeyExchange
