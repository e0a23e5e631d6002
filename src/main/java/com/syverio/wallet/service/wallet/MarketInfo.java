package com.syverio.wallet.service.wallet;

/**
 * The market information
 */
public final class MarketInfo {
    /**
     * The fiat currency symbol
     */
    public String currency = "";
    /**
     * The currency symbol
     */
    public String symbol = "";
    /**
     * The price. in string
     */
    public String price = "";
    /**
     * The trend. in string
     */
    public String trend = "";
    /**
     * The capitalization. in string
     */
    public String capitalization = "";
    /**
     * The dominance. in string
     */
    public String dominance = "";
    /**
     * The query date. in sec
     */
    public long queryDate = 0;
}
