/*
 * Registers a device_token for a channel; both default to empty strings.
 */
package com.syverio.wallet.service.rest;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class PushTokenRequest {
    @SerializedName("channel")
    public String channel = "";

    @SerializedName("device_token")
    public String deviceToken = "";
}
