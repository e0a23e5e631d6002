package com.syverio.wallet.service.auth;

/**
 * Told about sign-in state changes; register it with {@link Auth#addSignInStateListener}.
 */
public interface SignInStateListener {
    void onSignInStateChanged(SignInState state);
}
