/*
 * PIN credential object nested in many requests; every field defaults to an empty string, so keys
 * the caller leaves untouched are sent as "" instead of being dropped as nulls.
 */
package com.syverio.wallet.service.rest;

import com.google.gson.annotations.SerializedName;

public class PinCredentials {
    @SerializedName("pinhash")
    public String pinHash = "";

    @SerializedName("otkey")
    public String otKey = "";

    @SerializedName("token")
    public String token = "";

    @SerializedName("action_token")
    public String actionToken = "";

    @SerializedName("signature")
    public String signature = "";

    @SerializedName("sms_code")
    public String smsCode = "";
}
