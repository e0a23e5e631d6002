/*
 * Result of POST tender/transactions: a total count plus an array of tender entries.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

public class TenderTransactionsResponse {
    /**
     * One tender record; quantities and create_time stay strings as sent, and raw_json is JSON
     * text carried inside a string, so it needs a second parse to be read.
     */
    public static class TenderTransactionEntry {
        @SerializedName("transaction_id")
        public String transactionId;

        @SerializedName("raw_json")
        public String rawJson;

        @SerializedName("create_time")
        public String createTime;

        @SerializedName("in_currency")
        public String inCurrency;

        @SerializedName("in_quantity")
        public String inQuantity;

        @SerializedName("out_currency")
        public String outCurrency;

        @SerializedName("out_quantity")
        public String outQuantity;

        /**
         * An int code that is read as sent and is not mapped to names here.
         */
        @SerializedName("status")
        public int status;
    }

    @SerializedName("total")
    public long total;

    @SerializedName("items")
    public TenderTransactionEntry[] items;
}
