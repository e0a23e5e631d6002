/*
 * Registration body with the same token, identity_provider and extras keys as LoginTokenRequest.
 */
package com.syverio.wallet.service.rest;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

@SuppressWarnings("unused")
public class RegisterWithTokenRequest {
    @SerializedName("token")
    public String token;

    @SerializedName("identity_provider")
    public String identityProvider;

    @SerializedName("extras")
    public Map<String, String> extras;
}
