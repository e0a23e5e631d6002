/*
 * Exercises the SDK's sign-in, PIN, recovery-question, phone, referral and push-token calls
 * against a mock web server, checking both the results and what the server recorded. Most tests
 * begin with signInNewUser, passing PIN to start with one already set or null to start without.
 * Calls are driven through await, which yields the success result, or awaitError, whose getCode is
 * compared with the expected error number. PIN checks go through assertPinIs, which probes the
 * server with changePinCode. raw sends plain OkHttp requests to see the server's answer outside
 * the SDK.
 */
package com.syverio.wallet.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

import com.syverio.wallet.service.auth.BackupChallenge;
import com.syverio.wallet.service.auth.PinSecret;
import com.syverio.wallet.service.auth.SignInState;
import com.syverio.wallet.service.auth.SignInStateListener;
import com.syverio.wallet.service.auth.UserState;
import com.syverio.wallet.service.auth.results.ForgotPinCodeResult;
import com.syverio.wallet.service.auth.results.GetRestoreQuestionsResult;
import com.syverio.wallet.service.auth.results.GetUserStateResult;
import com.syverio.wallet.service.auth.results.RegisterPhoneNumberResult;
import com.syverio.wallet.service.auth.results.SetupPinCodeResult;
import com.syverio.wallet.service.impl.PinSecretImpl;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.RecordedRequest;

public class AuthJobsTest extends SdkTestBase {
    /**
     * A second six-digit PIN that differs from PIN, so tests can swap between the two and tell
     * which one the server holds.
     */
    private static final String NEW_PIN = "975310";

    /**
     * Checks the wire format: fixed headers, an API code tied to the app's signing certificate,
     * the user token, and a body that is not plain text.
     */
    @Test
    public void s1_requestsCarrySdkHeadersUserTokenAndEncodedBody() {
        // The package name feeds both the signature set up below and the expected X-API-CODE
        // pattern.
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // An installed app is signed; the API code carries the SHA-1 of its certificate.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg).signatures =
                new Signature[]{new Signature(new byte[]{48, 1, 2})};
        signInNewUser(null);
        RegisterPhoneNumberResult result = await(cb -> auth().registerPhoneNumber("+44", "7700900123", 300, cb));
        RecordedRequest rq = backend.lastRequest();
        assertEquals("/users/phone", rq.getPath());
        assertEquals("SYVERIO-WALLET-SDK", rq.getHeader("User-Agent"));
        assertEquals("1.1.0", rq.getHeader("X-API-VERSION"));
        // X-API-CODE is URL-safe Base64; decoded, it must be a fixed prefix, then the package name
        // with its dots escaped for the regex, then twenty colon-separated upper-case hex pairs
        // (19 "XX:" groups plus a final pair), the 20-byte SHA-1 fingerprint form.
        String apiCode = new String(Base64.getUrlDecoder().decode(rq.getHeader("X-API-CODE")), StandardCharsets.UTF_8);
        assertTrue(apiCode, apiCode.matches("cbo_test-api-code" + pkg.replace(".", "\\.") + "([0-9A-F]{2}:){19}[0-9A-F]{2}"));
        assertTrue(rq.getHeader("X-USER-TOKEN").matches("[A-Za-z0-9]{32}"));
        // The stand-in answered only after AES-decrypting the body with that token.
        assertTrue(rq.getHeader("Content-Type").contains("type=encoded"));
        // clone() reads a copy, so the recorded buffer is not consumed; the body must be non-empty
        // yet must not contain the phone number as plain text.
        String body = rq.getBody().clone().readUtf8();
        assertFalse(body.isEmpty() || body.contains("7700900123"));
        assertTrue(result.actionToken.matches("[A-Za-z0-9]{32}"));
    }

    @Test
    public void a1_signUpWithAndWithoutExtras() {
        // Random UUIDs make every run sign up accounts that have not been seen before.
        String plain = "idp-" + UUID.randomUUID();
        String rich = "idp-" + UUID.randomUUID();
        await(cb -> auth().signUp(plain, "google", cb));
        // The extras map becomes profile fields; signing back in as the plain account then shows
        // realName as null, so the extras belonged only to the other account.
        await(cb -> auth().signUp(rich, "google", Map.of("real_name", "Ada Lovelace", "email", "ada@example.com"), cb));
        await(cb -> auth().signIn(rich, "google", cb));
        assertEquals("Ada Lovelace", me().realName);
        assertEquals("ada@example.com", me().email);
        await(cb -> auth().signIn(plain, "google", cb));
        assertNull(me().realName);
    }

