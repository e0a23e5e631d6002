/*
 * Gson response listing currencies. Each entry has a numeric code, a token address, a symbol and
 * name, an optional custom symbol and name, decimals and a token version.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

public class CurrenciesResponse {
    /** customSymbol and customName stay empty strings when missing, so isEmpty() is safe on them. */
    public static class CurrencyEntry {
        @SerializedName("currency")
        public long currency;

        @SerializedName("token_address")
        public String tokenAddress;

        @SerializedName("symbol")
        public String symbol;

        @SerializedName("name")
        public String name;

        /**
         * The empty defaults hold because Gson builds each entry through its no-argument
         * constructor, so field initializers run before the JSON is read.
         */
        @SerializedName("custom_symbol")
        public String customSymbol = "";

        @SerializedName("custom_name")
        public String customName = "";

        /**
         * decimals is a string here, so it must be parsed before any numeric use.
         */
        @SerializedName("decimals")
        public String decimals;

        @SerializedName("token_version")
        public long tokenVersion;
    }

    @SerializedName("currencies")
    public CurrencyEntry[] currencies;
}
