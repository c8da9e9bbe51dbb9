/*
 * A named count with an integer power score. Static helpers convert a raw percentage into that
 * score, scaled by the monitor's power limit, and filter by a minimum. merge adds one stat's count
 * and power into another.
 */
package com.valdanor.pinduoduo.power_monitor.data;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.power_monitor.stats.AppStateMonitor;

public class PowerStat extends NameCount {
    /**
     * 耗电
     */
    @SerializedName("power")
    public int power;

    /**
     * Computed lazily and cached; it is recomputed on each call while it is still zero or
     * negative.
     */
    private static double powerScale;

    public PowerStat(String name, int count, int power) {
        super(name, count);
        this.power = power;
    }

    /**
     * Returns null unless the score is positive and at least total. For example, a score of 3
     * against a total of 5 gives null.
     */
    public static PowerStat fromPercent(String name, int count, double percent, int total) {
        int power = toPercent(percent);
        boolean valid = power >= total && power > 0;
        if (valid) {
            return new PowerStat(name, count, power);
        }
        return null;
    }

    /**
     * Applies the same test as fromPercent without creating an object.
     */
    public static boolean isAbove(double percent, int total) {
        int power = toPercent(percent);
        return power > 0 && power >= total;
    }

    /**
     * The score is percent * 100 / (limit * 5), truncated toward zero. For example, limit 20 gives
     * scale 100, so percent 3.5 gives 3.5 and then 3.
     */
    public static int toPercent(double percent) {
        return (int) (percent * 100 / getPowerScale());
    }

    private static double getPowerScale() {
        if (powerScale <= 0) {
            powerScale = AppStateMonitor.getInstance().getPowerLimit() * 5.0;
        }
        return powerScale;
    }

    /**
     * 合并统计
     *
     * @param stat 功耗统计
     */
    public void merge(PowerStat stat) {
        // Plain int addition, so very large totals wrap.
        count += stat.count;
        power += stat.power;
    }

    @Override
    public String toString() {
        return "{" +
                "name='" + name + '\'' +
                ", count=" + count +
                ", power=" + power +
                '}';
    }
}
