/*
 * Holds the market info array from getMarketInfos, which is an empty array until filled.
 */
package com.syverio.wallet.service.wallet.results;

import com.syverio.wallet.service.wallet.MarketInfo;

/**
 * The result of getMarketInfos.
 */
public final class GetMarketInfosResult {
    public MarketInfo[] marketInfos = new MarketInfo[0];
}
