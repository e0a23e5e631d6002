/*
 * Phone verification body; the empty-string and zero defaults mean every key is sent even when the
 * caller sets nothing.
 */
package com.syverio.wallet.service.rest;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class PhoneVerificationRequest {
    @SerializedName("country_code")
    public String countryCode = "";

    @SerializedName("phone")
    public String phone = "";

    @SerializedName("duration")
    public long duration = 0;
}
