/*
 * Holds the attributes of an X.500 name and converts between them and their ASN.1 encoding. input
 * keeps the raw encoded bytes in contents and walks them. Each object identifier followed by a
 * printable, IA5 or T61 string is passed to parseAttr, which maps it to a field. output and length
 * reuse contents while it is set. Every setter clears it, so the next output or length rebuilds it
 * through generateContents, writeX500Attr, writePKCS9Attr and writeAttr. toString formats the
 * fields as a readable name.
 */
package talletix;

import talletix.ASN1.ASN1Header;
import talletix.ASN1.ASN1Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A X500name implements the name of the holders and the issuers by using the X.500 standard.
 */
public class X500Name extends Entity implements Streamable {

    protected String countryName;
    protected String stateName;
    protected String localityName;
    protected String organizationName;
    protected String orgUnitName;
    protected String email;
    /**
     * Complete encoding, outer header included; null means it must be rebuilt from the fields
     * before it is written or measured.
     */
    protected byte [] contents;

    public X500Name() {
    }

    public void input (InputStream ins)
        throws IOException {
        ASN1Header hdr = new ASN1Header();
        // Header and body are copied together so contents holds the whole element exactly as read,
        // and output can write it back unchanged.
        ByteArrayOutputStream org = new ByteArrayOutputStream();
        hdr.input(ins);
        hdr.output(org);
        org.write(hdr.readBody(ins));
        contents = org.toByteArray();

        ByteArrayInputStream bins = new ByteArrayInputStream(contents);
        // Only headers are read here, never skipped bodies of SET or SEQUENCE elements, so each
        // pass steps into nested structures until an object identifier appears; the outer header
        // itself is consumed on the first pass.
        while (bins.available() > 0) {
            hdr.input(bins);
            // object identifier
            if (hdr.tag == ASN1Header.OBJECT_IDENTIFIER) {
                int [] id = ASN1Utils.inputASN1ObjectID(hdr, bins);
                hdr.input(bins);
                // printable, IA5 or T61 string
                if (hdr.tag == ASN1Header.PRINTABLE_STRING ||
                    hdr.tag == ASN1Header.IA5STRING ||
                    hdr.tag == ASN1Header.T61STRING) {
                    String str = ASN1Utils.inputASN1String(hdr, bins);
                    parseAttr(id, str);
                }
                else {
                    // Any other value type is skipped, so that attribute stays unset.
                    hdr.skipBody(bins);
                }
            }
        }
    }

    /**
     * Sets the field chosen by the component that follows a known prefix. After attrTypeID, 3
     * gives name, 6 country, 7 locality, 8 state, 10 organization and 11 unit; after pkcsID, the
     * pair 9, 1 gives email. Other identifiers are ignored, and a repeated attribute keeps the
     * last value read.
     */
    protected void parseAttr (int [] id, String str) {
        if (ASN1Utils.isPrefix(ASN1Utils.attrTypeID, id)) {
            switch (id[ASN1Utils.attrTypeID.length]) {
            case 3:
                name = str;
                break;
            case 6:
                countryName = str;
                break;
            case 7:
                localityName = str;
                break;
            case 8:
                stateName = str;
                break;
            case 10:
                organizationName = str;
                break;
            case 11:
                orgUnitName = str;
                break;
            default:
            }
        }
        else if (ASN1Utils.isPrefix(ASN1Utils.pkcsID, id)) {
            // PKCS #9 e-mail address
            if (id[ASN1Utils.pkcsID.length] == 9 &&
                id[ASN1Utils.pkcsID.length + 1] == 1) {
                email = str;
            }
        }
    }

    /**
     * Writes the stored encoding, building it first if the object was never read or was changed by
     * a setter.
     */
    public void output (OutputStream ous)
        throws IOException {
        if (contents == null) {
            generateContents();
        }
        ous.write(contents);
    }

    /**
     * Each non-null field becomes its own SET in a fixed order, name first and email last. All of
     * them are wrapped in one outer structure header whose length is the byte count of the sets.
     * If an IOException occurs, the method returns with contents unchanged.
     */
    void generateContents() {
        try {
            ByteArrayOutputStream org = new ByteArrayOutputStream();
            ByteArrayOutputStream tmp = new ByteArrayOutputStream();
            writeX500Attr(name, 3, tmp);
            writeX500Attr(countryName, 6, tmp);
            writeX500Attr(localityName, 7, tmp);
            writeX500Attr(stateName, 8, tmp);
            writeX500Attr(organizationName, 10, tmp);
            writeX500Attr(orgUnitName, 11, tmp);
            writePKCS9Attr(email, 1, tmp);
            byte [] tmps = tmp.toByteArray();
            int len = tmps.length;
            ASN1Header hdr = ASN1Utils.structHeader(len);
            hdr.output(org);
            org.write(tmps);
            contents = org.toByteArray();
        }
        catch (IOException e) {
            return;
        }
    }

