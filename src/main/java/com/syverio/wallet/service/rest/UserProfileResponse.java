/*
 * Profile returned by users/me: account flags covering SMS verification, biometrics,
 * WalletConnect, PIN and security-question state, plus name, email, language, phone, referral
 * codes and lqak.
 */
package com.syverio.wallet.service.rest;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class UserProfileResponse {
    /**
     * Each flag is a primitive boolean, so a missing key reads as false, and callers cannot tell
     * it apart from an explicit false.
     */
    @SerializedName("sms_verified")
    public boolean smsVerified;

    @SerializedName("skip_sms_verify")
    public boolean skipSmsVerify;

    @SerializedName("account_skip_sms_verify")
    public boolean accountSkipSmsVerify;

    @SerializedName("enable_biometrics")
    public boolean enableBiometrics;

    @SerializedName("set_pin")
    public boolean setPin;

    @SerializedName("set_security_questions")
    public boolean setSecurityQuestions;

    @SerializedName("real_name")
    public String realName;

    @SerializedName("email")
    public String email;

    @SerializedName("language")
    public String language;

    @SerializedName("enable_walletconnect")
    public boolean enableWalletconnect;

    @SerializedName("country_code")
    public String countryCode;

    @SerializedName("phone")
    public String phone;

    @SerializedName("user_referral_code")
    public String userReferralCode;

    @SerializedName("link_user_referral_code")
    public String linkUserReferralCode;

    @SerializedName("lqak")
    public String lqak;
}
