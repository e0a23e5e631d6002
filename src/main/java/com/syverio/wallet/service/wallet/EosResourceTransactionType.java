package com.syverio.wallet.service.wallet;

/**
 * EOS resource operations, passed as the "eos_transaction_type" option of createTransaction.
 * Without that option a transaction is a plain transfer, sent as 0, so no constant here maps to 0.
 */
public enum EosResourceTransactionType {
    /**
     * Buy RAM; needs the "num_bytes" option (Long, at least 1024).
     */
    BUY_RAM(1),
    /**
     * Sell RAM; needs the "num_bytes" option (Long, at least 1024).
     */
    SELL_RAM(2);

    private final int value;

    EosResourceTransactionType(int value) {
        this.value = value;
    }

    /**
     * The value sent to the server.
     */
    public int toInteger() {
        return value;
    }
}
