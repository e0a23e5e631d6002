package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

public class WalletsResponse {
    /** The fields of one wallet, and type, a Wallet.Type value. */
    public static class WalletEntry extends WalletResponse {
        @SerializedName("type")
        public int type;
    }

    @SerializedName("wallets")
    public WalletEntry[] wallets;
}
