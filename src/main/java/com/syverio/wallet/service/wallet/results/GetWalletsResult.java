/*
 * Holds the wallet array from getWallets, an empty array by default.
 */
package com.syverio.wallet.service.wallet.results;

import com.syverio.wallet.service.wallet.Wallet;

/**
 * The result of getWallets.
 */
public final class GetWalletsResult {
    public Wallet[] wallets = new Wallet[0];
}
