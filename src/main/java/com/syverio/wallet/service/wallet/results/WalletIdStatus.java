package com.syverio.wallet.service.wallet.results;

/**
 * A wallet the contract currency was added to.
 */
public final class WalletIdStatus {
    /**
     * The wallet ID
     */
    public long walletId = 0;

    /**
     * The status the server reported
     */
    public int status = 0;
}
