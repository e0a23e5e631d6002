package com.syverio.wallet.service.wallet.results;

/**
 * A fiat currency to price in, part of a getCurrencyPrice request.
 */
public final class ExchangeCurrency {
    /**
     * The currency symbol, e.g. "USD" (the field name is spelled this way)
     */
    public String exangeCurrency = "";
}
