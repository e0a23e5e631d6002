/*
 * Transaction query for one wallet: a null wallet_id, time bound or api_name is omitted, while
 * limit and start always go out, as 0 if unset.
 */
package com.syverio.wallet.service.rest;

import com.google.gson.annotations.SerializedName;

public class TransactionQuery {
    @SerializedName("wallet_id")
    public Long walletId;

    @SerializedName("from_time")
    public Long fromTime;

    @SerializedName("to_time")
    public Long toTime;

    @SerializedName("limit")
    public int limit;

    @SerializedName("start")
    public int start;

    @SerializedName("api_name")
    public String apiName;
}
