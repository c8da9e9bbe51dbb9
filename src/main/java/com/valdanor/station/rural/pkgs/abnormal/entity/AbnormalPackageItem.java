/*
 * Gson maps one log entry onto this: the inherited DeliveryOrder fields plus four strings from the
 * fail_reason, operate_time, detail_id and return_type_desc keys.
 */
package com.valdanor.station.rural.pkgs.abnormal.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.DeliveryOrder;

public class AbnormalPackageItem extends DeliveryOrder {
    @SerializedName("fail_reason")
    public String failReason;

    @SerializedName("operate_time")
    public String operateTime;

    @SerializedName("detail_id")
    public String detailId;

    @SerializedName("return_type_desc")
    public String returnTypeDesc;
}
