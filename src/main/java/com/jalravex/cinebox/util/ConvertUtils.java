/*
 * Parses loosely formatted numbers, falling back to a default, and hashes strings to lowercase hex
 * digests. The verbose flag turns missing-input reports into stack traces; otherwise they are
 * logged only in debug mode.
 */
package com.jalravex.cinebox.util;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ConvertUtils {
    public static boolean verbose = false;

    public static float parseFloat(String input, long defaultValue) {
        if (input == null || input.isEmpty()) {
            if (verbose) new Exception("Failed to convert float. No value.").printStackTrace();
            else if (DebugUtils.debugMode) Log.w("DS_Convert","Failed to convert float. No value.");
            return defaultValue;
        }
        // Most non-numeric characters are stripped before parsing, so "7.5/10" becomes "7.510" and
        // parses as 7.51; text that is still unparsable returns the default.
        String filtered = input.trim().replaceAll("[^0-9-\\\\.]","");
        if (filtered.length() < 1) return defaultValue;
        try {
            return Float.valueOf(filtered);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            return defaultValue;
        }
    }

    public static int parseInt(String input, int defaultValue) {
        if (input == null || input.isEmpty()) {
            if (verbose) new Exception("Failed to convert integer. No value.").printStackTrace();
            else if (DebugUtils.debugMode) Log.w("DS_Convert", "Failed to convert integer. No value.");
            return defaultValue;
        }
        // Everything but digits and minus signs is removed: "1,234" gives 1234 and "-5 min" gives
        // -5, while "12-34" fails to parse and yields the default.
        String filtered = input.trim().replaceAll("[^0-9-]","");
        if (filtered.length() < 1) return defaultValue;
        try {
            return Integer.valueOf(filtered);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            return defaultValue;
        }
    }
    /**
     * -1 is the fallback, so a real -1 in the input cannot be told apart from a failure.
     */
    public static int parseIntOrDefault(String input) {
        return parseInt(input, -1);
    }
    public static float parseFloatOrDefault(String input) {
        return parseFloat(input, -1);
    }


    /**
     * A null input returns an empty string rather than throwing.
     */
    public static String md5(String text) {
        if (text == null) {
            new Exception("Failed to encode MD5. No input.").printStackTrace();
            return "";
        }
        return digest(text, "MD5");
    }
    public static String digest(String text, String algorithmName) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithmName);
            // getBytes uses the platform default charset, so the digest of non-ASCII text depends
            // on it.
            digest.update(text.getBytes());
            byte[] messageDigest = digest.digest();
            return toHex(messageDigest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }
    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte aByte : bytes) {
            // Masking with 0xFF turns the signed byte into 0 to 255, and single digits are padded,
            // so byte 10 becomes "0a" and -1 becomes "ff".
            String value = Integer.toHexString(0xFF & aByte);
            if (value.length() < 2) value = "0" + value;
            builder.append(value);
        }
        return builder.toString();
    }
}
