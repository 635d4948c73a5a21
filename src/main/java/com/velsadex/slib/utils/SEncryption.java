/*
 * Provides an MD5 hex digest and AES encryption keyed by the raw bytes of a string, plus Base64
 * wrappers: encryptBase64 encrypts then encodes without line wraps, and decryptBase64 decodes then
 * decrypts, so both sides need the same key string. Failures caught here return null, or "" from
 * md5.
 */
package com.velsadex.slib.utils;

import android.util.Base64;
import android.util.Log;

import com.velsadex.slib.BuildConfig;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SEncryption {
    private static final String TAG = "SEncryption";
    private static final boolean DEBUG = false;

    /**
     * Null or empty input gives "". Each byte is masked with 0xff to read it unsigned and padded
     * to two hex digits, so -1 becomes "ff" and 10 becomes "0a", giving 32 lowercase characters.
     */
    public static String md5(String cont) {
        if (cont == null || cont.isEmpty()) return "";

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] md5Result = md5.digest(cont.getBytes());
            StringBuilder md5String = new StringBuilder();
            for (byte b : md5Result) {
                String hex;
                hex = Integer.toHexString(b & 0xff);
                if (hex.length() == 1) hex = "0" + hex;
                md5String.append(hex);
            }
            return md5String.toString();
        } catch (NoSuchAlgorithmException e) {
            log("NoSuchAlgorithmException: " + e.getMessage());
        }
        return "";
    }

    public static byte[] encrypt(String cont, String key) {
        Key secretKey;
        // The key bytes use the platform default charset, and their count must be a valid AES key
        // length of 16, 24 or 32, or init throws and the method returns null.
        byte[] enCodeFormat = key.getBytes();
        byte[] byteContent;

        try {
            // Inside the try: an empty key throws here and ends in null like any other failure.
            secretKey = new SecretKeySpec(enCodeFormat, "AES/CBC/PKCS5Padding");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byteContent = cipher.doFinal(cont.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return null;
        }
        return byteContent;
    }

    public static byte[] decrypt(byte[] content, String key) {
        Key secretKey;
        byte[] enCodeFormat = key.getBytes();
        // Built before the try, so an exception from the key spec reaches the caller instead of
        // becoming null.
        secretKey = new SecretKeySpec(enCodeFormat, "AES/CBC/PKCS5Padding");
        byte[] result;
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            result = cipher.doFinal(content);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return null;
        }

        return result;
    }

    public static String encryptBase64(String cont, String pw) {
        log("encryptBase64 IN: " + cont);
        byte[] encRet = SEncryption.encrypt(cont, pw);
        if (encRet == null) return null;
        String encodedCont = Base64.encodeToString(encRet, Base64.NO_WRAP);
        log("encryptBase64 OUT: " + encodedCont);
        return encodedCont;
    }

    public static String decryptBase64(String cont, String pw) {
        log("decryptBase64 IN: " + cont);
        byte[] content;
        byte[] decRet;
        try {
            // Malformed Base64 throws here and returns null; the try also covers decrypt, so an
            // exception escaping it ends in null as well.
            content = Base64.decode(cont, Base64.NO_WRAP);
            log("base64 ok " + content.length);
            decRet = SEncryption.decrypt(content, pw);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return null;
        }

        if (decRet == null) return null;

        // UTF-8 matches the charset encrypt uses for the plaintext.
        String decodedCont = new String(decRet, StandardCharsets.UTF_8);
        log("decryptBase64 OUT: " + decodedCont);
        return decodedCont;
    }

    private static void log(String cont) {
        if (BuildConfig.DEBUG && DEBUG) {
            Log.d(TAG, cont);
        }
    }
}
