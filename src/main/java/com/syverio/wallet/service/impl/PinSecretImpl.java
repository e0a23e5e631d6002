package com.syverio.wallet.service.impl;

import com.syverio.wallet.service.auth.PinSecret;

/**
 * The PIN as a PIN pad builds it, kept encrypted in memory by SecureBuffer.
 */
public class PinSecretImpl extends SecureBuffer implements PinSecret {

    @Override
    public void append(char ch) {
        super.append(ch);
    }

    @Override
    public void deleteLast() {
        super.deleteLast();
    }
}
