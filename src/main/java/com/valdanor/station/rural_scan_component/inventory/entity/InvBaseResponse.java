/*
 * Common base for inventory responses. It adds a verification auth token and a show_backend flag
 * to the station HTTP fields.
 */
package com.valdanor.station.rural_scan_component.inventory.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

/**
 * 盘点基础响应
 */
public class InvBaseResponse extends StationBaseHttpEntity {
    @SerializedName("verify_auth_token")
    public String verifyAuthToken;

    @SerializedName("show_backend")
    public boolean showBackend;
}
