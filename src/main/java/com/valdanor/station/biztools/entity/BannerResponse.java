/*
 * Gson model that extends StationBaseHttpEntity and adds a Serializable result list of
 * BannerEntity items.
 */
package com.valdanor.station.biztools.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.uikit.widgets.slider.BannerEntity;

import java.io.Serializable;
import java.util.List;

public class BannerResponse extends StationBaseHttpEntity implements Serializable {

    @SerializedName("result")
    public List<BannerEntity> result;
}
