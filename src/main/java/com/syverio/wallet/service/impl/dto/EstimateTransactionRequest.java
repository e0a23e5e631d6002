/*
 * Gson body of POST transactions/estimate, naming the wallet, the destination, the asset and the
 * amount whose cost is priced.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

/**
 * The overload without a fee rate sends feeRate 0.
 */
@SuppressWarnings("unused")
public class EstimateTransactionRequest {
    @SerializedName("wallet_id")
    public long walletId;

    @SerializedName("to_address")
    public String toAddress;

    @SerializedName("asset_symbol")
    public String assetSymbol;

    /**
     * A String, so Gson writes the amount as a JSON string and not as a number.
     */
    @SerializedName("amount")
    public String amount;

    @SerializedName("fee_rate")
    public long feeRate;
}
