/*
 * Result of GET wallets/{walletId}/fee: three fee levels, each an amount string paired with a
 * description string.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

public class TransactionFeeResponse {
    @SerializedName("high_amount")
    public String highAmount;

    @SerializedName("high_description")
    public String highDescription;

    @SerializedName("medium_amount")
    public String mediumAmount;

    @SerializedName("medium_description")
    public String mediumDescription;

    @SerializedName("low_amount")
    public String lowAmount;

    @SerializedName("low_description")
    public String lowDescription;
}
