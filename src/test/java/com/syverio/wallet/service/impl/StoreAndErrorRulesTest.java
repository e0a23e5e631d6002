/*
 * Checks three separate units. ErrorCodes.parseError turns a response body and HTTP status into an
 * Error. SecureStoreImpl writes values that the raw preferences do not hold verbatim, and falls
 * back to the caller's default for missing or unreadable entries. PinSecretImpl edits its
 * character buffer and scores PIN strings.
 */
package com.syverio.wallet.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.syverio.wallet.service.api.Error;
import com.syverio.wallet.service.testhost.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class StoreAndErrorRulesTest {

    @Test
    public void parseErrorBranches() {
        Error coded = ErrorCodes.parseError("{\"error_code\":123,\"error\":\"bad\"}", 400);
        assertEquals(123, coded.getCode());
        assertEquals("bad", coded.getMessage());
        // Code -1 with the gas-funds message is mapped to 801. A body with a message but no
        // error_code gets -1 and keeps its message.
        assertEquals(801, ErrorCodes.parseError("{\"error_code\":-1,\"error\":\"insufficient fund for gas\"}", 400).getCode());
        assertEquals(-1, ErrorCodes.parseError("{\"error\":\"no code\"}", 400).getCode());
        assertEquals("no code", ErrorCodes.parseError("{\"error\":\"no code\"}", 400).getMessage());
        // A non-JSON body, an empty JSON object and a null body each give code -1 and a message
        // "Unknown (status) <body>", where a null body prints as null.
        Error unknown = ErrorCodes.parseError("<html>", 502);
        assertEquals(-1, unknown.getCode());
        assertEquals("Unknown (502) <<html>>", unknown.getMessage());
        assertEquals("Unknown (404) <{}>", ErrorCodes.parseError("{}", 404).getMessage());
        assertEquals("Unknown (500) <null>", ErrorCodes.parseError(null, 500).getMessage());
    }

    @Test
    public void secureStoreRoundTripsEncryptedAndFallsBackToDefault() throws Exception {
        // Installed before the store is built, because SecureStoreImpl uses the AndroidKeyStore
        // keystore, which the Robolectric runtime does not provide.
        AndroidKeyStoreProvider.install();
        SecureStoreImpl store = SecureStoreImpl.getInstance(RuntimeEnvironment.getApplication());
        store.putString("store_test_name", "alice");
        store.putLong("store_test_id", -5L);
        assertEquals("alice", store.getString("store_test_name", "none"));
        assertEquals(-5L, store.getLong("store_test_id", 0L));
        assertEquals("none", store.getString("store_test_missing", "none"));
        assertEquals(7L, store.getLong("store_test_missing", 7L));

        // The store keeps the context it was first built with, possibly an earlier test's application.
        Field field = SecureStoreImpl.class.getDeclaredField("preferences");
        field.setAccessible(true);
        SharedPreferences raw = (SharedPreferences) field.get(store);
        assertNotEquals("alice", raw.getString("store_test_name", null));
        // A raw value that cannot be decoded makes getString return the caller's default rather
        // than throw.
        raw.edit().putString("store_test_name", "not base64 cipher").commit();
        assertEquals("none", store.getString("store_test_name", "none"));
    }

    @Test
    public void secureBufferEditsAndScores() {
        PinSecretImpl pin = new PinSecretImpl();
        for (char c : "1234567".toCharArray()) {
            pin.append(c);
        }
        pin.deleteLast();
        assertEquals("123456", pin.get());
        assertEquals(6, pin.length());
        // The argument changes the score of the same buffer, 0 with 3 and 4 with 6. The cases
        // below fix scoreOf for spread, repeated and short inputs at 3.
        assertEquals(0, pin.scoreCurrent(3));
        assertEquals(4, pin.scoreCurrent(6));
        assertEquals(4, pin.scoreOf("135792", 3));
        assertEquals(0, pin.scoreOf("111111", 3));
        assertEquals(2, pin.scoreOf("123", 3));
        // Descending runs count as sequential. 124 does not, because one step is 2.
        assertTrue(pin.isSequential("654321".toCharArray()));
        assertFalse(pin.isSequential("124".toCharArray()));
        pin.clear();
        assertEquals("", pin.get());
        assertEquals(0, pin.length());
    }
}
