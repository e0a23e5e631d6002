package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;
import com.syverio.wallet.service.rest.PinCredentials;

/**
 * userId and walletId are primitives, so they are sent as 0 when unset. authInfo stays null, and
 * is left out, for the read-only call.
 */
@SuppressWarnings("unused")
public class CallAbiRequest {
    /** data is the hex call data encoded locally; amount is null for read-only calls. */
    public static class AbiCallDetail {
        @SerializedName("contract_address")
        public String contractAddress;

        @SerializedName("data")
        public String data;

        @SerializedName("function_name")
        public String functionName;

        @SerializedName("amount")
        public String amount;
    }

    @SerializedName("abi_interface")
    public String abiInterface;

    @SerializedName("user_id")
    public long userId;

    @SerializedName("wallet_id")
    public long walletId;

    @SerializedName("detail")
    public AbiCallDetail detail;

    @SerializedName("pin")
    public PinCredentials authInfo;
}
