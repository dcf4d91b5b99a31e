/*
 * Static helpers for a byte-level protocol and related device chores: hex digests of files and
 * strings, regex checks for numeric text, key-split AES wrappers, several frame builders that
 * start with 0xAA 0xBB and carry an 8-bit additive checksum, big-endian readers, hex dumps, JSON
 * building, RSA signing, device-id lookup and result dispatch. Most methods are independent.
 * buildEncryptedPacket is the one chain: it calls encrypt, which checks the key and passes it to
 * AesCipher. Failures mostly come back as null rather than exceptions.
 */
package com.ixritec.ralvitra.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;

import com.garrevan.base.util.AesCipher;
import com.ixritec.ralvitra.service.MessageDispatcher;
import com.ixritec.ralvitra.socket.result.Result;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class Base64Util {

	private static final String logTag = "";

	/**
	 * Streams the file in 1024-byte chunks into the digest and renders it as a positive BigInteger
	 * in base 16. A null, missing or non-regular file, or any exception while opening or reading,
	 * yields null.
	 */
	public static String fileMd5(File file) {
		String md5Code = null;
		if (file == null || !file.exists() || !file.isFile()) {
			return md5Code;
		}

		int read;
		byte[] buffer = new byte[1024];
		MessageDigest md;

		try {
			md = MessageDigest.getInstance("");
			FileInputStream fis = new FileInputStream(file);

			while ((read = fis.read(buffer, 0, 1024)) != -1) {
				md.update(buffer, 0, read);
			}
			fis.close();

		} catch (Exception e) {
			return md5Code;
		}

		BigInteger bigInt = new BigInteger(1, md.digest());

		md5Code = bigInt.toString(16);
		for (int i = 32 - md5Code.length(); i > 0; i--) {
			md5Code = "" + md5Code;
		}
		return md5Code;
	}

	public static boolean isNumber(String inpuData) {
		if (inpuData == null) {
			return false;
		}

		// Optional minus, at least one digit, then any number of dots and optional digits. "-12",
		// "3." and "1..5" match, but ".5" does not.
		Pattern p = Pattern.compile("-?[0-9]+\\.*[0-9]*");
		Matcher m = p.matcher(inpuData);
		return m.matches();
	}

	public static boolean isDigits(String inpuData) {
		if (inpuData == null) {
			return false;
		}

		// The star also accepts the empty string, so "" returns true.
		Pattern p = Pattern.compile("[0-9]*");
		Matcher m = p.matcher(inpuData);
		return m.matches();
	}

	public static String sha1(String data) {
		if (data == null)
			return null;

		String sha1 = null;
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
			// getBytes uses the platform default charset, so non-ASCII input hashes differently
			// across charsets.
			messageDigest.update(data.getBytes());
			sha1 = HexEncoder.encodeHexString(messageDigest.digest());

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return sha1;
	}

	/**
	 * 数据AES 加密
	 */
	public static byte[] encrypt(byte[] content, String aesKey) {
		// The 32-character key is split into two 16-character halves, and both are handed to
		// AesCipher.
		if (content == null || aesKey == null || aesKey.length() != 32) {
			Logger.debug(logTag, "加密输入信息有误.");
			return null;
		}

		byte[] enCode = null;

		try {
			byte[] part1 = aesKey.substring(0, 16).getBytes();
			byte[] part2 = aesKey.substring(16).getBytes();
			enCode = AesCipher.encrypt(content, part1, part2);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return enCode;
	}

	/**
	 * 数据AES 解密
	 */
	public static byte[] decrypt(byte[] content, String aesKey) {
		// Uses the same 32-character key rule and split as encrypt, so a key that encrypts also
		// decrypts.
		if (content == null || aesKey == null || aesKey.length() != 32) {
			Logger.debug(logTag, "解密输入信息有误.");
			return null;
		}

		byte[] deCode = null;

		try {
			byte[] part1 = aesKey.substring(0, 16).getBytes();
			byte[] part2 = aesKey.substring(16).getBytes();
			deCode = AesCipher.decrypt(content, part1, part2);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return deCode;
	}

	/**
	 * AES加密、校验数据
	 */
	public static byte[] buildEncryptedPacket(byte command, int seq, byte[] data, byte[] salt, String aesKey) {
		int saltLength = 0;
		if (salt != null) {
			saltLength = salt.length;
		}

		int dataLength = 0;
		if (data != null) {
			dataLength = data.length;
		}

		// Header bytes: 0-1 are markers, 2 is the command, 3 is the salt length (low byte only), 4
		// is the checksum, and 5-6 hold the big-endian ciphertext length.
		byte[] head = new byte[7];
		head[0] = (byte) 0xaa;
		head[1] = (byte) 0xbb;
		head[2] = (byte) command;
		head[3] = (byte) saltLength;

		// The sequence number occupies the first two plaintext bytes, big-endian, so only its low
		// 16 bits survive. For example, seq 300 becomes 0x01 0x2C.
		byte[] plain = new byte[dataLength + 2];
		plain[0] = (byte) ((seq >> 8) & 0xff);
		plain[1] = (byte) ((seq >> 0) & 0xff);
		if (data != null) {
			System.arraycopy(data, 0, plain, 2, dataLength);
		}
		byte[] enData = encrypt(plain, aesKey);
		if (enData == null) {
			return null;
		}

		int enLen = enData.length;
		head[5] = (byte) ((enLen >> 8) & 0xff);
		head[6] = (byte) ((enLen >> 0) & 0xff);
		// The checksum adds the two length bytes, every salt byte and the plaintext (not the
		// ciphertext) and keeps the low 8 bits. For example, lengths 0x00 0x10, no salt and plain
		// {0x01,0x02} give 0x13.
		int sum = (head[5]&0xff) + (head[6]&0xff);
		if (salt != null) {
			for (byte b : salt) {
				int byte_int = b & 0xff;
				sum += byte_int;
			}
		}
		for (byte d : plain) {
			int byte_int = d & 0xff;
			sum += byte_int;
		}
		head[4] = (byte) (sum & 0xff);

		byte[] packet = new byte[head.length + saltLength + enData.length];
		System.arraycopy(head, 0, packet, 0, head.length);
		if (salt != null) {
			System.arraycopy(salt, 0, packet, head.length, saltLength);
		}
		System.arraycopy(enData, 0, packet, head.length + saltLength, enData.length);
		return packet;
	}

	/**
	 * 构造一个由头部和数据组成的包,不对数据进行aes加密
	 *
	 * @param command
	 *            操作类型
	 * @param data
	 *            数据
	 * @return 返回byte数据
	 */
	public static byte[] buildPacket(byte command, byte[] data) {
		int dataLength = 0;
		if (data != null) {
			dataLength = data.length;
		}

		// Same 7-byte header as buildEncryptedPacket, but byte 3 holds the data length and bytes
		// 5-6 stay zero.
		byte[] head = new byte[7];
		head[0] = (byte) 0xaa;
		head[1] = (byte) 0xbb;
		head[2] = (byte) command;
		head[3] = (byte) dataLength;
		head[5] = (byte) ((0 >> 8) & 0xff);
		head[6] = (byte) ((0 >> 0) & 0xff);

		// With bytes 5-6 zero, the checksum is just the data byte sum mod 256. For example,
		// {0x10,0x20} gives 0x30.
		int sum = (head[5] & 0xff) + (head[6] & 0xff);

		if (data != null) {
			for (int i = 0; i < data.length; i++) {
				int byte_int = data[i] & 0xff;
				sum += byte_int;
			}
		}

		head[4] = (byte) (sum & 0xff);

		byte[] packet = new byte[head.length + dataLength];
		System.arraycopy(head, 0, packet, 0, head.length);
		if (data != null) {
			System.arraycopy(data, 0, packet, head.length, dataLength);
		}
		return packet;
	}

	public static int readUnsignedShort(byte[] data, int offset) {
		// Big-endian. {0x01,0x02} at offset 0 gives 258.
		return ((data[offset + 0] & 0xff) << 8) + ((data[offset + 1] & 0xff));
	}

	public static int readInt(byte[] data, int offset) {
		// Big-endian. A first byte of 0x80 or above produces a negative int.
		return ((data[offset + 0] & 0xff) << 24) + ((data[offset + 1] & 0xff) << 16) + ((data[offset + 2] & 0xff) << 8) + ((data[offset + 3] & 0xff));
	}

	/**
	 * 将byte数组转换成16进制数字符串追加到buffer并输出日志
	 */
	public static void appendHex(byte[] data, StringBuilder buffer) {
		if (data == null) {
			return;
		}

		// Appends to whatever the caller's buffer already holds, and the log line prints the whole
		// buffer.
		for (int i = 0; i < data.length; i++) {
			String hexStr = Integer.toHexString(data[i] & 0xff);
			if (hexStr.length() == 1) {
				hexStr = "" + hexStr;
			}
			buffer.append(hexStr.toUpperCase() + " ");
		}

		Logger.debug(logTag, buffer.toString());
	}

	/**
	 * 将byte数组转换成16进制数字符串并打印到控制台
	 */
	public static void printHex(byte[] data, int from, int length) {
		if (data == null) {
			return;
		}

		// Prints indexes from through from+length-1, so a range past the array's end throws
		// ArrayIndexOutOfBoundsException.
		for (int i = from; i < from + length; i++) {
			String hexStr = Integer.toHexString(data[i] & 0xff);
			if (hexStr.length() == 1) {
				hexStr = "" + hexStr;
			}
			System.out.print(hexStr.toUpperCase() + " ");
		}
		System.out.println("");
	}

	/**
	 * 构造一个完整的数据帧，由帧头 加 指令组成
	 */
	public static byte[] buildFrame(byte type, byte id, byte[] data) {
		// The frame is 6 bytes longer than the data, and byte 2 counts type, id and data. For
		// example, type 0x01, id 0x02 and data {0x03} give length byte 3 and checksum
		// (0xAA+0xBB+3+1+2+3) & 0xFF = 0x6E. A null data array throws.
		byte[] frame = new byte[6 + data.length];
		frame[0] = (byte) 0xAA;
		frame[1] = (byte) 0xBB;
		frame[2] = (byte) (2 + data.length);
		frame[3] = (byte) type;
		frame[4] = (byte) id;
		System.arraycopy(data, 0, frame, 5, data.length);

		byte checkNum = (byte) (frame[0] + frame[1] + frame[2] + frame[3] + frame[4]);
		for (int i = 0; i < data.length; i++) {
			checkNum += data[i];
		}
		frame[data.length + 5] = checkNum;
		return frame;
	}

	public static byte[] buildModelPacket(byte action, byte[] subModel, byte endian, byte encrypt, byte[] data) {

		if (subModel.length != 4) {
			Logger.error(logTag, "model length is not right: " + subModel.length);
			return null;
		}

		// Layout: markers, a length byte of 7 + data length, action, the 4 model bytes, endian,
		// encrypt, data and checksum. With 3 data bytes the packet is 14 bytes and the length byte
		// is 10.
		byte[] p = new byte[7 + subModel.length + data.length];
		p[0] = (byte) 0xAA;
		p[1] = (byte) 0xBB;
		p[2] = (byte) (5 + 2 + data.length);
		p[3] = (byte) action;
		System.arraycopy(subModel, 0, p, 4, subModel.length);
		p[4 + subModel.length] = (byte) endian;
		p[5 + subModel.length] = (byte) encrypt;
		System.arraycopy(data, 0, p, 6 + subModel.length, data.length);

		// The checksum sums every byte before the final slot and wraps in byte arithmetic.
		byte checkNum = (byte) (p[0] + p[1] + p[2] + p[3]);
		for (int i = 0; i < subModel.length; i++) {
			checkNum += subModel[i];
		}
		checkNum += p[4 + subModel.length];
		checkNum += p[5 + subModel.length];
		for (int i = 0; i < data.length; i++) {
			checkNum += data[i];
		}
		p[6 + subModel.length + data.length] = checkNum;
		return p;
	}

	/**
	 * 计算md5信息摘要
	 * 
	 * @param data  数据
	 * @param targetLen   长度
	 */
	public static String md5(String data, int targetLen) {
		if (data == null)
			return null;

		String md5 = null;

		try {
			MessageDigest messageDigest = MessageDigest.getInstance("");

			messageDigest.update(data.getBytes());

			byte[] digestArr = messageDigest.digest();

			StringBuffer sb = new StringBuffer();
			// Each digest byte is turned into two lowercase hex digits, padded with a leading zero
			// when below 16.
			for (int i = 0; i < digestArr.length; i++) {
				int tmp = digestArr[i];
				if (tmp < 0)
					tmp += 256;
				if (tmp < 16)
					sb.append("0");
				sb.append(Integer.toHexString(tmp));
			}

			/** 目标长度为16， 截取指定部分 */
			if (targetLen == 16) {
				md5 = sb.toString().substring(8, 24);
			} else if (targetLen == 32) {
				md5 = sb.toString();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return md5;
	}

	public static String buildJsonObject(String[] keys, Object[] values) {
		// A null entry in values is skipped, so that key is absent from the JSON. Length mismatch
		// or a JSONException returns null.
		if (keys.length != values.length) {
			return null;
		}

		JSONObject jsonObj = new JSONObject();

		try {
			for (int index = 0; index < keys.length; index++) {
				if (values[index] != null) {
					jsonObj.put(keys[index], values[index]);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return jsonObj.toString();
	}

	/**
	 * 把字节数组转换成16进制字符串
	 */
	public static String bytesToHex(byte[] bArray) {
		// Each byte is written with a leading space, so {0x0A,0xFF} becomes " 0A FF". An empty
		// array gives "".
		StringBuilder hexBuilder = new StringBuilder();
		for (byte bt : bArray) {
			String hex = Integer.toHexString(bt & 0xFF);
			if (hex.length() == 1) {
				hexBuilder.append(" 0");
				hexBuilder.append(hex);
			} else {
				hexBuilder.append(" ");
				hexBuilder.append(hex);
			}
		}
		return hexBuilder.toString().toUpperCase();
	}


	/**
	 * 转义双引号
	 */
	public static String escapeQuotes(String src) {
		String dst = src;
		if (dst != null) {
			// Double quotes become single quotes, and null passes through unchanged.
			dst = dst.replaceAll("\"", "'");
		}
		return dst;
	}

	/**
	 * RSA加签名
	 */
	public static String rsaSign(String content, String privateKey){
		try {
			KeyFactory keyf = KeyFactory.getInstance("RSA", "");
			// The key must be Base64 text of a PKCS#8-encoded RSA private key. Any decoding, key
			// or signing error is printed and null is returned.
			RSAPrivateKey priKey = (RSAPrivateKey) keyf.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
			Signature signature = Signature.getInstance("");
			signature.initSign(priKey);
			signature.update(content.getBytes("UTF-8"));
			byte[] signed = signature.sign(); // 进行签名
			// NO_WRAP keeps the Base64 signature on one line.
			return new String(Base64.encode(signed, Base64.NO_WRAP));
		}catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 获取设备唯一标识
	 */
	public static String getAndroidId(Context context){
		// Returns null when context is null or the API level is below 29.
		if(context == null || Build.VERSION.SDK_INT < 29){
			return null;
		}
		return Settings.System.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * 发送结果
	 */
	public static void sendResult(Result result) {
		// The result is wrapped as a Parcelable under "message" in a message with what = 10001,
		// then handed to MessageDispatcher.
		Message msg = Message.obtain();
		msg.what = 10001;
		Bundle data = new Bundle();
		data.putParcelable("message", result);
		msg.setData(data);
		MessageDispatcher.dispatchMessage2(msg);
	}

	public static String getDeviceId(Context context, int determineShare) {
		// determineShare is not read, so the value is just getAndroidId's result.
		String realDeviceId = getAndroidId(context);
		return realDeviceId;
	}

}
