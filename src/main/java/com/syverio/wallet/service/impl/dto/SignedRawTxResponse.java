/*
 * Result of signrawtx and of the walletconnect signtransaction and signtypeddata posts.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

public class SignedRawTxResponse {
    @SerializedName("signed_tx")
    public String signedTx;
}
