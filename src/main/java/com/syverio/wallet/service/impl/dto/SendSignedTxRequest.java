/*
 * Body of both wallets/{walletId}/signedtx and walletconnect/signedtx, holding the signed
 * transaction.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class SendSignedTxRequest {
    @SerializedName("signed_tx")
    public String signedTx;
}
