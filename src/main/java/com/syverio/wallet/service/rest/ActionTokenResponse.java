/*
 * Gson model for a response carrying only the action_token string.
 */
package com.syverio.wallet.service.rest;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class ActionTokenResponse {
    @SerializedName("action_token")
    public String actionToken;
}
