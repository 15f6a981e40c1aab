/*
 * Encodes and decodes the content octets of common ASN.1 types and builds matching ASN1Header
 * instances. Readers take a header already read with ASN1Header.input and consume its body from
 * the same stream. Writers emit only content octets, so a caller writes a factory header first,
 * and that header's length must match what the writer then emits. The base-128 and OID helpers use
 * the same byte-count thresholds as ASN1Header.tagLength, and UTCTime strings become Date values
 * through a fixed-offset time zone.
 */
package talletix.ASN1;

import talletix.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.Vector;

/**
 *
 * Class housing several useful and
 * "well-typed" functions for reading and
 * writing in an understanding-required way.
 */
public class ASN1Utils {
	/***********************
	 *  OBJECT ID CONSTANTS
	 ***********************/
	public static final int[] rsaID = {1, 2, 840, 113549};
	/**
	 * OID arcs are kept as int arrays, the same form that inputASN1ObjectID returns and isPrefix
	 * compares.
	 */
	public static final int[] pkcsID= {1, 2, 840, 113549, 1};

	public static final int[] attrTypeID = {2, 5, 4};
	
	public static final int[] oiwAlgID = {1, 3, 14, 3, 2};
	/***********************
	 *  base128 coding
	 ***********************/

	public static void outputBase128(int x, OutputStream out) throws IOException{
		boolean started = false;
		// Five 7-bit groups cover all 32 bits, most significant first, and every byte but the last
		// has the 0x80 continuation bit; e.g. 200 is written 0x81 0x48, and 0 as a single 0x00.
		for(int s=(4*7); s>=0; s-=7){
			int part = (x>>s)&0x7F;

			// leading zero groups are skipped, inner ones and the last one are written
			if(part != 0 || started || s == 0){
				started = true;
				int octet = part;
				if(s != 0) octet |= 0x80; // MSB
				out.write(octet);
			}
		}
	}
	
	public static int inputBase128(InputStream in) throws IOException{
		int result = 0;
		int b;
		do{
			b = Utils.inputByte(in);
			// Adds 7 bits per byte until a byte has its top bit clear; 0x81 0x48 gives (1<<7)|0x48
			// = 200.
			result = (result<<7) | (b&0x7F);
		}while((b&0x80) != 0);
		
		return result;
	}
	
	public static int lengthBase128(int x){
		// Gives the byte count that outputBase128 writes for a non-negative x.
		if(x>=0x10000000) return 5;
		else if(x>=0x00200000) return 4;
		else if(x>=0x00004000) return 3;
		else if(x>=0x00000080) return 2;
		else return 1;
	}
	
	public static int lengthBase256(int x){
		// Gives the minimal big-endian byte count, as used by long-form lengths.
		if(x>=0x1000000) return 4;
		else if(x>=0x10000) return 3;
		else if(x>=0x100) return 2;
		else return 1;
	}
	
	/***********************
	 *  PRIMITIVE TYPE FUNCTIONS
	 ***********************/
	/**
	 *
	 * "Highly" robust version.
	 * If you want to read a string
	 * "blindly", ala-pkcs#12 this will
	 * be the function to use.
	 */
	public static String inputASN1String(ASN1Header el, InputStream in) throws IOException{
		if(el.method == ASN1Header.PRIMITIVE){
			// The bytes are decoded with the platform default charset.
			return new String(el.readBody(in));
		}else{
			StringBuffer b = new StringBuffer();
			// A constructed string's body is read whole and then parsed as a series of nested
			// headers.
			ByteArrayInputStream arrIn = new ByteArrayInputStream(el.readBody(in));
			while(arrIn.available() > 0){
				ASN1Header subEl = new ASN1Header();
				subEl.input(arrIn);
				// Only primitive segments with the same tag are appended; the end-of-contents pair
				// that readBody keeps for an indefinite body parses as tag 0 and adds nothing.
				if(subEl.tag == el.tag && subEl.method == ASN1Header.PRIMITIVE){
					b.append(new String(subEl.readBody(arrIn)));
				}
			}
			
			return b.toString();
		}
	}

	public static BigInteger inputASN1Integer(ASN1Header el, InputStream in) throws IOException{
		ByteArrayOutputStream bodyOut = new ByteArrayOutputStream();
		// Reads exactly bodyLength bytes, so it relies on a definite length.
		for(int i=0; i<el.bodyLength; i++) bodyOut.write(Utils.inputByte(in));
		byte[] body = bodyOut.toByteArray();

		// The content is big-endian two's complement: 00 FF yields 255 and FF yields -1.
		return new BigInteger(body);
	}

	public static void outputASN1Integer(int x, OutputStream out) throws IOException{
		outputASN1Integer(BigInteger.valueOf(x), out);
	}

	public static void outputASN1Integer(BigInteger x, OutputStream out) throws IOException{
		// Writes content octets only; pair it with integerHeader, whose bitLength/8+1 equals the
		// toByteArray size, e.g. 128 has bitLength 8 and encodes as 00 80.
		out.write(x.toByteArray());
	}

