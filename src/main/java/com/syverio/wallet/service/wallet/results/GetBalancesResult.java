package com.syverio.wallet.service.wallet.results;

import com.syverio.wallet.service.wallet.Balance;

import java.util.HashMap;
import java.util.Map;

/**
 * The result of getBalances, keyed by the wallet IDs of the request.
 */
public final class GetBalancesResult {
    public Map<Integer, Balance> balances = new HashMap<>();
}
