/*
 * A plain mutable holder with public fields and no validation; only toString adds behaviour.
 */
package talletix.SSL;

import talletix.Utils;

/** This simple class gathers the longer term parameters of an SSL session into one place. */
public class SessionParams 
{
    /** Server unique id for this session. */
    public SessionID sessionID;
    /** Peer's certificate. */
    public SSLCertificate peerCertificate;
    /** The cipher suite agreed for use on this session. */
    public short cipherSuite;
    /** The master secret used on this session. */
    public byte[] masterSecret;

    /**
     * Integer.toString with radix 16 on a short sign-extends, so a suite with its top bit set
     * prints with a minus sign.
     */
    public String toString() 
    {
	return "sessionID = " + sessionID + ", " +
	    "peerCertificate = " + peerCertificate + ", " +
	    "cipherSuite = " + Integer.toString(cipherSuite, 16) + ", " +
	    "masterSecret = " + (masterSecret == null ? "" : Utils.toHexString(masterSecret, 0, masterSecret.length));
    }
}
