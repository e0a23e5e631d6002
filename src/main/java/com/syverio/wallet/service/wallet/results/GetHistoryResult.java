package com.syverio.wallet.service.wallet.results;

import com.syverio.wallet.service.wallet.Transaction;

/**
 * The result of getHistory.
 */
public final class GetHistoryResult {
    /**
     * The start the caller asked for
     */
    public int start = 0;

    /**
     * The total number of transactions
     */
    public long total = 0;

    public Transaction[] transactions = new Transaction[0];
}
