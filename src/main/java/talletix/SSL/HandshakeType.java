/*
 * Holds the one-byte handshake message type and its wire form, with names for the codes that
 * Handshake uses to choose a body class.
 */
package talletix.SSL;

import talletix.Streamable;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class  HandshakeType implements Streamable
{	public static final int hello_request		=	0;
	public static final int client_hello		=	1;
	public static final int server_hello		=	2;
	public static final int certificate		=	11;
	public static final int server_key_exchange	=	12;
	public static final int certificate_request	=	13;
	public static final int server_hello_done	=	14;
	public static final int certificate_verify	=	15;
	public static final int client_key_exchange	=	16;
	public static final int finished		=	20;

	public int type;

	public HandshakeType(int t)
	{	super();
		type = t;
	}	

	public HandshakeType()
	{	super();
	}	

	public void output(OutputStream out) throws IOException
	{	out.write((byte)type);
	}

	/**
	 * Any byte is stored as it arrives. Codes outside the named set are rejected by
	 * Handshake.input() and reported as "unknown" by toString().
	 */
	public void input(InputStream in) throws IOException
	{	type = Utils.inputByte(in);
	}

	public int length()
	{	return 1;
	}

	public String toString()
	{	switch(type)
		{	case hello_request: 		return "hello_request";
			case client_hello:		return "client_hello";
			case server_hello:		return "server_hello";
			case certificate: 		return "certificate";
			case server_key_exchange: 	return "server_key_exchange";
			case certificate_request:	return "certificate_request";
			case server_hello_done:	 	return "server_hello_done";
			case certificate_verify:	return "certificate_verify";
			case client_key_exchange:	return "client_key_exchange";
			case finished:			return "finished";
		}

		return "unknown";
	}
}
