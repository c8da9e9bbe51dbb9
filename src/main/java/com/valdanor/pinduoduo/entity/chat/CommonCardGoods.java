/*
 * Gson-mapped goods block of a common card. Each field is bound by @SerializedName to a snake_case
 * JSON key, so renaming a Java field keeps parsing intact, while editing an annotation changes
 * which key is read.
 */
package com.valdanor.pinduoduo.entity.chat;

import com.google.gson.annotations.SerializedName;

public class CommonCardGoods {

    @SerializedName("goods_id")
    private String goodsId;

    @SerializedName("goods_name")
    private String goodsName;

    /**
     * Kept as the long value received; nothing here converts units.
     */
    @SerializedName("total_amount")
    private long totalAmount;

    @SerializedName("goods_thumb_url")
    private String goodsThumbUrl;

    /**
     * The JSON key order_sequence_no differs from the Java name orderSn, so searches for the key
     * must use the annotation value.
     */
    @SerializedName("order_sequence_no")
    private String orderSn;

    @SerializedName("link_url")
    private String linkUrl;

    @SerializedName("extra")
    private String extra;

    @SerializedName("tag")
    private String tag;

    public String getGoodsId() {
        return goodsId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public long getTotalAmount() {
        return totalAmount;
    }

    public String getGoodsThumbUrl() {
        return goodsThumbUrl;
    }

    public String getOrderSn() {
        return orderSn;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getExtra() {
        return extra;
    }

    public String getTag() {
        return tag;
    }
}
