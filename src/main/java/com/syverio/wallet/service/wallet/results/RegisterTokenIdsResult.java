package com.syverio.wallet.service.wallet.results;

/**
 * The result of registerTokenIds. It carries no data.
 */
public final class RegisterTokenIdsResult {
}
