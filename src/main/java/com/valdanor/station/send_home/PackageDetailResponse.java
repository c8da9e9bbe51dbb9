/*
 * Package detail response: the base entity fields plus one package item read from the "result"
 * JSON key.
 */
package com.valdanor.station.send_home;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class PackageDetailResponse extends StationBaseHttpEntity {
    @SerializedName("result")
    private SendHomeData.PackageItem result;

    public SendHomeData.PackageItem getResult() {
        return result;
    }
}
