package com.valdanor.app_upgrade.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.patch.data.model.PatchBase;

/**
 * The backend's answer to an app upgrade check: the offered build (md5, size, url, version,
 * build number and server time from PatchBase) and how to offer it.
 */
public class AppUpgradeInfo extends PatchBase {

    @SerializedName(value = "internal_no")
    public long internalNo;

    @SerializedName(value = "version_code")
    public int versionCode;

    @SerializedName(value = "version_name")
    public String versionName;

    @SerializedName(value = "version_info")
    public String versionInfo;

    @SerializedName(value = "title")
    public String title;

    @SerializedName(value = "content")
    public String content;

    @SerializedName(value = "button_text")
    public String buttonText;

    /**
     * Minutes between two prompts; 0 prompts every time, -1 never.
     */
    @SerializedName(value = "alert_period")
    public long alertPeriod;

    /**
     * When the package may be fetched without asking: "Never", "Wifi" or "Always".
     */
    @SerializedName(value = "silence")
    public String silence;

    /**
     * "Normal", "Force" (the dialog cannot be closed) or "Manual" (the user asked).
     */
    @SerializedName(value = "upgrade_type")
    public String upgradeType;

    @SerializedName(value = "show_type")
    public String showType;

    @SerializedName(value = "sub_type")
    public String subType;

    public boolean isManualUpgrade() {
        return "Manual".equalsIgnoreCase(upgradeType);
    }

    public boolean isSilenceEnabled() {
        return !TextUtils.isEmpty(silence) && !"Never".equalsIgnoreCase(silence);
    }

    @Override
    public String toString() {
        return "AppUpgradeInfo{buildNo=" + buildNo + ", internalNo=" + internalNo + ", version=" + version
                + ", upgradeType=" + upgradeType + ", silence=" + silence + ", alertPeriod=" + alertPeriod
                + ", subType=" + subType + ", url=" + url + ", md5=" + md5 + ", size=" + size + "}";
    }
}
