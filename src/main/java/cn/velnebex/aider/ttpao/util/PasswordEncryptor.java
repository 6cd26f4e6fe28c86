/*
 * Hashes a password with MD5 and writes the digest as lower-case hexadecimal text.
 */
package cn.velnebex.aider.ttpao.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns a password into the form that is sent to the server.
 */
public final class PasswordEncryptor {

    /**
     * The MD5 digest of the password's UTF-8 bytes, as 32 lower-case hex digits.
     */
    public static String encrypt(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte gives two digits, high nibble first. The & 0xf masks the sign bits
                // that a negative byte carries after the shift, so 0xff gives f and f. 0x0a gives
                // 0 and a, which keeps all 32 digits.
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // every Java runtime has MD5
            throw new IllegalStateException(e);
        }
    }
}
