package com.syverio.wallet.service.auth.results;

/**
 * The result of forgotPinCode.
 */
public final class ForgotPinCodeResult {
    /**
     * The handle number of the recovery request.
     */
    public int handleNum = 0;
}
