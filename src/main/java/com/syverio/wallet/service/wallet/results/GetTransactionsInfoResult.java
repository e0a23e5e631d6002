package com.syverio.wallet.service.wallet.results;

import java.util.HashMap;
import java.util.Map;

/**
 * The result of getTransactionsInfo, keyed by transaction ID.
 */
public final class GetTransactionsInfoResult {
    public Map<String, GetTransactionInfoResult> transactionsInfo = new HashMap<>();
}
