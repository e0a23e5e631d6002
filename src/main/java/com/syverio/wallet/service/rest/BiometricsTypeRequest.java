/*
 * Request body sending biometrics_type as an integer, 0 unless set.
 */
package com.syverio.wallet.service.rest;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class BiometricsTypeRequest {
    @SerializedName("biometrics_type")
    public int biometricsType;
}
