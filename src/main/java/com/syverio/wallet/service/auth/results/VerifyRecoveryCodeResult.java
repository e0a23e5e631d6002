package com.syverio.wallet.service.auth.results;

/**
 * The result of verifyRecoveryCode. It carries no data.
 */
public final class VerifyRecoveryCodeResult {
}
