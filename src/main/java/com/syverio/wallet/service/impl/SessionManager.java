/*
 * Keeps the wallet user's session (user id, user token, k2appPub and PIN token) in memory and in
 * Prefs, and implements the Auth operations as calls on the AuthApi Retrofit interface. One
 * instance is created lazily, and its constructor derives the starting SignInState from whether
 * the stored strings are present. Each public operation validates its input and the session,
 * encrypts PINs and security answers through CryptoHelper, enqueues a request and reports through
 * the caller's Callback. Sign-in state changes go through updateSignInState, which notifies the
 * registered listeners. PIN setup is serialized through RequestGate, which clearSession also
 * releases.
 */
package com.syverio.wallet.service.impl;

import android.util.Pair;

import com.syverio.wallet.service.WalletSdk;
import com.syverio.wallet.service.rest.AuthApi;
import com.syverio.wallet.service.rest.ChangePinRequest;
import com.syverio.wallet.service.rest.ChangePinResponse;
import com.syverio.wallet.service.rest.ForgotPinRequest;
import com.syverio.wallet.service.rest.ForgotPinResponse;
import com.syverio.wallet.service.rest.LoginTokenRequest;
import com.syverio.wallet.service.rest.LoginTokenResponse;
import com.syverio.wallet.service.rest.PhoneVerificationRequest;
import com.syverio.wallet.service.rest.PhoneVerificationResponse;
import com.syverio.wallet.service.rest.PinCredentials;
import com.syverio.wallet.service.rest.PinQuestionsRequest;
import com.syverio.wallet.service.rest.PinQuestionsResponse;
import com.syverio.wallet.service.rest.PushTokenRequest;
import com.syverio.wallet.service.rest.PushTokenResponse;
import com.syverio.wallet.service.rest.RegisterWithTokenRequest;
import com.syverio.wallet.service.rest.RegisterWithTokenResponse;
import com.syverio.wallet.service.rest.RestorePinRequest;
import com.syverio.wallet.service.rest.RestorePinResponse;
import com.syverio.wallet.service.rest.RestoreQuestionsResponse;
import com.syverio.wallet.service.rest.SetPinRequest;
import com.syverio.wallet.service.rest.SetPinResponse;
import com.syverio.wallet.service.rest.StartPinRecoveryRequest;
import com.syverio.wallet.service.rest.StartPinRecoveryResponse;
import com.syverio.wallet.service.rest.SubmitReferralCodeRequest;
import com.syverio.wallet.service.rest.SubmitReferralCodeResponse;
import com.syverio.wallet.service.rest.UpdateSecurityQuestionsRequest;
import com.syverio.wallet.service.rest.UpdateSecurityQuestionsResponse;
import com.syverio.wallet.service.rest.UserProfileResponse;
import com.syverio.wallet.service.rest.VerifyOtpRequest;
import com.syverio.wallet.service.rest.VerifyOtpResponse;
import com.syverio.wallet.service.rest.VerifyPinRecoveryRequest;
import com.syverio.wallet.service.rest.VerifyPinRecoveryResponse;
import com.syverio.wallet.service.impl.util.CallbackHelper;
import com.syverio.wallet.service.impl.util.CryptoHelper;
import com.syverio.wallet.service.impl.util.Logger;
import com.syverio.wallet.service.impl.util.TokenGenerator;
import com.syverio.wallet.service.api.Callback;
import com.syverio.wallet.service.auth.Auth;
import com.syverio.wallet.service.auth.BackupChallenge;
import com.syverio.wallet.service.auth.PinSecret;
import com.syverio.wallet.service.auth.SignInState;
import com.syverio.wallet.service.auth.SignInStateListener;
import com.syverio.wallet.service.auth.UserState;
import com.syverio.wallet.service.auth.results.ChangePinCodeResult;
import com.syverio.wallet.service.auth.results.ForgotPinCodeResult;
import com.syverio.wallet.service.auth.results.GetRestoreQuestionsResult;
import com.syverio.wallet.service.auth.results.GetUserStateResult;
import com.syverio.wallet.service.auth.results.RecoverPinCodeResult;
import com.syverio.wallet.service.auth.results.RegisterPhoneNumberResult;
import com.syverio.wallet.service.auth.results.RegisterRreferralCodeResult;
import com.syverio.wallet.service.auth.results.RestorePinCodeResult;
import com.syverio.wallet.service.auth.results.SetPushDeviceTokenResult;
import com.syverio.wallet.service.auth.results.SetupBackupChallengeResult;
import com.syverio.wallet.service.auth.results.SetupPinCodeResult;
import com.syverio.wallet.service.auth.results.SignInResult;
import com.syverio.wallet.service.auth.results.SignUpResult;
import com.syverio.wallet.service.auth.results.VerifyOtpResult;
import com.syverio.wallet.service.auth.results.VerifyRecoveryCodeResult;
import com.syverio.wallet.service.auth.results.VerifyRestoreQuestionsResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Singleton Auth implementation. Most callers reach it through getInstance, and every encrypting
 * method reads k2appPub and the PIN token from this same instance.
 */
