package com.syverio.wallet.service.api;

/**
 * An error reported through {@link Callback#onError(Throwable)}.
 */
public class Error extends Exception {

    public Error(String message) {
        super(message);
    }

    /**
     * The error code; -1 when the error carries no code of its own.
     */
    public int getCode() {
        return -1;
    }
}
