/*
 * Pairs an attribution label with its list of power contributions for JSON output; toString
 * serializes the list with the shared JSON helper.
 */
package com.valdanor.pinduoduo.power_monitor.frame;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.List;

public class PowerFrame {

    @SerializedName("attribution")
    public String attribution;
    @SerializedName("contributions")
    public List<PowerContribution> contributions;

    /**
     * Keeps the caller's list itself, not a copy.
     */
    public PowerFrame(String attribution, List<PowerContribution> arr) {
        this.attribution = attribution;
        this.contributions = arr;
    }

    @Override
    public String toString() {
        return "PowerFrame{" +
                "attribution=" + attribution +
                ", contributions=" + JSONFormatUtils.toJson(contributions) +
                '}';
    }
}
