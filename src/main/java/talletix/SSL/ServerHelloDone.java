/*
 * Serializes the empty server hello-done body, which is only a 24-bit length of zero: output
 * writes three zero bytes, input consumes three bytes, and length() counts just those.
 */
package talletix.SSL;

import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Server's SSLHello done message.  Always zero length.
*/

class ServerHelloDone extends HandshakeMessage
{
    public void output(OutputStream os) throws IOException
    {
        os.write(0);os.write(0);os.write(0);
    }
    public void input(InputStream is) throws IOException
    {
        Utils.input24bit(is);   //eats up 3 0-bytes
    }
    public int length()         //only the 3-byte length field
    {
        return 3;
    }
    
    public String toString()
    {
        return "";
    }
}
