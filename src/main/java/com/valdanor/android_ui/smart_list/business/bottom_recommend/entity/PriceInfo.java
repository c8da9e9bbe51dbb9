/*
 * Binds a price entry to three fields with plain accessors, using Gson SerializedName keys
 * price_info, price_type and price_prefix_info. When a key is missing, Gson leaves that field at
 * its default, so the strings stay null and priceType stays 0.
 */
package com.valdanor.android_ui.smart_list.business.bottom_recommend.entity;

import com.google.gson.annotations.SerializedName;

public class PriceInfo {

    // 底推商品价格
    @SerializedName("price_info")
    private String priceInfo;

    // 底推商品价格类型
    @SerializedName("price_type")
    private int priceType;

    @SerializedName("price_prefix_info")
    private String pricePrefix;

    public String getPriceInfo() {
        return priceInfo;
    }

    public void setPriceInfo(String price) {
        this.priceInfo = price;
    }

    public int getPriceType() {
        return priceType;
    }

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }

    public String getPricePrefix() {
        return pricePrefix;
    }

    public void setPricePrefix(String pricePrefix) {
        this.pricePrefix = pricePrefix;
    }
}
