package com.syverio.wallet.service.wallet.results;

/**
 * The result of sendSignedTx and walletConnectSendSignedTransaction.
 */
public final class SendSignedTxResult {
    /**
     * The state the server reported
     */
    public int state = 0;

    public String txid = "";
}
