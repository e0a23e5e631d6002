package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

/**
 * expireTime is the token's timestamp, kept with the secure token in the session.
 */
public class RequestSecureTokenResponse {
    @SerializedName("request_id")
    public String requestId;

    @SerializedName("secure_token")
    public String secureToken;

    @SerializedName("expire_time")
    public long expireTime;

    @SerializedName("unlock_token")
    public String unlockToken;
}
