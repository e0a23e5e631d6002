/*
 * Immutable description of a currency: numeric id, token address, symbol, display name, token
 * version and decimals. Identity rests only on the id and token address, so currencies can act as
 * map keys or set members.
 */
package com.syverio.wallet.service.wallet;

import java.util.Objects;

public final class Currency {
    /**
     * Equality ignores the labels and uses only id 0 and the empty address, so this sentinel
     * equals any other currency built with those two values.
     */
    public static final Currency Unknown = new Currency(0, "", "UNKNOWN", "UNKNOWN", 0,
            "");

    public final long currency;
    public final String tokenAddress;

    public final String symbol;
    public final String displayName;

    public final long tokenVersion;

    public final String tokenDecimals;

    public Currency(long currency,
                     String tokenAddress,
                     String symbol,
                     String displayName,
                     long tokenVersion,
                     String tokenDecimals) {
        this.currency = currency;
        this.tokenAddress = tokenAddress;
        this.symbol = symbol;
        this.displayName = displayName;
        this.tokenVersion = tokenVersion;
        this.tokenDecimals = tokenDecimals;
    }

    // Two currencies are equal when both the currency value and the token address match.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Currency other = (Currency) o;

        // Objects.equals lets two null token addresses count as equal without throwing.
        return currency == other.currency && Objects.equals(tokenAddress, other.tokenAddress);
    }


    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal currencies always share a hash code.
        return Objects.hash(currency, tokenAddress);
    }
}
