/*
 * Result of GET walletconnect/sync: the wallet ids as a long array.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

public class WalletConnectSyncResponse {
    @SerializedName("wallet_ids")
    public long[] walletIds;
}
