/*
 * Result of GET wallets; each entry inherits every WalletResponse field and its serialized name.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

public class WalletsResponse {
    /** The fields of one wallet. */
    public static class WalletEntry extends WalletResponse {
    }

    @SerializedName("wallets")
    public WalletEntry[] wallets;
}
