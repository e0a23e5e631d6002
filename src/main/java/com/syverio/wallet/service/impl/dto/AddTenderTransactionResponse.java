/*
 * Gson response holding only the uuid the server returns.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

public class AddTenderTransactionResponse {
    @SerializedName("uuid")
    public String uuid;
}
