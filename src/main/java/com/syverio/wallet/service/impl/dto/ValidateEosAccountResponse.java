/*
 * Result of GET eos/accounts/{accountName}/validate: the valid and exist flags, each false when
 * absent.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

public class ValidateEosAccountResponse {
    @SerializedName("valid")
    public boolean valid;

    @SerializedName("exist")
    public boolean exist;
}
