/*
 * Gson-mapped, serializable record of one flash image: its index, color, pass frame count, file
 * name and a light intensity kept to three decimals.
 */
package com.valdanor.pinduoduo.faceantispoofing.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.math.BigDecimal;

public class FlashImage implements Serializable {
    @SerializedName("index")
    public int index;
    @SerializedName("color")
    public String color;
    @SerializedName("pass_frame_count")
    public int passFrameCount;
    @SerializedName("file_name")
    public String fileName;

    @SerializedName("light_intensity")
    private double lightIntensity;

    public void setLightIntensity(double lightIntensity) {
        // Rounds half up to three decimal places through BigDecimal, so 0.4567 is stored as 0.457.
        this.lightIntensity = new BigDecimal(lightIntensity).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

}
