/*
 * Result of POST transactions/infos; Gson builds a map from each txid key to a
 * TransactionInfoResponse.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * transactionsInfo is keyed by txid.
 */
public class TransactionsInfoResponse {
    @SerializedName("transactions_info")
    public Map<String, TransactionInfoResponse> transactionsInfo;
}
