/*
 * Tender query: wallet_ids defaults to an empty array, null time bounds and strings are omitted
 * from the JSON, and the primitive limit and start are always sent, as 0 if unset.
 */
package com.syverio.wallet.service.rest;

import com.google.gson.annotations.SerializedName;

public class TenderQuery {
    @SerializedName("wallet_ids")
    public Long[] walletIds = new Long[0];

    @SerializedName("in_method")
    public String inMethod;

    @SerializedName("out_method")
    public String outMethod;

    @SerializedName("from_time")
    public Long fromTime;

    @SerializedName("to_time")
    public Long toTime;

    @SerializedName("limit")
    public int limit;

    @SerializedName("start")
    public int start;

    @SerializedName("tender_name")
    public String tenderName;
}