    @Test
    public void a2_signInSetsStateAndTellsListeners() {
        String token = "idp-" + UUID.randomUUID();
        await(cb -> auth().signUp(token, "google", cb));
        List<SignInState> heard = Collections.synchronizedList(new ArrayList<>());
        // heard::add records every state reported; the list is synchronized because listener calls
        // may arrive off the test thread.
        SignInStateListener listener = heard::add;
        auth().addSignInStateListener(listener);
        try {
            await(cb -> auth().signIn(token, "google", cb));
            assertEquals(SignInState.SIGNED_IN, auth().getSignInState());
            assertEquals(SignInState.SIGNED_IN, heard.get(heard.size() - 1));
            // Signing in again with a language option keeps the state SIGNED_IN and updates the
            // profile language.
            await(cb -> auth().signIn(token, "google", Map.of("language", "fr"), cb));
            assertEquals(SignInState.SIGNED_IN, auth().getSignInState());
            assertEquals("fr", me().language);
            // An identity token that was never signed up fails with 10101 and drops the state to
            // SIGNED_OUT.
            assertEquals(10101, awaitError(cb -> auth().signIn("idp-unknown", "google", cb)).getCode());
            assertEquals(SignInState.SIGNED_OUT, auth().getSignInState());
        } finally {
            // Removing the listener in finally stops it from hearing later tests, even when an
            // assertion fails.
            auth().removeSignInStateListener(listener);
        }
    }

    @Test
    public void a3_signOutEndsLocalAndServerSession() throws Exception {
        signInNewUser(null);
        // A signed-in call makes the last recorded request carry the current user token, which is
        // captured before signOut.
        me();
        String userToken = backend.lastRequest().getHeader("X-USER-TOKEN");
        auth().signOut();
        assertEquals(SignInState.SIGNED_OUT, auth().getSignInState());
        // The /logout request is waited for with idleUntil rather than assumed to be done when
        // signOut returns; it must use the same token.
        idleUntil(() -> "/logout".equals(backend.lastRequest().getPath()));
        assertEquals(userToken, backend.lastRequest().getHeader("X-USER-TOKEN"));
        // Replaying the old token directly shows that the server ended the session: status 401
        // with error_code 500 in the body.
        try (Response raw = raw(new Request.Builder().url(backend.url() + "users/me").header("X-USER-TOKEN", userToken))) {
            assertEquals(401, raw.code());
            assertTrue(raw.body().string().contains("\"error_code\":500"));
        }
        // SDK calls made while signed out fail with -2.
        assertEquals(-2, awaitError(cb -> auth().getRestoreQuestions(cb)).getCode());
    }

