/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the first half of the lowercase hex digest.
 */
package cn.nortalia.im.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 工具类
 */
public class MD5Utils {

    /**
     * 取字符串（UTF-8）MD5 值的前 16 位小写十六进制字符
     */
    public static String toMD5Pre16(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns the signed byte into 0..255, so -1 prints as "ff" and
                // not as a negative number; %02x pads 0x0a to "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            // The full digest is 32 hex characters; the first 16 come from the first 8 digest
            // bytes.
            return sb.substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides MD5.
            throw new IllegalStateException(e);
        }
    }
}
