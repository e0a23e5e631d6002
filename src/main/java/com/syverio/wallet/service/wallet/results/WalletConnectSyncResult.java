package com.syverio.wallet.service.wallet.results;

/**
 * The result of walletConnectSync. Never null.
 */
public final class WalletConnectSyncResult {
    public long[] walletIds = new long[0];
}
