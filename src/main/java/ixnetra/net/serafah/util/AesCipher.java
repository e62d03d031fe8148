package ixnetra.net.serafah.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC text cipher shared by the app and its server: a random IV is prepended to the
 * ciphertext and the whole is written in URL-safe Base64, so it also travels in a query string.
 * Plain JDK only, so the server stand-in in stubs/ compiles this same file.
 */
public class AesCipher {

    private static final String SECRET = "serafah-app-server-shared-secret";
    private final SecretKeySpec key;

    public AesCipher() {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(SECRET.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The key is the first 16 bytes of SHA-256(SECRET), so AES-128. App and server must derive
        // it the same way.
        key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    public String encrypt(String text) {
        try {
            // A fresh random 16-byte IV per call, so the same text encrypts differently each time.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Layout is IV then ciphertext. For example, 5 bytes of text pad to one 16-byte block,
            // giving 32 bytes and 44 Base64 characters.
            byte[] all = Arrays.copyOf(iv, iv.length + body.length);
            System.arraycopy(body, 0, all, iv.length, body.length);
            return Base64.getUrlEncoder().encodeToString(all);
        } catch (Exception e) {
            // Any failure yields "", the same value decrypt returns for bad input.
            return "";
        }
    }

    /** Returns "" for anything that is not this cipher's output. */
    public String decrypt(String text) {
        try {
            // Surrounding whitespace is trimmed first. Bad Base64, fewer than 16 bytes, a wrong
            // key or bad padding all end in the catch.
            byte[] all = Base64.getUrlDecoder().decode(text.trim());
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 bytes are the IV; the rest is the ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(all, 0, 16));
            return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
