package com.syverio.wallet.service.wallet.results;

/**
 * The result of requestSecureToken. The secure token itself stays in the session.
 */
public final class RequestSecureTokenResult {
    public String unlockToken = "";

    /**
     * When the token expires
     */
    public long expireTime = 0;
}
