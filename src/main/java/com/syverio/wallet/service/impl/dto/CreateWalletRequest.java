package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;
import com.syverio.wallet.service.rest.PinCredentials;

/**
 * walletType is 0 for a regular wallet, 2 for a mapped wallet and 3 for a relayer wallet.
 */
@SuppressWarnings("unused")
public class CreateWalletRequest {
    @SerializedName("user_id")
    public long userId;

    @SerializedName("currency")
    public String currency;

    @SerializedName("parent_wallet_id")
    public long parentWalletId;

    @SerializedName("token_address")
    public String tokenAddress;

    @SerializedName("wallet_type")
    public int walletType;

    @SerializedName("account_name")
    public String accountName;

    @SerializedName("pin")
    public PinCredentials authInfo;
}
