package com.syverio.wallet.service.wallet.results;

import com.google.gson.annotations.SerializedName;

/**
 * A currency to price, part of a getCurrencyPrice request. Sent as JSON, under the same keys the
 * price response uses.
 */
public final class CryptoCurrencyInfoReq {
    /**
     * 0 means chain token
     */
    @SerializedName("crypto_currency")
    public long cryptoCurrency = 0;

    /**
     * For ERC token
     */
    @SerializedName("token_address")
    public String tokenAddress = "";

    /**
     * The currencies to price it in
     */
    @SerializedName("currency_infos")
    public ExchangeCurrency[] currencyInfos = new ExchangeCurrency[0];
}
