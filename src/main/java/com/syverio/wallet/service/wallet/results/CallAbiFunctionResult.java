package com.syverio.wallet.service.wallet.results;

/**
 * The result of the callAbiFunction calls. The payload form sets only txid.
 */
public final class CallAbiFunctionResult {
    public String txid = "";

    public String signedTx = "";

    /**
     * The function output
     */
    public String output = "";
}
