/*
 * Gson request body carrying one transaction data string.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class CoinTypeRequest {
    @SerializedName("transaction_data")
    public String transactionData;
}
