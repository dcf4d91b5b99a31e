/*
 * Encrypts a byte array with AES in CBC mode with PKCS5 padding, in one static call.
 */
package com.ralvitra.bleconfig;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryptor {

    public static byte[] encrypt(byte[] data, byte[] key, byte[] initalVector) throws Exception
    {
        // init throws unless the key is 16, 24 or 32 bytes and the IV is 16 bytes; padding always
        // adds 1 to 16 bytes, so 20 input bytes become 32 output bytes.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(initalVector);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);

        return cipher.doFinal(data);
    }
}
