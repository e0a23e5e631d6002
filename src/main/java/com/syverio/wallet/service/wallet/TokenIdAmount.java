package com.syverio.wallet.service.wallet;

/**
 * The amount held of one token id.
 */
public final class TokenIdAmount {
    /**
     * The token id in string
     */
    public String tokenId = "";

    /**
     * The amount (large number in decimal string)
     */
    public String amount = "0";
}
