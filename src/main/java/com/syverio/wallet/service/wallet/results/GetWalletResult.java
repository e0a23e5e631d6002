package com.syverio.wallet.service.wallet.results;

import com.syverio.wallet.service.wallet.Wallet;

/**
 * The result of getWallet.
 */
public final class GetWalletResult {
    public Wallet wallet;
}
