/*
 * Converts byte arrays to hex text and back. Encoding writes two digits per byte, high nibble
 * first, using a lowercase or uppercase table; the methods that take no case flag use lowercase.
 * Decoding accepts either case and throws RuntimeException on an odd length or a non-hex
 * character. main round-trips a string through both directions and prints the three results.
 */
package com.garrevan.base.util;

/**
 * 字节数组与Hex字符串互转.
 */
public class HexUtil {

	public static void main(String[] args) {

		String msg = "";
		String str = encodeHexString(msg.getBytes());
		String msg2 = new String(decodeHex(str.toCharArray()));

		System.out.println("" + msg);
		System.out.println("" + str);
		System.out.println("" + msg2);

	}

	private static final char[] HEX_DIGITS_LOWER = { '0', '1', '2', '3', '4',
			'5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	private static final char[] HEX_DIGITS_UPPER = { '0', '1', '2', '3', '4',
			'5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	public static char[] encodeHex(byte[] src) {
		return encodeHexWithCase(src, true);
	}

	public static String encodeHexString(byte[] src) {
		return encodeHexStringWithCase(src, true);
	}

	public static char[] encodeHexWithCase(byte[] src, boolean isLowerCase) {
		char[] toDigits = isLowerCase ? HEX_DIGITS_LOWER : HEX_DIGITS_UPPER;
		return encodeHexWithDigits(src, toDigits);
	}

	public static String encodeHexStringWithCase(byte[] src, boolean isLowerCase) {
		char[] toDigits = isLowerCase ? HEX_DIGITS_LOWER : HEX_DIGITS_UPPER;
		return encodeHexStringWithDigits(src, toDigits);
	}

	protected static char[] encodeHexWithDigits(byte[] src, char[] digits) {
		int i;
		int len = src.length;
		// The output is exactly twice the input length; an empty array gives an empty array.
		char[] ret = new char[len << 1];

		// len is reset and reused here as the write position into ret.
		for (i = 0, len = 0; i < src.length; i++) {
			// Masking with 0xf0 before the unsigned shift removes sign extension. So byte -1
			// (0xFF) gives 'f','f', and 0x3C gives '3','c'.
			ret[len++] = digits[(src[i] & 0xf0) >>> 4];
			ret[len++] = digits[src[i] & 0x0f];
		}

		return ret;
	}

	protected static String encodeHexStringWithDigits(byte[] src, char[] digits) {
		return new String(encodeHexWithDigits(src, digits));
	}

	public static byte[] decodeHex(char[] data) {
		int len = data.length;
		// An odd length is rejected before allocation, because each byte needs a pair of
		// characters.
		if ((len & 0x01) != 0) {
			throw new RuntimeException("Odd number of characters.");
		}

		byte[] out = new byte[len >> 1];

		// two characters form the hex value.
		for (int i = 0, j = 0; j < len; i++) {
			// Example "3C": '3' gives 3, shifted to 48; 'C' gives 12; 48|12 = 60, stored as byte
			// 0x3C.
			int f = toHexDigit(data[j], j) << 4;
			j++;
			f |= toHexDigit(data[j], j);
			j++;
			out[i] = (byte) (f & 0xFF);
		}

		return out;
	}

	/**
	 * The index in the error message is the position in the full char array, not the byte number.
	 */
	protected static int toHexDigit(char ch, int index) {
		// Character.digit with radix 16 accepts 0-9, a-f and A-F and returns -1 for anything else.
		int digit = Character.digit(ch, 16);
		if (digit == -1) {
			throw new RuntimeException("Illegal hexadecimal character " + ch
					+ " at index " + index);
		}
		return digit;
	}
}
