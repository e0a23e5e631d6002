package com.syverio.wallet.service.auth.results;

/**
 * The result of registerPubkey. It carries no data.
 */
public final class RegisterPubkeyResult {
}
