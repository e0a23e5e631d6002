/*
 * Gson response with a total count and an array of records, each describing one API call on a
 * wallet.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

public class ApiHistoryResponse {
    /** status is an ApiHistoryItem.Status ordinal. */
    public static class ApiHistoryRecord {
        @SerializedName("wallet_id")
        public long walletId;

        @SerializedName("wallet_name")
        public String walletName;

        @SerializedName("user_id")
        public long userId;

        @SerializedName("user_name")
        public String userName;

        @SerializedName("user_email")
        public String userEmail;

        @SerializedName("api_name")
        public String apiName;

        /**
         * createTime stays the server's string; nothing here parses it.
         */
        @SerializedName("create_time")
        public String createTime;

        @SerializedName("txid")
        public String txid;

        @SerializedName("message")
        public String message;

        @SerializedName("status")
        public int status;

        @SerializedName("access_id")
        public String accessId;

        @SerializedName("nonce")
        public long nonce;

        /**
         * Gas price and limit are strings, so large values keep full precision.
         */
        @SerializedName("gas_price")
        public String gasPrice;

        @SerializedName("gas_limit")
        public String gasLimit;
    }

    @SerializedName("total")
    public long total;

    /**
     * Gson leaves this null when the key is absent, so check it before reading its length.
     */
    @SerializedName("records")
    public ApiHistoryRecord[] records;
}