public final class SessionManager extends Auth {

    /**
     * Created at most once by initInstance; getInstance fills it on first use with the SDK's
     * secure store.
     */
    private static SessionManager instance;
    /**
     * Backing store for the four session values; every write to the matching fields is mirrored
     * here so that a new instance reloads them.
     */
    private final Prefs preferences;
    private String userToken;
    private String k2appPub;
    private long userId;
    /**
     * Sent in encrypted form with PIN setup and backup-challenge setup, and replaced by the
     * server's value after a successful PIN setup.
     */
    private String pinToken;
    /**
     * Number of leading characters of a secure token that form its id; decryptSecureToken decrypts
     * the rest as ciphertext.
     */
    private final int tokenPrefixLength = 32;
    /**
     * Passed unchanged to TokenGenerator.generate along with the token id and timestamp when the
     * decryption key string is derived.
     */
    private final int timeWindow = 30;
    /**
     * The three secureToken fields start empty, are filled together by restoreSecureToken and are
     * reset together by clearSecureToken.
     */
    private String secureTokenId = "";
    private byte[] secureTokenKey = new byte[0];
    private long secureTokenTime = 0;
    /**
     * The id of the last request that the server answered with one.
     */
    private String lastRequestId;
    /**
     * Current state reported by getSignInState; updateSignInState changes it, while
     * needRegisterPhone and needVerifyOtp only notify and leave it as it is.
     */
    private SignInState signInState;
    /**
     * A HashSet, so adding the same listener twice registers it once, and the order of
     * notification is not defined.
     */
    private Set<SignInStateListener> signInStateListeners = new HashSet<>();
    /**
     * Built on first use by getApi, not in the constructor.
     */
    private AuthApi apiService;

    /**
     * Package-private so that initInstance, or code in this package, can supply the Prefs.
     */
    SessionManager(Prefs prefs) {
        preferences = prefs;
        userId = preferences.getLong("user_id", 0L);
        userToken = preferences.getString("user_token", "");
        k2appPub = preferences.getString("k2app_pub", "");
        pinToken = preferences.getString("pin_token", "");

        // The session counts as signed in only when userToken, k2appPub and pinToken are all
        // non-empty; userId is not checked, so a stored id of 0 with all three strings present
        // still starts SIGNED_IN.
        if (userToken.isEmpty() || k2appPub.isEmpty() || pinToken.isEmpty()) {
            signInState = SignInState.SIGNED_OUT;
        } else {
            signInState = SignInState.SIGNED_IN;
        }
    }

    /**
     * Lazily creates the singleton on first call, with SecureStoreImpl as the Prefs; later calls
     * return the same object.
     */
    public static SessionManager getInstance() {
        if (instance == null) {
            initInstance(SecureStoreImpl.getInstance(WalletSdk.getContext()));
        }
        return instance;
    }

    /**
     * Sets the four session fields and persists each under the same keys the constructor reads. It
     * does not touch signInState, so callers update it separately.
     */
    private void saveSession(long userId, String userToken, String k2appPub, String pinToken) {
        this.userId = userId;
        this.userToken = userToken;
        this.k2appPub = k2appPub;
        this.pinToken = pinToken;

        preferences.putLong("user_id", userId);
        preferences.putString("user_token", userToken);
        preferences.putString("k2app_pub", k2appPub);
        preferences.putString("pin_token", pinToken);
    }

    /**
     * Keeps the existing instance if there is one, so a second call with different Prefs has no
     * effect.
     */
    static void initInstance(Prefs prefs) {
        if (instance == null) {
            instance = new SessionManager(prefs);
        }
    }

    /**
     * Central state transition: it logs, ignores a repeat of the current state, and otherwise
     * stores the new state and notifies every listener.
     */
    private void updateSignInState(SignInState newState) {
        Logger.debug("Auth", "updateState: " + signInState + " -> " + newState);
        if (signInState == newState) {
            return;
        }
        // A signed-out session is never moved to SESSION_EXPIRED or SESSION_INVALID. For example,
        // expireSession after signOut leaves the state SIGNED_OUT and sends no notification.
        if (signInState == SignInState.SIGNED_OUT && (newState == SignInState.SESSION_EXPIRED || newState == SignInState.SESSION_INVALID)) {
            // do nothing
        } else {
            signInState = newState;
            notifyListeners(signInState);
        }
    }

