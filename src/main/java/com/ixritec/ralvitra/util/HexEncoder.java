package com.ixritec.ralvitra.util;

public class HexEncoder {
	/**
	 * 用于建立十六进制字符的输出的小写字符数组
	 */
	private static final char[] HEX_DIGITS_LOWER = { '0', '1', '2', '3', '4',
			'5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	private static final char[] HEX_DIGITS_UPPER = { '0', '1', '2', '3', '4',
			'5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * 将字节数组转换为小写十六进制字符数组。
	 *
	 * @param data
	 *            字节数组
	 * @return 十六进制字符数组
	 */
	public static char[] encodeHex(byte[] data) {
		return encodeHex(data, true);
	}

	/**
	 * 将字节数组转换为小写十六进制字符串。
	 *
	 * @param data
	 *            字节数组
	 * @return String 十六进制字符串
	 */
	public static String encodeHexString(byte[] data) {
		return encodeHexString(data, true);
	}

	/**
	 * 将字节数组转换为十六进制字符数组。
	 *
	 * @param data
	 *            字节数组
	 * @param toLowerCase
	 *            <code>true</code> 使用小写字符表 ， <code>false</code> 使用大写字符表
	 * @return 十六进制字符数组
	 */
	public static char[] encodeHex(byte[] data, boolean toLowerCase) {
		return encodeHex(data, toLowerCase ? HEX_DIGITS_LOWER : HEX_DIGITS_UPPER);
	}

	/**
	 * 将字节数组转换为十六进制字符串。
	 *
	 * @param data
	 *            字节数组
	 * @param toLowerCase
	 *            <code>true</code> 使用小写字符表 ， <code>false</code> 使用大写字符表
	 * @return 十六进制字符串
	 */
	public static String encodeHexString(byte[] data, boolean toLowerCase) {
		return encodeHexString(data, toLowerCase ? HEX_DIGITS_LOWER
				: HEX_DIGITS_UPPER);
	}

	/**
	 * 将字节数组转换为十六进制字符数组
	 *
	 * @param data
	 *            字节数组
	 * @param toDigits
	 *            用于输出的十六进制字符表
	 * @return 十六进制字符数组
	 */
	protected static char[] encodeHex(byte[] data, char[] toDigits) {
		int l = data.length;
		char[] out = new char[l << 1];
		// two characters form the hex value.
		for (int i = 0, j = 0; i < l; i++) {
			out[j++] = toDigits[(0xF0 & data[i]) >>> 4];
			out[j++] = toDigits[0x0F & data[i]];
		}
		return out;
	}

	/**
	 * 将字节数组转换为十六进制字符串
	 *
	 * @param data
	 *            字节数组
	 * @param toDigits
	 *            用于输出的十六进制字符表
	 * @return 十六进制字符串
	 */
	protected static String encodeHexString(byte[] data, char[] toDigits) {
		return new String(encodeHex(data, toDigits));
	}

	/**
	 * 将十六进制字符数组转换为字节数组。
	 *
	 * @param data
	 *            十六进制字符数组
	 * @return 字节数组
	 * @throws RuntimeException
	 *             如果十六进制字符不是2的倍数则抛出异常
	 */
	public static byte[] decodeHex(char[] data) {

		int len = data.length;

		if ((len & 0x01) != 0) {
			throw new RuntimeException("Odd number of characters.");
		}

		byte[] out = new byte[len >> 1];

		// two characters form the hex value.
		for (int i = 0, j = 0; j < len; i++) {
			int f = toDigit(data[j], j) << 4;
			j++;
			f = f | toDigit(data[j], j);
			j++;
			out[i] = (byte) (f & 0xFF);
		}

		return out;
	}

	/**
	 * 将十六进制字符转换为一个整数。
	 *
	 * @param ch
	 *            十六进制char
	 * @param index
	 *            十六进制字符在字符数组中的位置
	 * @return 一个整数
	 * @throws RuntimeException
	 *             当ch不是一个合法的十六进制字符时抛出
	 */
	protected static int toDigit(char ch, int index) {
		int digit = Character.digit(ch, 16);
		if (digit == -1) {
			throw new RuntimeException("Illegal hexadecimal character " + ch
					+ " at index " + index);
		}
		return digit;
	}

	/**
	 * 测试该类的功能
	 */
	public static void selfTest(String[] args) {
		String src = "";
		String s = encodeHexString(src.getBytes());
		String ds = new String(decodeHex(s.toCharArray()));
		System.out.println(src+"");
		System.out.println(s+"");
		System.out.println(ds+"");
	}

}
