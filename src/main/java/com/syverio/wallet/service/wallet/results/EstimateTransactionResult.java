package com.syverio.wallet.service.wallet.results;

/**
 * The result of estimateTransaction. Amounts are large numbers in decimal strings.
 */
public final class EstimateTransactionResult {
    /**
     * The amount to be sent (the field name is spelled this way)
     */
    public String tranasctionAmout = "0";

    public String blockchainFee = "0";

    public String platformFee = "0";
}
