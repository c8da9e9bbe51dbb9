/*
 * Holds a mall summary that Gson fills from JSON and that Java serialization can carry. getLogo
 * falls back to the mall_logo value and writes it into logo, and isValid requires a mall id, a
 * logo from either source and a name.
 */
package com.valdanor.pinduoduo.entity;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SimpleMallInfo implements Serializable {
    /**
     * A fixed serialVersionUID keeps previously serialized objects readable as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 2102536887043475061L;
    @SerializedName("mall_id")
    private String mallId;
    private String logo;
    @SerializedName("mall_logo")
    private String mallLogo;
    @SerializedName("mall_name")
    private String mallName;
    @SerializedName("mall_show_type")
    private int mallShowType;
    @SerializedName("pdd_route")
    private String brandMallUrl;
    @SerializedName("pdd_route_name")
    private String entranceName;

    public String getMallId() {
        return mallId;
    }

    public void setMall_id(String mall_id) {
        this.mallId = mall_id;
    }

    public String getLogo() {
        // An empty logo is replaced by mallLogo and kept, so later calls return that value until
        // setLogo changes it.
        if(TextUtils.isEmpty(logo)) {
            logo = mallLogo;
        }
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getMallName() {
        return mallName;
    }

    public void setMallName(String mall_name) {
        this.mallName = mall_name;
    }

    public int getMallShowType() {
        return mallShowType;
    }

    public void setMallShowType(int mall_show_type) {
        this.mallShowType = mall_show_type;
    }

    public String getBrandMallUrl() {
        return brandMallUrl;
    }

    public void setBrandMallUrl(String brandMallUrl) {
        this.brandMallUrl = brandMallUrl;
    }

    public String getEntranceName() {
        return entranceName;
    }

    public void setEntranceName(String entranceName) {
        this.entranceName = entranceName;
    }

    public boolean isValid() {
        // Uses getLogo, so a mall_logo alone is enough for validity, and the check stores it into
        // logo as a side effect.
        return !TextUtils.isEmpty(mallId) && !TextUtils.isEmpty(getLogo()) && !TextUtils.isEmpty(mallName);
    }
}
