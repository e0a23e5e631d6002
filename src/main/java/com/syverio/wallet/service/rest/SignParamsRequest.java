/*
 * Signing body tying user_id and wallet_id to a sign_params string, authorized by the nested PIN
 * credentials.
 */
package com.syverio.wallet.service.rest;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class SignParamsRequest {
    @SerializedName("user_id")
    public long userId;

    @SerializedName("wallet_id")
    public long walletId;

    @SerializedName("sign_params")
    public String signParams;

    @SerializedName("pin")
    public PinCredentials pin;
}
