package com.garrevan.base.util;

import android.util.Base64;

/**
 * <ul>
 * <li>说明:Base64编码和解码</li>
 * </ul>
 */
@SuppressWarnings("all")
public class Base64Util
{

    /**
     * 
     * <ul>
     * <li>方法名:解码</li>
     * <li>功能说明:Base64编码字符串解码为二进制数据</li>
     * </ul>
     * @param base64
     * @result byte[]
     */
    public static byte[] decodeBase64(String base64) throws Exception
    {
        return Base64.decode(base64, Base64.DEFAULT);
    }

    /**
     * 
     * <ul>
     * <li>方法名:编码</li>
     * <li>功能说明:二进制数据编码为BASE64编码字符串</li>
     * </ul>
     * @param data
     * @result String
     */
    public static String encodeBase64(byte[] data) throws Exception
    {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }
}
