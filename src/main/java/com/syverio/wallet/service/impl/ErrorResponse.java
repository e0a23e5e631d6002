/*
 * Gson target for the server's error JSON. Absent fields keep the defaults 0 and empty.
 */
package com.syverio.wallet.service.impl;

import com.google.gson.annotations.SerializedName;

class ErrorResponse {
    @SerializedName("error_code")
    public int errorCode = 0;
    @SerializedName("error")
    public String message = "";
}