    /**
     * Validates in a fixed order: first the PIN format, then that the session is signed in, then
     * that no PIN setup is already in flight. Only the first failing check delivers its error.
     */
    private void doSetupPinCode(String pin, Callback<SetupPinCodeResult> callback) {
        if (!checkPinFormat(callback, pin)) {
            return;
        }
        if (!checkSessionActive(callback)) {
            return;
        }
        // checkPinSet tests RequestGate, so this rejects a second setup while the first request
        // still holds the gate, reporting CONCURRENT_EXECUTION.
        if (!checkPinSet(callback)) {
            return;
        }

        String k2appPub = getInstance().getK2appPub();
        // encryptPin returns a pair whose first value goes to pinHash and second to otKey; the
        // current pinToken is encrypted with the same k2appPub.
        Pair<String, String> pinKey = CryptoHelper.encryptPin(pin, k2appPub);
        String tokenHash = CryptoHelper.encryptPinToken(k2appPub, SessionManager.getInstance().getPinToken());
        SetPinRequest req = new SetPinRequest();
        req.pin = new PinCredentials();
        req.pin.pinHash = pinKey.first;
        req.pin.otKey = pinKey.second;
        req.pin.token = tokenHash;

        // The gate is taken only after every check has passed, so an early return never leaves it
        // held.
        RequestGate.acquire();
        getApi().setPin(req).enqueue(new ApiCallback<SetPinResponse, SetupPinCodeResult>(callback) {
            @Override
            protected void onSuccess(SetPinResponse response) {
                // Replaces the stored PIN token with the server's; setPinToken ignores a null or
                // empty value and keeps the old token.
                SessionManager.getInstance().setPinToken(response.pinToken);
                if (callback != null) {
                    callback.onResult(new SetupPinCodeResult());
                }
            }

            // Releases the gate before delegating to ApiCallback, so a network failure does not
            // block later PIN setups.
            @Override
            public void onFailure(Call<SetPinResponse> call, Throwable t) {
                RequestGate.release();
                super.onFailure(call, t);
            }

            // Also releases on every HTTP response, whatever its status, before ApiCallback
            // handles it.
            @Override
            public void onResponse(Call<SetPinResponse> call, Response<SetPinResponse> response) {
                RequestGate.release();
                super.onResponse(call, response);
            }
        });
    }

    /**
     * Sends the PIN credentials together with three questions and their encrypted answers. Unlike
     * PIN setup, it checks neither the session state nor RequestGate.
     */
    private void doSetupBackupChallenge(String pin, BackupChallenge challenge1, BackupChallenge challenge2, BackupChallenge challenge3, Callback<SetupBackupChallengeResult> callback) {
        if (!checkPinFormat(callback, pin)) {
            return;
        }
        // Null challenges are reported by throwing NullPointerException, not through the callback,
        // and this happens after an invalid PIN has already been reported through it.
        if (challenge1 == null || challenge2 == null || challenge3 == null) {
            Logger.warn("Auth", "Invalid BackupChallenge");
            throw new NullPointerException("Null BackupChallenges");
        }

        String k2appPub = getInstance().getK2appPub();
        Pair<String, String> pinKey = CryptoHelper.encryptPin(pin, k2appPub);
        String tokenHash = CryptoHelper.encryptPinToken(k2appPub, SessionManager.getInstance().getPinToken());

        UpdateSecurityQuestionsRequest req = new UpdateSecurityQuestionsRequest();
        req.pin = new PinCredentials();
        req.pin.pinHash = pinKey.first;
        req.pin.otKey = pinKey.second;
        req.pin.token = tokenHash;

        // Questions travel in plain text, while each answer is encrypted with its position (1, 2
        // or 3), so the answers stay paired with their question by index.
        req.questions = new String[]{challenge1.question, challenge2.question, challenge3.question};

        String encAnswer1 = CryptoHelper.encryptAnswer(challenge1.answer, 1);
        String encAnswer2 = CryptoHelper.encryptAnswer(challenge2.answer, 2);
        String encAnswer3 = CryptoHelper.encryptAnswer(challenge3.answer, 3);
        req.answers = new String[]{encAnswer1, encAnswer2, encAnswer3};

        getApi().updateSecurityQuestions(req).enqueue(new ApiCallback<UpdateSecurityQuestionsResponse, SetupBackupChallengeResult>(callback) {
            @Override
            protected void onSuccess(UpdateSecurityQuestionsResponse response) {
                if (callback != null) {
                    callback.onResult(new SetupBackupChallengeResult());
                }
            }
        });
    }

