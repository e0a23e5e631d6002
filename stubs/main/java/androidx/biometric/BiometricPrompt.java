// Stand-in for androidx.biometric's BiometricPrompt: BiometricUtil builds one from an activity,
// an executor and a callback, then calls authenticate(PromptInfo, CryptoObject) with a Signature
// already initialised for signing. The prompt is handed to the platform BiometricPrompt; its
// answer comes back on the given executor and is passed to our callback, with the CryptoObject
// we were given (so the caller can sign with the unlocked Signature). Error codes pass through
// unchanged: the two constants below have the same values as the platform's.
package androidx.biometric;

import android.os.CancellationSignal;

import androidx.fragment.app.FragmentActivity;

import java.security.Signature;
import java.util.concurrent.Executor;

public class BiometricPrompt {

    public static final int ERROR_USER_CANCELED = 10;
    public static final int ERROR_NEGATIVE_BUTTON = 13;

    private final FragmentActivity activity;
    private final Executor executor;
    private final AuthenticationCallback callback;

    public BiometricPrompt(FragmentActivity activity, Executor executor, AuthenticationCallback callback) {
        this.activity = activity;
        this.executor = executor;
        this.callback = callback;
    }

    @SuppressWarnings("deprecation")
    public void authenticate(PromptInfo info, final CryptoObject crypto) {
        android.hardware.biometrics.BiometricPrompt.Builder builder =
                new android.hardware.biometrics.BiometricPrompt.Builder(activity).setTitle(info.title);
        if (info.deviceCredentialAllowed) {
            builder.setDeviceCredentialAllowed(true);
        } else {
            builder.setNegativeButton(info.negativeButtonText, executor,
                    (dialog, which) -> callback.onAuthenticationError(ERROR_NEGATIVE_BUTTON, info.negativeButtonText));
        }
        builder.build().authenticate(new android.hardware.biometrics.BiometricPrompt.CryptoObject(crypto.getSignature()),
                new CancellationSignal(), executor,
                new android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        callback.onAuthenticationError(errorCode, errString);
                    }

                    @Override
                    public void onAuthenticationSucceeded(android.hardware.biometrics.BiometricPrompt.AuthenticationResult result) {
                        callback.onAuthenticationSucceeded(new AuthenticationResult(crypto));
                    }
                });
    }

    public static class PromptInfo {
        private final CharSequence title;
        private final CharSequence negativeButtonText;
        private final boolean deviceCredentialAllowed;

        private PromptInfo(Builder builder) {
            title = builder.title;
            negativeButtonText = builder.negativeButtonText;
            deviceCredentialAllowed = builder.deviceCredentialAllowed;
        }

        public static class Builder {
            private CharSequence title;
            private CharSequence negativeButtonText;
            private boolean deviceCredentialAllowed;

            public Builder setDeviceCredentialAllowed(boolean allowed) {
                deviceCredentialAllowed = allowed;
                return this;
            }

            public Builder setNegativeButtonText(CharSequence text) {
                negativeButtonText = text;
                return this;
            }

            public Builder setTitle(CharSequence text) {
                title = text;
                return this;
            }

            /**
             * No argument checks here, unlike androidx, whose build() throws
             * IllegalArgumentException when the title is empty or when neither negative button
             * text nor device credential is set.
             */
            public PromptInfo build() {
                return new PromptInfo(this);
            }
        }
    }

    /**
     * Holds only a Signature, unlike the androidx CryptoObject, which can also wrap a Cipher or a
     * Mac.
     */
    public static class CryptoObject {
        private final Signature signature;

        public CryptoObject(Signature signature) {
            this.signature = signature;
        }

        public Signature getSignature() {
            return signature;
        }
    }

    public static class AuthenticationResult {
        private final CryptoObject cryptoObject;

        AuthenticationResult(CryptoObject cryptoObject) {
            this.cryptoObject = cryptoObject;
        }

        public CryptoObject getCryptoObject() {
            return cryptoObject;
        }
    }

    public abstract static class AuthenticationCallback {
        public void onAuthenticationError(int errorCode, CharSequence errString) {
        }

        public void onAuthenticationSucceeded(AuthenticationResult result) {
        }
    }
}
