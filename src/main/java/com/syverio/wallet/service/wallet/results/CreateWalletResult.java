package com.syverio.wallet.service.wallet.results;

/**
 * The result of createWallet.
 */
public final class CreateWalletResult {
    /**
     * The ID of the new wallet
     */
    public long walletId = 0;
}
