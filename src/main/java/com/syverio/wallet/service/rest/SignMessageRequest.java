/*
 * Message-signing body; eip155 is a boxed Boolean, so leaving it null drops the key from Gson's
 * default output.
 */
package com.syverio.wallet.service.rest;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class SignMessageRequest {
    @SerializedName("pin")
    public PinCredentials pin;

    @SerializedName("message")
    public String message;

    @SerializedName("eip155")
    public Boolean eip155;
}
