/*
 * Captures a PowerState for reporting: the constructor copies its scalar fields and keeps its
 * consumer and task lists as the references it is handed. Gson writes the fields under the short
 * keys given in the annotations, toMap gives a flat string map, and toString builds a readable
 * line that includes the non-empty consumer lists labelled by source name.
 */
package com.valdanor.pinduoduo.power_monitor.data;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.power_monitor.utils.ProcessNames;
import com.valdanor.pinduoduo.power_monitor.utils.PowerUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PowerStack {
    @SerializedName("level")
    public final int powerLevel;

    @SerializedName("everFg")
    public final boolean everFg;

    @SerializedName("everScrOn")
    public final boolean everScrOn;

    @SerializedName("mp")
    public final String mainProcess;

    @SerializedName("netType")
    public final String netType;

    @SerializedName("duration")
    public final int duration;

    @SerializedName("totalPower")
    public final double totalPower;

    @SerializedName("hpThreshold")
    public final double hpThreshold;

    @SerializedName("hpNotice")
    public final boolean hpNotice;

    /**
     * One list per source index, held as the reference returned by getConsumers and not copied
     * here, so later changes to that array or its lists show up in this snapshot.
     */
    @SerializedName("mpcLists")
    public final List<PowerStat>[] consumerLists;

    @SerializedName("mpmtTasks")
    public final List<CpuTaskRecord> mainThreadTasks;

    @SerializedName("mecoPageMPCs")
    public List<PowerStat> mecoPageConsumers;

    /**
     * state and state.mode must be non-null, since both are dereferenced before any field is set.
     */
    public PowerStack(PowerState state) {
        consumerLists = state.mode.getConsumers();
        mainThreadTasks = state.mode.mainThreadTasks;
        mecoPageConsumers = state.mode.mainPowerConsumers;
        powerLevel = state.level;
        // Turns the state's numeric index into a source name, so any value outside 0 to 16 becomes
        // "None".
        mainProcess = PowerSource.getSourceName(state.mobilePowerLevel);
        // The network type name is looked up from the state's wakeCount value.
        netType = ProcessNames.getNetworkTypeName(state.wakeCount);
        duration = state.duration;
        totalPower = state.power;
        hpThreshold = state.hpThreshold;
        hpNotice = state.hpNotice;
        everFg = state.everFg;
        everScrOn = state.everScreenOn;
    }

    /**
     * 按来源名列出非空的消耗列表
     */
    private String consumersToString() {
        StringBuilder mpcsSb = new StringBuilder();
        mpcsSb.append('[');
        int cnt = 0;
        for (int i = 0; i < consumerLists.length; i++) {
            if (consumerLists[i] != null && !consumerLists[i].isEmpty()) {
                if (cnt++ > 0) {
                    mpcsSb.append(',');
                    mpcsSb.append(' ');
                }
                mpcsSb.append(PowerSource.getSourceName(i));
                mpcsSb.append(':');
                mpcsSb.append(consumerLists[i]);
            }
        }
        mpcsSb.append(']');
        return mpcsSb.toString();
    }

    /**
     * Every value is a string, with doubles passed through PowerUtils.formatDouble; Background and
     * ScreenOn are read at call time, not taken from the snapshot, so they can disagree with
     * everFg and everScrOn.
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        NullSafeOps.safeMapPut(map, "PowerLevel", String.valueOf(powerLevel));
        NullSafeOps.safeMapPut(map, "MP", mainProcess);
        NullSafeOps.safeMapPut(map, "NetType", netType);
        NullSafeOps.safeMapPut(map, "Power", PowerUtils.formatDouble(totalPower));
        NullSafeOps.safeMapPut(map, "PowerThreshold", PowerUtils.formatDouble(hpThreshold));
        NullSafeOps.safeMapPut(map, "HpNotice", String.valueOf(hpNotice));
        NullSafeOps.safeMapPut(map, "EverFg", String.valueOf(everFg));
        NullSafeOps.safeMapPut(map, "EverScrOn", String.valueOf(everScrOn));
        NullSafeOps.safeMapPut(map, "Duration", String.valueOf(duration));
        NullSafeOps.safeMapPut(map, "Background", String.valueOf(!PowerUtils.isAppForeground()));
        NullSafeOps.safeMapPut(map, "ScreenOn", String.valueOf(ScreenUtil.isScreenOn()));
        return map;
    }


    @Override
    public String toString() {
        // Uses the same short keys as the Gson names, and formats the two doubles the same way as
        // toMap.
        return "PowerStack{" +
                "level=" + powerLevel +
                ", everFg=" + everFg +
                ", everScrOn=" + everScrOn +
                ", mp=" + mainProcess +
                ", netType=" + netType +
                ", duration=" + duration +
                ", totalPower=" + PowerUtils.formatDouble(totalPower) +
                ", hpThreshold=" + PowerUtils.formatDouble(hpThreshold) +
                ", hpNotice=" + hpNotice +
                ", mpcLists=" + consumersToString() +
                ", mpmtTasks=" + mainThreadTasks +
                '}';
    }
}