    @Test
    public void a5_listenersHearEveryStateUntilRemoved() throws Exception {
        // Starting signed out makes this test's own sign-in the first state heard, SIGNED_IN.
        auth().signOut();
        List<SignInState> heard = Collections.synchronizedList(new ArrayList<>());
        SignInStateListener listener = heard::add;
        auth().addSignInStateListener(listener);
        String token = signInNewUser(null);
        // A wallet call with no phone registered fails with 10105 and adds NEED_REGISTER_PHONE as
        // the second state.
        assertEquals(10105, awaitError(cb -> wallets().getSmsCode(0, 0, cb)).getCode());
        idleUntil(() -> heard.size() == 2);
        // An OTP for an unknown action fails with 10106 and adds NEED_VERIFY_OTP as the third
        // state.
        assertEquals(10106, awaitError(cb -> auth().verifyOtp("no-such-action", "000000", cb)).getCode());
        idleUntil(() -> heard.size() == 3);

        // Expiring sessions on the server makes the next call fail with 180, heard as
        // SESSION_EXPIRED.
        backend.expireSessions();
        assertEquals(180, awaitError(cb -> auth().getUserState(cb)).getCode());
        idleUntil(() -> heard.size() == 4);
        assertEquals(SignInState.SESSION_EXPIRED, auth().getSignInState());

        await(cb -> auth().signIn(token, "google", cb));
        // After a new SDK sign-in (the fifth state), a second login with the same token made
        // outside the SDK leaves the SDK's session failing with 186, heard as SESSION_INVALID.
        String body = "{\"token\":\"" + token + "\",\"identity_provider\":\"google\"}";
        try (Response raw = raw(new Request.Builder().url(backend.url() + "login/token")
                .post(RequestBody.create(MediaType.parse("application/json"), body)))) {
            assertEquals(200, raw.code());
        }
        assertEquals(186, awaitError(cb -> auth().getUserState(cb)).getCode());
        idleUntil(() -> heard.size() == 6);
        assertEquals(SignInState.SESSION_INVALID, auth().getSignInState());
        auth().signOut();
        // No idleUntil follows signOut, because its SIGNED_OUT is expected to be in the list
        // already, making seven states in this exact order.
        assertEquals(List.of(SignInState.SIGNED_IN, SignInState.NEED_REGISTER_PHONE, SignInState.NEED_VERIFY_OTP,
                SignInState.SESSION_EXPIRED, SignInState.SIGNED_IN, SignInState.SESSION_INVALID, SignInState.SIGNED_OUT), heard);

        auth().removeSignInStateListener(listener);
        // Once the listener is removed, a further sign-in adds nothing, so the count stays at 7.
        signInNewUser(null);
        assertEquals(7, heard.size());
    }

    @Test
    public void a6_userStateReflectsAccount() {
        // A user with a PIN set still has no questions, SMS verification or biometrics; the
        // defaults are the language en and a referral code of SYV followed by digits.
        signInNewUser(PIN);
        UserState state = me();
        assertTrue(state.setPin);
        assertFalse(state.setSecurityQuestions);
        assertFalse(state.smsVerified);
        assertFalse(state.enableBiometrics);
        assertEquals("en", state.language);
        assertTrue(state.userReferralCode, state.userReferralCode.matches("SYV\\d+"));
    }

    @Test
    public void a7_setupPinCodeAndMistakes() {
        signInNewUser(null);
        // A five-digit PIN fails with -3 in both the String and the PinSecret form.
        assertEquals(-3, awaitError(cb -> auth().setupPinCode("12345", cb)).getCode());
        assertEquals(-3, awaitError(cb -> auth().setupPinCode(secret("12345"), cb)).getCode());
        // answers collects callbacks without waiting, so the second setup is made before the first
        // is waited on and fails with -4; the first still ends in a SetupPinCodeResult.
        List<Object> first = answers(cb -> auth().setupPinCode(PIN, cb));
        assertEquals(-4, awaitError(cb -> auth().setupPinCode(PIN, cb)).getCode());
        idleUntil(() -> !first.isEmpty());
        assertTrue(String.valueOf(first), first.get(0) instanceof SetupPinCodeResult);
        assertTrue(me().setPin);
        auth().signOut();
        // The same call made signed out fails with -2.
        assertEquals(-2, awaitError(cb -> auth().setupPinCode(PIN, cb)).getCode());
    }

    @Test
    public void a8_changePinCodeOnlyNewPinWorks() {
        signInNewUser(PIN);
        // A five-digit new PIN fails with -3.
        assertEquals(-3, awaitError(cb -> auth().changePinCode(PIN, "12345", cb)).getCode());
        await(cb -> auth().changePinCode(secret(PIN), secret(NEW_PIN), cb));
        // After the change to NEW_PIN, the old PIN given as current fails with 10003; changing
        // back then makes NEW_PIN the stale one.
        assertEquals(10003, awaitError(cb -> auth().changePinCode(PIN, NEW_PIN, cb)).getCode());
        await(cb -> auth().changePinCode(NEW_PIN, PIN, cb));
        assertEquals(10003, awaitError(cb -> auth().changePinCode(NEW_PIN, PIN, cb)).getCode());
    }

