package com.syverio.wallet.service.wallet.results;

/**
 * The result of signRawTx and the WalletConnect signing calls.
 */
public final class SignedRawTxResult {
    public String signedTx = "";
}
