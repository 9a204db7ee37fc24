/*
 * Hashes a string with MD5 or SHA-256 and returns the digest as lowercase hex. Both public methods
 * pass a type code to computeHash, which picks the MessageDigest, hashes the bytes and formats
 * each byte as two hex digits.
 */
package com.alradex.android.security;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MDCipher {
    private static final int HASH_MD5 = 1;
    private static final int HASH_SHA256 = 2;

    public static String doMd5Hash(String data) throws NoSuchAlgorithmException, NullPointerException {
        return computeHash(data, HASH_MD5);
    }

    public static String doShaHash(String data) throws NoSuchAlgorithmException, NullPointerException {
        return computeHash(data, HASH_SHA256);
    }

    private static String computeHash(String data, int hashType) throws NoSuchAlgorithmException, NullPointerException {
        String result = null;

        // Null or empty input skips hashing and returns null, not the hash of an empty string.
        if (!TextUtils.isEmpty(data)) {
            MessageDigest digest;
            switch (hashType) {
                case HASH_MD5:
                    digest = MessageDigest.getInstance("MD5");
                    break;
                case HASH_SHA256:
                    digest = MessageDigest.getInstance("SHA-256");
                    break;
                default:
                    // Only reached for a type code other than the two constants.
                    throw new NoSuchAlgorithmException();
            }

            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            digest.update(data.getBytes());

            byte digestBytes[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < digestBytes.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) keeps the last two, so
                // leading zeros survive: byte 0x0a becomes 0x10a, then "10a", then "0a".
                hexString.append(Integer.toString((digestBytes[i] & 0xff) + 0x100, 16).substring(1));
            }
            result = hexString.toString();
        }

        return result;
    }
}
