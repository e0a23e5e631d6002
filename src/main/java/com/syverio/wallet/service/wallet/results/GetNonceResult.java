package com.syverio.wallet.service.wallet.results;

/**
 * The result of getNonce.
 */
public final class GetNonceResult {
    public long nonce = 0;
}
