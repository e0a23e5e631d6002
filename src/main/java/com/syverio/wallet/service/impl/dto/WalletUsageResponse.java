/*
 * Result of GET wallets/{walletId}/usage: the daily quota and the amount used, both strings that
 * need parsing before arithmetic.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

public class WalletUsageResponse {
    @SerializedName("daily_transaction_amount_quota")
    public String dailyTransactionAmountQuota;

    @SerializedName("daily_transaction_amount_usage")
    public String dailyTransactionAmountUsage;
}
