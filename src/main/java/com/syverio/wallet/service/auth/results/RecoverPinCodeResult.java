package com.syverio.wallet.service.auth.results;

/**
 * The result of recoverPinCode. It carries no data.
 */
public final class RecoverPinCodeResult {
}
