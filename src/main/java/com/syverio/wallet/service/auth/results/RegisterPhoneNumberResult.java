package com.syverio.wallet.service.auth.results;

/**
 * The result of registerPhoneNumber.
 */
public final class RegisterPhoneNumberResult {
    /**
     * The action token to pass to verifyOtp with the received code.
     */
    public String actionToken = "";
}
