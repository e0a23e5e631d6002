/*
 * Gson response holding the RAM price as a single string.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

public class EosRamPriceResponse {
    @SerializedName("ram_price")
    public String ramPrice;
}
