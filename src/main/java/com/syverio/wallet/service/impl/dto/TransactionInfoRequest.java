/*
 * Body of POST transactions/info, naming one txid within the given wallet.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class TransactionInfoRequest {
    @SerializedName("wallet_id")
    public long walletId;

    @SerializedName("txid")
    public String txid;
}
