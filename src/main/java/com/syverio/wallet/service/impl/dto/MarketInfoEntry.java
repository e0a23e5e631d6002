/*
 * One element of MarketInfosResponse.marketInfos from GET marketinfos; price, trend,
 * capitalization and dominance all stay strings as Gson reads them.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

/**
 * queryDate is in seconds.
 */
public class MarketInfoEntry {
    @SerializedName("currency")
    public String currency;

    @SerializedName("symbol")
    public String symbol;

    @SerializedName("price")
    public String price;

    @SerializedName("trend")
    public String trend;

    @SerializedName("capitalization")
    public String capitalization;

    @SerializedName("dominance")
    public String dominance;

    /**
     * A long, so a seconds value past the 32-bit limit still fits.
     */
    @SerializedName("query_date")
    public long queryDate;
}
