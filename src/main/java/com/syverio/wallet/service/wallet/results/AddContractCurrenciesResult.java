package com.syverio.wallet.service.wallet.results;

/**
 * The result of addContractCurrency and addContractCurrencies. Part of a batch may succeed and
 * part fail; both arrays are empty rather than null.
 */
public final class AddContractCurrenciesResult {
    public WalletIdStatus[] successResults = new WalletIdStatus[0];

    public CurrencyFailResult[] failResults = new CurrencyFailResult[0];
}
