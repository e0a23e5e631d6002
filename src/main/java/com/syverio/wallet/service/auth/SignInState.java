package com.syverio.wallet.service.auth;

/**
 * The sign-in state reported to {@link SignInStateListener}.
 */
public enum SignInState {
    /**
     * A session is active.
     */
    SIGNED_IN,
    /**
     * No session.
     */
    SIGNED_OUT,
    /**
     * The session has expired; sign in again.
     */
    SESSION_EXPIRED,
    /**
     * The session was rejected by the server and has been cleared.
     */
    SESSION_INVALID,
    /**
     * The server asks for a phone number to be registered. Only sent to listeners.
     */
    NEED_REGISTER_PHONE,
    /**
     * The server asks for an OTP to be verified. Only sent to listeners.
     */
    NEED_VERIFY_OTP
}
