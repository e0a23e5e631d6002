package com.syverio.wallet.service.wallet.results;

/**
 * The result of getEosResourceState. Each staked amount or refund comes with its precision
 * (number of decimals).
 */
public final class GetEosResourcesStateResult {
    public long ramQuota = 0;
    public long ramUsage = 0;

    public long netUsed = 0;
    public long netAvailable = 0;
    public long netMax = 0;
    public long netAmount = 0;
    public int netAmountPrecision = 0;
    public long netRefund = 0;
    public int netRefundPrecision = 0;

    public long cpuUsed = 0;
    public long cpuAvailable = 0;
    public long cpuMax = 0;
    public long cpuAmount = 0;
    public int cpuAmountPrecision = 0;
    public long cpuRefund = 0;
    public int cpuRefundPrecision = 0;
}
