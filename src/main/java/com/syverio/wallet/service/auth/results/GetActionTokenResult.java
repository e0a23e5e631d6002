package com.syverio.wallet.service.auth.results;

/**
 * The result of getActionToken and the SMS-code calls.
 */
public final class GetActionTokenResult {
    public String actionToken = "";
}
