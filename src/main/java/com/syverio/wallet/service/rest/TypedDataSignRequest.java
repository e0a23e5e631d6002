/*
 * Typed-data signing body: user and wallet ids, the typed_data string, and the PIN credentials
 * authorizing it.
 */
package com.syverio.wallet.service.rest;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class TypedDataSignRequest {
    @SerializedName("user_id")
    public long userId;

    @SerializedName("wallet_id")
    public long walletId;

    @SerializedName("typed_data")
    public String typedData;

    @SerializedName("pin")
    public PinCredentials pin;
}
