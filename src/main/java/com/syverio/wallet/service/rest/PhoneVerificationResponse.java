/*
 * Response returning the action_token string, null if the server omits it.
 */
package com.syverio.wallet.service.rest;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class PhoneVerificationResponse {
    @SerializedName("action_token")
    public String actionToken;
}
