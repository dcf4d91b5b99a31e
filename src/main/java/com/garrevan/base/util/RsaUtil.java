/*
 * Wraps the JCA classes for RSA: generating a 1024-bit key pair into a map, exporting each key
 * from that map, encrypting and decrypting byte arrays with keys supplied as Base64 strings, and
 * signing and verifying with MD5withRSA. Public keys are parsed as X.509 encodings and private
 * keys as PKCS#8, the formats Key.getEncoded returns for RSA keys. Because a 1024-bit key handles
 * one block of at most 128 bytes per operation, each cipher method loops over its input in fixed
 * chunks and concatenates the outputs.
 */
package com.garrevan.base.util;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * <ul>
 * <li>说明:RSA非对称加密解密</li>
 * </ul>
 */
@SuppressWarnings("all")
public class RsaUtil
{

    /**
     * <ul>
     * <li>说明:RSA加密算法</li>
     * </ul>
     */
    public static final String RSA_ALGORITHM = "RSA";
    
    /**
     * <ul>
     * <li>说明:RSA签名 消息摘要算法</li>
     * </ul>
     */
    public static final String SIGNATURE_ALGORITHM = "MD5withRSA";

    /**
     * <ul>
     * <li>说明:RSA公钥Map键名</li>
     * </ul>
     */
    private static final String PUBLIC_KEY_MAP_KEY = "RSAPublicKey";

    /**
     * <ul>
     * <li>说明:RSA私钥Map键名</li>
     * </ul>
     */
    private static final String PRIVATE_KEY_MAP_KEY = "RSAPrivateKey";

