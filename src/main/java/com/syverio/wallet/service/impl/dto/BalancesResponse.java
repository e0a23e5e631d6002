/*
 * Gson response mapping wallet ids to balance entries; every amount arrives as a string.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * balances is keyed by wallet id, the keys the request sent in wallet_ids.
 */
public class BalancesResponse {
    public static class BalanceEntry {
        @SerializedName("balance")
        public String balance;

        @SerializedName("token_balance")
        public String tokenBalance;

        @SerializedName("unconfirmed_balance")
        public String unconfirmedBalance;

        @SerializedName("tokens")
        public String[] tokens;

        @SerializedName("available_balance")
        public String availableBalance;

        /**
         * Each entry pairs a token id with its amount.
         */
        @SerializedName("token_id_amounts")
        public TokenAmountEntry[] tokenIdAmounts;
    }

    public static class TokenAmountEntry {
        @SerializedName("token_id")
        public String tokenId;

        @SerializedName("amount")
        public String amount;
    }

    /**
     * Gson parses each JSON key into an Integer, so every key must be a decimal number within int
     * range or parsing fails.
     */
    @SerializedName("balances")
    public Map<Integer, BalanceEntry> balances;
}
