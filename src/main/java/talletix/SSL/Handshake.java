/*
 * Frames one handshake message as a type byte, a 24-bit length and a body, and on input chooses
 * the body class from the type. A received message keeps its raw body in bodyBytes, so output()
 * writes exactly those bytes back. A locally built message leaves bodyBytes empty and lets the
 * body write its own length prefix. An I/O failure in a body sends a fatal handshake_failure alert
 * and aborts, unless state is already aborted, then rethrows.
 */
package talletix.SSL;

import talletix.Streamable;
import talletix.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class Handshake implements Streamable
{	HandshakeType msgType;
	HandshakeMessage body;
	byte[] bodyBytes;		// raw body as received
	SSLState state;		// reverse pointer to globals, etc.

	public Handshake(SSLState s)
	{	super();
		msgType = new HandshakeType();
		state = s;
		bodyBytes = new byte[0];
	}

	// For turning Handshake into a stream; the body writes its own length.
	public Handshake(int t, HandshakeMessage b, SSLState s)
	{	super();
		msgType = new HandshakeType(t);
		body = b;
		state = s;
		bodyBytes = new byte[0]; 
	}

	public void output(OutputStream out) throws IOException
	{	msgType.output(out);
		if (bodyBytes.length != 0)
		{	int bodyLength = bodyBytes.length;
			out.write((byte)(bodyLength>>16));
			out.write((byte)(bodyLength>>8));
			out.write((byte)bodyLength);
			out.write(bodyBytes);
		} else try
		{	body.output(out);
		} catch (IOException e)
		{	if (!state.aborted)
			{	state.socket.sendAlert(Alert.fatal, Alert.handshake_failure);
				state.socket.abort();
			}
			throw(e);
		}
	}

	// reads the header and body, keeping the raw body bytes and parsing the body by type
	public void input(InputStream in) throws IOException
	{	msgType.input(in);
		int length = Utils.input24bit(in);
		bodyBytes = new byte[length];
		Utils.inputByteArray(bodyBytes, 0, bodyBytes.length, in);
		ByteArrayOutputStream tempOut = new ByteArrayOutputStream();
		tempOut.write((byte)(length>>16));
		tempOut.write((byte)(length>>8));
		tempOut.write((byte)length);
		tempOut.write(bodyBytes);
		ByteArrayInputStream tempIn = new ByteArrayInputStream(tempOut.toByteArray());
		switch (msgType.type)
		{	case HandshakeType.hello_request:	body = new HelloRequest();
							break;
			case HandshakeType.client_hello:	body = new ClientHello();
							break;
			case HandshakeType.server_hello:	body = new ServerHello();
							break;
			// An incoming certificate belongs to the peer, so its client flag is true exactly when
			// this side is the server.
			case HandshakeType.certificate:		body = new SSLCertificate(state, !state.client);
							break;
			case HandshakeType.server_key_exchange:	body = new ServerKeyExchange(state);
							break;
			case HandshakeType.certificate_request: body = new CertificateRequest();
							break;
			case HandshakeType.server_hello_done:	body = new ServerHelloDone();
							break;
			case HandshakeType.certificate_verify:	body = new CertificateVerify(state);
							break;
			// Under DH the key-exchange body is built from the stored server key exchange message,
			// and otherwise from the server certificate.
			case HandshakeType.client_key_exchange: if (state.currentCS.keyExchange == CipherSpec.DH)
								body = new ClientKeyExchange(state.skx, state);
							else	body = new ClientKeyExchange(state.serverCert, state);
							break;
			case HandshakeType.finished:		body = new Finished(state, !state.client);
							break;
			// An unknown type gets a fatal unexpected_message alert before the exception.
			default:	state.socket.sendAlert(Alert.fatal, Alert.unexpected_message);
					state.socket.abort();
					throw new IOException("Unknown handshake type "+msgType.type);
		}

		try
		{	body.input(tempIn);
		} catch (IOException e)
		{	if (!state.aborted)
			{	state.socket.sendAlert(Alert.fatal, Alert.handshake_failure);
				state.socket.abort();
			}
			throw(e);
		}
	}

	/**
	 * Adds only the type byte and relies on body.length() to count its own 3-byte length prefix,
	 * as HelloRequest and SSLCertificate do.
	 */
	public int length()
	{	return msgType.length() + body.length();
	}

	public String toString()
	{	return body!=null?"Type "+msgType.toString()+", body= "+body.toString():"Type "+msgType.toString();
	}
}
