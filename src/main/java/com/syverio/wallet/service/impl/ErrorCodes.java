/*
 * Holds shared Error constants and turns a server error body into a CodedError. parseError reads
 * the JSON into ErrorResponse with Gson. It falls back to an Unknown error carrying the HTTP
 * status and raw body when the body is empty, cannot be parsed, or has neither a message nor a
 * code.
 */
package com.syverio.wallet.service.impl;

import android.text.TextUtils;
import android.util.Log;

import com.syverio.wallet.service.api.Error;
import com.syverio.wallet.service.impl.util.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Locale;

final class ErrorCodes {
    static final Error UNKNOWN = new CodedError("Unknown", -1);
    static final Error NOT_SIGNED_IN = new CodedError("Not signed in", -2);
    static final Error INVALID_PIN = new CodedError("Invalid PIN code", -3);
    static final Error CONCURRENT_EXECUTION = new CodedError("Concurrent execution", -4);
    static final Error INVALID_PIN_SECRET = new CodedError("Invalid PIN secret", -5);
    /**
     * Each LTC error shares code 10937 with its pair, and each BCH error shares 10939, so the
     * pairs differ only by message.
     */
    static final Error LTC_FEE_INSUFFICIENT = new CodedError("LTC is not enough to pay for transaction fee", 10937);
    static final Error LTC_UTXO_FEE_INSUFFICIENT = new CodedError("LTC UTXOs is not enough to pay for transaction fee", 10937);
    static final Error BCH_FEE_INSUFFICIENT = new CodedError("BCH is not enough to pay for transaction fee", 10939);
    static final Error BCH_UTXO_FEE_INSUFFICIENT = new CodedError("BCH UTXOs is not enough to pay for transaction fee", 10939);
    public static final Error BIOMETRIC_UNSUPPORTED = new CodedError("Biometric unsupport", -6);
    // Server error codes that ask the user to register a phone number or to verify an OTP first.
    static final int NEED_REGISTER_PHONE = 10105;
    static final int NEED_VERIFY_OTP = 10106;

    public static Error parseError(String body, int httpCode) {
        try {
            if (!TextUtils.isEmpty(body)) {
                Gson gson = new GsonBuilder().create();
                ErrorResponse errorResponse = gson.fromJson(body, ErrorResponse.class);
                // {"error":"x"} passes this check and gets code -1 from the zero rule below, while
                // {} falls through to the unknown error.
                if (errorResponse != null && (!TextUtils.isEmpty(errorResponse.message) || errorResponse.errorCode != 0)) {
                    // A -1 code whose message contains "insufficient fund" is remapped to 801.
                    if (errorResponse.errorCode == -1 && errorResponse.message != null && errorResponse.message.contains("insufficient fund")) {
                        return new CodedError(errorResponse.message, 801);
                    }
                    if (errorResponse.errorCode == 0) {
                        errorResponse.errorCode = -1;
                    }
                    return new CodedError(errorResponse.message, errorResponse.errorCode);
                }
            }
        } catch (Throwable th) {
            Log.e(Logger.TAG, "parseError failed: " + body, th);
        }
        // unknown
        return new CodedError(String.format(Locale.ENGLISH, "Unknown (%d) <%s>", httpCode, body), -1);
    }
}
