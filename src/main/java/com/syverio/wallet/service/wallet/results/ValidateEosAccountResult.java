package com.syverio.wallet.service.wallet.results;

/**
 * The result of validateEosAccount.
 */
public final class ValidateEosAccountResult {
    /**
     * true if the name is a valid account name
     */
    public boolean valid = false;

    /**
     * true if the account exists
     */
    public boolean exist = false;
}
