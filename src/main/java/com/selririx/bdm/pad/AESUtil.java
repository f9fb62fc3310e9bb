/*
 * Encrypts and decrypts strings with AES and carries the result as MIME Base64 text. The
 * aesEncode/aesDecode pairs derive a 128-bit key from a rule string through rawKey and use the
 * provider's default AES transformation with no IV; they catch checked errors and mostly return
 * null. The aesEncodeIV/aesDecodeIV pair uses the key and IV bytes as given with
 * AES/CBC/PKCS5Padding and lets every exception propagate. Text made by one pair reads back only
 * through the matching pair with the same key material.
 */
package com.selririx.bdm.pad;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;


public class AESUtil {

    /**
     * 加密解密秘钥
     */
    private static final String ENCODE_RULES = "YOUR_KEY_RULES";

    /**
     * 由秘钥规则得到 128 位秘钥：与 JDK 中以规则为种子的 SHA1PRNG 所生成的相同。
     * Android 的 SHA1PRNG 不由种子决定，加密与解密会得到不同的秘钥。
     */
    private static byte[] rawKey(String keyRules) throws NoSuchAlgorithmException {
        // Hashes the platform-default bytes of the rule with SHA-1, hashes that 20-byte digest
        // again, and keeps the first 16 bytes as the AES-128 key, so the same rule on the same
        // platform charset always gives the same key.
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        return Arrays.copyOf(sha1.digest(sha1.digest(keyRules.getBytes())), 16);
    }

    /**
     * 加密
     *
     * @param content 需要加密的内容
     */
    public static String aesEncode(String content) {
        try {
            byte[] raw = rawKey(ENCODE_RULES);
            SecretKey key = new SecretKeySpec(raw, "AES");
            // With only "AES" named, the standard JDK providers use ECB mode with PKCS5 padding,
            // so no IV is involved and equal text and key give equal output; 6 bytes of text pad
            // to one 16-byte block.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] byte_encode = content.getBytes("utf-8");
            byte[] byte_AES = cipher.doFinal(byte_encode);
            // The MIME encoder wraps output in lines of at most 76 characters joined by CRLF; the
            // MIME decoder in aesDecode skips those breaks.
            return new String(Base64.getMimeEncoder().encode(byte_AES));

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 采用秘钥方式
     */
    public static String aesEncode(String content, String keyRules) {
        try {
            byte[] raw = rawKey(keyRules);
            SecretKey key = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] byte_encode = content.getBytes("utf-8");
            byte[] byte_AES = cipher.doFinal(byte_encode);
            return new String(Base64.getMimeEncoder().encode(byte_AES));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 解密
     *
     * @param content 待解密内容
     */
    public static String aesDecode(String content) {
        try {
            byte[] raw = rawKey(ENCODE_RULES);
            SecretKey key = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] byte_content = Base64.getMimeDecoder().decode(content);

            byte[] byte_decode = cipher.doFinal(byte_content);
            return new String(byte_decode, "utf-8");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException(content + "兄弟，配置文件中的密码需要使用AES加密，请使用com.playmusic.common.util.AESUtil工具类修改这些值！");
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String aesDecode(String content,String keyRules) {
        try {
            byte[] raw = rawKey(keyRules);
            SecretKey key = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] byte_content = Base64.getMimeDecoder().decode(content);

            byte[] byte_decode = cipher.doFinal(byte_content);
            return new String(byte_decode, "utf-8");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException(content + "兄弟，配置文件中的密码需要使用AES加密，请使用com.playmusic.common.util.AESUtil工具类修改这些值！");
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }

        return null;
    }



    /**
     *  aes加密
     * @param data 明文
     * @param sKey  秘钥
     * @param ivParameter 向量
     */
    public static String aesEncodeIV(String data, String sKey, String ivParameter) throws Exception {
        byte[] raw = data.getBytes("UTF-8");
        // Key and IV are the raw platform-default bytes of the strings, unhashed, so the key must
        // be 16, 24 or 32 bytes and the IV exactly 16, or init throws.
        SecretKeySpec skeySpec = new SecretKeySpec(sKey.getBytes(),"AES");
        IvParameterSpec iv = new IvParameterSpec(ivParameter.getBytes());//使用CBC模式，需要一个向量iv
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
        byte[] encrypted = cipher.doFinal(raw);
        return new String(Base64.getMimeEncoder().encode(encrypted));
    }

    /**
     * aes解密
     * @param data  密文
     * @param sKey  秘钥
     * @param ivParameter  向量
     */
    public static String aesDecodeIV(String data, String sKey, String ivParameter) throws Exception {
        byte[] encrypted1 = Base64.getMimeDecoder().decode(data);//先用base64解码
        SecretKeySpec skeySpec = new SecretKeySpec(sKey.getBytes(), "AES");
        IvParameterSpec iv = new IvParameterSpec(ivParameter.getBytes());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
        // A different key usually fails the PKCS5 padding check here; a different IV changes only
        // the first 16 decrypted bytes, so it may pass without error.
        byte[] original = cipher.doFinal(encrypted1);
        return new String(original, "UTF-8");
    }

    public static void main(String[] args) {
        try {
            // Round trip with a 16-byte key and IV: "123456" is 6 bytes, padded to one 16-byte
            // block, which Base64 renders as 24 characters ending in "=="; decoding prints
            // "123456" again.
            String en = AESUtil.aesEncodeIV("123456", "1234567890123456", "1234567890123456");
            System.out.println(en);
        String de =  AESUtil.aesDecodeIV(en, "1234567890123456", "1234567890123456");
        System.out.println(de);
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
