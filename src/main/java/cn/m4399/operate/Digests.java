/*
 * Produces lowercase hex digests of a string's UTF-8 bytes. md5 and sha1 both delegate to hex with
 * the algorithm's standard name.
 */
package cn.m4399.operate;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hex digests of strings (UTF-8 bytes), lowercase.
 */
public class Digests {

    /**
     * MD5, 32 hex characters.
     */
    public static String md5(String text) {
        return hex("MD5", text);
    }

    /**
     * SHA-1, 40 hex characters.
     */
    public static String sha1(String text) {
        return hex("SHA-1", text);
    }

    private static String hex(String algorithm, String text) {
        try {
            byte[] bytes = MessageDigest.getInstance(algorithm)
                    .digest(text.getBytes(Charset.forName("UTF-8")));
            // Two hex characters per byte: 16 bytes give 32 characters for MD5, 20 bytes give 40
            // for SHA-1.
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Each nibble is written on its own, high first, so leading zeros stay: 0x0A
                // becomes "0a", not "a". The 0xF mask removes sign extension, so byte 0xFF gives
                // "ff".
                builder.append(Character.forDigit((b >> 4) & 0xF, 16))
                        .append(Character.forDigit(b & 0xF, 16));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java runtime provides MD5 and SHA-1.
            throw new IllegalStateException(e);
        }
    }
}