    @Test
    public void a9_setupBackupChallengeBothForms() {
        signInNewUser(PIN);
        assertFalse(me().setSecurityQuestions);
        BackupChallenge[] q = questions();
        await(cb -> auth().setupBackupChallenge(PIN, q[0], q[1], q[2], cb));
        assertTrue(me().setSecurityQuestions);
        // Editing question one and setting up again through the PinSecret form replaces the stored
        // questions, as getRestoreQuestions then shows.
        q[0].question = "First school?";
        await(cb -> auth().setupBackupChallenge(secret(PIN), q[0], q[1], q[2], cb));
        GetRestoreQuestionsResult asked = await(cb -> auth().getRestoreQuestions(cb));
        assertEquals("First school?", asked.question1);
    }

    @Test
    public void a10_getRestoreQuestionsInOrder() {
        BackupChallenge[] q = signInWithQuestions();
        GetRestoreQuestionsResult asked = await(cb -> auth().getRestoreQuestions(cb));
        assertEquals(List.of(q[0].question, q[1].question, q[2].question), List.of(asked.question1, asked.question2, asked.question3));
    }

    @Test
    public void a11_verifyRestoreQuestionsAndWrongAnswer() {
        BackupChallenge[] q = signInWithQuestions();
        await(cb -> auth().verifyRestoreQuestions(q[0], q[1], q[2], cb));
        // A single wrong answer out of three is enough to fail with 10108.
        q[2].answer = "Wrong";
        assertEquals(10108, awaitError(cb -> auth().verifyRestoreQuestions(q[0], q[1], q[2], cb)).getCode());
    }

    @Test
    public void a12_restorePinCodeWithAnswers() {
        BackupChallenge[] q = signInWithQuestions();
        // The correct answers let restorePinCode set a PIN without the old one; both forms are
        // tried, swapping the PIN each way.
        await(cb -> auth().restorePinCode(NEW_PIN, q[0], q[1], q[2], cb));
        assertPinIs(NEW_PIN, PIN);
        await(cb -> auth().restorePinCode(secret(PIN), q[0], q[1], q[2], cb));
        assertPinIs(PIN, NEW_PIN);
    }

    @Test
    public void a13_forgotPinCodeGivesHandle() {
        signInNewUser(PIN);
        ForgotPinCodeResult first = await(cb -> auth().forgotPinCode(cb));
        ForgotPinCodeResult second = await(cb -> auth().forgotPinCode(cb));
        assertTrue(first.handleNum > 0);
        // Each forgotPinCode call returns a handle one higher than the call before.
        assertEquals(first.handleNum + 1, second.handleNum);
    }

    @Test
    public void a14_verifyRecoveryCode() {
        signInNewUser(PIN);
        await(cb -> auth().forgotPinCode(cb));
        // lastCode reads the recovery code the server issued; appending one character makes it
        // wrong and the call fails with 10110.
        String code = backend.lastCode("recovery");
        assertEquals(10110, awaitError(cb -> auth().verifyRecoveryCode(code + "X", cb)).getCode());
        await(cb -> auth().verifyRecoveryCode(code, cb));
    }

    @Test
    public void a15_recoverPinCodeWithRecoveryCode() {
        signInNewUser(PIN);
        await(cb -> auth().forgotPinCode(cb));
        // The recovery code takes the place of the old PIN; a fresh code is requested before the
        // second recovery.
        await(cb -> auth().recoverPinCode(NEW_PIN, backend.lastCode("recovery"), cb));
        assertPinIs(NEW_PIN, PIN);
        await(cb -> auth().forgotPinCode(cb));
        await(cb -> auth().recoverPinCode(secret(PIN), backend.lastCode("recovery"), cb));
        assertPinIs(PIN, NEW_PIN);
    }

    @Test
    public void a16_registerPhoneNumberGivesActionToken() {
        signInNewUser(null);
        RegisterPhoneNumberResult first = await(cb -> auth().registerPhoneNumber("+886", "912345678", 300, cb));
        RegisterPhoneNumberResult second = await(cb -> auth().registerPhoneNumber("+886", "912345678", 300, cb));
        assertTrue(first.actionToken.matches("[A-Za-z0-9]{32}"));
        // Each registration issues a different action token, and the phone stays unset until the
        // OTP is verified.
        assertFalse(first.actionToken.equals(second.actionToken));
        assertNull(me().phone);
    }

