/*
 * Login result: numeric user_id, 0 if absent, plus user_token, k2app_pub and pin_token strings,
 * which are null if absent.
 */
package com.syverio.wallet.service.rest;

import com.google.gson.annotations.SerializedName;

public class LoginTokenResponse {
    @SerializedName("user_id")
    public long userId;

    @SerializedName("user_token")
    public String userToken;

    @SerializedName("k2app_pub")
    public String k2appPub;

    @SerializedName("pin_token")
    public String pinToken;
}
