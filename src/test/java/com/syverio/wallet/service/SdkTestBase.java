package com.syverio.wallet.service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.syverio.wallet.service.api.Callback;
import com.syverio.wallet.service.api.Error;
import com.syverio.wallet.service.auth.Auth;
import com.syverio.wallet.service.impl.util.Logger;
import com.syverio.wallet.service.testhost.AndroidKeyStoreProvider;
import com.syverio.wallet.service.testhost.WalletBackend;
import com.syverio.wallet.service.wallet.Wallets;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Starts the SDK the way an app does, once per sandbox, against the backend stand-in, and waits
 * for callbacks while running the paused main looper.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static final String PIN = "246810";
    protected static WalletBackend backend;

    @Before
    public void startSdk() {
        AndroidKeyStoreProvider.install();
        if (backend == null) {
            // Debug logging turns on the SDK's request encryption, so both directions are encrypted.
            ShadowLog.setLoggable(Logger.TAG, Log.DEBUG);
            backend = WalletBackend.start();
            WalletSdk.init(RuntimeEnvironment.getApplication(), new WalletSdk.Configuration(backend.url(), "test-api-code"));
        }
    }

    protected static Auth auth() {
        return Auth.getInstance();
    }

    protected static Wallets wallets() {
        return Wallets.getInstance();
    }

    /** Signs up and signs in a new user; with a PIN when pin is not null. */
    protected static String signInNewUser(String pin) {
        String token = "idp-" + UUID.randomUUID();
        await(cb -> auth().signUp(token, "google", cb));
        await(cb -> auth().signIn(token, "google", new HashMap<>(), cb));
        if (pin != null) {
            await(cb -> auth().setupPinCode(pin, cb));
        }
        return token;
    }

    protected static <T> T await(Consumer<Callback> call) {
        Object outcome = outcome(call);
        if (outcome instanceof Throwable) {
            throw new AssertionError("call failed: " + outcome, (Throwable) outcome);
        }
        return (T) outcome;
    }

    protected static Error awaitError(Consumer<Callback> call) {
        Object outcome = outcome(call);
        if (!(outcome instanceof Error)) {
            fail("expected an error, got " + outcome);
        }
        return (Error) outcome;
    }

    private static Object outcome(Consumer<Callback> call) {
        AtomicReference<Object> outcome = new AtomicReference<>();
        call.accept(new Callback<Object>() {
            @Override
            public void onResult(Object result) {
                outcome.compareAndSet(null, result == null ? "null result" : result);
            }

            @Override
            public void onError(Throwable error) {
                outcome.compareAndSet(null, error);
            }
        });
        idleUntil(() -> outcome.get() != null);
        assertNotNull("no answer in time", outcome.get());
        return outcome.get();
    }

    protected static void idleUntil(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
