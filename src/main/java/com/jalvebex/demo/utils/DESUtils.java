/*
 * Encrypts a string with DES under a fixed class-wide key and returns the ciphertext as
 * single-line Base64. Each call builds its own Cipher, so no cipher state is shared between calls.
 */
package com.jalvebex.demo.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DESUtils {
    /**
     * DESKeySpec takes the first 8 bytes of this array as the key and throws if there are fewer
     * than 8.
     */
    private static final byte[] KEY = "jfmDemo8".getBytes(StandardCharsets.UTF_8);

    /** DES/ECB/PKCS5Padding with the class's key, Base64 without line breaks */
    public static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // ECB takes no IV, so the same text always yields the same output.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY)));
        // PKCS5 padding rounds up to whole 8-byte blocks and always adds at least one byte. A
        // 5-byte text becomes 8 bytes (12 Base64 characters), and an 8-byte text becomes 16 bytes
        // (24 characters).
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
