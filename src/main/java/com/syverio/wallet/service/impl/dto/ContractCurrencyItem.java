package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

/**
 * One currency and token address pair. Sent in AddContractCurrenciesRequest and echoed back
 * in ContractCurrencyResponse failures.
 */
public class ContractCurrencyItem {
    @SerializedName("currency")
    public long currency;

    @SerializedName("token_address")
    public String tokenAddress;
}
