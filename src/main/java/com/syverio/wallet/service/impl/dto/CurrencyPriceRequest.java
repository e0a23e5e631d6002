/*
 * Gson request body sending CryptoCurrencyInfoReq entries whose prices are wanted.
 */
package com.syverio.wallet.service.impl.dto;

import com.google.gson.annotations.SerializedName;
import com.syverio.wallet.service.wallet.results.CryptoCurrencyInfoReq;

@SuppressWarnings("unused")
public class CurrencyPriceRequest {
    @SerializedName("crypto_currency_infos")
    public CryptoCurrencyInfoReq[] cryptoCurrencyInfos;
}
