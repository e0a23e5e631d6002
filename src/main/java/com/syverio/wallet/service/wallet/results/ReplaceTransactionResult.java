package com.syverio.wallet.service.wallet.results;

/**
 * The result of cancelTransaction and increaseTransactionFee.
 */
public final class ReplaceTransactionResult {
    /**
     * The transaction number on the server
     */
    public long txno = 0;

    /**
     * The ID of the replacing transaction
     */
    public String txid = "";
}
