package com.syverio.wallet.service.impl.util;

import android.os.Handler;
import android.os.Looper;

import com.syverio.wallet.service.api.Callback;
import com.syverio.wallet.service.api.Error;

/**
 * Runs SDK work on the main thread and hands errors to callbacks.
 */
public final class CallbackHelper {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private CallbackHelper() {
    }

    /**
     * A null callback is skipped.
     */
    public static void deliverError(Callback callback, Error error) {
        if (callback != null) {
            callback.onError(error);
        }
    }

    /**
     * Queues the task on the main looper, even when called from the main thread.
     */
    public static void post(Runnable task) {
        mainHandler.post(task);
    }

    /**
     * Runs the task on the main thread: now when already there, else queued.
     */
    public static void execute(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            post(task);
        }
    }
}
