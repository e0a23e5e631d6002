/*
 * Starts PIN recovery with PIN credentials and a code string.
 */
package com.syverio.wallet.service.rest;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class StartPinRecoveryRequest {
    @SerializedName("pin")
    public PinCredentials pin;

    @SerializedName("code")
    public String code;
}
