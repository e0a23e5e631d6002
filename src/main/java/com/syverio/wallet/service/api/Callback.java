package com.syverio.wallet.service.api;

/**
 * Receives the outcome of an asynchronous call.
 */
public interface Callback<T> {
    /**
     * Called with the result when the call succeeds.
     */
    void onResult(T result);

    /**
     * Called when the call fails. The error is usually an {@link Error}, whose code tells the kind
     * of failure.
     */
    void onError(Throwable error);
}
