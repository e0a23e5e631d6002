package com.syverio.wallet.service.wallet;

/**
 * A tender transaction.
 */
public final class TenderTransactionItem {
    /**
     * The transaction ID
     */
    public String transactionId = "";

    /**
     * The raw record as JSON
     */
    public String rawJson = "";

    /**
     * The create date
     */
    public String createTime = "";

    /**
     * The in currency (the field name is spelled this way)
     */
    public String inCurrecny = "";

    /**
     * The in quantity (decimal string)
     */
    public String inQuantity = "";

    /**
     * The out currency (the field name is spelled this way)
     */
    public String outCurrecny = "";

    /**
     * The out quantity (decimal string)
     */
    public String outQuantity = "";

    /**
     * The status
     */
    public int status = 0;
}
