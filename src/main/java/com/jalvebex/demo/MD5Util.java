/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the 16-byte digest as hex text.
 */
package com.jalvebex.demo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
    /** MD5 digest of the string's UTF-8 bytes, as 32 lowercase hex digits */
    public static String encrypt(String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // With %x a negative byte prints as its unsigned value, so -1 gives "ff", and the 02
            // pads 0x0a to "0a", which keeps the result at exactly 32 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
