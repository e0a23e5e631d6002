package com.syverio.wallet.service.auth.results;

/**
 * The result of setupPinCode. It carries no data.
 */
public final class SetupPinCodeResult {
}
