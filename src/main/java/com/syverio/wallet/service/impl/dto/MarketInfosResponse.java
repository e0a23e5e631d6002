/*
 * Body of GET marketinfos; marketInfos stays null when the key is absent.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;

public class MarketInfosResponse {
    @SerializedName("market_infos")
    public MarketInfoEntry[] marketInfos;
}
