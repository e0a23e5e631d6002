/*
 * Holds the currency array from getCurrencies, which is empty rather than null by default.
 */
package com.syverio.wallet.service.wallet.results;

import com.syverio.wallet.service.wallet.Currency;

/**
 * The result of getCurrencies.
 */
public final class GetCurrenciesResult {
    public Currency[] currencies = new Currency[0];
}
