/*
 * Model for a wp entry that Gson fills or that is built directly with the constructor. wp_code and
 * wp_name also accept the shorter keys code and name. fromUser and isInitial carry no annotation,
 * so Gson still maps them by field name.
 */
package com.valdanor.station.entity;

import com.google.gson.annotations.SerializedName;

public class WpEntity {
    //是否来自用户
    public boolean fromUser = false;
    //wp编号
    @SerializedName(value = "wp_code", alternate = {"code"})
    public String wpCode;
    //wp名称
    @SerializedName(value = "wp_name", alternate = {"name"})
    public String wpName;
    //图标
    @SerializedName("icon")
    public String icon;
    //是否为初始的
    public boolean isInitial;

    /**
     * Takes the name before the code, the reverse of the field order above; fromUser keeps its
     * default false.
     */
    public WpEntity(String wpName, String wpCode, boolean isInitial) {
        this.isInitial = isInitial;
        this.wpName = wpName;
        this.wpCode = wpCode;
    }

    /**
     * Includes only name and code; icon, fromUser and isInitial are not printed.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("WpEntity{");
        sb.append("wpName='").append(wpName).append('\'');
        sb.append(", wpCode='").append(wpCode).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
