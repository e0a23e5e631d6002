package com.syverio.wallet.service.impl;

/**
 * Counts the operations in progress. The SDK shows no UI of its own, so show and hide only move
 * the count, which never drops below zero.
 */
final class LoadingIndicator {
    private static int pending = 0;

    private LoadingIndicator() {
    }

    static synchronized void show() {
        pending++;
    }

    static synchronized void hide() {
        if (pending > 0) {
            pending--;
        }
    }
}
