package com.syverio.wallet.service.auth.results;

/**
 * The result of verifyOtp. It carries no data.
 */
public final class VerifyOtpResult {
}
