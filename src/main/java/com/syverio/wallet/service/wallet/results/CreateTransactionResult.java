package com.syverio.wallet.service.wallet.results;

/**
 * The result of createTransaction and cancelWalletConnectTransaction. signedTx and realFee are
 * set only by cancelWalletConnectTransaction.
 */
public final class CreateTransactionResult {
    /**
     * The transaction number on the server
     */
    public long txno = 0;

    public String txid = "";

    public String signedTx = "";

    /**
     * The fee actually paid (large number in decimal string)
     */
    public String realFee = "";
}
