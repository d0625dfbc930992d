/*
 * Hashes a string with MD5 and renders the digest as text.
 */
package com.daldato.library.dxbase;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DXBHashUtils {

    /**
     * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes of value.
     */
    public static String getStringMD5(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns the signed byte into 0..255, so -1 prints as "ff" rather
                // than a sign-extended value, and %02x pads 10 to "0a".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so a missing algorithm becomes an unchecked
            // error.
            throw new IllegalStateException(e);
        }
    }
}
