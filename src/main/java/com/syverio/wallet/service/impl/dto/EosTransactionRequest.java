package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;
import com.syverio.wallet.service.rest.PinCredentials;
import com.syverio.wallet.service.rest.TokenIdResponse;

import java.util.Map;

/**
 * extras forwards every caller option as a JSON object. eosTransactionType and numBytes are
 * primitives, so they are sent as 0 when no option sets them.
 */
@SuppressWarnings("unused")
public class EosTransactionRequest {
    @SerializedName("to_address")
    public String toAddress;

    @SerializedName("memo")
    public String memo;

    @SerializedName("amount")
    public String amount;

    @SerializedName("asset_symbol")
    public String assetSymbol;

    @SerializedName("extras")
    public Map<String, Object> extras;

    @SerializedName("token_id_info")
    public TokenIdResponse tokenIdInfo;

    @SerializedName("eos_transaction_type")
    public int eosTransactionType;

    @SerializedName("num_bytes")
    public long numBytes;

    @SerializedName("extra_memo")
    public String extraMemo;

    @SerializedName("pin")
    public PinCredentials authInfo;
}
