package com.syverio.wallet.service.impl.network.http.logging;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Logs HTTP traffic through OkHttp's logging interceptor into a one-method logger.
 */
public class HttpLogger implements Interceptor {

    public interface Logger {
        void log(String message);
    }

    public enum Level {
        BODY
    }

    private final HttpLoggingInterceptor delegate;

    public HttpLogger(Logger logger) {
        delegate = new HttpLoggingInterceptor(logger::log);
    }

    public void setLevel(Level level) {
        delegate.setLevel(HttpLoggingInterceptor.Level.valueOf(level.name()));
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return delegate.intercept(chain);
    }
}