    /**
     * If the old PIN fails the format check, the new PIN is not checked, so the callback gets at
     * most one INVALID_PIN error.
     */
    private void doChangePinCode(String oldPin, String newPin, Callback<ChangePinCodeResult> callback) {
        if (!checkPinFormat(callback, oldPin) || !checkPinFormat(callback, newPin)) {
            return;
        }
        if (!checkSessionActive(callback)) {
            return;
        }

        // The nested pair carries two hashes and a key: first.first becomes pinHash, first.second
        // becomes extraPinhash and second becomes otKey. No PIN token is sent with this request.
        Pair<Pair<String, String>, String> pinKey = CryptoHelper.encryptPinChange(newPin, oldPin, getK2appPub());

        ChangePinRequest request = new ChangePinRequest();
        request.pin = new ChangePinRequest.ExtendedPinCredentials();
        request.pin.pinHash = pinKey.first.first;
        request.pin.extraPinhash = pinKey.first.second;
        request.pin.otKey = pinKey.second;
        getApi().changePin(request).enqueue(new ApiCallback<ChangePinResponse, ChangePinCodeResult>(callback) {
            @Override
            protected void onSuccess(ChangePinResponse response) {
                if (callback != null) {
                    callback.onResult(new ChangePinCodeResult());
                }
            }
        });
    }

    /**
     * Splits the token at tokenPrefixLength. For a 40-character token, characters 0 to 31 are
     * upper-cased into the id, and characters 32 to 39 are decrypted with a key derived from that
     * id and the timestamp.
     */
    private Pair<String, byte[]> decryptSecureToken(String secureToken, long timestamp) {
        try {
            String secureTokenId = secureToken.substring(0, tokenPrefixLength).toUpperCase();
            String s = TokenGenerator.generate(secureTokenId, timestamp, timeWindow);
            byte[] decryptedKey = CryptoHelper.decrypt(CryptoHelper.decodeKey(s), secureToken.substring(tokenPrefixLength));
            return Pair.create(secureTokenId, decryptedKey);
        } catch (Throwable e) {
            Logger.error("Auth", "decryptSecureToken failed of time (" + timestamp + ")", e);
            return null;
        }
    }

    /**
     * Called synchronously on the current thread; null entries in the set are skipped.
     */
    private void notifyListeners(final SignInState state) {
        for (SignInStateListener l : signInStateListeners) {
            if (l != null) {
                Logger.debug("Auth", "notify: " + l + " -> " + state);
                l.onSignInStateChanged(state);
            }
        }
    }

    /**
     * Checks run in this order: PIN format through the callback, null challenges by throwing, then
     * the session through the callback. The request carries a new PIN hash plus the three
     * questions and encrypted answers, but no PIN token.
     */
    private void doRestorePinCode(String pin, BackupChallenge challenge1, BackupChallenge challenge2, BackupChallenge challenge3, Callback<RestorePinCodeResult> callback) {
        if (!checkPinFormat(callback, pin)) {
            return;
        }
        if (challenge1 == null || challenge2 == null || challenge3 == null) {
            Logger.warn("Auth", "Invalid BackupChallenge");
            throw new NullPointerException("Null BackupChallenges");
        }
        if (!checkSessionActive(callback)) {
            return;
        }

        // Uses the same pinHash/otKey pair shape as PIN setup.
        Pair<String, String> pinKey = CryptoHelper.encryptPin(pin, getK2appPub());

        PinQuestionsRequest req = new PinQuestionsRequest();

        req.pin = new PinCredentials();
        req.pin.pinHash = pinKey.first;
        req.pin.otKey = pinKey.second;

        req.questions = new String[]{challenge1.question, challenge2.question, challenge3.question};

        String answer = CryptoHelper.encryptAnswer(challenge1.answer, 1);
        String answer2 = CryptoHelper.encryptAnswer(challenge2.answer, 2);
        String answer3 = CryptoHelper.encryptAnswer(challenge3.answer, 3);

        req.answers = new String[]{answer, answer2, answer3};
        getApi().restorePinWithQuestions(req).enqueue(new ApiCallback<PinQuestionsResponse, RestorePinCodeResult>(callback) {
            @Override
            protected void onSuccess(PinQuestionsResponse response) {
                if (callback != null) {
                    callback.onResult(new RestorePinCodeResult());
                }
            }
        });
    }

    /**
     * The recovery code is sent exactly as given and is not validated here; only the new PIN
     * format and the session are checked.
     */
    private void doRecoverPinCode(String newPin, String recoveryCode, Callback<RecoverPinCodeResult> callback) {
        if (!checkPinFormat(callback, newPin)) {
            return;
        }
        if (!checkSessionActive(callback)) {
            return;
        }

        Pair<String, String> pinKey = CryptoHelper.encryptPin(newPin, getK2appPub());

        StartPinRecoveryRequest req = new StartPinRecoveryRequest();

        req.code = recoveryCode;

        req.pin = new PinCredentials();
        req.pin.pinHash = pinKey.first;
        req.pin.otKey = pinKey.second;
        getApi().startPinRecovery(req).enqueue(new ApiCallback<StartPinRecoveryResponse, RecoverPinCodeResult>(callback) {
            @Override
            protected void onSuccess(StartPinRecoveryResponse response) {
                if (callback != null) {
                    callback.onResult(new RecoverPinCodeResult());
                }
            }
        });
    }

