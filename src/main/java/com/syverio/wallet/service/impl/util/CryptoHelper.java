package com.syverio.wallet.service.impl.util;

import android.util.Base64;
import android.util.Pair;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SDK's one encryption scheme, which the backend undoes:
 * - encrypt, encryptBytes and decrypt: AES/CBC/PKCS5Padding under the raw key bytes (16, 24 or 32
 * of them), a random 16-byte IV put before the cipher text, the whole Base64 encoded;
 * - the PIN block: the PIN travels as the hex SHA-256 of its text, encrypted as above under a
 * one-time AES key, and that key, RSA/ECB/PKCS1Padding-wrapped with k2appPub (the server's RSA
 * public key, Base64 X.509), is the otKey;
 * - the pin token travels RSA-encrypted with k2appPub;
 * - answers are hashed with their position, so the same answer always gives the same text.
 */
public final class CryptoHelper {
    private static final SecureRandom random = new SecureRandom();
    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private CryptoHelper() {
    }

    public static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
        }
        return sb.toString();
    }

    public static String encrypt(String key, String text) {
        return encryptBytes(toBytes(key), toBytes(text));
    }

    public static String encrypt(String key, byte[] data) {
        return encryptBytes(toBytes(key), data);
    }

    public static String encryptBytes(byte[] key, byte[] data) {
        try {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data);
            return Base64.encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] decrypt(byte[] key, String text) {
        try {
            byte[] all = Base64.decode(text, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(all, 0, 16));
            return cipher.doFinal(all, 16, all.length - 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A key in hex, as TokenGenerator gives it.
     */
    public static byte[] decodeKey(String hex) {
        byte[] key = new byte[hex.length() / 2];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return key;
    }

    /**
     * A 32-character AES key derived from a one-time token.
     */
    public static String hashToken(String token) {
        return sha256Hex(token).substring(0, 32);
    }

    /**
     * Gives (pinHash, otKey).
     */
    public static Pair<String, String> encryptPin(String pin, String k2appPub) {
        byte[] oneTimeKey = newOneTimeKey();
        return Pair.create(encryptBytes(oneTimeKey, toBytes(sha256Hex(pin))), rsaEncrypt(k2appPub, oneTimeKey));
    }

    /**
     * Gives ((pinHash of the new PIN, extraPinhash of the old one), otKey), both under one key.
     */
    public static Pair<Pair<String, String>, String> encryptPinChange(String newPin, String oldPin, String k2appPub) {
        byte[] oneTimeKey = newOneTimeKey();
        Pair<String, String> hashes = Pair.create(encryptBytes(oneTimeKey, toBytes(sha256Hex(newPin))),
                encryptBytes(oneTimeKey, toBytes(sha256Hex(oldPin))));
        return Pair.create(hashes, rsaEncrypt(k2appPub, oneTimeKey));
    }

    public static String encryptPinToken(String k2appPub, String pinToken) {
        return rsaEncrypt(k2appPub, toBytes(pinToken));
    }

    public static String encryptAnswer(String answer, int position) {
        return sha256Hex(position + ":" + answer);
    }

    private static byte[] newOneTimeKey() {
        byte[] key = new byte[32];
        random.nextBytes(key);
        return key;
    }

    private static String rsaEncrypt(String k2appPub, byte[] data) {
        try {
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(k2appPub, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256Hex(String text) {
        try {
            return toHex(MessageDigest.getInstance("SHA-256").digest(toBytes(text)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
