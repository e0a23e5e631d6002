package com.syverio.wallet.service.wallet;

/**
 * The transaction data
 */
public final class Transaction {

    /**
     * Indicate the direction of the transaction.
     */
    public enum Direction  {
        /**
         * Transaction in
         */
        IN,
        /**
         * Transaction out
         */
        OUT
    }

    /**
     * The transaction's hash (large number in hex/base64 string)
     */
    public String txid = "";

    /**
     * The from address.
     */
    public String fromAddress = "";

    /**
     * The to address.
     */
    public String toAddress = "";

    /**
     * The direction
     */
    public Direction direction = Direction.IN;

    /**
     * The sent amount. (large number in decimal string)
     */
    public String amount = "0";

    /**
     * The erc token id in string
     */
    public String tokenId = "";

    /**
     * The transaction fee. (large number in decimal string)
     */
    public String transactionFee = "0";

    /**
     * The timestamp.
     */
    public long timestamp = 0;

    /**
     * true if transaction is not confirmed.
     */
    public boolean pending = false;

    /**
     * The success indication for sending.
     * <ul>
     *   <li>true: in pending status or transaction is done.</li>
     *   <li>false:  normally, it is always true.
     *               For ERC20 token, it may send fail if the fee of chain token in not enough.</li>
     * </ul>
     */
    public boolean success = false;

    /**
     * The message for failed sending.
     */
    public String error = "";

    /**
     * The memo for transaction (may is null)
     */
    public String memo = "";

    /**
     * The description for this transaction (may is null)
     */
    public String description = "";

    /**
     * Indicate the current pending tx is paid by platform.
     */
    public boolean platformFee = false;

    /**
     * Indicate the current pending tx is dropped.
     */
    public boolean dropped = false;

    /**
     * For ERC20 only.
     * true if sending of token is failed due to not enough chain fee for ERC20 transaction and the balance
     * is not zero.
     * <p>
     * (Only for transaction history)
     */
    public boolean preparingFee = false;


    /**
     * For ETH chain only.
     * It is always 0 for other chains.
     * <p>
     * (Only for transaction history)
     */
    public int nonce = 0;

    /**
     * For ETH chain only.
     * To replace fee for pending tx
     */
    public boolean replaceable = false;

    /**
     * For ETH chain only.
     * To cancel fee for pending tx
     */
    public boolean replaced= false;

    /**
     * For ETH chain only.
     * Replaces TxID
     */
    public String replaceTxid;

    //region for ERC20 token only

    /**
     * Indicate if the transaction is TRANSFER event for ERC20 token (decoded from #abiMethod/#abiArguments.)
     */
    public String abiMethod;

    /**
     * Indicate the arguments for abi method of ERC20 token.
     * @see #abiMethod
     */
    public String abiArguments;
    //endregion
}
