package talletix;

import talletix.ASN1.ASN1Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;

import sun.security.provider.DSAPrivateKey;

/**
 * Byte, word and hex conversions and stream input/output helpers.
 */
public class Utils {
	/**
	 * Sets the entire contents of an array to one byte.
	 * @param array The array whose contents to change.
	 * @param value The &quot;new&quot; value of each element
	 * in the array
	 */
	public static void setArray(byte[] array, byte value) {
		// A null array is ignored. The int overload below throws on null instead.
		if(array == null) {
			return;
		}
		for(int i = 0; i < array.length; i++) {
			array[i] = value;
		}
	}

	/**
	 * Sets the entire contents of an array to one int.
	 * @param array The array whose contents to change.
	 * @param value The &quot;new&quot; value of each element
	 * in the array
	 */
	public static void setArray(int[] array, int value) {
		for(int i = 0; i < array.length; i++) {
			array[i] = value;
		}
	}


	/**
	 * Converts a byte array in the range <i>bytes[start]</i>
	 * ... <i>bytes[start + length - 1]</i> into a string of hex digits.
	 */
	public static String toHexString(byte[] bytes, int start, int length) {
		StringBuffer sb = new StringBuffer();

		for(int i = start; i < start + length; i++) {
			// Two lowercase digits per byte. For example, 0x3A becomes "3a".
			sb.append("0123456789abcdef".charAt((bytes[i] & 0xFF) >> 4));
			sb.append("0123456789abcdef".charAt(bytes[i] & 0x0F));
		}
		return sb.toString();
	}

	/**
	 * Converts a string of hexadecimal bytes into a byte array.
	 */
	public static byte[] fromHexString(String s) {
		// An odd-length string drops its last character. Non-hex pairs throw
		// NumberFormatException.
		byte[] result = new byte[s.length()/2];
		for(int i = 0; i < s.length()/2; i++) {
			result[i] = (byte)Integer.parseInt(
				s.substring(2*i, 2 * i + 2), 16);
		}
		return result;
	}

	/**
	 * Converts the whole array into a string of hex digits;
	 * null gives an empty string.
	 */
	public static String toHexString(byte[] bytes) {
		if(bytes == null) {
			return "";
		}
		return toHexString(bytes, 0, bytes.length);
	}



/**
 * Rotates a 32 bit word left (rotl) or right (rotr) by n bits.
*/
	public static int rotl(int x, int n) {return ((x << n) | (x >>> (32 - n))); }
	/**
	 * Java masks shift counts to 5 bits, so n = 0 returns x. For example, rotl(0x80000001, 1) =
	 * 0x00000003.
	 */
	public static int rotr(int x, int n) {return ((x >>> n) | (x << (32 - n))); }

	public static int bytesToWord(int b1, int b2, int b3, int b4) {
		return ((b1 & 0xFF) << 24) | ((b2 & 0xFF) << 16) | ((b3 & 0xFF) << 8) | (b4 & 0xFF);
	}
	public static short bytesToShort(int b1, int b2) {
		return (short)((b1 & 0xFF) << 8 | (b2 & 0xFF));
	}

	public static int inputWord(InputStream i) throws IOException {
		int x1 = i.read(), x2 = i.read(), x3 = i.read(), x4 = i.read();
		// read() returns -1 at end of stream. A short read of any byte fails the whole word.
		if(x1 == -1 || x2 == -1 || x3 == -1 || x4 == -1) {
			throw new IOException("End of input");
		}else  {
			return ((x1 & 0xFF) << 24) | ((x2 & 0xFF) << 16) | ((x3 & 0xFF) << 8) | (x4 & 0xFF);
		}
	}

/**
 * Reads a big-endian 24 bit number.
 */
	public static int input24bit(InputStream i) throws IOException {
		int x1 = i.read(), x2 = i.read(), x3 = i.read();
		if(x1 == -1 || x2 == -1 || x3 == -1) {
			throw new IOException("End of input");
		}else  {
			return ((x1 & 0xFF) << 16) | ((x2 & 0xFF) << 8) | (x3 & 0xFF);
		}
	}


	public static short inputShort(InputStream i) throws IOException {
		int x1 = i.read(), x2 = i.read();
		if(x1 == -1 || x2 == -1) {
			throw new IOException("End of input");
		}else  {
			// The short cast makes 0xFF 0xFF read back as -1.
			return (short)((x1 & 0xFF) << 8 | (x2 & 0xFF));
		}
	}


