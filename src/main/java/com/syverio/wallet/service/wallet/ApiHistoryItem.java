package com.syverio.wallet.service.wallet;

/**
 * The API operation history data
 */
public final class ApiHistoryItem {

    /**
     * Indicate the status of the transaction.
     *
     */
    public enum Status {
        /**
         *  In pending status
         */
        WAITING,
        /**
         * Transaction failed
         */
        FAILED,
        /**
         * Transaction completed
         */
        DONE,
        /**
         * Transaction are dropped.
         */
        DROPPED
    }

    /**
     * The wallet ID
     */
    public long walletId = 0;

    /**
     * The wallet name
     */
    public String walletName = "";

    /**
     * The user ID.
     */
    public long userId = 0;

    /**
     * The user name
     */
    public String userName = "";

    /**
     * The user email
     */
    public String userEmail = "";

    /**
     * The API name
     */
    public String apiName = "";

    /**
     * The create date
     */
    public String createTime = "";

    /**
     * The transaction ID
     */
    public String txid = "";

    /**
     * The result message
     */
    public String message = "";

    /**
     * The status
     */
    public int status = Status.DONE.ordinal();

    /**
     * The access ID
     */
    public String accessId = "";

    /**
     * The nonce of transaction
     */
    public Long nonce = 0L;

    /**
     * The gas price
     */
    public String gasPrice = "";

    /**
     * THe gas limit
     */
    public String gasLimit = "";


}