    /**
     * <ul>
     * <li>说明:生成1024位密钥对</li>
     * @param managerId 随机数种子
     * @return 包含公钥和私钥的Map
     * @throws Exception
     */
    public static Map<String, Object> generateKeyPair(String managerId) throws Exception {
	    // Seeds SecureRandom with the bytes of managerId before initializing the generator at 1024
	    // bits, giving the 128-byte modulus that the block sizes below rely on.
	    KeyPairGenerator keyPairGenerator = KeyPairGenerator
				.getInstance(RSA_ALGORITHM);
		SecureRandom sr = new SecureRandom();
		sr.setSeed(managerId.getBytes());
		keyPairGenerator.initialize(1024, sr);

		KeyPair keyPair = keyPairGenerator.generateKeyPair();
        RSAPublicKey rsaPublicKey = (RSAPublicKey) keyPair.getPublic();
        RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) keyPair.getPrivate();
        // The keys sit under private map names; read them back with getPublicKeyBase64 and
        // getPrivateKeyBase64 rather than by key name.
        Map<String, Object> keyMap = new HashMap<String, Object>(2);
        keyMap.put(PUBLIC_KEY_MAP_KEY, rsaPublicKey);
        keyMap.put(PRIVATE_KEY_MAP_KEY, rsaPrivateKey);
        return keyMap;
    }

    //加密分段长度

    private static final int MAX_DECRYPT_BLOCK_PUBLIC  = 117;

    public static byte[] decryptByPublicKey(byte[] data, String key)
            throws Exception

    {

        byte[] keyBytes = FileUtil.decodeBase64(key);

        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(keyBytes);

        KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);

        PublicKey publicKey = keyFactory.generatePublic(x509EncodedKeySpec);

        // The bare algorithm name leaves mode and padding to the provider default, unlike
        // encryptByPublicKey, which names PKCS1Padding.
        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());

        cipher.init(Cipher.DECRYPT_MODE, publicKey);



        int inputLen = data.length;

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        int offSet = 0;

        byte[] cache;

        int i = 0;

        //对数据分段解密

        while (inputLen - offSet > 0)

        {

            // Ciphertext from a 1024-bit key comes in 128-byte blocks, so input is consumed 128
            // bytes at a time; e.g. 384 bytes make three doFinal calls. Each doFinal resets the
            // cipher, so it can be reused for the next block.
            if (inputLen - offSet > MAX_ENCRYPT_BLOCK_PRIVATE)

            {

                cache = cipher.doFinal(data, offSet, MAX_ENCRYPT_BLOCK_PRIVATE);

            }

            else

            {

                cache = cipher.doFinal(data, offSet, inputLen - offSet);

            }

            out.write(cache, 0, cache.length);

            i++;

            // The offset is recomputed from the block count rather than added to, which gives the
            // same positions; empty input skips the loop and yields an empty array.
            offSet = i * MAX_ENCRYPT_BLOCK_PRIVATE;

        }


        byte[] decryptedData = out.toByteArray();

        out.close();

        return decryptedData;

    }

    //解密分段长度

    private static final int MAX_ENCRYPT_BLOCK_PRIVATE         = 128;

    public static byte[] encryptByPrivateKey(byte[] data, String key)
            throws Exception

    {

        byte[] keyBytes = FileUtil.decodeBase64(key);

        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);

        KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);

        PrivateKey privateKey = keyFactory.generatePrivate(pkcs8KeySpec);

        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());

        cipher.init(Cipher.ENCRYPT_MODE, privateKey);



        int inputLen = data.length;

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        int offSet = 0;

        byte[] cache;

        int i = 0;

        //对数据分段加密

        while (inputLen - offSet > 0)

        {

            // The 11 subtracted leaves room for PKCS#1 v1.5 padding in each 128-byte block, so 117
            // plaintext bytes go in per call; e.g. 300 bytes are encrypted as 117, 117 and 66,
            // giving 384 bytes of output.
            if (inputLen - offSet > MAX_ENCRYPT_BLOCK_PRIVATE - 11)

            {

                cache = cipher.doFinal(data, offSet,

                        MAX_ENCRYPT_BLOCK_PRIVATE - 11);

            }

            else

            {

                cache = cipher.doFinal(data, offSet, inputLen - offSet);

            }

            out.write(cache, 0, cache.length);

            i++;

            offSet = i * (MAX_ENCRYPT_BLOCK_PRIVATE - 11);

        }


        byte[] encryptedData = out.toByteArray();

        out.close();

        return encryptedData;

    }

    /**
     * <ul>
     * <li>说明:公钥加密</li>
     * @param data 数据
     * @param key BASE64编码密钥
     * @return
     * @throws Exception
     */
    public static byte[] encryptByPublicKey(byte[] data, String key)
            throws Exception

    {

        byte[] keyBytes = FileUtil.decodeBase64(key);

        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(keyBytes);

        KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);

        PublicKey publicKey = keyFactory.generatePublic(x509EncodedKeySpec);

        // The transformation is named explicitly here, fixing PKCS#1 padding; each call accepts at
        // most 117 bytes, the 128-byte block less 11 bytes of padding.
        Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");

        cipher.init(Cipher.ENCRYPT_MODE, publicKey);



        int inputLen = data.length;

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        int offSet = 0;

        byte[] cache;

        int i = 0;

        //对数据分段加密

        while (inputLen - offSet > 0)

        {

            // Same chunking as encryptByPrivateKey, with the 117-byte limit held in
            // MAX_DECRYPT_BLOCK_PUBLIC; output grows by one 128-byte block per chunk.
            if (inputLen - offSet > MAX_DECRYPT_BLOCK_PUBLIC)

            {

                cache = cipher.doFinal(data, offSet, MAX_DECRYPT_BLOCK_PUBLIC);

            }

            else

            {

                cache = cipher.doFinal(data, offSet, inputLen - offSet);

            }

            out.write(cache, 0, cache.length);

            i++;

            offSet = i * (MAX_DECRYPT_BLOCK_PUBLIC);

        }


        byte[] decryptedData = out.toByteArray();

        out.close();

        return decryptedData;

    }

    /**
     * <ul>
     * <li>说明:RSA私钥签名</li>
     * @param data 数据
     * @param key 私钥
     * @return BASE64编码签名
     * @throws Exception
     */
    public static String sign(byte[] data, String key) throws Exception
    {

        byte[] keyBytes = FileUtil.decodeBase64(key);

        PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(keyBytes);

        KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);

        PrivateKey privateKey = keyFactory.generatePrivate(pkcs8EncodedKeySpec);

        // The data is hashed with MD5 and the digest signed with the private key; update must be
        // called before sign, which also resets the object.
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);

        signature.initSign(privateKey);

        signature.update(data);

        // The raw signature bytes are turned into a string by FileUtil.decodeBase64ToString;
        // verify takes that string and runs it through FileUtil.decodeBase64.
        return FileUtil.decodeBase64ToString(signature.sign());

    }

    /**
     * <ul>
     * <li>说明:RSA公钥校验签名</li>
     * @param data 数据
     * @param key 公钥
     * @param sign BASE64编码签名
     * @return
     * @throws Exception
     */
    public static boolean verify(byte[] data, String key, String sign)
            throws Exception
    {

        byte[] keyBytes = FileUtil.decodeBase64(key);

        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(keyBytes);

        KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);

        PublicKey publicKey = keyFactory.generatePublic(x509EncodedKeySpec);

        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);

        signature.initVerify(publicKey);

        signature.update(data);

        // Returns false when the signature does not match this data under this key.
        return signature.verify(FileUtil.decodeBase64(sign));

    }

    public static String getPublicKeyBase64(Map<String, Object> keyMap)
            throws Exception
    {

        // A map without this entry gives null here, and getEncoded then throws
        // NullPointerException.
        Key key = (Key) keyMap.get(PUBLIC_KEY_MAP_KEY);

        return FileUtil.decodeBase64ToString(key.getEncoded());

    }

    public static byte[] decryptByPrivateKey(byte[] data, String key)
            throws Exception

    {

        byte[] keyBytes = FileUtil.decodeBase64(key);

        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);

        KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);

        PrivateKey privateKey = keyFactory.generatePrivate(pkcs8KeySpec);

        // Mirror of decryptByPublicKey with a PKCS#8 private key: the input is split into 128-byte
        // ciphertext blocks, each decrypted and appended.
        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());

        cipher.init(Cipher.DECRYPT_MODE, privateKey);



        int inputLen = data.length;

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        int offSet = 0;

        byte[] cache;

        int i = 0;

        //对数据分段解密

        while (inputLen - offSet > 0)

        {

            if (inputLen - offSet > MAX_ENCRYPT_BLOCK_PRIVATE)

            {

                cache = cipher.doFinal(data, offSet, MAX_ENCRYPT_BLOCK_PRIVATE);

            }

            else

            {

                cache = cipher.doFinal(data, offSet, inputLen - offSet);

            }

            out.write(cache, 0, cache.length);

            i++;

            offSet = i * MAX_ENCRYPT_BLOCK_PRIVATE;

        }


        byte[] decryptedData = out.toByteArray();

        out.close();

        return decryptedData;

    }

    public static String getPrivateKeyBase64(Map<String, Object> keyMap)
            throws Exception
    {

        // Returns the PKCS#8 encoding of the private key held in a map from generateKeyPair, as a
        // string via FileUtil.decodeBase64ToString.
        Key key = (Key) keyMap.get(PRIVATE_KEY_MAP_KEY);

        return FileUtil.decodeBase64ToString(key.getEncoded());

    }

}
