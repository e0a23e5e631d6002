package com.syverio.wallet.service.wallet;

/**
 * The balance of one address. Amounts are large numbers in decimal strings.
 */
public final class Balance {
    /**
     * The chain token balance.
     */
    public String balance = "0";

    /**
     * The token balance, for a token wallet.
     */
    public String tokenBalance = "0";

    /**
     * The balance not yet confirmed.
     */
    public String unconfirmedBalance = "0";

    /**
     * The balance that can be spent now.
     */
    public String availableBalance = "0";

    /**
     * The token ids held, for a non-fungible token (may be null).
     */
    public String[] tokens;

    /**
     * The amount held of each token id (null if the server sent none).
     */
    public TokenIdAmount[] tokenIdAmounts;
}
