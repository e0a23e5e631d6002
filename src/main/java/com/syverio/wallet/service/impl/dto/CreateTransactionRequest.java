/*
 * Gson request body for creating a transaction: an id, the transaction data string and PIN
 * credentials, sent under the JSON key pin.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;
import com.syverio.wallet.service.rest.PinCredentials;

@SuppressWarnings("unused")
public class CreateTransactionRequest {
    @SerializedName("transaction_id")
    public String transactionId;

    @SerializedName("transaction_data")
    public String transactionData;

    @SerializedName("pin")
    public PinCredentials authInfo;
}
