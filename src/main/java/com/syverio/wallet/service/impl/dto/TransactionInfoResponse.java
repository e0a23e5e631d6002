/*
 * Result of POST transactions/info for one transaction: block position, fee, outcome, addresses,
 * contract call data and replacement state.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Also the value type of TransactionsInfoResponse.transactionsInfo.
 */
public class TransactionInfoResponse {
    /**
     * block_number, confirm_blocks and block_timestamp are longs, and each is 0 when the server
     * leaves it out.
     */
    @SerializedName("block_number")
    public long blockNumber;

    @SerializedName("confirm_blocks")
    public long confirmBlocks;

    @SerializedName("block_timestamp")
    public long blockTimestamp;

    @SerializedName("fee")
    public String fee;

    /**
     * An int code that is read alongside the boolean success; the two are not cross-checked here.
     */
    @SerializedName("result")
    public int result;

    @SerializedName("success")
    public boolean success;

    @SerializedName("amount")
    public String amount;

    @SerializedName("from")
    public String from;

    @SerializedName("to")
    public String to;

    @SerializedName("contract_address")
    public String contractAddress;

    @SerializedName("data")
    public String data;

    @SerializedName("abi_method")
    public String abiMethod;

    @SerializedName("abi_arguments")
    public String abiArguments;

    @SerializedName("replaceable")
    public boolean replaceable;

    @SerializedName("replaced")
    public boolean replaced;

    @SerializedName("replace_txid")
    public String replaceTxid;

    @SerializedName("nonce")
    public long nonce;

    @SerializedName("preparing_fee")
    public boolean preparingFee;
}
