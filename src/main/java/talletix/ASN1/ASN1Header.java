/*
 * Models one BER/DER tag-length header and converts it to and from bytes. input reads the
 * identifier octets and then the length octets. inputLength must run after inputTag because only
 * it can switch method to CONSTRUCTED_INDEFINITE. output writes the same two parts, and length and
 * totalLength predict their byte counts so callers can size enclosing structures before writing.
 * skipBody and readBody consume the body that follows a header just read, recursing through nested
 * headers when the length is indefinite.
 */
package talletix.ASN1;

import talletix.Streamable;
import talletix.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *
 * This class represents the header of a
 * sub-object of a BER (or DER) encoded
 * ASN1 object.
 *
 */
public class ASN1Header implements Streamable {
	/***********************
	 *  TAG CLASS
	 ***********************/
	public static final int UNIVERSAL        = 0;
	public static final int APPLICATION      = 1;
	public static final int CONTEXT_SPECIFIC = 2;
	public static final int PRIVATE          = 3;

	/**
	 * Holds one of the four class constants above, unshifted; outputTag shifts it into the top two
	 * bits of the identifier octet.
	 */
	public int tagClass;

	/***********************
	 *  TAG VALUE
	 ***********************/
	public static final int INTEGER     = 0x02;
	public static final int BIT_STRING  = 0x03;
	public static final int OCTET_STRING= 0x04;
	public static final int NULL        = 0x05;
	public static final int OBJECT_IDENTIFIER
	                                    = 0x06;

	public static final int SEQUENCE    = 0x10;
	public static final int SET         = 0x11;
	public static final int PRINTABLE_STRING
	                                    = 0x13;
	public static final int T61STRING   = 0x14;
	public static final int IA5STRING   = 0x16;
	public static final int UTCTIME     = 0x17;
	
	/**
	 * Tags of 0x1F and above are written in the long form, as base-128 bytes after a 0x1F escape.
	 */
	public int tag;

	/***********************
	 *  CONSTRUCTION METHOD
	 ***********************/
	public static final int PRIMITIVE             = 0;
	public static final int CONSTRUCTED_DEFINITE  = 1;
	public static final int CONSTRUCTED_INDEFINITE= 2;

	/**
	 * Decoding never gets CONSTRUCTED_INDEFINITE from the tag octet alone; only a 0x80 length
	 * octet sets it.
	 */
	public int method;

	/***********************
	 *  BODY LENGTH
	 ***********************/
	// length of this structures body (NOT whole object)
	public int bodyLength;

	/***********************
	 *  CONSTRUCTORS
	 ***********************/
	public ASN1Header(){
		// fields are filled in by input()
	}
	/**
	 * The body length of 0 is a placeholder, because outputLength writes 0x80 for indefinite
	 * headers and ignores it.
	 */
	public ASN1Header(int tag, int tagClass){
		// (default to an indefinite constructed TLV)
		this(tag, tagClass, CONSTRUCTED_INDEFINITE, 0);
	}
	public ASN1Header(int tag, int tagClass, int method, int bodyLength){
		this.tag = tag;
		this.tagClass = tagClass;
		this.method = method;
		this.bodyLength = bodyLength;
	}

	/***********************
	 *  I/O
	 ***********************/
	void outputTag(OutputStream out) throws IOException{
		// The low five bits hold the tag, or the escape 0x1F when the tag needs the long form;
		// e.g. a constructed SEQUENCE gives 0x10|0x20 = 0x30, and constructed context-specific tag
		// 0 gives (2<<6)|0x20 = 0xA0.
		int universalTag = (tag<0x1F) ? tag : 0x1F;
		int t = (tagClass<<6) | universalTag;
		if(method != PRIMITIVE) t|=0x20;
		out.write(t);

		// Long-form tags are followed by their number in base 128, so tag 31 itself takes two
		// bytes.
		if(tag>=0x1F){
			ASN1Utils.outputBase128(tag, out);
		}
	}
	
	void outputLength(OutputStream out) throws IOException{
		// The indefinite form writes the single octet 0x80, and its body must end with an
		// end-of-contents pair.
		if(method == CONSTRUCTED_INDEFINITE){
			out.write(0x80);
		}else if(bodyLength<128){
			out.write(bodyLength);
		}else{ // multibyte length
			// The long form writes 0x80 plus the count of minimal big-endian length bytes; e.g.
			// 300 gives 0x82 0x01 0x2C.
			int octets;
			if(bodyLength>=16777216) octets=4;
			else if(bodyLength>=65536) octets=3;
			else if(bodyLength>=256) octets=2;
			else octets=1;
			
			out.write(0x80 | octets);
			// Emits the most significant byte first.
			for(octets--; octets>=0; octets--){
				out.write((bodyLength>>(octets*8)) & 0xFF);
			}
		}
	}
	
	public void output(OutputStream out) throws IOException{
		outputTag(out);
		outputLength(out);
	}
	
	public void input(InputStream in) throws IOException{
		inputTag(in);
		inputLength(in);
	}
	
	void inputTag(InputStream in) throws IOException{
		int t = Utils.inputByte(in)&0xFF;
		tagClass = t>>6;
		// Only the constructed bit is known here; inputLength may change it to indefinite.
		method = ((t&0x20)==0) ? PRIMITIVE : CONSTRUCTED_DEFINITE;
		tag = t&0x1F;
		
		if(tag == 0x1F){ // extended tag number
			tag = ASN1Utils.inputBase128(in);
		}
	}
	
