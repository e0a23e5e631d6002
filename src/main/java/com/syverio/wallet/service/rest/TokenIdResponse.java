/*
 * Holds token_id, an empty string if the key is absent.
 */
package com.syverio.wallet.service.rest;

import com.google.gson.annotations.SerializedName;

public class TokenIdResponse {
    @SerializedName("token_id")
    public String tokenId = "";
}
