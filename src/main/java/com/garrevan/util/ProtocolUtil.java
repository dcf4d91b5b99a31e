/*
 * Byte and string helpers for talking to a device. buildPacket wraps a command and its body in a
 * 7-byte header. encryptAes AES-encrypts a key and returns Base64 text. The others format an IP
 * address int, hex-dump bytes and read a big-endian short.
 */
package com.garrevan.util;

import android.util.Log;

import com.garrevan.base.util.Base64Util;

/**
 * SDK工具类
 */
public class ProtocolUtil {

    private static final String TAG = "k";

    /**
     * 构建通信协议数据包
     *
     * @param cmdId 命令秩序
     * @param data  命令正文
     */
    public static byte[] buildPacket(byte cmdId, byte[] data) {
        // 协议公共包头
        final byte FHB = (byte) 0xAA;
        final byte FLB = (byte) 0xBB;
        // 数据包长度
        int len = data != null ? data.length : 0;
        // 协议头部
        byte[] head = new byte[7];
        // 协议头
        head[0] = FHB;
        head[1] = FLB;
        head[2] = cmdId;
        // Header layout: bytes 0–1 are fixed, then the command, length, checksum and two zero
        // bytes. Only the low 8 bits of the length are kept, so 300 becomes 44.
        head[3] = (byte) len;
        // 预留
        head[5] = (byte) 0;
        // 选项携带的附加功能字段,0表明不携带
        head[6] = (byte) 0;
        // 校验和
        int check = (head[5] & 0xFF) + (head[6] & 0xFF);
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                check += data[i] & 0xFF;
            }
        }
        // The checksum is the unsigned sum of bytes 5–6 and every data byte, modulo 256. Data
        // {0x01, 0xFF} adds up to 0x100 and gives 0x00.
        head[4] = (byte) (check & 0xFF);
        // 发送数据包
        byte[] packet = null;
        // The full body is copied even when its length doesn't fit in byte 3.
        packet = new byte[head.length + len];
        System.arraycopy(head, 0, packet, 0, head.length);
        if (data != null) {
            System.arraycopy(data, 0, packet, head.length, len);
        }
        return packet;
    }

    /**
     * 使用AES加密密钥密文
     *
     * @param orignalKey   密钥
     * @param cipherKeyPT1 密钥密文
     */
    public static String encryptAes(byte[] orignalKey, String cipherKeyPT1) {
        try {
            // Only a 32-character string is accepted. Characters 16–31 serve as both the AES key
            // and the IV. Bad input and any exception both return null.
            if (orignalKey != null && cipherKeyPT1 != null
                    && cipherKeyPT1.length() == 32) {
                byte[] ivParameter = cipherKeyPT1.substring(16, 32).getBytes();
                return Base64Util.encodeBase64(AesCipher.encrypt(orignalKey,
                        cipherKeyPT1.substring(16, 32).getBytes(), ivParameter));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        Log.e(TAG, "加密输入信息有误.");
        return null;
    }

    /**
     * IP转成字符串
     */
    public static String ipToString(int ipAddress) {
        return (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "."
                + ((ipAddress >> 16) & 0xFF) + "." + (ipAddress >> 24 & 0xFF);
    }

    /**
     * byte[] 转16进制
     */
    public static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte b2 : b) {
            String s = Integer.toHexString(b2 & 0xff);
            // Each byte becomes a space and two hex digits, upper-cased at the end: {0x0A, 0xFF}
            // gives " 0A FF".
            if (s.length() == 1) {
                sb.append(" 0").append(s);
            } else {
                sb.append(" ").append(s);
            }
        }
        return sb.toString().toUpperCase();
    }

    public static int readUnsignedShort(byte[] data, int pos) {
        // Big-endian: {0x12, 0x34} at pos gives 0x1234, which is 4660. Reads two bytes starting at
        // pos.
        return ((data[pos + 0] & 0xff) << 8)
                + (data[pos + 1] & 0xff);
    }

}
