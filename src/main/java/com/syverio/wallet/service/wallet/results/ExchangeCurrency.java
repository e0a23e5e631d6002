package com.syverio.wallet.service.wallet.results;

import com.google.gson.annotations.SerializedName;

/**
 * A fiat currency to price in, part of a getCurrencyPrice request. Sent as JSON, under the same
 * key the price response uses.
 */
public final class ExchangeCurrency {
    /**
     * The currency symbol, e.g. "USD" (the field name is spelled this way)
     */
    @SerializedName("exchange_currency")
    public String exangeCurrency = "";
}
