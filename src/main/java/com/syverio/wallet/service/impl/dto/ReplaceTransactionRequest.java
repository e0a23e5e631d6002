package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;
import com.syverio.wallet.service.rest.PinCredentials;

/**
 * fee is "0" to cancel and null, so left out, to raise the fee.
 */
@SuppressWarnings("unused")
public class ReplaceTransactionRequest {
    @SerializedName("fee")
    public String fee;

    @SerializedName("transaction_data")
    public String transactionData;

    @SerializedName("pin")
    public PinCredentials authInfo;
}