    void writeX500Attr (String str, int type, OutputStream ous)
        throws IOException {
        if (str == null) {
            return;
        }
        // Example: for a prefix of n components and type 6, id has n+1 entries, the prefix
        // followed by 6.
        int [] id = new int [ASN1Utils.attrTypeID.length + 1];
        System.arraycopy(ASN1Utils.attrTypeID, 0, id, 0, id.length - 1);
        id[id.length - 1] = type ;
        writeAttr(str, id, ous);
    }

    void writePKCS9Attr (String str, int type, OutputStream ous)
        throws IOException {
        if (str == null) {
            return;
        }
        // The id is pkcsID followed by 9 and type; with type 1 it matches the pair that parseAttr
        // reads as the email.
        int [] id = new int [ASN1Utils.pkcsID.length + 2];
        System.arraycopy(ASN1Utils.pkcsID, 0, id, 0, id.length - 2);
        id[id.length - 2] = 9;
        id[id.length - 1] = type;
        writeAttr(str, id, ous);
    }

    /**
     * Emits SET { SEQUENCE { object identifier, IA5 string } }, with lengths computed from the
     * inside out before anything is written. If the identifier element totals 5 bytes and the
     * string element 4, the SEQUENCE body is 9, and the SET body is the SEQUENCE's full total
     * length.
     */
    void writeAttr (String str, int [] id, OutputStream ous)
        throws IOException {
        if (str == null) {
            return;
        }
        // Values are always written as IA5 strings, whatever string type was originally read.
        byte [] strbytes = str.getBytes();
        ASN1Header oidhdr = ASN1Utils.objectIDHeader(id);
        ASN1Header strhdr = new ASN1Header(ASN1Header.IA5STRING,
                                           ASN1Header.UNIVERSAL,
                                           ASN1Header.PRIMITIVE,
                                           strbytes.length);
        int seqlen = oidhdr.totalLength() + strhdr.totalLength();
        ASN1Header seqhdr = ASN1Utils.structHeader(seqlen);
        int setlen = seqhdr.totalLength();
        ASN1Header sethdr = ASN1Utils.setHeader(setlen);

        sethdr.output(ous);
        seqhdr.output(ous);
        oidhdr.output(ous);
        ASN1Utils.outputASN1ObjectID(id, ous);
        strhdr.output(ous);
        ous.write(strbytes);
    }

    public int length() {
        if (contents == null) {
            generateContents();
        }
        return contents.length;
    }

    /**
     * Returns an empty string when no field is set. Otherwise each present field adds a label, its
     * value and a trailing space, so country X and name Y give "C=X CN=Y ".
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        if ( countryName != null )
            buf.append( "C=" ).append( countryName ).append( " " );
        if ( stateName != null )
            buf.append( "SP=" ).append( stateName ).append( " " );
        if ( localityName != null )
            buf.append( "L=" ).append( localityName ).append( " " );
        if ( organizationName != null )
            buf.append( "O=" ).append( organizationName ).append( " " );
        if ( orgUnitName != null )
            buf.append( "OU=" ).append( orgUnitName ).append( " " );
        if ( name != null )
            buf.append( "CN=" ).append( name ).append( " " );
        if ( email != null )
            buf.append( "Email=" ).append( email ).append( " " );
        return buf.toString();
    }

    public String getCountryName () {
        return countryName ;
    }

    public void setCountryName ( String countryName ) {
        this.countryName = countryName ;
        // Clearing contents makes the next output or length rebuild the encoding with the new
        // value.
        contents = null;
    }

    public String getStateName () {
        return stateName ;
    }

    public void setStateName ( String stateName ) {
        this.stateName = stateName ;
        contents = null;
    }

    public String getLocalityName () {
        return localityName ;
    }

    public void setLocalityName ( String localityName ) {
        this.localityName = localityName ;
        contents = null;
    }

    public String getOrganizationName () {
        return organizationName ;
    }

    public void setOrganizationName ( String organizationName ) {
        this.organizationName = organizationName ;
        contents = null;
    }

    public String getOrgUnitName () {
        return orgUnitName ;
    }

    public void setOrgUnitName ( String orgUnitName ) {
        this.orgUnitName  = orgUnitName ;
        contents = null;
    }

    public String getEmail () {
        return email ;
    }

    public void setEmail ( String email ) {
        this.email = email ;
        contents = null;
    }

}
