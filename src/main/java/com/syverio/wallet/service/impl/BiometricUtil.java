/*
 * Creates an RSA signing key pair in the Android keystore whose private key needs user
 * authentication for each use, and signs a challenge string with it behind a biometric prompt.
 * createKeys replaces any key under the alias and returns the public key. createSignature then
 * initialises a Signature with the private key and hands it to BiometricPrompt as a CryptoObject,
 * so a successful face or fingerprint check unlocks signing. The outcome arrives later through
 * CreateSignatureCallback, either as a single-line Base64 signature or as a failure code with a
 * cancel flag. Below Android 6.0, createKeys returns null and createSignature fails with code -2.
 */
package com.syverio.wallet.service.impl;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.syverio.wallet.service.impl.util.CallbackHelper;
import com.syverio.wallet.service.impl.util.Logger;
import com.syverio.wallet.service.view.CreateSignatureCallback;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.security.auth.x500.X500Principal;

public class BiometricUtil {

    private static final String TAG = "BiometricUtil";
    // One executor serves every prompt, so repeated prompts do not each leave a thread behind.
    private static final ExecutorService PROMPT_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Finishes signing once the prompt succeeds. showBiometricPrompt has already initialised the
     * Signature in the result's CryptoObject with the private key, so only update and sign remain.
     * BiometricPrompt runs these methods on PROMPT_EXECUTOR, not on the UI thread.
     */
    protected static BiometricPrompt.AuthenticationCallback createAuthenticationCallback(final String challenge, final CreateSignatureCallback callback) {
        return new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // User cancel and the negative button both count as cancellation, so the caller
                // can tell a deliberate dismissal from a sensor or lockout error.
                final boolean cancel = errorCode == BiometricPrompt.ERROR_USER_CANCELED || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON;
                callback.onCreateSignatureFail(errorCode, errString, cancel);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                try {
                    final Signature sig = result.getCryptoObject().getSignature();
                    // getBytes uses the platform default charset, which is UTF-8 on Android, so
                    // the verifier must hash the same UTF-8 bytes of the challenge.
                    sig.update(challenge.getBytes());
                    final byte[] signBytes = sig.sign();
                    final String signature = Base64.encodeToString(signBytes, Base64.DEFAULT);

                    // Base64.DEFAULT wraps long output, so carriage returns and newlines are
                    // stripped to give one continuous string.
                    final String replaceSignature = signature.replaceAll("\r", "").replaceAll("\n", "");
                    callback.onCreateSignatureSuccess(replaceSignature);
                } catch (Exception e) {
                    // Any signing failure, including a result with no CryptoObject, is reported as
                    // code -1 and not as a cancel.
                    callback.onCreateSignatureFail(-1, e.getMessage(), false);
                }
            }
        };
    }

    /**
     * Returns the key's getEncoded bytes (X.509 SubjectPublicKeyInfo) in Base64, wrapped in BEGIN
     * and END RSA PUBLIC KEY lines. It returns null below Android 6.0 or when generation throws;
     * the error is logged, not rethrown.
     */
    public static String createKeys(final String keyName) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Deleting first makes a repeat call replace the old pair, so a public key handed
                // out earlier no longer matches signatures made afterwards.
                deleteBiometricKey(keyName);
                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                Calendar start = Calendar.getInstance(Locale.ENGLISH);
                Calendar end = Calendar.getInstance(Locale.ENGLISH);
                end.add(Calendar.YEAR, 100);

                // The key may only sign, with a SHA-1 digest and PKCS#1 padding, which matches the
                // SHA1withRSA Signature in showBiometricPrompt. Requiring user authentication is
                // what forces each signature through the prompt.
                keyPairGenerator.initialize(new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_SIGN)
                        .setDigests(KeyProperties.DIGEST_SHA1)
                        .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                        .setCertificateSubject(new X500Principal("CN=" + keyName))
                        .setCertificateSerialNumber(BigInteger.ONE)
                        .setCertificateNotBefore(start.getTime())
                        .setCertificateNotAfter(end.getTime())
                        .setKeySize(4096)
                        .setUserAuthenticationRequired(true)
                        .build());

                KeyPair keyPair = keyPairGenerator.generateKeyPair();
                return "-----BEGIN RSA PUBLIC KEY-----\n" + Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP) + "\n-----END RSA PUBLIC KEY-----";
            }
        } catch (Exception e) {
            Logger.error(TAG, "createKeys error", e);
        }
        return null;
    }

    /**
     * The result is delivered only through callback.
     */
    public static void createSignature(final String keyName, final FragmentActivity activity, final String explain,
                                       final String cancelText, final String challenge, final CreateSignatureCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CallbackHelper.execute(() -> showBiometricPrompt(keyName, challenge, callback, activity, cancelText, explain));
        } else {
            callback.onCreateSignatureFail(-2, "Cannot generate keys on android versions below 6.0", false);
        }
    }

    /**
     * If no key exists under the alias, getKey returns null and initSign throws. Like every other
     * setup error here, that reaches the callback as code -1 and no prompt is shown.
     */
    private static void showBiometricPrompt(String keyName, String challenge, CreateSignatureCallback callback, FragmentActivity activity, String cancelText, String explain) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            PrivateKey key = (PrivateKey) ks.getKey(keyName, null);
            sig.initSign(key);

            BiometricPrompt.CryptoObject cryptoObject = new BiometricPrompt.CryptoObject(sig);

            BiometricPrompt.AuthenticationCallback authenticationCallback = createAuthenticationCallback(challenge, callback);

            BiometricPrompt biometricPrompt = new BiometricPrompt(activity, PROMPT_EXECUTOR, authenticationCallback);

            // Device credential is disallowed, so the builder requires negative button text.
            // Pressing that button arrives as ERROR_NEGATIVE_BUTTON and is reported as a cancel.
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setDeviceCredentialAllowed(false)
                    .setNegativeButtonText(cancelText)
                    .setTitle(explain)
                    .build();

            biometricPrompt.authenticate(promptInfo, cryptoObject);
        } catch (Exception e) {
            callback.onCreateSignatureFail(-1, e.getMessage(), false);
        }
    }

    /**
     * Returns true only on BIOMETRIC_SUCCESS. Any other code, an Android version below 6.0, or an
     * exception is logged and gives false.
     */
    public static boolean isSensorAvailable(Context context) {
        try {
            String errorMessage = "isSensorAvailable ";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int code = BiometricManager.from(context).canAuthenticate();
                if (code == BiometricManager.BIOMETRIC_SUCCESS) {
                    return true;
                }
                errorMessage = errorMessage + "false:" + code;
            } else {
                errorMessage = errorMessage + "Unsupported android version:" + Build.VERSION.SDK_INT;
            }
            Logger.info(TAG, errorMessage);
        } catch (Exception e) {
            Logger.error(TAG, "isSensorAvailable error", e);
        }
        return false;
    }

    protected static boolean doesBiometricKeyExist(String keyName) {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            return ks.containsAlias(keyName);
        } catch (Exception e) {
            Logger.error(TAG, "doesBiometricKeyExist error", e);
        }

        return false;
    }

    /**
     * Returns false only when the keystore throws. createKeys ignores the result, so a failed
     * delete does not stop key generation.
     */
    protected static boolean deleteBiometricKey(String keyName) {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            ks.deleteEntry(keyName);
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "deleteBiometricKey error", e);
        }
        return false;
    }
}