    /**
     * Creates the Retrofit proxy once and reuses it for every later request.
     */
    private AuthApi getApi() {
        if (apiService == null) {
            apiService = RetrofitProvider.getRetrofit().create(AuthApi.class);
        }
        return apiService;
    }

    /**
     * Blanks all four session values in memory and in Prefs, empties the secure token and releases
     * RequestGate, so a PIN setup that was in flight cannot keep the gate held after sign-out.
     * signInState is left to the caller.
     */
    private void clearSession() {
        saveSession(0, "", "", "");
        clearSecureToken();
        clearPinToken();
        RequestGate.release();
    }

    /**
     * clearSession leaves signInState untouched, so the check below still sees the state from
     * before the clear. Only a SIGNED_IN session is reported as SESSION_INVALID; from any other
     * state the data is cleared without a notification.
     */
    private void invalidateSession() {
        clearSession();
        if (getSignInState() == SignInState.SIGNED_IN) {
            updateSignInState(SignInState.SESSION_INVALID);
        }
    }

    /**
     * Notifies listeners without storing the state, so getSignInState keeps returning the previous
     * value.
     */
    private void needRegisterPhone() {
        notifyListeners(SignInState.NEED_REGISTER_PHONE);
    }

    private void needVerifyOtp() {
        notifyListeners(SignInState.NEED_VERIFY_OTP);
    }

    /**
     * Goes through updateSignInState, so it is ignored while SIGNED_OUT, and the session data is
     * kept, unlike with invalidateSession.
     */
    private void expireSession() {
        updateSignInState(SignInState.SESSION_EXPIRED);
    }

    /**
     * Null or empty tokens are ignored, so clearing the token has to go through clearPinToken.
     */
    void setPinToken(String pinToken) {
        if (pinToken != null && !pinToken.isEmpty()) {
            this.pinToken = pinToken;
            preferences.putString("pin_token", pinToken);
        }
    }

    /**
     * Any state other than SIGNED_IN, including SESSION_EXPIRED, fails with NOT_SIGNED_IN.
     */
    boolean checkSessionActive(Callback callback) {
        if (getSignInState() != SignInState.SIGNED_IN) {
            CallbackHelper.deliverError(callback, ErrorCodes.NOT_SIGNED_IN);
            return false;
        }
        return true;
    }

    /**
     * Only null and length are checked. "12345" fails with INVALID_PIN, while "123456" or any
     * longer string passes, whatever its characters.
     */
    boolean checkPinFormat(Callback callback, String pin) {
        if (pin == null || pin.length() < 6) {
            CallbackHelper.deliverError(callback, ErrorCodes.INVALID_PIN);
            return false;
        }
        return true;
    }

    /**
     * On success, stores the id, key and timestamp together. On failure, it keeps whatever secure
     * token was stored before and returns false.
     */
    boolean restoreSecureToken(String secureToken, long timestamp) {
        // the token is decrypted against the time it was issued at
        Pair<String, byte[]> tokenIdKey = decryptSecureToken(secureToken, timestamp);
        if (tokenIdKey == null) {
            Logger.error("Auth", "decryptSecureToken failed of time");
            return false;
        }
        secureTokenId = tokenIdKey.first;
        secureTokenKey = tokenIdKey.second;
        secureTokenTime = timestamp;
        return true;
    }

    @Override
    public void addSignInStateListener(SignInStateListener signInStateListener) {
        signInStateListeners.add(signInStateListener);
    }

    void clearPinToken() {
        pinToken = "";
        preferences.putString("pin_token", "");
    }

    /**
     * Despite its name, this checks only whether RequestGate is locked, meaning another PIN setup
     * is still in flight.
     */
    boolean checkPinSet(Callback callback) {
        if (RequestGate.isLocked()) {
            CallbackHelper.deliverError(callback, ErrorCodes.CONCURRENT_EXECUTION);
            return false;
        }
        return true;
    }

    void clearSecureToken() {
        secureTokenId = "";
        secureTokenKey = new byte[0];
        secureTokenTime = 0;
    }

    /**
     * Both PinSecret arguments are cast to PinSecretImpl, so any other PinSecret implementation
     * throws ClassCastException before any request is made.
     */
    @Override
    public void changePinCode(PinSecret oldPin, PinSecret newPin, Callback<ChangePinCodeResult> callback) {
        String plainOldPin = PinHelper.resolvePin((PinSecretImpl) oldPin, callback);
        String plainNewPin = PinHelper.resolvePin((PinSecretImpl) newPin, callback);
        doChangePinCode(plainOldPin, plainNewPin, callback);
    }

    @Override
    public void changePinCode(String oldPin, String newPin, Callback<ChangePinCodeResult> callback) {
        // The plain-string overloads call verifySession before the shared path. The PinSecret
        // overloads call resolvePin instead.
        PinHelper.verifySession();
        doChangePinCode(oldPin, newPin, callback);
    }

