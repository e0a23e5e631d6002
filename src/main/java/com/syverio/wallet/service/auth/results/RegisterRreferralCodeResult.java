package com.syverio.wallet.service.auth.results;

/**
 * The result of registerReferralCode. It carries no data.
 */
public final class RegisterRreferralCodeResult {
}
