/*
 * Gson model of a package receiver: full and masked name and mobile, the pending stock-out count
 * kept as a string, and the package number, each mapped from a snake_case JSON key.
 */
package com.valdanor.station.biztools.packetDetail;

import com.google.gson.annotations.SerializedName;

public class ReceiverInfo {

    /**
     * 客户姓名
     */
    @SerializedName("receiver_name")
    public String receiverName;
    /**
     * 客户手机号
     */
    @SerializedName("receiver_mobile")
    public String receiverMobile;
    /**
     * 待出库包裹数
     */
    @SerializedName("wait_stock_out_count")
    public String waitStockOutCount;
    /**
     * 脱敏后的客户姓名
     */
    @SerializedName("desensitize_name")
    public String desensitizeName;
    /**
     * 脱敏后的手机号
     */
    @SerializedName("desensitize_mobile")
    public String desensitizeMobile;
    /**
     * 包裹单号
     */
    @SerializedName("site_order_sn")
    public String siteOrderSn;
}
