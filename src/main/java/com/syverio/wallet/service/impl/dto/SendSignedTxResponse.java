/*
 * Result of both signed-transaction posts: a numeric state code and the txid.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

public class SendSignedTxResponse {
    @SerializedName("state")
    public int state;

    @SerializedName("txid")
    public String txid;
}