    /**
     * These package-private getters return the in-memory session values, which the constructor and
     * saveSession keep in step with Prefs.
     */
    long getUserId() {
        return userId;
    }

    String getUserToken() {
        return userToken;
    }

    String getK2appPub() {
        return k2appPub;
    }

    /**
     * Needs an active session; the request has no fields, and the server's handleNo is returned as
     * handleNum.
     */
    @Override
    public void forgotPinCode(Callback<ForgotPinCodeResult> callback) {
        if (!checkSessionActive(callback)) {
            return;
        }
        ForgotPinRequest request = new ForgotPinRequest();
        getApi().forgotPin(request).enqueue(new ApiCallback<ForgotPinResponse, ForgotPinCodeResult>(callback) {
            @Override
            protected void onSuccess(ForgotPinResponse response) {
                if (callback != null) {
                    ForgotPinCodeResult result = new ForgotPinCodeResult();
                    result.handleNum = response.handleNo;
                    callback.onResult(result);
                }
            }
        });
    }

    String getPinToken() {
        return pinToken;
    }

    /**
     * Overwritten on every call, so only the most recent id is kept.
     */
    void storeRequestId(String requestId) {
        lastRequestId = requestId;
    }

    /**
     * Needs an active session; returns the stored security questions so the user can answer them
     * for verifyRestoreQuestions.
     */
    @Override
    public void getRestoreQuestions(final Callback<GetRestoreQuestionsResult> callback) {
        if (!checkSessionActive(callback)) {
            return;
        }
        getApi().getRestoreQuestions().enqueue(new ApiCallback<RestoreQuestionsResponse, GetRestoreQuestionsResult>(callback) {
            @Override
            protected void onSuccess(RestoreQuestionsResponse restoreQuestionsResponse) {
                GetRestoreQuestionsResult result = new GetRestoreQuestionsResult();
                if (restoreQuestionsResponse.questions != null) {
                    // A count other than three is only logged. Extra questions are dropped and
                    // missing ones leave the later result fields unset; for example, two questions
                    // fill question1 and question2 only.
                    if (restoreQuestionsResponse.questions.length != 3) {
                        Logger.warn("Auth", "Security questions count unmatched: " + restoreQuestionsResponse.questions.length);
                    }
                    for (int i = 0; i < restoreQuestionsResponse.questions.length; ++i) {

                        if (i == 0) {
                            result.question1 = restoreQuestionsResponse.questions[i];
                        } else if (i == 1) {
                            result.question2 = restoreQuestionsResponse.questions[i];
                        } else if (i == 2) {
                            result.question3 = restoreQuestionsResponse.questions[i];
                        }
                    }
                }
                callback.onResult(result);
            }
        });
    }

    @Override
    public SignInState getSignInState() {
        return signInState;
    }

