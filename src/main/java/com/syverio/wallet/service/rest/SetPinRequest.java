/*
 * Set-PIN body wrapping a PinCredentials object under the pin key.
 */
package com.syverio.wallet.service.rest;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class SetPinRequest {
    @SerializedName("pin")
    public PinCredentials pin;
}
