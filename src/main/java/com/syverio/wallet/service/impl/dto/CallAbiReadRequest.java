package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;
import com.syverio.wallet.service.rest.PinCredentials;

import java.util.Map;

/**
 * Read call with auth. functionName carries what the caller passed as the ABI function.
 */
@SuppressWarnings("unused")
public class CallAbiReadRequest {
    @SerializedName("function_name")
    public String functionName;

    @SerializedName("extra_info")
    public Map<String, Object> extraInfo;

    @SerializedName("pin")
    public PinCredentials authInfo;
}
