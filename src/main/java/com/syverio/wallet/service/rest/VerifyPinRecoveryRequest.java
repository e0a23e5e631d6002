/*
 * Sends the recovery code; Gson omits the key when it is null.
 */
package com.syverio.wallet.service.rest;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class VerifyPinRecoveryRequest {
    @SerializedName("code")
    public String code;
}
