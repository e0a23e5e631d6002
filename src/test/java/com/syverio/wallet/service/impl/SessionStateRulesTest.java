/*
 * Runs SessionManager over an in-memory Prefs to fix two things: how sign-in state is derived from
 * stored keys, and how the asynchronous expire, invalidate and phone-registration calls change
 * that state and notify listeners. The async calls are made first, then the main looper is idled
 * so any posted work has run, and only then are state and heard notifications asserted.
 */
package com.syverio.wallet.service.impl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syverio.wallet.service.auth.SignInState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SessionStateRulesTest {

    /**
     * Keeps longs as decimal strings in the same map as strings, so getLong parses whatever string
     * is stored under the key. A missing key returns the default, formatted and parsed back.
     */
    private static class MemoryPrefs implements Prefs {
        private final Map<String, String> values = new HashMap<>();

        @Override
        public void putLong(String key, long l) {
            values.put(key, Long.toString(l));
        }

        @Override
        public void putString(String key, String s) {
            values.put(key, s);
        }

        @Override
        public long getLong(String key, long defaultValue) {
            return Long.parseLong(values.getOrDefault(key, Long.toString(defaultValue)));
        }

        @Override
        public String getString(String key, String defaultValue) {
            return values.getOrDefault(key, defaultValue);
        }
    }

    /**
     * Sets the three keys that a manager built over them needs in order to report SIGNED_IN in
     * these tests.
     */
    private static MemoryPrefs signedInPrefs() {
        MemoryPrefs prefs = new MemoryPrefs();
        prefs.putString("user_token", "token");
        prefs.putString("k2app_pub", "key");
        prefs.putString("pin_token", "pin");
        return prefs;
    }

    @Test
    public void stateIsReadBackFromTheStore() {
        MemoryPrefs prefs = signedInPrefs();
        assertEquals(SignInState.SIGNED_IN, new SessionManager(prefs).getSignInState());
        // Blanking pin_token alone is enough for a new manager over the same prefs to read
        // SIGNED_OUT.
        prefs.putString("pin_token", "");
        assertEquals(SignInState.SIGNED_OUT, new SessionManager(prefs).getSignInState());
        assertEquals(SignInState.SIGNED_OUT, new SessionManager(new MemoryPrefs()).getSignInState());
    }

    @Test
    public void lateExpiryIsDroppedAndRepeatedStateNotifiesOnce() {
        List<SignInState> heard = new ArrayList<>();
        SessionManager signedOut = new SessionManager(new MemoryPrefs());
        signedOut.addSignInStateListener(heard::add);
        // On a signed-out manager, expiry and invalidation are both dropped: the state stays
        // SIGNED_OUT and no listener hears anything.
        signedOut.expireSessionAsync();
        signedOut.invalidateSessionAsync();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SignInState.SIGNED_OUT, signedOut.getSignInState());
        assertEquals(0, heard.size());

        MemoryPrefs prefs = signedInPrefs();
        SessionManager signedIn = new SessionManager(prefs);
        signedIn.addSignInStateListener(heard::add);
        // Two expiries and then two phone-registration requests give three notifications: the
        // repeated expiry is heard once, but NEED_REGISTER_PHONE is heard both times. The state
        // read afterwards is still SESSION_EXPIRED.
        signedIn.expireSessionAsync();
        signedIn.expireSessionAsync();
        signedIn.needRegisterPhoneAsync();
        signedIn.needRegisterPhoneAsync();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(SignInState.SESSION_EXPIRED, SignInState.NEED_REGISTER_PHONE, SignInState.NEED_REGISTER_PHONE), heard);
        assertEquals(SignInState.SESSION_EXPIRED, signedIn.getSignInState());

        // Invalidation changes the stored values, not just this manager: a further manager over
        // the same prefs reads SIGNED_OUT.
        SessionManager again = new SessionManager(prefs);
        again.invalidateSessionAsync();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SignInState.SESSION_INVALID, again.getSignInState());
        assertEquals(SignInState.SIGNED_OUT, new SessionManager(prefs).getSignInState());
    }
}