    /**
     * Unlike most operations here, this sends the profile request without a local session check,
     * and leaves the outcome of an unauthenticated call to the server and ApiCallback.
     */
    @Override
    public void getUserState(Callback<GetUserStateResult> callback) {
        getApi().getMe().enqueue(new ApiCallback<UserProfileResponse, GetUserStateResult>(callback) {
            @Override
            protected void onSuccess(UserProfileResponse userProfileResponse) {
                GetUserStateResult result = new GetUserStateResult();
                result.userState = new UserState();
                result.userState.enableBiometrics = userProfileResponse.enableBiometrics;
                result.userState.skipSmsVerify = userProfileResponse.skipSmsVerify;
                result.userState.accountSkipSmsVerify = userProfileResponse.accountSkipSmsVerify;
                result.userState.smsVerified = userProfileResponse.smsVerified;
                result.userState.setPin = userProfileResponse.setPin;
                result.userState.setSecurityQuestions = userProfileResponse.setSecurityQuestions;
                result.userState.realName = userProfileResponse.realName;
                result.userState.email = userProfileResponse.email;
                result.userState.language = userProfileResponse.language;
                result.userState.enableWalletconnect = userProfileResponse.enableWalletconnect;
                result.userState.countryCode = userProfileResponse.countryCode;
                result.userState.phone = userProfileResponse.phone;
                result.userState.userReferralCode = userProfileResponse.userReferralCode;
                result.userState.linkUserReferralCode = userProfileResponse.linkUserReferralCode;
                // The profile field lqak is exposed on UserState as liquidKey; every other field
                // keeps its name.
                result.userState.liquidKey = userProfileResponse.lqak;
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    String getSecureTokenId() {
        return secureTokenId;
    }

    byte[] getSecureTokenKey() {
        return secureTokenKey;
    }

    /**
     * The four async variants post the transition through CallbackHelper.post instead of running
     * it on the calling thread, so listeners are not notified from inside the caller's stack.
     */
    void expireSessionAsync() {
        CallbackHelper.post(this::expireSession);
    }

    void needVerifyOtpAsync() {
        CallbackHelper.post(this::needVerifyOtp);
    }

    void needRegisterPhoneAsync() {
        CallbackHelper.post(this::needRegisterPhone);
    }

    void invalidateSessionAsync() {
        CallbackHelper.post(this::invalidateSession);
    }

    @Override
    public void recoverPinCode(PinSecret newPin,
                               String recoveryCode,
                               Callback<RecoverPinCodeResult> callback) {
        // newPin must be a PinSecretImpl, as with the other PinSecret overloads.
        String pin = PinHelper.resolvePin((PinSecretImpl) newPin, callback);
        doRecoverPinCode(pin, recoveryCode, callback);
    }

    @Override
    public void recoverPinCode(String newPin, String recoveryCode, Callback<RecoverPinCodeResult> callback) {
        PinHelper.verifySession();
        doRecoverPinCode(newPin, recoveryCode, callback);
    }

    @Override
    public void registerPhoneNumber(String countryCode, String number, long timeout, Callback<RegisterPhoneNumberResult> callback) {
        if (!checkSessionActive(callback)) {
            return;
        }

        final PhoneVerificationRequest request = new PhoneVerificationRequest();
        request.countryCode = countryCode;
        request.phone = number;
        request.duration = timeout;
        getApi().requestPhoneVerification(request).enqueue(new ApiCallback<PhoneVerificationResponse, RegisterPhoneNumberResult>(callback) {
            @Override
            protected void onSuccess(PhoneVerificationResponse response) {
                RegisterPhoneNumberResult result = new RegisterPhoneNumberResult();
                result.actionToken = response.actionToken;
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    @Override
    public void registerReferralCode(String referralCode, Callback<RegisterRreferralCodeResult> callback) {
        if (!checkSessionActive(callback)) {
            return;
        }

        final SubmitReferralCodeRequest request = new SubmitReferralCodeRequest();
        request.referralCode = referralCode;
        getApi().submitReferralCode(request).enqueue(new ApiCallback<SubmitReferralCodeResponse, RegisterRreferralCodeResult>(callback) {
            @Override
            protected void onSuccess(SubmitReferralCodeResponse response) {
                RegisterRreferralCodeResult result = new RegisterRreferralCodeResult();
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    @Override
    public void removeSignInStateListener(SignInStateListener signInStateListener) {
        signInStateListeners.remove(signInStateListener);
    }

    @Override
    public void restorePinCode(PinSecret newPin,
                               BackupChallenge challenge1,
                               BackupChallenge challenge2,
                               BackupChallenge challenge3,
                               Callback<RestorePinCodeResult> callback) {
        String pin = PinHelper.resolvePin((PinSecretImpl) newPin, callback);
        doRestorePinCode(pin, challenge1, challenge2, challenge3, callback);
    }

    @Override
    public void restorePinCode(String newPin,
                               BackupChallenge challenge1,
                               BackupChallenge challenge2,
                               BackupChallenge challenge3,
                               Callback<RestorePinCodeResult> callback) {
        PinHelper.verifySession();
        doRestorePinCode(newPin, challenge1, challenge2, challenge3, callback);
    }

    @Override
    public void setPushDeviceToken(String deviceToken, Callback<SetPushDeviceTokenResult> callback) {
        if (!checkSessionActive(callback)) {
            return;
        }

        final PushTokenRequest request = new PushTokenRequest();
        // The channel is always "GCM", whatever token is supplied.
        request.channel = "GCM";
        request.deviceToken = deviceToken;
        getApi().registerPushToken(request).enqueue(new ApiCallback<PushTokenResponse, SetPushDeviceTokenResult>(callback) {
            @Override
            protected void onSuccess(PushTokenResponse response) {
                if (callback != null) {
                    callback.onResult(new SetPushDeviceTokenResult());
                }
            }
        });
    }

    @Override
    public void setupBackupChallenge(PinSecret pin,
                                     BackupChallenge challenge1,
                                     BackupChallenge challenge2,
                                     BackupChallenge challenge3,
                                     Callback<SetupBackupChallengeResult> callback) {
        String plainPin = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        doSetupBackupChallenge(plainPin, challenge1, challenge2, challenge3, callback);
    }

    @Override
    public void setupBackupChallenge(String pin, BackupChallenge challenge1, BackupChallenge challenge2, BackupChallenge challenge3, Callback<SetupBackupChallengeResult> callback) {
        PinHelper.verifySession();
        doSetupBackupChallenge(pin, challenge1, challenge2, challenge3, callback);
    }

    @Override
    public void setupPinCode(PinSecret pin, Callback<SetupPinCodeResult> callback) {
        String plainPin = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        doSetupPinCode(plainPin, callback);
    }

    @Override
    public void setupPinCode(String pin, Callback<SetupPinCodeResult> callback) {
        PinHelper.verifySession();
        doSetupPinCode(pin, callback);
    }

    @Override
    public void signIn(String token, String idp, Callback<SignInResult> callback) {
        // Delegates with an empty extras map, so the request always carries a non-null map.
        signIn(token, idp, new HashMap<>(), callback);
    }

    @Override
    public void signIn(String token, String identityProvider, Map<String, String> extras, Callback<SignInResult> callback) {
        // An existing signed-in session is signed out first. Listeners therefore see SIGNED_OUT,
        // the old token is logged out on the server, and stale credentials are not mixed with the
        // new ones.
        if (getSignInState() == SignInState.SIGNED_IN) {
            signOut();
        }
        final LoginTokenRequest request = new LoginTokenRequest();
        request.token = token;
        request.identityProvider = identityProvider;
        request.extras = extras;
        getApi().loginWithToken(request).enqueue(new ApiCallback<LoginTokenResponse, SignInResult>(callback) {
            @Override
            protected void onSuccess(LoginTokenResponse response) {
                // update token
                saveSession(response.userId, response.userToken, response.k2appPub, response.pinToken);
                // The session is saved before the state becomes SIGNED_IN, so listeners that react
                // to SIGNED_IN can already read the new token and keys.
                updateSignInState(SignInState.SIGNED_IN);
                SignInResult result = new SignInResult();
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    @Override
    public void signOut() {
        // The token is read before clearSession blanks it, because the logout request has to carry
        // the old value.
        String userToken = getUserToken();
        // Local state is cleared and listeners are notified immediately, without waiting for the
        // server; the logout outcome does not affect the local session.
        clearSession();
        updateSignInState(SignInState.SIGNED_OUT);
        getApi().logout(userToken).enqueue(new retrofit2.Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                Logger.error("Auth", "onFailure: " + t);
            }
        });
    }

    @Override
    public void signUp(String token, String idp, Callback<SignUpResult> callback) {
        // Delegates with an empty extras map, as the sign-in overload does.
        signUp(token, idp, new HashMap<>(), callback);
    }

    @Override
    public void signUp(String token, String identityProvider, Map<String, String> extras, Callback<SignUpResult> callback) {
        final RegisterWithTokenRequest request = new RegisterWithTokenRequest();
        request.token = token;
        request.identityProvider = identityProvider;
        request.extras = extras;
        getApi().registerWithToken(request).enqueue(new ApiCallback<RegisterWithTokenResponse, SignUpResult>(callback) {
            @Override
            protected void onSuccess(RegisterWithTokenResponse response) {
                SignUpResult result = new SignUpResult();
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    @Override
    public void verifyOtp(String actionToken, String code, Callback<VerifyOtpResult> callback) {

        final VerifyOtpRequest request = new VerifyOtpRequest();
        request.actionToken = actionToken;
        request.code = code;
        getApi().verifyOtp(request).enqueue(new ApiCallback<VerifyOtpResponse, VerifyOtpResult>(callback) {
            @Override
            protected void onSuccess(VerifyOtpResponse response) {
                if (callback != null) {
                    callback.onResult(new VerifyOtpResult());
                }
            }
        });
    }

    @Override
    public void verifyRecoveryCode(String code, Callback<VerifyRecoveryCodeResult> callback) {
        if (!checkSessionActive(callback)) {
            return;
        }

        final VerifyPinRecoveryRequest request = new VerifyPinRecoveryRequest();
        request.code = code;
        getApi().verifyPinRecovery(request).enqueue(new ApiCallback<VerifyPinRecoveryResponse, VerifyRecoveryCodeResult>(callback) {
            @Override
            protected void onSuccess(VerifyPinRecoveryResponse response) {
                if (callback != null) {
                    callback.onResult(new VerifyRecoveryCodeResult());
                }
            }
        });
    }

    @Override
    public void verifyRestoreQuestions(BackupChallenge challenge1, BackupChallenge challenge2, BackupChallenge challenge3, Callback<VerifyRestoreQuestionsResult> callback) {

        if (!checkSessionActive(callback)) {
            return;
        }

        final RestorePinRequest request = new RestorePinRequest();
        request.questions = new String[]{challenge1.question, challenge2.question, challenge3.question};
        String answer1 = CryptoHelper.encryptAnswer(challenge1.answer, 1);
        String answer2 = CryptoHelper.encryptAnswer(challenge2.answer, 2);
        String answer3 = CryptoHelper.encryptAnswer(challenge3.answer, 3);
        request.answers = new String[]{answer1, answer2, answer3};

        getApi().restorePin(request).enqueue(new ApiCallback<RestorePinResponse, VerifyRestoreQuestionsResult>(callback) {
            @Override
            protected void onSuccess(RestorePinResponse response) {

                if (callback != null) {
                    callback.onResult(new VerifyRestoreQuestionsResult());
                }
            }
        });
    }

}