	void inputLength(InputStream in) throws IOException{
		int l = Utils.inputByte(in)&0xFF;

		if(l < 0x80){ // single length byte
			bodyLength = l;
		}else if(l == 0x80){ // indefinite length
			method = CONSTRUCTED_INDEFINITE;
			bodyLength = 0;
		}else{ // multibyte length
			// Up to four length bytes fit in the int, and more are rejected before any are read.
			int octets = l & 0x7F; // mask the length bit
			if(octets > 4){
				throw new IOException("Length is too big: takes " + octets + " bytes");
			}else{
				bodyLength = 0;
				for(int i=0; i<octets; i++){
					bodyLength <<= 8;
					bodyLength |= Utils.inputByte(in) & 0xFF;
				}
				// Four bytes at or above 0x80000000 overflow into a negative int and are rejected.
				if(bodyLength < 0){
					throw new IOException("Length is too big: " + (bodyLength & 0xFFFFFFFFL));
				}
			}
		}
	}
	
	/***********************
	 *  QUERIES
	 ***********************/
	public int length(){
		// Counts header bytes only and mirrors outputTag and outputLength byte for byte, so it
		// must stay in step with them.
		return tagLength()+bodyLengthLength();
	}
	
	int tagLength(){
		int tagBytes;
		// Extra bytes follow the same thresholds as ASN1Utils.lengthBase128; e.g. tag 200 needs
		// 1+2 bytes.
		if(tag < 0x1F) tagBytes=0;
		else if(tag>=0x10000000) tagBytes=5;
		else if(tag>=0x00200000) tagBytes=4;
		else if(tag>=0x00004000) tagBytes=3;
		else if(tag>=0x00000080) tagBytes=2;
		else tagBytes=1;
		
		return 1 + tagBytes;
	}

	int bodyLengthLength(){
		int lengthBytes;

		// For indefinite headers bodyLength is 0, which gives the single 0x80 octet.
		if(bodyLength<0x80) lengthBytes = 0;
		else if(bodyLength>=0x1000000) lengthBytes=4;
		else if(bodyLength>=0x10000) lengthBytes=3;
		else if(bodyLength>=0x100) lengthBytes=2;
		else lengthBytes=1;

		return 1 + lengthBytes;
	}
	
	public int totalLength(){
		// For indefinite headers this counts only the header, since the body size is unknown.
		return (length() + bodyLength);
	}
	
	public String toString(){
		String classNameStrings[] = {
			"universal",
			"application",
			"context-specific",
			"private"
		};

		String tagNameStrings[] = {
			"",
			"",
			"INTEGER",
			"BIT STRING",
			"OCTET STRING",
			"NULL",
			"OBJECT IDENTIFIER",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"SEQUENCE",
			"SET",
			"",
			"PrintableString",
			"T61String",
			"",
			"IA5String",
			"UTCTime"
		};
		
		String methodNameStrings[] = {
			"primitive",
			"constructed",
			"constructed"
		};
		
		// The arrays are indexed directly by tagClass and method, so those must stay within 0..3
		// and 0..2; a universal tag with no name yields an empty name.
		return (classNameStrings[tagClass] + " "
			+ ((tagClass==UNIVERSAL && tag<tagNameStrings.length)?tagNameStrings[tag]:Integer.toString(tag))
			 +" "+methodNameStrings[method]
			 +" length="+ ((method==CONSTRUCTED_INDEFINITE)?"unknown":Integer.toString(bodyLength))
			);
	}
	
	/***********************
	 *  BODY IO
	 ***********************/
	public void skipBody(InputStream in) throws IOException{
		if(method != CONSTRUCTED_INDEFINITE){ // simple - just skip the body
			for(int i=0; i<bodyLength; i++) Utils.inputByte(in);
		}else{ // snake algo -  Terminates with a `zero' element:
			// Reads child headers and skips each child's body recursively until it consumes a
			// universal tag 0 header with length 0, the end-of-contents pair.
			for(;;){
				ASN1Header zeroCheckElement = new ASN1Header();
				zeroCheckElement.input(in);

				if(zeroCheckElement.tagClass != UNIVERSAL
				   || zeroCheckElement.tag != 0
				   || zeroCheckElement.bodyLength != 0){
					zeroCheckElement.skipBody(in);
				}else{
					break; // --> no other ASN1 Element needed.
				}
			}
		}
	}
	
	/**
	 *
	 * Use this if and only if the body
	 * will be saved explicitly. Beware of
	 * the copies.
	 */
	public byte[] readBody(InputStream in) throws IOException{
		if(method != CONSTRUCTED_INDEFINITE){ // simple - just read the body
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			for(int i=0; i<bodyLength; i++) result.write(Utils.inputByte(in));
			return result.toByteArray();
		}else{ // snake algo -  Terminates with a `zero' element:
			ByteArrayOutputStream resultArr = new ByteArrayOutputStream();
			for(;;){
				ASN1Header zeroCheckElement = new ASN1Header();
				zeroCheckElement.input(in);
				// Child headers are re-encoded with output rather than copied, so the returned
				// bytes use the minimal length form; the end-of-contents header is appended too
				// before the loop ends.
				zeroCheckElement.output(resultArr);

				if(zeroCheckElement.tagClass != UNIVERSAL
				   || zeroCheckElement.tag != 0
				   || zeroCheckElement.bodyLength != 0){
					byte[] resElBody = zeroCheckElement.readBody(in);
					resultArr.write(resElBody);
				}else{
					break; // --> no other ASN1 Element needed.
				}
			}
			return resultArr.toByteArray();
		}
	}
}
