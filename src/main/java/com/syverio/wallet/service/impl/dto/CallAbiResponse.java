/*
 * Gson response from an ABI call carrying a txid, the signed transaction and the call output, all
 * as strings.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

public class CallAbiResponse {
    @SerializedName("txid")
    public String txid;

    @SerializedName("signed_tx")
    public String signedTx;

    @SerializedName("output")
    public String output;
}
