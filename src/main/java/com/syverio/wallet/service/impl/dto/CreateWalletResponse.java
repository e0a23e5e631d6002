/*
 * Gson response pairing the request id with the numeric id of the new wallet.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

public class CreateWalletResponse {
    @SerializedName("request_id")
    public String requestId;

    @SerializedName("wallet_id")
    public long walletId;
}
