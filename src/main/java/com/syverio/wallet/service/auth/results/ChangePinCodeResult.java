package com.syverio.wallet.service.auth.results;

/**
 * The result of changePinCode. It carries no data.
 */
public final class ChangePinCodeResult {
}
