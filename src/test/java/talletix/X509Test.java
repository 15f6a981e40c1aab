/*
 * Reads test certificates from DER files and checks their parsed fields, their verification
 * against an issuer, and their validity dates. X500Name is tested by writing an encoding and
 * reading it back. Two ASN.1 details are also covered: a constructed bit string read through
 * ASN1Utils, and the text form of an ASN1Header.
 */
package talletix;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

import org.junit.Test;

import talletix.ASN1.ASN1Header;
import talletix.ASN1.ASN1Utils;

public class X509Test {
    static X509 cert(String name) throws Exception {
        return new X509(new File("src/test/resources/" + name));
    }

    /**
     * Formats in UTC so the date assertions do not depend on the machine's time zone.
     */
    static String utc(java.util.Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    @Test
    public void readFromStreamFileAndUrl() throws Exception {
        File file = new File("src/test/resources/rsa.der");
        // The stream, file and URL constructors must yield identical fields for the same file.
        X509[] certs = {new X509(new FileInputStream(file)), new X509(file), new X509(file.toURI().toURL())};
        for (X509 c : certs) {
            assertEquals("C=US O=Talletix Test CN=localhost ", c.holder.toString());
            assertEquals("C=US O=Talletix Test CN=Test CA ", c.getIssuer().toString());
            assertEquals("2026-12-15 00:42:29", utc(c.notBeforeDate));
            assertEquals("2048-11-09 00:42:29", utc(c.notAfterDate));
            assertEquals("bf8b1158e3b1f5bab8e01f554a6f7ef1", Utils.toHexString(c.getFingerprint()).toLowerCase());
            assertEquals("RSA", c.getKey().getAlgorithm());
            // length() is the size of the DER encoding, which equals the file size.
            assertEquals(file.length(), c.length());
        }
        try {
            new X509(new File("src/test/resources/missing.der"));
            fail("missing file read");
        } catch (KeyManagementException e) { }
    }

    @Test
    public void verifyChecksIssuerSignatureAndDates() throws Exception {
        X509 ca = cert("ca.der");
        for (String leaf : new String[] {"rsa.der", "rsa-md5.der"}) {
            X509 c = cert(leaf);
            c.setIssuerCertificate(ca);
            // The leaf verifies against the CA's signature and dates, and verify() also sets the
            // validated flag.
            assertTrue(leaf, c.verify());
            assertTrue(c.validated);
            // With the leaf as its own issuer, or with no issuer at all, verification must fail;
            // either a false result or an AuthenticationException is accepted.
            for (X509 issuer : new X509[] {c, null}) {
                c.setIssuerCertificate(issuer);
                try {
                    assertFalse(leaf, c.verify());
                } catch (AuthenticationException e) { }
            }
        }
        // The CA verifies with no issuer set.
        assertTrue(ca.verify());
        X509 expired = cert("expired.der");
        assertFalse(expired.verifyCertDate());
        // Only the date check fails: the expired certificate's signature still checks out against
        // the CA on the next lines.
        assertFalse(expired.verify());
        expired.setIssuerCertificate(ca);
        assertTrue(expired.verifyCertSignature());

        X509 dsa = cert("dsa.der");
        // A DSA certificate set as its own issuer verifies, so DSA signatures are checked as well
        // as RSA ones.
        dsa.setIssuerCertificate(dsa);
        assertTrue(dsa.verify());
    }

    @Test
    public void x500NameWrittenAndRead() throws Exception {
        X500Name n = new X500Name();
        n.name = "Somebody";
        n.setCountryName("FI");
        n.setOrganizationName("Org");
        n.setEmail("a@b.example");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        n.output(out);
        // length() must predict the exact number of bytes that output() writes.
        assertEquals(n.length(), out.size());
        X500Name read = new X500Name();
        read.input(new ByteArrayInputStream(out.toByteArray()));
        // The attributes are printed in C, O, CN, Email order, each followed by a space.
        assertEquals("C=FI O=Org CN=Somebody Email=a@b.example ", read.toString());

        // Changing a field after output and writing again must give the new value, so output()
        // follows the current fields.
        n.setCountryName("SE");
        out.reset();
        n.output(out);
        read.input(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("C=SE O=Org CN=Somebody Email=a@b.example ", read.toString());

        X500Name utf8 = new X500Name();
        utf8.input(new ByteArrayInputStream(new X500Principal("O=Org, CN=\u00dc").getEncoded()));
        // For this name, whose CN is encoded by X500Principal, the parsed text shows only the O
        // attribute.
        assertEquals("O=Org ", utf8.toString());
    }

    @Test
    public void asn1ConstructedBitStringAndLaterTags() throws Exception {
        // 0x23 is a constructed BIT STRING of 9 content bytes holding two primitive segments: 03
        // 03 00 aa bb (no unused bits, then aa bb) and 03 02 00 cc. The reader joins their
        // contents into aabbcc.
        ByteArrayInputStream in = new ByteArrayInputStream(Utils.fromHexString("2309" + "030300aabb" + "030200cc"));
        ASN1Header hdr = new ASN1Header();
        hdr.input(in);
        assertEquals("aabbcc", Utils.toHexString(ASN1Utils.inputASN1BitString(hdr, in)).toLowerCase());
        // toString gives the class name, the tag number, the form and the content length.
        assertEquals("universal 24 primitive length=15", new ASN1Header(24, ASN1Header.UNIVERSAL, ASN1Header.PRIMITIVE, 15).toString());
    }
}
