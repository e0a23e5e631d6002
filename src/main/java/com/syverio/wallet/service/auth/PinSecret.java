package com.syverio.wallet.service.auth;

/**
 * A PIN entered one character at a time, as a PIN pad builds it. The PIN text itself cannot be
 * read back through this interface.
 */
public interface PinSecret {
    /**
     * Adds one character at the end.
     */
    void append(char ch);

    /**
     * Removes the last character; does nothing when empty.
     */
    void deleteLast();

    /**
     * Removes every character.
     */
    void clear();

    /**
     * The number of characters entered.
     */
    int length();
}
