/*
 * Body of POST users/smscode, sent as JSON with the user id and the OTP type.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

/**
 * otpType is an OtpType ordinal.
 */
@SuppressWarnings("unused")
public class SmsCodeRequest {
    @SerializedName("user_id")
    public long userId;

    @SerializedName("otp_type")
    public int otpType;
}
