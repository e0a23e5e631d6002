/*
 * Gson response for a created transaction. txno is a number, while txid, signedTx and realFee
 * arrive as strings.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

public class CreateTransactionResponse {
    @SerializedName("request_id")
    public String requestId;

    @SerializedName("txno")
    public long txno;

    @SerializedName("txid")
    public String txid;

    @SerializedName("signed_tx")
    public String signedTx;

    @SerializedName("real_fee")
    public String realFee;
}
