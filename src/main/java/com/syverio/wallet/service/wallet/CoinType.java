package com.syverio.wallet.service.wallet;

/**
 * A currency and token address pair, as found by queryCoinType.
 */
public final class CoinType {
    /**
     * 0 means chain token
     */
    public final long currency;

    /**
     * For ERC token
     */
    public final String tokenAddress;

    public CoinType(long currency, String tokenAddress) {
        this.currency = currency;
        this.tokenAddress = tokenAddress;
    }
}
