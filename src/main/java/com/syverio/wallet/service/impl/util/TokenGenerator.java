package com.syverio.wallet.service.impl.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-window one-time tokens: the hex HMAC-SHA256, keyed by the seed, of the number of the
 * window that timeMillis falls in. The same seed and window give the same token.
 */
public final class TokenGenerator {

    private TokenGenerator() {
    }

    public static String generate(String seed, long timeMillis, int windowSeconds) {
        try {
            long window = timeMillis / 1000L / windowSeconds;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(seed.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return CryptoHelper.toHex(mac.doFinal(ByteBuffer.allocate(8).putLong(window).array()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
