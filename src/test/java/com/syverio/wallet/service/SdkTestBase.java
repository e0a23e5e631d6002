/*
 * Gives the wallet tests one shared way to drive the asynchronous SDK. A @Before hook installs the
 * keystore provider for every test, but starts the backend and initializes the SDK only while the
 * static backend is still null, so both carry over from test to test. Each call is written as a
 * lambda that receives a Callback. answers collects what that callback reports, idleUntil runs the
 * paused main looper until a condition holds, and await or awaitError turns the first answer into
 * a return value or an assertion failure. The sign-in helpers build on await and read one-time
 * codes back from the backend.
 */
package com.syverio.wallet.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syverio.wallet.service.api.Callback;
import com.syverio.wallet.service.api.Error;
import com.syverio.wallet.service.auth.Auth;
import com.syverio.wallet.service.auth.results.GetActionTokenResult;
import com.syverio.wallet.service.auth.results.RegisterPhoneNumberResult;
import com.syverio.wallet.service.impl.PinSecretImpl;
import com.syverio.wallet.service.testhost.AndroidKeyStoreProvider;
import com.syverio.wallet.service.testhost.WalletBackend;
import com.syverio.wallet.service.wallet.Wallets;
import com.syverio.wallet.service.wallet.results.CreateWalletResult;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Starts the SDK the way an app does, once per sandbox, against the backend stand-in, and waits
 * for callbacks while running the paused main looper.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static final String PIN = "246810";
    // Static, so the backend started once by startSdk outlives each test; tests read issued codes
    // and recorded requests from it.
    protected static WalletBackend backend;
    // IdP token of the user built by signInEquippedUser, null until its first call; later calls
    // only sign that user in again.
    private static String equippedUser;

    @Before
    public void startSdk() {
        AndroidKeyStoreProvider.install();
        if (backend == null) {
            backend = WalletBackend.start();
            // Runs only in the same step that starts the backend, so the SDK always points at
            // backend.url().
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
        // A random token gives the backend an unseen user, so signUp succeeds.
        String token = "idp-" + UUID.randomUUID();
        await(cb -> auth().signUp(token, "google", cb));
        await(cb -> auth().signIn(token, "google", new HashMap<>(), cb));
        if (pin != null) {
            await(cb -> auth().setupPinCode(pin, cb));
        }
        return token;
    }

    /** Signs in the one shared user with a PIN, a verified phone and a biometric key (slow to make, so made once). */
    protected static void signInEquippedUser() {
        if (equippedUser != null) {
            await(cb -> auth().signIn(equippedUser, "google", cb));
            return;
        }
        // equippedUser is set only after all three steps succeed; if one fails, await throws first
        // and the next call starts over with a new user.
        String token = signInNewUser(PIN);
        verifyPhone();
        await(cb -> wallets().registerPubkey(cb));
        equippedUser = token;
    }

    protected static void verifyPhone() {
        RegisterPhoneNumberResult phone = await(cb -> auth().registerPhoneNumber("+886", "912345678", 300, cb));
        // The OTP is whatever the backend last issued under "otp", so this must directly follow
        // registerPhoneNumber.
        await(cb -> auth().verifyOtp(phone.actionToken, backend.lastCode("otp"), cb));
    }

    /** A transaction SMS code: its action token and the code the phone received. */
    protected static String[] smsCode() {
        GetActionTokenResult sms = await(cb -> wallets().getTransactionSmsCode(0, cb));
        // Index 0 is the action token and index 1 the code, in the order the *Sms calls take them.
        return new String[]{sms.actionToken, backend.lastCode("sms")};
    }

    protected static long newWallet(String currency) {
        CreateWalletResult created = await(cb -> wallets().createWallet(0, currency, 0, "", PIN, new HashMap<>(), cb));
        return created.walletId;
    }

    /** The PIN as a PIN pad enters it. */
    protected static PinSecretImpl secret(String pin) {
        PinSecretImpl secret = new PinSecretImpl();
        // Appended one character at a time, as key presses would arrive.
        for (char c : pin.toCharArray()) {
            secret.append(c);
        }
        return secret;
    }

    protected static <T> T await(Consumer<Callback> call) {
        Object outcome = outcome(call);
        if (outcome instanceof Throwable) {
            // onError answers are Throwables; any of them fails the test with the cause attached.
            throw new AssertionError("call failed: " + outcome, (Throwable) outcome);
        }
        // Unchecked cast: a wrong T surfaces as ClassCastException at the caller.
        return (T) outcome;
    }

    protected static Error awaitError(Consumer<Callback> call) {
        Object outcome = outcome(call);
        if (!(outcome instanceof Error)) {
            // fail throws, so the cast below runs only for an Error.
            fail("expected an error, got " + outcome);
        }
        return (Error) outcome;
    }

    private static Object outcome(Consumer<Callback> call) {
        List<Object> answers = answers(call);
        idleUntil(() -> !answers.isEmpty());
        // idleUntil just returns at its deadline; this assert turns that into a failure.
        assertFalse("no answer in time", answers.isEmpty());
        return answers.get(0);
    }

    /** Starts the call and returns every answer it gives, in order, as they come. */
    protected static List<Object> answers(Consumer<Callback> call) {
        // Copy-on-write, so the callback can add from another thread while idleUntil polls
        // isEmpty.
        List<Object> answers = new CopyOnWriteArrayList<>();
        call.accept(new Callback<Object>() {
            @Override
            public void onResult(Object result) {
                // A null result is stored as a marker string so it still counts as an answer and
                // reads clearly in failure messages.
                answers.add(result == null ? "null result" : result);
            }

            @Override
            public void onError(Throwable error) {
                answers.add(error);
            }
        });
        // Returned before any answer; the list fills only while the main looper is idled, so
        // callers must idle before reading it.
        return answers;
    }

    protected static void idleUntil(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Posted callbacks run only when the paused looper is idled; the 5 ms sleep lets
            // background work progress between polls.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and returns without the final idle.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // Runs anything posted during the last poll, whether the condition held or the 30-second
        // deadline passed.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
