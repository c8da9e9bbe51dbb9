/*
 * Gson model of a banner response whose result field holds the list of banners.
 */
package com.valdanor.station.msg.bean;

import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.uikit.widgets.slider.BannerEntity;

import java.util.List;

public class MsgBannerResponse extends StationBaseHttpEntity {
    public List<BannerEntity> result;
}
