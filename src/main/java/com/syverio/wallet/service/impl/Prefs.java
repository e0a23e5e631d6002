package com.syverio.wallet.service.impl;

/**
 * Key-value store for the session and device values.
 */
interface Prefs {
    void putLong(String key, long l);

    void putString(String key, String s);

    long getLong(String key, long defaultValue);

    String getString(String key, String defaultValue);
}
