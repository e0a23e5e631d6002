/*
 * Adapts a Retrofit answer to the SDK's Callback. Subclasses only turn a good body into a result
 * in onSuccess. Every other outcome becomes an Error and is handed to CallbackHelper.deliverError.
 * Two error codes first notify SessionManager, so sign-in listeners hear of them.
 */
package com.syverio.wallet.service.impl;

import com.syverio.wallet.service.api.Callback;
import com.syverio.wallet.service.api.Error;
import com.syverio.wallet.service.impl.util.CallbackHelper;
import com.syverio.wallet.service.impl.util.Logger;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Handles one Retrofit answer for a caller's Callback: a 2xx answer with a body goes to onSuccess,
 * anything else is delivered to the caller as an Error.
 */
abstract class ApiCallback<R, T> implements retrofit2.Callback<R> {
    protected final Callback<T> callback;

    ApiCallback(Callback<T> callback) {
        this.callback = callback;
    }

    protected abstract void onSuccess(R response);

    @Override
    public void onResponse(Call<R> call, Response<R> response) {
        // A 2xx answer with no body, such as a 204, falls through and is reported as an error.
        if (response.isSuccessful() && response.body() != null) {
            onSuccess(response.body());
            return;
        }
        String body = null;
        try {
            if (response.errorBody() != null) {
                // string() reads the stream and may throw. In that case body stays null and
                // parseError works from the status code alone.
                body = response.errorBody().string();
            }
        } catch (IOException e) {
            Logger.error("ApiCallback", "errorBody failed", e);
        }
        Error error = ErrorCodes.parseError(body, response.code());
        // This runs before the caller's onError, so listeners are told first.
        if (error.getCode() == ErrorCodes.NEED_REGISTER_PHONE) {
            SessionManager.getInstance().needRegisterPhoneAsync();
        } else if (error.getCode() == ErrorCodes.NEED_VERIFY_OTP) {
            SessionManager.getInstance().needVerifyOtpAsync();
        }
        CallbackHelper.deliverError(callback, error);
    }

    @Override
    public void onFailure(Call<R> call, Throwable t) {
        Logger.error("ApiCallback", "onFailure: " + call.request().url(), t);
        // String.valueOf turns a null message into the text "null" rather than passing null on.
        CallbackHelper.deliverError(callback, new CodedError(String.valueOf(t.getMessage()), ErrorCodes.UNKNOWN.getCode()));
    }
}
