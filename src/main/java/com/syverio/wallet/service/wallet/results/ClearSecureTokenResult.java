package com.syverio.wallet.service.wallet.results;

/**
 * The result of clearSecureToken. It carries no data.
 */
public final class ClearSecureTokenResult {
}
