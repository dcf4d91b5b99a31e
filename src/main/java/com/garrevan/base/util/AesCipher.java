/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, using a key and IV
 * the caller supplies. Each call builds its own Cipher, so the two methods share no state.
 */
package com.garrevan.base.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * The key must be 16, 24 or 32 bytes and the IV 16 bytes, or init throws; decrypt needs the
     * same key and IV to recover the data.
     */
    public static byte[] encrypt(byte[] data, byte[] symmetricKey, byte[] iv)
            throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(symmetricKey, ALGORITHM),
                new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    public static byte[] decrypt(byte[] data, byte[] symmetricKey, byte[] iv)
            throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(symmetricKey, ALGORITHM),
                new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
