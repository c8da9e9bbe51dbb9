/*
 * Gson-mapped integer flags from the JSON override. Each boolean getter is true only when its
 * value is exactly 1; the hardware flag defaults to 1, so an absent field means hardware, while
 * HEVC and PSNR default to off.
 */
package com.valdanor.video_record_core.config;

import com.google.gson.annotations.SerializedName;

public class HustonParam {
    @SerializedName("videoWidth")
    private int videoWidth = 0;
    @SerializedName("videoHeight")
    private int videoHeight = 0;
    @SerializedName("isHardwareEncoder")
    private int hardwareEncoder = 1;
    @SerializedName("isHevcEncoder")
    private int hevcEncoder = 0;
    @SerializedName("openPsnr")
    private int openPsnr = 0;

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public boolean isHardwareEncoder() {
        return hardwareEncoder == 1;
    }

    public boolean isHevcEncoder() {
        return hevcEncoder == 1;
    }

    public boolean isOpenPsnr() {
        return openPsnr == 1;
    }
}