    @Test
    public void a17_verifyOtpRegistersPhoneAndWrongCodeRefused() {
        signInNewUser(null);
        RegisterPhoneNumberResult reg = await(cb -> auth().registerPhoneNumber("+886", "912345678", 300, cb));
        String code = backend.lastCode("otp");
        // The wrong code always differs from the real one: for example 111111 when the real code
        // is 000000, and 000000 otherwise.
        String wrong = code.equals("000000") ? "111111" : "000000";
        assertEquals(10106, awaitError(cb -> auth().verifyOtp(reg.actionToken, wrong, cb)).getCode());
        await(cb -> auth().verifyOtp(reg.actionToken, code, cb));
        UserState state = me();
        assertTrue(state.smsVerified);
        // Verifying the OTP saves the country code and number exactly as they were registered.
        assertEquals("+886", state.countryCode);
        assertEquals("912345678", state.phone);
    }

    @Test
    public void a18_registerReferralCodeLinksIt() {
        signInNewUser(null);
        // The first user's referral code is then linked to a second new user.
        String referrer = me().userReferralCode;
        signInNewUser(null);
        await(cb -> auth().registerReferralCode(referrer, cb));
        assertEquals(referrer, me().linkUserReferralCode);
    }

    @Test
    public void a19_setPushDeviceToken() {
        signInNewUser(null);
        await(cb -> auth().setPushDeviceToken("fcm-device-token-1", cb));
        assertEquals("/users/pushtoken", backend.lastRequest().getPath());
    }

    @Test
    public void a20_pinSecretEntryAndNullSecret() {
        signInNewUser(null);
        PinSecret entry = new PinSecretImpl();
        // Typing 99, clearing, then typing PIN plus an extra 7 and deleting the last character
        // leaves exactly the six digits of PIN.
        for (char c : "99".toCharArray()) {
            entry.append(c);
        }
        entry.clear();
        for (char c : (PIN + "7").toCharArray()) {
            entry.append(c);
        }
        entry.deleteLast();
        assertEquals(6, entry.length());
        await(cb -> auth().setupPinCode(entry, cb));
        assertPinIs(PIN, NEW_PIN);
        // A null PinSecret fails with -5, distinct from the -3 given for a PIN of the wrong
        // length.
        assertEquals(-5, awaitError(cb -> auth().setupPinCode((PinSecret) null, cb)).getCode());
    }

    /**
     * Fetches the user state from the server each time, so tests call it again after every change
     * rather than reusing an earlier result.
     */
    private static UserState me() {
        GetUserStateResult result = await(cb -> auth().getUserState(cb));
        return result.userState;
    }

    /**
     * Three fixed question and answer pairs, built as new objects on every call so tests can edit
     * them freely.
     */
    private static BackupChallenge[] questions() {
        String[][] qa = {{"Pet's name?", "Rex"}, {"Mother's city?", "Porto"}, {"First car?", "Beetle"}};
        BackupChallenge[] out = new BackupChallenge[3];
        for (int i = 0; i < 3; i++) {
            out[i] = new BackupChallenge();
            out[i].question = qa[i][0];
            out[i].answer = qa[i][1];
        }
        return out;
    }

    /**
     * A new user with PIN and the three questions from questions() already set up.
     */
    private static BackupChallenge[] signInWithQuestions() {
        signInNewUser(PIN);
        BackupChallenge[] q = questions();
        await(cb -> auth().setupBackupChallenge(PIN, q[0], q[1], q[2], cb));
        return q;
    }

    /** The server takes pin (changing it to itself) and refuses other. */
    private static void assertPinIs(String pin, String other) {
        // Both probes change the PIN to itself, so the check leaves the server's PIN as it found
        // it.
        assertEquals(10003, awaitError(cb -> auth().changePinCode(other, other, cb)).getCode());
        await(cb -> auth().changePinCode(pin, pin, cb));
    }

    private static Response raw(Request.Builder request) throws Exception {
        // A new OkHttpClient sends no SDK headers or encoding of its own; only X-API-VERSION is
        // added, the same value s1 expects.
        return new OkHttpClient().newCall(request.header("X-API-VERSION", "1.1.0").build()).execute();
    }
}
