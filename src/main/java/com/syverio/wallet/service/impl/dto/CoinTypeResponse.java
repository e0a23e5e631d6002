/*
 * Gson response listing coin types, each a numeric currency paired with a token address string.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

public class CoinTypeResponse {
    public static class CoinTypeEntry {
        @SerializedName("currency")
        public long currency;

        @SerializedName("token_address")
        public String tokenAddress;
    }

    @SerializedName("coin_types")
    public CoinTypeEntry[] coinTypes;
}
