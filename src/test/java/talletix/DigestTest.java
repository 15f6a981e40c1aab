/*
 * Checks MD5, SHA and MD2 against known digests, feeding each input once as a whole array and once
 * byte by byte. It then checks that computeCurrent leaves the running digest usable and that
 * clones go on independently. The last tests cover toString and DigestOutputStream.
 */
package talletix;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class DigestTest {
    static final String V56 = "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq";

    static String hex(MessageDigest md, byte[] data, boolean byteByByte) {
        // init first, so one digest object can serve every vector in turn.
        md.init();
        if (byteByByte) for (byte b : data) md.update(b);
        else md.update(data);
        md.computeCurrent();
        return Utils.toHexString(md.digestBits).toLowerCase();
    }

    static void vectors(MessageDigest md, String... pairs) {
        for (int i = 0; i < pairs.length; i += 2)
            for (boolean byteByByte : new boolean[] {false, true})
                assertEquals(pairs[i], pairs[i + 1], hex(md, pairs[i].getBytes(), byteByByte));
    }

    @Test
    public void md5Vectors() {
        vectors(new MD5(), "", "d41d8cd98f00b204e9800998ecf8427e", "abc", "900150983cd24fb0d6963f7d28e17f72",
                V56, "8215ef0796a20bcaaae116d3876c664a");
        // The million-byte input goes in as one array here and byte by byte for SHA below, so both
        // update paths run on long data.
        assertEquals("7707d6ae4e027c70eea2a935c2296f21", hex(new MD5(), "a".repeat(1000000).getBytes(), false));
    }

    @Test
    public void shaVectors() {
        vectors(new SHA(), "", "da39a3ee5e6b4b0d3255bfef95601890afd80709", "abc", "a9993e364706816aba3e25717850c26c9cd0d89d",
                V56, "84983e441c3bd26ebaae4aa1f95129e5e54670f1");
        assertEquals("34aa973cd4c4daa4f61eeb2bdbad27316534016f", hex(new SHA(), "a".repeat(1000000).getBytes(), true));
    }

    @Test
    public void md2Vectors() {
        vectors(new MD2(), "", "8350e5a3e24c153df2275c9f80692773", "abc", "da853b0d3f88d99b30283a69e6ded6bb",
                "message digest", "ab4f496bfb2a530b219ff33031fe06b0");
    }

    /** computeCurrent gives the digest so far, and the running digest goes on; clones go on alone. */
    @Test
    public void digestGoesOnAfterComputeCurrent() {
        for (MessageDigest md : new MessageDigest[] {new MD5(), new SHA(), new MD2()}) {
            // Cloned before any update, so whole starts fresh; hex also calls init on it before
            // hashing abc.
            MessageDigest whole = (MessageDigest) md.clone();
            md.update("ab".getBytes());
            md.computeCurrent();
            String ab = Utils.toHexString(md.digestBits);
            MessageDigest copy = (MessageDigest) md.clone();
            md.update((byte) 'c');
            md.computeCurrent();
            assertEquals(md.algName(), hex(whole, "abc".getBytes(), false), Utils.toHexString(md.digestBits).toLowerCase());
            copy.computeCurrent();
            // copy was taken after ab, so the later c never reaches it.
            assertEquals(md.algName(), ab, Utils.toHexString(copy.digestBits));
        }
    }

    @Test
    public void toStringShowsTheValidDigest() {
        MD5 md = new MD5();
        // Without a valid digest toString is just the name. computeDigest makes the digest valid,
        // and any update makes it invalid again.
        assertEquals("MD5", md.toString());
        md.computeDigest("abc".getBytes());
        assertEquals("md5 900150983cd24fb0d6963f7d28e17f72", md.toString().toLowerCase());
        md.update((byte) 0);
        assertEquals("MD5", md.toString());
    }

    @Test
    public void digestOutputStreamDigestsAndPassesOn() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DigestOutputStream dos = new DigestOutputStream(out, new SHA());
        dos.write('a');
        dos.write("bc".getBytes());
        // Both the single byte and the array reach the digest as well as the wrapped stream.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Utils.toHexString(dos.computeCurrent()).toLowerCase());
        assertEquals("abc", out.toString());
    }
}