	public static int lengthASN1Integer(BigInteger x){
		// one extra byte leaves room for the sign bit
		return  (x.bitLength()/8) + 1;
	}
	
	public static byte[] inputASN1OctetString(ASN1Header el, InputStream in) throws IOException{
		if(el.method==ASN1Header.PRIMITIVE){
			return el.readBody(in);
		}else{
			byte[] whole = new byte[0]; // zero length
			ByteArrayInputStream arrIn = new ByteArrayInputStream(el.readBody(in));
			while(arrIn.available() > 0){
				ASN1Header subEl = new ASN1Header();
				subEl.input(arrIn);
				if(subEl.tag == el.tag && subEl.method == ASN1Header.PRIMITIVE){
					byte[] part = subEl.readBody(arrIn);
					// Each segment grows the result by copying both parts into a new array of the
					// combined size.
					byte[] newWhole = new byte[whole.length+part.length];
					System.arraycopy(whole, 0, newWhole, 0, whole.length);
					System.arraycopy(part, 0, newWhole, whole.length, part.length);
					whole = newWhole;
				}
			}
			return whole;
		}
	}
	
	/**
	 *
	 * BIT STRING will be treated transparently as an
	 * ASN.1 but in the end the implicit "padding" will
	 * be removed, just as an OCTET STRING occurs.
	 */
	public static byte[] inputASN1BitString(ASN1Header el, InputStream in) throws IOException{
		if(el.method == ASN1Header.PRIMITIVE){
			// The first content byte is the count of unused trailing bits; it is dropped and the
			// last byte is returned as stored. A zero-length body makes the array size -1, which
			// throws NegativeArraySizeException.
			byte[] dirty = el.readBody(in);
			byte[] result = new byte[dirty.length-1];
			// omit the first byte from result, representing the zero bits.
			System.arraycopy(dirty, 1, result, 0, result.length);
			
			return result;
		}else{
			byte[] whole = new byte[0]; // zero length
			ByteArrayInputStream arrIn = new ByteArrayInputStream(el.readBody(in));
			while(arrIn.available() > 0){
				ASN1Header subEl = new ASN1Header();
				subEl.input(arrIn);
				if(subEl.tag == el.tag && subEl.method == ASN1Header.PRIMITIVE){
					byte[] part = subEl.readBody(arrIn);
					// Each segment carries its own unused-bits byte, which is dropped before
					// appending.
					byte[] newWhole = new byte[whole.length+part.length-1];
					System.arraycopy(whole, 0, newWhole, 0, whole.length);
					System.arraycopy(part, 1, newWhole, whole.length, part.length-1);
					whole = newWhole;
				}
			}
			return whole;
		}
	}
	
	/**************************
	 *  ASN1Header factory
	 ***************************/
	public static ASN1Header nullHeader(){
		return new ASN1Header(ASN1Header.NULL, ASN1Header.UNIVERSAL, ASN1Header.PRIMITIVE, 0);
	}
	
	public static ASN1Header integerHeader(BigInteger x){
		return new ASN1Header(ASN1Header.INTEGER, ASN1Header.UNIVERSAL,
			 ASN1Header.PRIMITIVE, x.bitLength()/8 + 1);
	}

	public static ASN1Header integerHeader(int x){
		BigInteger bigint = BigInteger.valueOf(x);
		// Uses the same length rule as lengthASN1Integer, so the header matches the content
		// written by outputASN1Integer.
		return new ASN1Header(ASN1Header.INTEGER, ASN1Header.UNIVERSAL,
			 ASN1Header.PRIMITIVE, bigint.bitLength()/8 + 1);
	}
	
	public static ASN1Header objectIDHeader(int[] oid){
		return new ASN1Header(ASN1Header.OBJECT_IDENTIFIER, ASN1Header.UNIVERSAL,
			 ASN1Header.PRIMITIVE, lengthASN1ObjectID(oid));
	}
	
	public static ASN1Header IA5StringHeader(String str){
		// The char count equals the encoded byte count only when each char takes one byte.
		return new ASN1Header(ASN1Header.IA5STRING, ASN1Header.UNIVERSAL,
			 ASN1Header.PRIMITIVE, str.length());
	}
	
	public static ASN1Header octetStringHeader(byte[] x){
		return new ASN1Header(ASN1Header.OCTET_STRING, ASN1Header.UNIVERSAL,
			 ASN1Header.PRIMITIVE, x.length);
	}
	
	public static ASN1Header structHeader(int bodyLength){
		// Builds a definite-length SEQUENCE, so the caller must pass the exact size of the encoded
		// children.
		return new ASN1Header(ASN1Header.SEQUENCE, ASN1Header.UNIVERSAL,
			 ASN1Header.CONSTRUCTED_DEFINITE, bodyLength);
	}

	public static ASN1Header setHeader(int bodyLength){
		return new ASN1Header(ASN1Header.SET, ASN1Header.UNIVERSAL,
			 ASN1Header.CONSTRUCTED_DEFINITE, bodyLength);
	}
	
