/*
 * Body of POST transactions/infos, which asks for several txids of one wallet in one call.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class TransactionsInfoRequest {
    @SerializedName("wallet_id")
    public long walletId;

    @SerializedName("txids")
    public String[] txids;
}
