package com.syverio.wallet.service.impl.util;

import android.util.Log;

/**
 * The SDK's log, over android.util.Log. Debug output is on when the TAG is loggable at DEBUG
 * (adb shell setprop log.tag.WalletSdk DEBUG).
 */
public final class Logger {
    public static final String TAG = "WalletSdk";

    private Logger() {
    }

    public static String tag(String name) {
        return TAG + "-" + name;
    }

    public static boolean isDebug() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag(tag), msg);
    }

    public static void d(String tag, String msg, Throwable th) {
        Log.d(tag(tag), msg, th);
    }

    public static void info(String tag, String msg) {
        Log.i(tag(tag), msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag(tag), msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag(tag), msg);
    }

    public static void error(String tag, String msg, Throwable th) {
        Log.e(tag(tag), msg, th);
    }
}
