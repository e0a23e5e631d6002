/*
 * Change-PIN body whose pin object carries every PinCredentials key plus extra_pinhash, which
 * defaults to an empty string.
 */
package com.syverio.wallet.service.rest;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class ChangePinRequest {
    public static class ExtendedPinCredentials extends PinCredentials {
        @SerializedName("extra_pinhash")
        public String extraPinhash = "";
    }

    @SerializedName("pin")
    public ExtendedPinCredentials pin;
}
