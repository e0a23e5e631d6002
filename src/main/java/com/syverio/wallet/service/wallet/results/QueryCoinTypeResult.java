/*
 * Holds the CoinType pairs that queryCoinType found, an empty array by default.
 */
package com.syverio.wallet.service.wallet.results;

import com.syverio.wallet.service.wallet.CoinType;

/**
 * The result of queryCoinType.
 */
public final class QueryCoinTypeResult {
    public CoinType[] coinItems = new CoinType[0];
}