	public static byte inputByte(InputStream i) throws IOException {
		int x1 = i.read();
		if(x1 == -1) {
			throw new IOException("End of input");
		}else  {
			return (byte)x1;
		}
	}

	public static byte[] inputByteArray(byte[] bytes, InputStream i) throws IOException {
		inputByteArray(bytes, 0, bytes.length, i);
		return bytes;
	}

	public static void inputByteArray( byte[] bytes, int off, int length, InputStream i) throws IOException {
		int amt;
		// read may return fewer bytes than asked, so it loops until length bytes have arrived. A
		// length of 0 reads nothing.
		for(int n = off; n < off + length; n += amt) {
			amt = i.read(bytes, n, off + length - n);
			if(amt == -1) {
				throw new IOException("End of input");
			}
		}
	}

	/**
	 * Consumes 4 * length bytes from byteOffset and writes length words from wordOffset.
	 */
	public static void bytesToWords(byte[] bytes, int byteOffset, int[] words, int wordOffset, int length) {
		int count = byteOffset;

		for(int i = wordOffset; i < wordOffset + length; i++) {
			words[i] = ((bytes[count++] & 0xFF) << 24) | ((bytes[count++] & 0xFF) << 16)
				| ((bytes[count++] & 0xFF) << 8) | (bytes[count++] & 0xFF);
		}
	}

	public static void bytesToWords(byte[] bytes, int[] words) {
		bytesToWords(bytes, 0, words, 0, words.length);
	}

	public static void bytesToShorts(byte[] bytes, short[] shorts) {
		int count = 0;

		for(int i = 0; i < shorts.length; i++) {
			shorts[i] = (short)(((bytes[count++] & 0xFF) << 8) | (bytes[count++] & 0xFF));
		}
	}

	public static byte[] longToBytes(long l) {
		byte[] result = new byte[8];

		result[0] = (byte)(l >> 56);
		result[1] = (byte)(l >> 48);
		result[2] = (byte)(l >> 40);
		result[3] = (byte)(l >> 32);
		result[4] = (byte)(l >> 24);
		result[5] = (byte)(l >> 16);
		result[6] = (byte)(l >> 8);
		result[7] = (byte)l;

		return result;
	}

	/**
	 * Converts an integer form into 32 bits of data in bytes. Big endian.
	 */
	public static byte[] wordToBytes(int i) {
		byte[] result = new byte[4];

		result[0] = (byte)(i >> 24);
		result[1] = (byte)(i >> 16);
		result[2] = (byte)(i >> 8);
		result[3] = (byte)i;
		return result;
	}

	public static byte[] shortToBytes(short i) {
		byte[] result = new byte[2];

		result[0] = (byte)(i >> 8);
		result[1] = (byte)i;
		return result;
	}

	/**
	 * Writes the value to the stream, big endian.
	 */
	public static void output(long l, OutputStream s) throws IOException { outputLong(l, s); }
	public static void output(int w, OutputStream s) throws IOException { outputWord(w, s); }
	/**
	 * write(int) keeps only the low 8 bits, so the casts do not change the bytes written.
	 */
	public static void output(short i, OutputStream s) throws IOException {
		s.write((byte)(i >> 8));
		s.write((byte)i);
	}

	/**
	 * Writes the bytes of a BigInteger, without a leading zero byte.
	 */
	public static void output(BigInteger b, OutputStream s) throws IOException {
		s.write(toByteArray(b));
	}
	public static void outputLong(long w, OutputStream s) throws IOException {
		s.write((byte)(w >> 56));
		s.write((byte)(w >> 48));
		s.write((byte)(w >> 40));
		s.write((byte)(w >> 32));
		s.write((byte)(w >> 24));
		s.write((byte)(w >> 16));
		s.write((byte)(w >> 8));
		s.write((byte)w);
	}

	public static void outputWord(int w, OutputStream s) throws IOException {
		s.write((byte)(w >> 24));
		s.write((byte)(w >> 16));
		s.write((byte)(w >> 8));
		s.write((byte)w);
	}

	public static void output24bit(int w, OutputStream s) throws IOException {
		s.write((byte)(w >> 16));
		s.write((byte)(w >> 8));
		s.write((byte)w);
	}

