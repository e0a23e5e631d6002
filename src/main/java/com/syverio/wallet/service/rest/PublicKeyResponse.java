/*
 * Holds public_key, kept as an empty string if the key is absent.
 */
package com.syverio.wallet.service.rest;

import com.google.gson.annotations.SerializedName;

public class PublicKeyResponse {
    @SerializedName("public_key")
    public String publicKey = "";
}
