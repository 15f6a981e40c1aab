/*
 * Holds and serializes the server hello handshake body: a 24-bit length, then protocol version,
 * server random, session ID, a two-byte cipher suite and a one-byte compression method. The
 * no-argument constructor prepares empty parts for input. The other builds an outgoing hello, with
 * a random from the given source and compression method 0.
 */
package talletix.SSL;

import talletix.RandomBitsSource;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** 
* Server's SSLHello message.
*/

class ServerHello extends HandshakeMessage
{  
    public ProtocolVersion version = new ProtocolVersion();
    public Random      random;
    public SessionID   sessionID;
    public short       cipherSuite;       // (2)
    public byte        compressionMethod; // (1)    // no compression
    
    /*-----------------------------------------------------------------*/
    public ServerHello()
    {
        random = new Random();
        sessionID = new SessionID();
    }
    
    /*-----------------------------------------------------------------*/
    public ServerHello(short cipherSuite, SessionID id, RandomBitsSource rng)
    {
        random = new Random(rng);
        sessionID = id;
        this.cipherSuite = cipherSuite;
        compressionMethod = 0;
    }
    
    /*-----------------------------------------------------------------*/
    public void output(OutputStream os) throws IOException
    {
        // length() counts its own 3-byte length field, so 3 is taken off: if version, random and
        // session ID took 2, 32 and 33 bytes, length() is 73 and 70 is written big-endian, each
        // write keeping the low byte.
        int length = length()-3;  //subtract length bytes from this
        os.write(length>>16);
        os.write(length>>8);
        os.write(length);
        version.output(os);
        random.output(os);
        sessionID.output(os);
        short tmps = cipherSuite;
        os.write(tmps>>8);
        os.write(tmps);
        os.write(compressionMethod);
    }
    
    /*-----------------------------------------------------------------*/
    public void input(InputStream is) throws IOException
    {
        Utils.input24bit(is);  //skip message length
        
        // The skipped length is never checked against what follows; each part reads its own
        // encoding.
        version.input(is);
        random.input(is);
        sessionID.input(is);

        cipherSuite = Utils.inputShort(is);
        compressionMethod = Utils.inputByte(is);
    }

    /*-----------------------------------------------------------------*/
    public int length()
    {
        return (3+version.length()+random.length()+sessionID.length()+2+1);
    }
    
    /*-----------------------------------------------------------------*/
    public String toString()
    {
        return "Version = "+version+
                ", sessionID = "+sessionID+ ", "+
                "cipherSuite = "+cipherSuite+", compressionMethod = "+compressionMethod+
                ", random = "+random;
    }
}
