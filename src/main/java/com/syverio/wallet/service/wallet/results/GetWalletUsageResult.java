package com.syverio.wallet.service.wallet.results;

/**
 * The result of getWalletUsage. Amounts are large numbers in decimal strings.
 */
public final class GetWalletUsageResult {
    public String dailyTransactionAmountQuota = "0";

    public String dailyTransactionAmountUsage = "0";
}