	/*****************************
	 *  OID (de)coding
	 *****************************/
	public static int[] inputASN1ObjectID(ASN1Header objIdElement, InputStream in) throws IOException{
		ByteArrayInputStream arrIn = new ByteArrayInputStream(objIdElement.readBody(in));

		Vector<Integer> vectorResult = new Vector<Integer>(); // vector only for the count.
		// The first byte packs the first two arcs as 40*a+b and is read as one byte, not base 128;
		// e.g. 42 becomes 1, 2.
		int b = Utils.inputByte(arrIn);
		vectorResult.addElement(new Integer(b/40));
		vectorResult.addElement(new Integer(b%40));
			
		while(arrIn.available()>0){
			// The remaining arcs are base 128; e.g. 0x86 0x48 gives 6*128+72 = 840.
			int next = inputBase128(arrIn);
			vectorResult.addElement(new Integer(next));
		}

		// Copy into an Int[]
		int[] oid = new int[vectorResult.size()];
		for(int i=0; i<oid.length; i++) oid[i] = vectorResult.elementAt(i).intValue();
	
		return oid;
	}
		
	public static void outputASN1ObjectID(int[] oid, OutputStream out) throws IOException{
		// Needs at least two arcs; e.g. {1, 2, ...} starts with the byte 42.
		out.write(oid[0]*40 + oid[1]);
		for(int i=2; i<oid.length; i++){
			outputBase128(oid[i], out);
		}
	}
	
	public static int lengthASN1ObjectID(int[] oid){
		int result = 1; // First field is always 1 byte - as above
		// Per-arc sizes match outputBase128, so {1, 2, 840, 113549} takes 1 + 2 + 3 = 6 bytes.
		for(int i=2; i<oid.length; i++){
			// determine length in base-128
			int decoded = oid[i];
			if(decoded >= 0x10000000) result += 5;
			else if(decoded >= 0x00200000) result += 4;
			else if(decoded >= 0x00004000) result += 3;
			else if(decoded >= 0x00000080) result += 2;
			else result++;
		}
		return result;
	}
	
	/******************************
	 *  TIME conversion
	 ******************************/
	public static Date inputASN1Date(ASN1Header el, InputStream in) throws IOException{
		String str = ASN1Utils.inputASN1String(el, in);
		
		// Two-digit years 70..99 map to 1970..1999 and 00..69 map to 2000..2069; e.g. 49 gives
		// 2049.
		int year = 1900 + parseDateInt(str, 0);
		if(year < 1970) year += 100; // assume 21st century

		int month = parseDateInt(str, 2);
		int day = parseDateInt(str, 4);
		int hour = parseDateInt(str, 6);
		int min = parseDateInt(str, 8);

		// A non-digit at index 10 marks the YYMMDDhhmm form without seconds, e.g. 9912312359Z, and
		// moves the zone marker to index 10.
		int s;
		int tzPos;
		// determine version
		if(str.charAt(10)<'0' || str.charAt(10)>'9'){
			// no seconds version.
			s = 0;
			tzPos = 10;
		}else{
			// full length version
			s = parseDateInt(str, 10);
			tzPos = 12;
		}
	
		int tzOffset; // milliseconds
		if(str.charAt(tzPos) == 'Z'){
			tzOffset = 0; // Zulu time == GMT+0:00
		}else{
			int optTzHour = parseDateInt(str, tzPos+1);
			int optTzMin = parseDateInt(str, tzPos+3);
			
			// The offset is in milliseconds; e.g. +0130 gives (60+30)*60*1000 = 5,400,000, negated
			// for a leading minus.
			tzOffset = ((optTzHour*60)+optTzMin)*60*1000;
			
			if(str.charAt(tzPos) == '-') tzOffset = -tzOffset;	
		}

		// This accurately describes a timezone with the given offset and with no regions
		// affected by summer/winter time.
		SimpleTimeZone tzref = new SimpleTimeZone(tzOffset, "");

		Calendar cal = Calendar.getInstance(tzref);
		// Calendar months are zero-based, hence month-1.
		cal.set(year, month-1, day, hour, min, s);
		// set keeps the milliseconds of the current time, so they are cleared explicitly.
		cal.set(Calendar.MILLISECOND, 0);

		return cal.getTime();
	}

	static int parseDateInt(String str, int offs){
		// Reads two ASCII digits without validating them; "75" gives 75.
		return (str.charAt(offs)-'0')*10 + (str.charAt(offs+1)-'0');
	}
	
	/**********************************
	 *  FUNC -- STRING RELATED
	 **********************************/
	public static boolean isPrefix(int[] prefix, int[] str){
		// An empty prefix matches every array; rsaID, for example, is a prefix of {1, 2, 840,
		// 113549, 1, 1}.
		if(prefix.length>str.length) return false;

		for(int i=0; i<prefix.length; i++){
			if(prefix[i] != str[i]) return false;
		}

		return true;
	}
}
