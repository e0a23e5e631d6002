/*
 * Result of POST wallets/{walletId}/transactions/{transactionId}/replace: the request id, txno and
 * txid the server returns.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

public class ReplaceTransactionResponse {
    @SerializedName("request_id")
    public String requestId;

    @SerializedName("txno")
    public long txno;

    @SerializedName("txid")
    public String txid;
}
