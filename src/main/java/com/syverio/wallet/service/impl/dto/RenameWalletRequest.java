/*
 * Body of PUT wallets/{walletId}, which carries only the new wallet name.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class RenameWalletRequest {
    @SerializedName("name")
    public String name;
}
