package com.syverio.wallet.service.wallet.results;

/**
 * A contract currency that could not be added.
 */
public final class CurrencyFailResult {
    /**
     * The currency
     */
    public long currency = 0;

    /**
     * The contract (token) address
     */
    public String contractAddress = "";

    /**
     * Why it failed
     */
    public String errorMessage = "";
}
