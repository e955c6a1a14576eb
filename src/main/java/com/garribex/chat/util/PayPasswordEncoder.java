/*
 * Turns a string into its MD5 digest written as 32 lowercase hex characters; the pay password is
 * sent this way.
 */
package com.garribex.chat.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class PayPasswordEncoder {
    private PayPasswordEncoder() {
    }

    /** Lowercase hex MD5 of the UTF-8 bytes. */
    public static String encode(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Masking with 0xff turns a negative byte into 0..255 so %02x always gives two
                // digits, e.g. -1 becomes ff.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
