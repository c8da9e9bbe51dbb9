/*
 * Gson-mapped pair of a biz name and its host redirect info; the JSON key info fills
 * hostRedirectInfo, while biz uses its field name.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import com.google.gson.annotations.SerializedName;

public class AllRedirectInfoItem {
    public String biz;
    @SerializedName("info")
    public StHostRedirectInfo hostRedirectInfo;

    @Override
    public String toString() {
        return "AllRedirectInfoItem{" +
                "biz='" + biz + '\'' +
                ", hostRedirectInfo=" + hostRedirectInfo +
                '}';
    }
}
