package com.syverio.wallet.service.view;

/**
 * Receives the outcome of a biometric signature: exactly one of the two methods is called.
 */
public interface CreateSignatureCallback {
    /**
     * The challenge was signed; the signature is Base64 without line breaks.
     */
    void onCreateSignatureSuccess(String signature);

    /**
     * The signature could not be made. isCancelled is true when the user dismissed the prompt.
     */
    void onCreateSignatureFail(int errorCode, CharSequence errString, boolean isCancelled);
}
