/*
 * Pairs an action_token with the received OTP code; both default to empty strings.
 */
package com.syverio.wallet.service.rest;

import com.google.gson.annotations.SerializedName;

public class VerifyOtpRequest {
    @SerializedName("action_token")
    public String actionToken = "";

    @SerializedName("code")
    public String code = "";
}
