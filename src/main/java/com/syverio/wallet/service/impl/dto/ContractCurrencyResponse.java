package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Successes and failures of one AddContractCurrenciesRequest; either may be missing.
 */
public class ContractCurrencyResponse {
    public static class Success {
        @SerializedName("wallet_id")
        public long walletId;

        @SerializedName("status")
        public int status;
    }

    /** currencyItem echoes the request item that failed. */
    public static class Failure {
        @SerializedName("currency_item")
        public ContractCurrencyItem currencyItem;

        @SerializedName("error_message")
        public String errorMessage;
    }

    @SerializedName("successes")
    public Success[] successes;

    @SerializedName("failures")
    public Failure[] failures;
}
