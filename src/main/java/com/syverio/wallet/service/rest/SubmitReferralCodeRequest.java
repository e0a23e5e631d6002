/*
 * Sends referral_code, an empty string when the caller sets none.
 */
package com.syverio.wallet.service.rest;

import com.google.gson.annotations.SerializedName;

public class SubmitReferralCodeRequest {
    @SerializedName("referral_code")
    public String referralCode = "";
}
