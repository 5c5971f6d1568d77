/*
 * Computes the lowercase hex SHA-1 of a string with one shared MessageDigest, reset before each
 * use.
 */
package com.elvalio.itelmobiledialer.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Hasher {
    static MessageDigest sha1Digest;

    static {
        try {
            sha1Digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException nsax) {
        }
    }

    /**
     * synchronized because all callers share the one digest, whose state would otherwise
     * interleave; getBytes() uses the platform default charset.
     */
    public static synchronized String sha1Hex(String message) {
        sha1Digest.reset();
        sha1Digest.update(message.getBytes());
        return toHex(sha1Digest.digest());
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();

        for (byte aByte : bytes) {
            sb.append(String.format("%02x", aByte));
        }

        return sb.toString();
    }
}
