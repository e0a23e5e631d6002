package com.syverio.wallet.service.wallet.results;

/**
 * The result of getEosRamPrice.
 */
public final class GetEosRamPriceResult {
    /**
     * The RAM price (decimal string)
     */
    public String ramPrice = "";
}
