/*
 * Holds one named wake lock's use count, total and acquired flag parsed from JSON, optionally
 * paired with the live PowerManager.WakeLock.
 */
package com.valdanor.pinduoduo.power.monitor;

import android.os.PowerManager;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.lang.ref.WeakReference;

public class WakeLockStat {
    @SerializedName("name")
    String name;

    @SerializedName("count")
    int count;

    @SerializedName("total")
    long total;

    @SerializedName("acquired")
    boolean acquired;

    /**
     * Marked transient so it is excluded from serialization; the weak reference does not keep the
     * wake lock reachable.
     */
    transient WeakReference<PowerManager.WakeLock> wakeLockRef;

    public static WakeLockStat parse(String json) {
        return parseWithLock(json, null);
    }

    /**
     * parse passes null here, so stats read by PowerTracer hold a reference object whose get()
     * returns null rather than a null field.
     */
    public static WakeLockStat parseWithLock(String json, PowerManager.WakeLock wakeLock) {
        WakeLockStat stat = JSONFormatUtils.fromJson(json, WakeLockStat.class);
        if (stat != null) {
            stat.wakeLockRef = new WeakReference<>(wakeLock);
        }
        return stat;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public long getTotal() {
        return total;
    }

    @Override
    public String toString() {
        return "{" +
                "name='" + name + '\'' +
                ", count=" + count +
                ", total=" + total +
                ", acquired=" + acquired +
                '}';
    }
}
