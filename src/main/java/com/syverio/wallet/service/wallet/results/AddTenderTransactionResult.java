package com.syverio.wallet.service.wallet.results;

/**
 * The result of addTenderTransaction and getTenderTransactionUuid.
 */
public final class AddTenderTransactionResult {
    public String uuid = "";
}
