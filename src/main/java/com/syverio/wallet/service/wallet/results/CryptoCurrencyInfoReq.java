package com.syverio.wallet.service.wallet.results;

/**
 * A currency to price, part of a getCurrencyPrice request.
 */
public final class CryptoCurrencyInfoReq {
    /**
     * 0 means chain token
     */
    public long cryptoCurrency = 0;

    /**
     * For ERC token
     */
    public String tokenAddress = "";

    /**
     * The currencies to price it in
     */
    public ExchangeCurrency[] currencyInfos = new ExchangeCurrency[0];
}
