/*
 * Result of GET wallets/{walletId}/transactions: a total plus an array of entries for the
 * transactions that match the filters given to getHistory.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

public class TransactionHistoryResponse {
    /** out is true for an outgoing transaction. */
    public static class TransactionHistoryEntry {
        @SerializedName("txid")
        public String txid;

        @SerializedName("from_address")
        public String fromAddress;

        @SerializedName("to_address")
        public String toAddress;

        @SerializedName("amount")
        public String amount;

        @SerializedName("token_id")
        public String tokenId;

        @SerializedName("transaction_fee")
        public String transactionFee;

        @SerializedName("timestamp")
        public long timestamp;

        @SerializedName("out")
        public boolean out;

        @SerializedName("pending")
        public boolean pending;

        @SerializedName("success")
        public boolean success;

        @SerializedName("error")
        public String error;

        @SerializedName("memo")
        public String memo;

        @SerializedName("description")
        public String description;

        /**
         * A boolean flag here, unlike the string platform_fee of EstimateTransactionResponse.
         */
        @SerializedName("platform_fee")
        public boolean platformFee;

        @SerializedName("dropped")
        public boolean dropped;

        @SerializedName("abi_method")
        public String abiMethod;

        @SerializedName("abi_arguments")
        public String abiArguments;

        /**
         * replaceable, replaced and replace_txid carry the same keys as in
         * TransactionInfoResponse.
         */
        @SerializedName("replaceable")
        public boolean replaceable;

        @SerializedName("replaced")
        public boolean replaced;

        @SerializedName("replace_txid")
        public String replaceTxid;

        /**
         * An int here, but a long in TransactionInfoResponse and NonceResponse.
         */
        @SerializedName("nonce")
        public int nonce;

        @SerializedName("preparing_fee")
        public boolean preparingFee;
    }

    /**
     * total is its own field from the server and is not derived from transactions.length.
     */
    @SerializedName("total")
    public long total;

    /**
     * Stays null when the body has no transactions key, since Gson leaves absent fields unset.
     */
    @SerializedName("transactions")
    public TransactionHistoryEntry[] transactions;
}
