/*
 * One candidate package as parsed by Gson from snake_case keys: courier and package ids, waybill,
 * wp code and name, recipient mobile and name, pickup code, shelf, type, tags, light fields and
 * image id. The list, pre-scan-in and batch scan-in responses share this entity.
 */
package com.valdanor.station.push_repo.batch;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.BannerStyleEntity;

import java.util.List;

public class BatchPackageListEntity {
    @SerializedName("courier_id")
    public long courierId;

    @SerializedName("package_id")
    public long packageId;

    @SerializedName("waybill_code")
    public String waybillCode;

    @SerializedName("wp_code")
    public String wpCode;

    @SerializedName("wp_name")
    public String wpName;

    @SerializedName("mobile")
    public String mobile;

    @SerializedName("customer_name")
    public String customerName;

    @SerializedName("pickup_code")
    public String pickupCode;

    @SerializedName("shelf_number")
    public String shelfNumber;

    @SerializedName("type")
    public int type;

    @SerializedName("tag_list")
    public List<BannerStyleEntity> tagList;

    @SerializedName("light_sn")
    public String lightSn;

    @SerializedName("light_content")
    public String lightContent;

    @SerializedName("image_id")
    public long imageId;

    // additional variable
    public boolean isLast;

}
