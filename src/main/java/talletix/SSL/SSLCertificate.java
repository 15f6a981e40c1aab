/*
 * Certificate handshake body: a 24-bit body length, a 24-bit list length, then each X.509
 * certificate with its own 24-bit length. input() parses the chain and at once passes it to the
 * verifier in state.params, turning any bad verdict into a fatal alert, an abort and an
 * IOException. The first certificate supplies the public key, and the last one is treated as the
 * root and matched against known fingerprints.
 */
package talletix.SSL;

import talletix.KeyManagementException;
import talletix.MessageDigest;
import talletix.Utils;
import talletix.X509;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Enumeration;
import java.util.Vector;

public class SSLCertificate extends HandshakeMessage
{	public Vector certificateList;
	public SSLState state;
	public boolean client;
	public PrivateKey privateKey;

	public SSLCertificate()
	{	this(null,false);
	}

	public SSLCertificate(SSLState s)
	{	this(s,false);
	}

	public SSLCertificate(boolean b)
	{	this(null,b);
	}

	public SSLCertificate(SSLState s, boolean b)
	{	super();
		state = s;
		client = b;		// if true, it's client cert; o/w server
		certificateList = new Vector();
	}

	public void output(OutputStream out) throws IOException
	{	int bodyLength = length() - 3;
		out.write((byte)(bodyLength>>16));
		out.write((byte)(bodyLength>>8));
		out.write((byte)bodyLength);

		bodyLength = length() - 6;
		out.write((byte)(bodyLength>>16));
		out.write((byte)(bodyLength>>8));
		out.write((byte)bodyLength);

		Enumeration certs = certificateList.elements();
		while (certs.hasMoreElements())
		{	X509 cert = (X509)certs.nextElement();
			int certificateLength = cert.length();
			out.write((byte)(certificateLength>>16));
			out.write((byte)(certificateLength>>8));
			out.write((byte)certificateLength);
			cert.output(out);
		}
	}

	public void input(InputStream in) throws IOException
	{	int length = Utils.input24bit(in);
		length = Utils.input24bit(in);

		byte[] buf = new byte[length];
		Utils.inputByteArray(buf, 0, buf.length, in);
		ByteArrayInputStream bin = new ByteArrayInputStream(buf);

		while (bin.available() > 0)
		{	length = Utils.input24bit(bin);

			try
			{	X509 cert = new X509(bin);
				certificateList.addElement(cert);
			} catch (KeyManagementException e)
			{	state.socket.sendAlert(Alert.fatal, Alert.bad_certificate);
				state.socket.abort();
				throw new IOException(e.toString());
			}
		}

		verify();
	}

	public void verify() throws IOException
	{	switch (state.params.certVerifier.verifyCertificate(client, this, state.socket))
		{	case SSLCertificateVerifier.OK: if (SSLState.debug)
					System.out.println("Certificate is valid");
				break;
			case SSLCertificateVerifier.BAD: state.socket.sendAlert(Alert.fatal, Alert.bad_certificate);
				state.socket.abort();
				throw new IOException("Certificate is invalid");
			case SSLCertificateVerifier.UNSUPPORTED: state.socket.sendAlert(Alert.fatal, Alert.unsupported_certificate);
				state.socket.abort();
				throw new IOException("Certificate is unsupported");
			case SSLCertificateVerifier.REVOKED: state.socket.sendAlert(Alert.fatal, Alert.certificate_revoked);
				state.socket.abort();
				throw new IOException("Certificate has been revoked");
			case SSLCertificateVerifier.EXPIRED: state.socket.sendAlert(Alert.fatal, Alert.certificate_expired);
				state.socket.abort();
				throw new IOException("Certificate has expired");
			default: state.socket.sendAlert(Alert.fatal, Alert.certificate_unknown);
				state.socket.abort();
				throw new IOException("Unknown error processing certificate");
		}
	}

	public int length()
	{	int size=6;		// 6 bytes for header stuff
		Enumeration certs = certificateList.elements();
		while (certs.hasMoreElements()) size += 3 + ((X509)certs.nextElement()).length();
		return size;
	}

	public String toString()
	{	StringBuffer s = new StringBuffer(""+certificateList.size()+" certificate(s):\n");
		X509 cert;
		Enumeration certs = certificateList.elements();
		while (certs.hasMoreElements())
		{	cert = (X509)certs.nextElement();
			s.append("  "+cert+"\n");
		}
		return s.toString();
	}

	public PublicKey getPublicKey()
	{	return getBottomCert().getKey();
	}

	/**
	 * On an empty list this throws ArrayIndexOutOfBoundsException, and so does rootCA().
	 */
	public X509 getBottomCert()
	{	return (X509)certificateList.elementAt(0);
	}

	public PrivateKey getPrivateKey()
	{	return privateKey;
	}

	public X509 rootCA()
	{	return (X509)certificateList.elementAt(certificateList.size()-1);
	}

	/**
	 * True if the last certificate's fingerprint equals any known one; an empty array gives false.
	 */
	public boolean rootCAvalid(byte[][] knownFingerprints)
	{	for (int i=0; i<knownFingerprints.length; i++)
			if (MessageDigest.isEqual(rootCA().getFingerprint(), knownFingerprints[i]))
				return true;
		return false;
	}

	public boolean rootCAvalid()
	{	return rootCAvalid(state.params.rootCAfingerprints);
	}
}
