/*
 * Checks that a signed-in session can be read back by a new SessionManager built over
 * SecureStoreImpl, and that the raw SharedPreferences behind that store never hold the user token
 * as plain text.
 */
package com.syverio.wallet.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.syverio.wallet.service.SdkTestBase;
import com.syverio.wallet.service.auth.SignInState;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

public class SessionRestartTest extends SdkTestBase {

    @Test
    public void a4_sessionSurvivesRestartAndIsStoredEncrypted() throws Exception {
        signInNewUser(PIN);
        String userToken = SessionManager.getInstance().getUserToken();
        Context context = RuntimeEnvironment.getApplication();

        // A second manager over the store acts as an app restart: its sign-in state and both
        // tokens must come from what the first manager wrote.
        SessionManager restarted = new SessionManager(SecureStoreImpl.getInstance(context));
        assertEquals(SignInState.SIGNED_IN, restarted.getSignInState());
        assertEquals(userToken, restarted.getUserToken());
        assertEquals(SessionManager.getInstance().getPinToken(), restarted.getPinToken());

        // The store keeps the Context it was first built with, possibly an earlier test's application.
        Field field = SecureStoreImpl.class.getDeclaredField("preferences");
        field.setAccessible(true);
        SharedPreferences raw = (SharedPreferences) field.get(SecureStoreImpl.getInstance(context));
        assertNotNull(raw.getString("user_token", null));
        assertNotNull(raw.getString("secure_store_key", null));
        // Every raw value is checked, not only the one under user_token, so the token must not
        // appear verbatim under any key.
        for (Object value : raw.getAll().values()) {
            assertFalse(String.valueOf(value).contains(userToken));
        }
    }
}
