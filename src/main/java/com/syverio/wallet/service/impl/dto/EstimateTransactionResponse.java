/*
 * Gson result of POST transactions/estimate: the amount and both fees, each kept as the string the
 * server returns.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

public class EstimateTransactionResponse {
    @SerializedName("transaction_amount")
    public String transactionAmount;

    @SerializedName("blockchain_fee")
    public String blockchainFee;

    @SerializedName("platform_fee")
    public String platformFee;
}
