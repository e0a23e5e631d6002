package com.syverio.wallet.service.impl;

import com.syverio.wallet.service.api.Callback;
import com.syverio.wallet.service.impl.util.CallbackHelper;

/**
 * Turns the PIN a caller hands in into the plain text that the PIN block is built from.
 */
final class PinHelper {

    private PinHelper() {
    }

    /**
     * The text of the secret, or null after INVALID_PIN_SECRET is reported for a null secret.
     */
    static String resolvePin(PinSecretImpl secret, Callback callback) {
        if (secret == null) {
            CallbackHelper.deliverError(callback, ErrorCodes.INVALID_PIN_SECRET);
            return null;
        }
        return secret.get();
    }

    /**
     * The plain-String path: the session is looked up before the PIN is used. Nothing is reported
     * here; callers check the session themselves right after.
     */
    static void verifySession() {
        SessionManager.getInstance();
    }
}
