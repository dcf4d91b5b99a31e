package com.ixritec.ralvitra.util;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * sdk工具类：摘要(请求签名、密码)、json拼装
 */
public class RalvitraUtils extends Base64Util {

    private static final String TAG = "RalvitraUtils";

    /**
     * md5摘要，小写十六进制
     *
     * @param text 原文
     * @param len  32 返回完整摘要，16 返回中间16位
     */
    public static String md5(String text, int len) {
        String hex = toHex(digest("MD5", text.getBytes(StandardCharsets.UTF_8)));
        return len == 16 ? hex.substring(8, 24) : hex;
    }

    /**
     * sha1摘要，小写十六进制，http请求签名使用
     */
    public static String sha1(String text) {
        return toHex(digest("SHA-1", text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * 文件的md5，文件不可读时返回null
     */
    public static String fileMd5(File file) {
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                md.update(buffer, 0, count);
            }
            return toHex(md.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            Logger.warn(TAG, "fileMd5 error : " + e.getMessage());
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * 是否为非空的数字串
     */
    public static boolean isNumeric(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 用键值对拼装json串
     */
    public static String buildJsonObject(String[] keys, Object[] values) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keys.length; i++) {
                json.put(keys[i], values[i]);
            }
        } catch (JSONException e) {
            Logger.error(TAG, "buildJsonObject error : " + e.getMessage());
        }
        return json.toString();
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
