/*
 * Declares the public contract for signing in, watching session state, registering a phone and
 * OTP, and setting up, changing, recovering and restoring the PIN and its security questions.
 * getInstance hands back the SessionManager singleton, which holds the real state, so
 * WalletSdk.init must run first. Most calls answer through onResult or onError. signOut,
 * getSignInState and the listener methods return directly. Server errors asking for a phone number
 * or an OTP are also pushed to registered SignInStateListeners.
 */
package com.syverio.wallet.service.auth;

import com.syverio.wallet.service.api.Callback;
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
import com.syverio.wallet.service.impl.SessionManager;

import java.util.Map;

/**
 * Entry point for sign-in, session state and PIN management. Get it with {@link #getInstance()}.
 * Calls report through their callback; PIN calls come as a PinSecret and a String overload.
 */
public abstract class Auth {

    /**
     * Protected, so only subclasses such as SessionManager can build an Auth; callers use
     * getInstance.
     */
    protected Auth() {
    }

    /**
     * The single session manager.
     */
    public static Auth getInstance() {
        // No new object is made here: every call returns what SessionManager.getInstance() holds,
        // which must be an Auth subclass for this return to compile.
        return SessionManager.getInstance();
    }

    // region sign-in and session

    public abstract void signIn(String token, String identityProvider, Callback<SignInResult> callback);

    /**
     * This overload adds a map of extra String pairs to the token and the identity provider.
     */
    public abstract void signIn(String token, String identityProvider, Map<String, String> extras,
                                Callback<SignInResult> callback);

    /**
     * signUp takes the same token and identity provider pair as signIn, and it has its own
     * overload with extras.
     */
    public abstract void signUp(String token, String identityProvider, Callback<SignUpResult> callback);

    public abstract void signUp(String token, String identityProvider, Map<String, String> extras,
                                Callback<SignUpResult> callback);

    /**
     * signOut takes no callback and returns nothing, so the caller gets no result or error from it
     * directly.
     */
    public abstract void signOut();

    /**
     * Answers synchronously, unlike the callback-based calls.
     */
    public abstract SignInState getSignInState();

    /**
     * Listeners also hear NEED_REGISTER_PHONE or NEED_VERIFY_OTP when a call answered through
     * ApiCallback fails with the matching error code.
     */
    public abstract void addSignInStateListener(SignInStateListener signInStateListener);

    public abstract void removeSignInStateListener(SignInStateListener signInStateListener);

    /**
     * The result wraps a UserState whose setPin and setSecurityQuestions flags tell which setup
     * calls below are still needed.
     */
    public abstract void getUserState(Callback<GetUserStateResult> callback);

    // endregion

    // region phone, OTP, referral and push

    /**
     * timeout is passed to the server as the verification duration.
     */
    public abstract void registerPhoneNumber(String countryCode, String number, long timeout,
                                             Callback<RegisterPhoneNumberResult> callback);

    /**
     * actionToken is the one returned in RegisterPhoneNumberResult; code is the OTP the user
     * received.
     */
    public abstract void verifyOtp(String actionToken, String code, Callback<VerifyOtpResult> callback);

    public abstract void registerReferralCode(String referralCode, Callback<RegisterRreferralCodeResult> callback);

    public abstract void setPushDeviceToken(String deviceToken, Callback<SetPushDeviceTokenResult> callback);

    // endregion

    // region PIN

    public abstract void setupPinCode(PinSecret pin, Callback<SetupPinCodeResult> callback);

    /**
     * The String overloads take the PIN as plain text. The PinSecret overloads take it as a PIN
     * pad built it, without exposing the text.
     */
    public abstract void setupPinCode(String pin, Callback<SetupPinCodeResult> callback);

    /**
     * The old and the new PIN come in the same form: two PinSecrets here, or two Strings below.
     */
    public abstract void changePinCode(PinSecret oldPin, PinSecret newPin, Callback<ChangePinCodeResult> callback);

    public abstract void changePinCode(String oldPin, String newPin, Callback<ChangePinCodeResult> callback);

    /**
     * The result's handleNum identifies the recovery request.
     */
    public abstract void forgotPinCode(Callback<ForgotPinCodeResult> callback);

    public abstract void verifyRecoveryCode(String code, Callback<VerifyRecoveryCodeResult> callback);

    public abstract void recoverPinCode(PinSecret newPin, String recoveryCode, Callback<RecoverPinCodeResult> callback);

    public abstract void recoverPinCode(String newPin, String recoveryCode, Callback<RecoverPinCodeResult> callback);

    // endregion

    // region security questions

    public abstract void setupBackupChallenge(PinSecret pin,
                                              BackupChallenge challenge1,
                                              BackupChallenge challenge2,
                                              BackupChallenge challenge3,
                                              Callback<SetupBackupChallengeResult> callback);

    /**
     * The PIN is sent together with all three questions and answers in one call.
     */
    public abstract void setupBackupChallenge(String pin,
                                              BackupChallenge challenge1,
                                              BackupChallenge challenge2,
                                              BackupChallenge challenge3,
                                              Callback<SetupBackupChallengeResult> callback);

    /**
     * Each of question1 to question3 in the result stays an empty string when the server did not
     * return it.
     */
    public abstract void getRestoreQuestions(Callback<GetRestoreQuestionsResult> callback);

    /**
     * Takes the three challenges without any PIN; restorePinCode sends the same three along with
     * the new PIN.
     */
    public abstract void verifyRestoreQuestions(BackupChallenge challenge1,
                                                BackupChallenge challenge2,
                                                BackupChallenge challenge3,
                                                Callback<VerifyRestoreQuestionsResult> callback);

    public abstract void restorePinCode(PinSecret newPin,
                                        BackupChallenge challenge1,
                                        BackupChallenge challenge2,
                                        BackupChallenge challenge3,
                                        Callback<RestorePinCodeResult> callback);

    public abstract void restorePinCode(String newPin,
                                        BackupChallenge challenge1,
                                        BackupChallenge challenge2,
                                        BackupChallenge challenge3,
                                        Callback<RestorePinCodeResult> callback);

    // endregion
}
