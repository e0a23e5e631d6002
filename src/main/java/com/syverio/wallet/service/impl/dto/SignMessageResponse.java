/*
 * Result of signmessage and walletconnect/signmessage, with the signed message as a string.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

public class SignMessageResponse {
    @SerializedName("signed_message")
    public String signedMessage;
}
