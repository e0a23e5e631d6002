/*
 * Checks the helpers under the wallet calls. CryptoHelper's AES encryption round-trips, and PIN
 * blocks are wrapped so that only the holder of the RSA private key can open them. Answers, hashes
 * and time-based tokens are deterministic per input, and AbiEncoder builds call data or reports
 * errors through a callback.
 */
package com.syverio.wallet.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.syverio.wallet.service.api.Callback;
import com.syverio.wallet.service.impl.util.AbiEncoder;
import com.syverio.wallet.service.impl.util.CryptoHelper;
import com.syverio.wallet.service.impl.util.TokenGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Robolectric supplies a working android.util.Pair, whose fields the PIN-block checks read.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoRulesTest {

    @Test
    public void aesRoundTripsWithRandomIvAndRefusesOtherKey() {
        String key = CryptoHelper.randomString(32);
        String first = CryptoHelper.encrypt(key, "secret text");
        // The same key and text encrypt to different strings, yet both decrypt.
        assertNotEquals(first, CryptoHelper.encrypt(key, "secret text"));
        assertEquals("secret text", new String(CryptoHelper.decrypt(CryptoHelper.toBytes(key), first), StandardCharsets.UTF_8));
        byte[] raw = {1, 2, 3};
        assertArrayEquals(raw, CryptoHelper.decrypt(CryptoHelper.toBytes(key), CryptoHelper.encrypt(key, raw)));
        // Decrypting with another random key throws rather than returning garbage.
        assertThrows(RuntimeException.class, () -> CryptoHelper.decrypt(CryptoHelper.toBytes(CryptoHelper.randomString(32)), first));
    }

    @Test
    public void pinBlockOpensWithServerKeyOnly() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        // The public key is sent as Base64 of its X.509 encoding, the form encryptPin parses.
        String k2appPub = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());

        // first is the AES-encrypted SHA-256 hex of the PIN; second is the one-time AES key,
        // RSA-wrapped with the public key.
        Pair<String, String> block = CryptoHelper.encryptPin("123456", k2appPub);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        byte[] oneTimeKey = rsa.doFinal(Base64.getDecoder().decode(block.second));
        assertEquals(sha256Hex("123456"), new String(CryptoHelper.decrypt(oneTimeKey, block.first), StandardCharsets.UTF_8));

        // Both hashes, new then old, are encrypted under one wrapped key.
        Pair<Pair<String, String>, String> change = CryptoHelper.encryptPinChange("654321", "123456", k2appPub);
        byte[] changeKey = rsa.doFinal(Base64.getDecoder().decode(change.second));
        assertEquals(sha256Hex("654321"), new String(CryptoHelper.decrypt(changeKey, change.first.first), StandardCharsets.UTF_8));
        assertEquals(sha256Hex("123456"), new String(CryptoHelper.decrypt(changeKey, change.first.second), StandardCharsets.UTF_8));

        // The PIN token is RSA-encrypted directly, with no AES layer.
        assertEquals("pin-token", new String(rsa.doFinal(Base64.getDecoder().decode(CryptoHelper.encryptPinToken(k2appPub, "pin-token"))), StandardCharsets.UTF_8));
        // An empty public key throws.
        assertThrows(RuntimeException.class, () -> CryptoHelper.encryptPin("123456", ""));
    }

    @Test
    public void answersAndTokensAreDeterministicPerInput() {
        assertEquals(CryptoHelper.encryptAnswer("blue", 1), CryptoHelper.encryptAnswer("blue", 1));
        // The second argument changes the result for the same answer.
        assertNotEquals(CryptoHelper.encryptAnswer("blue", 1), CryptoHelper.encryptAnswer("blue", 2));
        assertEquals(32, CryptoHelper.hashToken("123").length());

        String token = TokenGenerator.generate("SEED", 60_000L, 30);
        // The test expects a 30-second window: 60 000 and 89 999 ms both fall in window 2, and 90
        // 000 starts window 3.
        assertEquals(token, TokenGenerator.generate("SEED", 89_999L, 30));
        assertNotEquals(token, TokenGenerator.generate("SEED", 90_000L, 30));
        assertNotEquals(token, TokenGenerator.generate("OTHER", 60_000L, 30));
        // The token decodes to a 32-byte key.
        assertEquals(32, CryptoHelper.decodeKey(token).length);
    }

    @Test
    public void abiEncoderBuildsCallDataAndReportsUnknownFunction() {
        String abi = "[{\"type\":\"function\",\"name\":\"transfer\",\"inputs\":[{\"name\":\"to\",\"type\":\"address\"},"
                + "{\"name\":\"value\",\"type\":\"uint256\"}],\"outputs\":[{\"type\":\"bool\"}]}]";
        List<Throwable> errors = new ArrayList<>();
        // Collects errors only; results are ignored, since encode returns the data directly.
        Callback<Object> callback = new Callback<Object>() {
            @Override
            public void onResult(Object result) {
            }

            @Override
            public void onError(Throwable error) {
                errors.add(error);
            }
        };
        String data = AbiEncoder.encode(abi, "transfer", new Object[]{"0x00000000000000000000000000000000000000aa", 5L}, callback);
        assertTrue(data.startsWith("0xa9059cbb"));
        assertTrue(data.endsWith("05"));
        // "0x", 8 hex digits of prefix and two 64-digit words: 2 + 8 + 128 = 138 characters,
        // ending in the padded 5.
        assertEquals(2 + 8 + 128, data.length());

        assertNull(AbiEncoder.encode(abi, "approve", new Object[]{"0x01", 1L}, callback));
        assertNull(AbiEncoder.encode(abi, "transfer", new Object[]{"not an address", 1L}, callback));
        // An unknown function and a malformed address each return null and report exactly one
        // error.
        assertEquals(2, errors.size());
    }

    private static String sha256Hex(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            // Two lowercase hex digits per byte, the form in which CryptoHelper encrypts PIN
            // hashes.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
