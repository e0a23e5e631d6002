/*
 * Response holding handle_no, left at 0 when the key is absent.
 */
package com.syverio.wallet.service.rest;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class ForgotPinResponse {
    @SerializedName("handle_no")
    public int handleNo;
}
