package com.syverio.wallet.service.auth;

/**
 * The signed-in user's profile and settings.
 */
public class UserState {
    public boolean enableBiometrics;

    public boolean skipSmsVerify;

    public boolean accountSkipSmsVerify;

    public boolean smsVerified;

    /**
     * true if the PIN is set up.
     */
    public boolean setPin;

    /**
     * true if the security questions are set up.
     */
    public boolean setSecurityQuestions;

    public String realName;

    public String email;

    public String language;

    public boolean enableWalletconnect;

    public String countryCode;

    public String phone;

    public String userReferralCode;

    public String linkUserReferralCode;

    public String liquidKey;
}
