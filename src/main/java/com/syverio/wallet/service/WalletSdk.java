package com.syverio.wallet.service;

import android.content.Context;

/**
 * Entry point of the SDK. An app calls init once, before Auth.getInstance() or
 * Wallets.getInstance(); the application context and the configuration are kept for the life of
 * the process.
 */
public final class WalletSdk {

    /**
     * endPoint is the base URL of the wallet backend and must end with '/'; apiCode is the
     * client id issued to the app.
     */
    public static class Configuration {
        public String endPoint;
        public String apiCode;

        public Configuration(String endPoint, String apiCode) {
            this.endPoint = endPoint;
            this.apiCode = apiCode;
        }
    }

    private static Context context;
    private static Configuration configuration;

    private WalletSdk() {
    }

    public static void init(Context ctx, Configuration config) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        configuration = config;
    }

    public static Context getContext() {
        return context;
    }

    public static Configuration getConfiguration() {
        return configuration;
    }
}
