/*
 * Body of POST users/securetoken; the PinCredentials object is written under the JSON key pin.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;
import com.syverio.wallet.service.rest.PinCredentials;

@SuppressWarnings("unused")
public class RequestSecureTokenRequest {
    @SerializedName("pin")
    public PinCredentials authInfo;
}
