/*
 * Keeps a string only in encrypted form: set re-encrypts the whole text under a random
 * 32-character key created per instance, and get decrypts it. append and deleteLast are therefore
 * full decrypt, edit and re-encrypt cycles. The plain length is tracked separately so length()
 * needs no decryption. scoreOf rates how varied a string is.
 */
package com.syverio.wallet.service.impl;

import com.syverio.wallet.service.impl.util.CryptoHelper;
import com.syverio.wallet.service.impl.util.Logger;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

class SecureBuffer {
    private int length = 0;
    private String content = "";
    private String key = CryptoHelper.randomString(32);

    public SecureBuffer() {
    }

    private String encrypt(String text) {
        if (text == null) {
            return "";
        }
        try {
            return CryptoHelper.encrypt(key, text);
        } catch (Throwable th) {
            Logger.error("SecureBuffer", "aesEncrypt failed", th);
        }
        return "";
    }

    private String decrypt(String text) {
        // An empty stored value, as left by clear, returns empty without calling CryptoHelper.
        if (text.isEmpty()) {
            return "";
        }
        try {
            byte[] decrypt = CryptoHelper.decrypt(key.getBytes(StandardCharsets.US_ASCII), text);
            if (decrypt != null) {
                return new String(decrypt);
            }
        } catch (Throwable th) {
            Logger.error("SecureBuffer", "aesDecrypt failed", th);
        }
        return "";
    }

    // Score is the number of distinct chars minus one, capped at 4; a sequential run with more than minSize distinct chars scores 0.
    int scoreCurrent(int minSize) {
        return scoreOf(get(), minSize);
    }

    /**
     * For minSize 3: "1234" has four distinct characters and is sequential, so it scores 0. "1357"
     * scores 3, "1111" scores 0, and "1212" scores 1 because two distinct characters do not exceed
     * minSize.
     */
    int scoreOf(String str, int minSize) {
        Set<Character> distinct = new HashSet<>();
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            distinct.add(chars[i]);
        }
        int score = Math.min(Math.max(0, distinct.size() - 1), 4);
        return (distinct.size() <= minSize || !isSequential(chars)) ? score : 0;
    }

    void deleteLast() {
        if (length() > 0) {
            String str = get();
            set(str.substring(0, str.length() - 1));
        }
    }

    void append(char ch) {
        set(get() + ch);
    }

    /**
     * length is taken from the plaintext before encryption, so set("1234") makes length() 4
     * whatever the ciphertext size.
     */
    void set(String content) {
        length = content.length();
        this.content = encrypt(content);
    }

    // True when every pair of neighbouring chars differs by exactly one.
    boolean isSequential(char[] chars) {
        // Direction may change mid-run, so "1210" passes because each step is ±1. Strings of zero
        // or one character count as sequential.
        for (int i = 0; i < chars.length - 1; i++) {
            int next = chars[i + 1];
            if (chars[i] != next + 1 && chars[i] != next - 1) {
                return false;
            }
        }
        return true;
    }

    String get() {
        return decrypt(content);
    }

    public void clear() {
        set("");
    }

    public int length() {
        return length;
    }
}
