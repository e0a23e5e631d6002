package com.syverio.wallet.service.wallet;

/**
 * The address data for balance
 */
public class BalanceAddress {
    /**
     * 0 means chain token
     */
    public long currency;

    /**
     * For ERC token
     */
    public String tokenAddress = "";

    /**
     * The address.
     */
    public String address = "";
}
