package com.syverio.wallet.service.auth.results;

/**
 * The kind of SMS code to request. Its ordinal is sent to the server, so do not reorder.
 */
public enum OtpType {
    /**
     * Code for verifying a transaction.
     */
    SMS_VERIFY_OTP,
    /**
     * Code for signing in.
     */
    SMS_LOGIN_OTP
}