	public static void outputShort(int w, OutputStream s) throws IOException {
		s.write((byte)(w >> 8));
		s.write((byte)w);
	}

/**
 * Converts longs into big endian bytes.
 */
	public static void longsToBytes(long[] l, byte[] b) {
		int count = 0;
		for(int i = 0; i < l.length; i++) {
			b[count++] = (byte)(l[i] >> 56);
			b[count++] = (byte)(l[i] >> 48);
			b[count++] = (byte)(l[i] >> 40);
			b[count++] = (byte)(l[i] >> 32);
			b[count++] = (byte)(l[i] >> 24);
			b[count++] = (byte)(l[i] >> 16);
			b[count++] = (byte)(l[i] >> 8);
			b[count++] = (byte)l[i];
		}
	}

/**
 * Converts count words starting at offset into big endian bytes starting at dataOff.
 */
	public static void wordsToBytes(int[] data, int offset, byte[] out, int dataOff, int count) {
		int c = dataOff;

		for(int i = offset; i < offset + count; i++) {
			out[c++] = (byte)(data[i] >> 24);
			out[c++] = (byte)(data[i] >> 16);
			out[c++] = (byte)(data[i] >> 8);
			out[c++] = (byte)data[i];
		}
	}

/**
 * Converts all words into big endian bytes.
 * @param o output parameter
 */
	public static void wordsToBytes(int[] data, byte[] o) {
		wordsToBytes(data, 0, o, 0, data.length);
	}

	public static void shortsToBytes(short[] data, byte[] o) {
		int c = 0;

		for(int i = 0; i < data.length; i++) {
			o[c++] = (byte)(data[i] >> 8);
			o[c++] = (byte)data[i];
		}
	}

	/**
	 * out must hold 2 * in.length bytes. Each char is written high byte first.
	 */
	public static void charsToBytes(char[] in, byte[] out) {
		int c = 0;
		for(int i = 0; i < in.length; i++) {
			out[c++] = (byte)(in[i] >> 8);
			out[c++] = (byte)(in[i]);
		}
	}

	/**
	 * An IOException from output yields an empty array instead of propagating.
	 */
	public static byte[] toBytes(Streamable o) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try {
			o.output(b);
			return b.toByteArray();
		} catch(IOException e) {
 			return new byte[0];
		}
	}
	public static Streamable inputFile(Streamable s, File f) throws IOException, FileNotFoundException {
		FileInputStream in = new FileInputStream(f);
		try {
			s.input(in);
		} finally {
			in.close();
		}
		return s;
	}

	public static void outputBignum(BigInteger b, OutputStream s) throws IOException {
		s.write(toByteArray(b));
	}
	public static BigInteger inputBignum(int size, InputStream i) throws IOException {
		// Reads exactly size bytes as an unsigned big endian number. Signum 1 keeps the result
		// non-negative.
		BigInteger result = BigInteger.valueOf(0);
		byte[] hi = new byte[size];

		inputByteArray(hi, 0, hi.length, i);

		try {
			result = new BigInteger(1, hi);
		} catch(NumberFormatException e) {
			throw new IOException(e.toString());
		}
		return result;
	}

	/**
	 * Drops the sign byte that BigInteger.toByteArray adds. For example, 255 gives {0x00, 0xFF},
	 * which becomes {0xFF}. Zero gives an empty array.
	 */
	public static byte[] toByteArray(BigInteger i) {
		byte[] conv = i.toByteArray();

		if(conv[0] == (byte)0) {
			byte[] result = new byte[conv.length-1];
			System.arraycopy(conv, 1, result, 0, result.length);
			return result;
		}else {
			return conv;
		}
	}

	/**
	 * Bytes in the magnitude. 255 has 8 bits and gives 1 byte. 256 has 9 bits and gives 2 bytes.
	 * Zero gives 1 byte.
	 */
	public static int length(BigInteger i) {
		int bits = i.bitLength();

		if(i.bitLength() == 0) {
			return 1;
		}else {
			return ((bits - 1) / 8 + 1);
		}
	}
/**
 * Writes to a byte stream.
 */
	public static void outputString(String input, OutputStream o) throws IOException {
		// Uses the platform default charset.
		o.write(input.getBytes());
	}

	/**
	 * Reads one ASN.1 element, then writes its header back in front of its body. This gives the
	 * DSAPrivateKey constructor the whole encoding.
	 */
	public static PrivateKey inputDSAPrivateKey(InputStream input) throws IOException {
		ASN1Header b = new ASN1Header();
 		ByteArrayOutputStream os = new ByteArrayOutputStream();

		b.input(input);
		b.output(os);
		byte[] p = b.readBody(input);
		os.write(p);

		try {
			return new DSAPrivateKey(os.toByteArray());
		}catch(InvalidKeyException e)  {
			throw new IOException(e.toString());
		}
	}

	public static PrivateKey inputDSAPrivateKey(File f) throws IOException {
		return inputDSAPrivateKey(new FileInputStream(f));
	}
}
