/*
 * Encrypts bytes with AES in CBC mode with PKCS5 padding, using the caller's raw key bytes and
 * initialization vector.
 */
package com.garrevan.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {




    public static byte[] encrypt(byte[] content, byte[] key, byte[] hv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        SecretKeySpec aesKey = new SecretKeySpec(key, "AES");

        // The IV must be exactly one 16-byte AES block, or init throws.
        IvParameterSpec iv = new IvParameterSpec(hv);

        cipher.init(Cipher.ENCRYPT_MODE, aesKey, iv);
        return cipher.doFinal(content);
    }

}
