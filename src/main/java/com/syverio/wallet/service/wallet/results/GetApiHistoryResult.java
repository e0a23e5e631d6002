package com.syverio.wallet.service.wallet.results;

import com.syverio.wallet.service.wallet.ApiHistoryItem;

/**
 * The result of getWalletConnectApiHistory.
 */
public final class GetApiHistoryResult {
    /**
     * The start the caller asked for
     */
    public int start = 0;

    /**
     * The total number of records
     */
    public long total = 0;

    public ApiHistoryItem[] apiHistoryItems = new ApiHistoryItem[0];
}
