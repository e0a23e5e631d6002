package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Both fields stay null, and are left out of the body, when unset; getTenderTransactionUuid sends
 * it empty.
 */
@SuppressWarnings("unused")
public class TenderTransactionRequest {
    @SerializedName("in_currency")
    public String inCurrency;

    @SerializedName("in_quantity")
    public String inQuantity;
}
