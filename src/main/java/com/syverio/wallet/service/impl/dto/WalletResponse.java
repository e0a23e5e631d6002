/*
 * Body of GET wallets/{walletId}; through WalletEntry it is also each element of WalletsResponse.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

public class WalletResponse {
    @SerializedName("wallet_id")
    public long walletId;

    @SerializedName("name")
    public String name;

    @SerializedName("address")
    public String address;

    @SerializedName("currency")
    public long currency;

    @SerializedName("token_address")
    public String tokenAddress;

    @SerializedName("currency_symbol")
    public String currencySymbol;

    /**
     * Reads 0 when the key is absent, the default Gson leaves in a long.
     */
    @SerializedName("parent_wallet_id")
    public long parentWalletId;

    @SerializedName("type")
    public int type;
}
