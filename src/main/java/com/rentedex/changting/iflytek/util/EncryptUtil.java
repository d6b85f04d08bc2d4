/*
 * Static helpers used to build speech-service signatures: a Base64 HMAC-SHA1 and a lower-case hex
 * MD5, both over UTF-8 bytes.
 */
package com.rentedex.changting.iflytek.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signing for the speech websockets: iFlytek RTASR signs Base64(HmacSHA1(MD5(appid + ts), key)),
 * Tencent ASR Base64(HmacSHA1(signStr, key)).
 */
public class EncryptUtil {
    private static final String HMAC_SHA1 = "HmacSHA1";

    /**
     * HMAC-SHA1 of encryptText with encryptKey, Base64 without line breaks.
     */
    public static String HmacSHA1Encrypt(String encryptText, String encryptKey) throws SignatureException {
        try {
            Mac mac = Mac.getInstance(HMAC_SHA1);
            // The key is the UTF-8 bytes of encryptKey, so the same string always gives the same
            // signature on every device.
            mac.init(new SecretKeySpec(encryptKey.getBytes(StandardCharsets.UTF_8), HMAC_SHA1));
            byte[] rawHmac = mac.doFinal(encryptText.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP leaves out line breaks, so the result can go directly into a URL parameter
            // or header.
            return Base64.encodeToString(rawHmac, Base64.NO_WRAP);
        } catch (Exception e) {
            // Every failure, including a null argument, becomes a SignatureException that keeps
            // only the message text.
            throw new SignatureException("HmacSHA1签名失败: " + e.getMessage());
        }
    }

    /**
     * MD5 of the UTF-8 bytes as 32 lower-case hex digits.
     */
    public static String MD5(String text) {
        try {
            // MD5 always yields 16 bytes, so the result is always 32 characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking makes the byte unsigned: -1 becomes "ff", and %02x pads 15 to "0f".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Returns null only when the platform offers no MD5, so callers would pass null on.
            return null;
        }
    }
}
