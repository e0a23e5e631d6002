package com.syverio.wallet.service.wallet.results;

/**
 * The result of getTransactionFee: three fee levels.
 */
public final class GetTransactionFeeResult {

    /**
     * One fee level.
     */
    public static final class Fee {
        /**
         * The fee (large number in decimal string)
         */
        public String amount = "";

        public String description = "";
    }

    public Fee high = new Fee();

    public Fee medium = new Fee();

    public Fee low = new Fee();
}
