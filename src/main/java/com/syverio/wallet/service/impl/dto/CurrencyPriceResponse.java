/*
 * Gson response giving, for each crypto currency and token address, a list of prices in exchange
 * currencies.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

/**
 * price is boxed, so a missing price stays null.
 */
public class CurrencyPriceResponse {
    public static class CryptoCurrencyPrice {
        @SerializedName("crypto_currency")
        public long cryptoCurrency;

        @SerializedName("token_address")
        public String tokenAddress;

        @SerializedName("currency_infos")
        public ExchangePrice[] currencyInfos;
    }

    public static class ExchangePrice {
        @SerializedName("exchange_currency")
        public String exchangeCurrency;

        /**
         * Unboxing a missing price into a double throws NullPointerException, so test for null
         * first.
         */
        @SerializedName("price")
        public Double price;
    }

    @SerializedName("crypto_currency_infos")
    public CryptoCurrencyPrice[] cryptoCurrencyInfos;
}
