package com.syverio.wallet.service.wallet.results;

import com.syverio.wallet.service.wallet.TenderTransactionItem;

/**
 * The result of getTenderTransactions.
 */
public final class GetTenderTransactionsResult {
    /**
     * The start the caller asked for
     */
    public int start = 0;

    /**
     * The total number of items
     */
    public long total = 0;

    public TenderTransactionItem[] items = new TenderTransactionItem[0];
}
