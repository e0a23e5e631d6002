/*
 * Returns the pin_token string, empty if the server omits it.
 */
package com.syverio.wallet.service.rest;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class SetPinResponse {
    @SerializedName("pin_token")
    public String pinToken = "";
}
