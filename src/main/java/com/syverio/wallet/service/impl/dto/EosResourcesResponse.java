/*
 * Gson response with RAM, NET and CPU figures: quota and usage for RAM, and used, available and
 * maximum for NET and CPU. It also carries staked amounts and refunds, each paired with its own
 * precision.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Amounts and refunds are integers scaled by their precision.
 */
public class EosResourcesResponse {
    /**
     * Primitive longs read as 0 when the key is absent, so a missing value cannot be told apart
     * from a real zero.
     */
    @SerializedName("ram_quota")
    public long ramQuota;

    @SerializedName("ram_usage")
    public long ramUsage;

    @SerializedName("net_used")
    public long netUsed;

    @SerializedName("net_available")
    public long netAvailable;

    @SerializedName("net_max")
    public long netMax;

    /**
     * With precision counting decimal places, a netAmount of 12345 with precision 4 reads as
     * 1.2345.
     */
    @SerializedName("net_amount")
    public long netAmount;

    @SerializedName("net_amount_precision")
    public int netAmountPrecision;

    @SerializedName("net_refund")
    public long netRefund;

    @SerializedName("net_refund_precision")
    public int netRefundPrecision;

    @SerializedName("cpu_used")
    public long cpuUsed;

    @SerializedName("cpu_available")
    public long cpuAvailable;

    @SerializedName("cpu_max")
    public long cpuMax;

    @SerializedName("cpu_amount")
    public long cpuAmount;

    @SerializedName("cpu_amount_precision")
    public int cpuAmountPrecision;

    @SerializedName("cpu_refund")
    public long cpuRefund;

    @SerializedName("cpu_refund_precision")
    public int cpuRefundPrecision;
}
