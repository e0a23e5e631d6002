package com.syverio.wallet.service.wallet.results;

import java.util.HashMap;
import java.util.Map;

/**
 * The result of getCurrencyPrice. Keys join the currency, the token address and the exchange
 * currency with '#', e.g. "60#0xabc#USD".
 */
public final class GetCurrencyPriceResult {
    public Map<String, Double> currencyPrice = new HashMap<>();
}
