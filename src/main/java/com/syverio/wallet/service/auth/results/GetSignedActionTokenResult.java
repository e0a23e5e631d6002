package com.syverio.wallet.service.auth.results;

/**
 * The result of getSignedActionToken: the server's action token and its biometric signature.
 */
public final class GetSignedActionTokenResult {
    public String actionToken = "";

    /**
     * The signature of actionToken, Base64.
     */
    public String signature = "";
}
