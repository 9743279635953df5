/*
 * Turns a string into a lowercase hexadecimal SHA-1 digest of its bytes in the platform default
 * charset. If the runtime lacks SHA-1, it returns the input unchanged.
 */
package com.quanevex.billing.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashHelper {
    public static String hash(String text) {
        return sha1Hex(text);
    }

    private static String sha1Hex(String text) {
        try {
            MessageDigest instance = MessageDigest.getInstance("SHA-1");
            instance.update(text.getBytes());
            byte[] digest = instance.digest();
            StringBuilder stringBuilder = new StringBuilder();
            int i = 0;
            while (i < digest.length && i < 20) {
                // Each byte is written with Integer.toHexString on its unsigned value, giving one
                // digit below 16 and two otherwise. For example, 0x0a becomes "a" and 0xff becomes
                // "ff", so the result is at most 40 characters. The bound of 20 matches SHA-1's
                // 20-byte digest.
                stringBuilder.append(Integer.toHexString(digest[i] & 255));
                i++;
            }
            return stringBuilder.toString();
        } catch (NoSuchAlgorithmException unused) {
            return text;
        }
    }
}
