package com.syverio.wallet.service.auth.results;

/**
 * The result of restorePinCode. It carries no data.
 */
public final class RestorePinCodeResult {
}
