package com.syverio.wallet.service.wallet.results;

/**
 * The result of renameWallet. It carries no data.
 */
public final class RenameWalletResult {
}
