package com.syverio.wallet.service.wallet.results;

/**
 * The result of getTransactionInfo, and one entry of getTransactionsInfo.
 */
public final class GetTransactionInfoResult {
    public long blockNumber = 0;

    public long confirmBlocks = 0;

    /**
     * The block time. in sec
     */
    public long blockTimestamp = 0;

    /**
     * The fee (large number in decimal string)
     */
    public String fee = "";

    /**
     * The execution result code
     */
    public int result = 0;

    public boolean success = false;

    /**
     * The amount (large number in decimal string)
     */
    public String amount = "";

    public String from = "";

    public String to = "";

    public String contractAddress = "";

    public String data = "";

    /**
     * @see com.syverio.wallet.service.wallet.Transaction#abiMethod
     */
    public String abiMethod;

    public String abiArguments;

    /**
     * For ETH chain only.
     */
    public boolean replaceable = false;

    public boolean replaced = false;

    public String replaceTxid;

    public long nonce = 0;

    public boolean preparingFee = false;
}
