package com.syverio.wallet.service.impl;

/**
 * Held while a gated request (setPin) is in flight, so a second one is refused meanwhile.
 */
final class RequestGate {
    private static boolean locked = false;

    private RequestGate() {
    }

    static synchronized void acquire() {
        locked = true;
    }

    static synchronized void release() {
        locked = false;
    }

    static synchronized boolean isLocked() {
        return locked;
    }
}
