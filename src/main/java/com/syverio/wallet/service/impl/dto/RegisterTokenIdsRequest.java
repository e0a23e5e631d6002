/*
 * Body of POST wallets/{walletId}/tokenids; the array goes out as a JSON array.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class RegisterTokenIdsRequest {
    @SerializedName("token_ids")
    public String[] tokenIds;
}
