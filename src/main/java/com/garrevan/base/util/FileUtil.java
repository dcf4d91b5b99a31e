package com.garrevan.base.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <ul>
 * <li>说明:文件</li>
 * </ul>
 */
public class FileUtil
{

    /**
     * <ul>
     * <li>说明:缓冲区大小 </li>
     * </ul>
     */
    private static final int BUFFER_SIZE = 1024;

    /**
     * <ul>
     * <li>方法名:解码</li>
     * <li>功能说明:Base64编码字符串解码为二进制数据</li>
     * </ul>
     * @param base64
     * @result byte[]
     */
    public static byte[] decodeBase64(String base64) throws Exception
    {
        return Base64Util.decodeBase64(base64);
    }

    /**
     * 
     * <ul>
     * <li>方法名:
     * 将文件转换为base64字符串
     * </li>
     * </ul>
     * @param filePath
     * @return
     * @result String
     */
    public static String fileToBase64(String filePath) throws Exception
    {
        byte[] f = readFileBytes(filePath);
        return decodeBase64ToString(f);
    }

    /**
     * 
     * <ul>
     * <li>说明:在文件系统里读取文件字节码，文件不存在时返回空数组</li>
     * @param filePath
     * @return
     * @throws Exception
     */
    public static byte[] readFileBytes(String filePath) throws Exception
    {
        byte[] f = new byte[]
        {
        };
        File file = new File(filePath);
        if (file.exists())
        {
            FileInputStream fis = new FileInputStream(file);
            ByteArrayOutputStream os = new ByteArrayOutputStream(2048);
            byte[] buffer = new byte[BUFFER_SIZE];
            int len = -1;
            while ((len = fis.read(buffer)) != -1)
            {
                os.write(buffer, 0, len);
                os.flush();
            }
            os.close();
            fis.close();
            f = os.toByteArray();
        }
        return f;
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
    public static String decodeBase64ToString(byte[] data) throws Exception
    {
        return new String(Base64Util.encodeBase64(data));
    }

    /**
     * 
     * <ul>
     * <li>说明: base64字符串转换成文件 </li>
     * @param path
     * @param base64
     * @throws Exception
     */
    public static void writeBase64ToFile(String path, String base64)
            throws Exception
    {
        byte[] data = decodeBase64(base64);
        writeFile(data, path);
    }

    /**
     * 
     * <ul>
     * <li>说明:二进制转文件  </li>
     * @param bytes
     * @param path
     * @throws Exception
     */
    public static void writeFile(byte[] bytes, String path) throws Exception
    {
        InputStream is = new ByteArrayInputStream(bytes);
        File file = new File(path);
        if (!file.getParentFile().exists())
        {
            file.getParentFile().mkdirs();
        }
        file.createNewFile();
        OutputStream os = new FileOutputStream(file);
        byte[] buffer = new byte[BUFFER_SIZE];
        int len = -1;
        while ((len = is.read(buffer)) != -1)
        {
            os.write(buffer, 0, len);
            os.flush();
        }
        os.close();
        is.close();
    }
}
