/*
 * Body of GET wallets/{walletId}/nonce, which Gson reads into one long.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

public class NonceResponse {
    @SerializedName("nonce")
    public long nonce;
}
