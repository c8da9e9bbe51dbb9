/*
 * One power record for a scene, split into three typed maps for reporting. Power scores and
 * current go into a float map. Duration, start time, charge and temperature diffs and thermal
 * counts go into a long map. Scene type, value and report moment go into a string tag map. Two
 * feature switches decide whether wakelock power and the thermal counts are included at all. Scene
 * type and value also travel as one "type@value" string through getSceneFlag and setSceneInfo.
 */
package com.valdanor.pinduoduo.power_monitor.data;

import com.valdanor.pinduoduo.power.base.util.PowerAbUtils;
import com.valdanor.pinduoduo.power_monitor.utils.PowerUtils;

import java.util.HashMap;
import java.util.Map;

import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeMapPut;
import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeStringSplit;

/**
 * 功耗数据
 *
 */
public class PowerRecord {
    /**
     * 统计开始时间
     */
    public long createTime;
    /**
     * 指标统计上报时刻
     */
    public String reportMoment;
    /**
     * 场景类型
     */
    public String sceneType;
    /**
     * 场景值，即场景类型的具体值
     */
    public String sceneValue;
    /**
     * 时长
     */
    public long duration;
    /**
     * 电量变化
     */
    public long chargeDiff;
    /**
     * 温度变化值
     */
    public long temperatureDiff;
    /**
     * 耗电总分
     */
    public double totalPower;
    /**
     * CPU耗电分
     */
    public double cpuPower;
    /**
     * 网络耗电分
     */
    public double netPower;
    /**
     * 屏幕耗电分
     */
    public double screenPower;
    /**
     * WIFI耗电分
     */
    public double wifiPower;
    /**
     * 手机网络耗电分
     */
    public double mobilePower;
    /**
     * WakeLock耗电分
     */
    public double wakelockPower;
    /**
     * 电流，大于 0 时才上报
     */
    public float current;
    /**
     * serve 次数
     */
    public long serveCnt;
    /**
     * critical 次数
     */
    public long criticalCnt;
    /**
     * emergency 次数
     */
    public long emergencyCnt;

    /**
     * These strings are the field names in the reported maps, so renaming one changes the reported
     * schema. Note that createTime is sent under "collTime".
     */
    private static final String KEY_DURATION = "duration";
    private static final String KEY_COLL_TIME = "collTime";
    private static final String KEY_CHARGE_DIFF_DATA = "charge_diff";
    private static final String KEY_TEMP_DIFF_DATA = "temperature_diff";
    private static final String KEY_EMERGENCY_CNT = "emergency_cnt";
    private static final String KEY_SERVE_CNT = "serve_cnt";
    private static final String KEY_CRITICAL_CNT = "critical_cnt";
    private static final String KEY_TOTAL_POWER = "total_power";
    private static final String KEY_CPU_POWER = "cpu_power";
    private static final String KEY_NET_POWER = "net_power";
    private static final String KEY_SCREEN_POWER = "screen_power";
    private static final String KEY_WIFI_POWER = "wifi_power";
    private static final String KEY_MOBILE_POWER = "mobile_power";
    private static final String KEY_WAKELOCK_POWER = "wakelock_power";
    private static final String KEY_CURRENT_DATA = "current";
    private static final String KEY_SCENE_TYPE = "scene_type";
    private static final String KEY_SCENE_VALUE = "scene_value";
    private static final String KEY_REPORT_MOMENT = "report_moment";

    /**
     * 获取 float 型数据
     *
     * @return 按字段名的 map
     */
    public Map<String, Float> generateFloatValue() {
        // The double scores are narrowed to float, so digits beyond float precision are lost; for
        // example, 0.1234567891 becomes about 0.12345679.
        Map<String, Float> map = new HashMap<>();

        safeMapPut(map, KEY_CPU_POWER, (float) cpuPower);
        safeMapPut(map, KEY_NET_POWER, (float) netPower);
        safeMapPut(map, KEY_SCREEN_POWER, (float) screenPower);
        safeMapPut(map, KEY_TOTAL_POWER, (float) totalPower);
        safeMapPut(map, KEY_WIFI_POWER, (float) wifiPower);
        safeMapPut(map, KEY_MOBILE_POWER, (float) mobilePower);
        // A zero or negative current is treated as not measured, so the "current" key is absent
        // rather than 0.
        if (current > 0) {
            safeMapPut(map, KEY_CURRENT_DATA, current);
        }

        // 开关开启时才上报 wakelock 耗电
        if (PowerAbUtils.isAddWakelockFeatureEnabled()) {
            // When the switch is off, the key is missing from the map rather than set to zero.
            safeMapPut(map, KEY_WAKELOCK_POWER, (float) wakelockPower);
        }

        return map;
    }

    /**
     * 获取 long 型数据
     *
     * @return 按字段名的 map
     */
    public Map<String, Long> generateLongValues() {
        // createTime is stored under KEY_COLL_TIME. The four base values are always present.
        Map<String, Long> map = new HashMap<>();

        safeMapPut(map, KEY_DURATION, duration);
        safeMapPut(map, KEY_COLL_TIME, createTime);
        safeMapPut(map, KEY_CHARGE_DIFF_DATA, chargeDiff);
        safeMapPut(map, KEY_TEMP_DIFF_DATA, temperatureDiff);

        // 扩展统计功能
        if (PowerUtils.isPowerFeatureEnabled()) {
            // The three thermal counts are added only when PowerUtils enables the feature;
            // otherwise their keys are absent.
            safeMapPut(map, KEY_EMERGENCY_CNT, emergencyCnt);
            safeMapPut(map, KEY_SERVE_CNT, serveCnt);
            safeMapPut(map, KEY_CRITICAL_CNT, criticalCnt);
        }

        return map;
    }

    /**
     * 获取字符串型的 tag 数据
     *
     * @return 按字段名的 map
     */
    public Map<String, String> generateTags() {
        // The tags are copied straight from the fields, with no defaulting.
        Map<String, String> map = new HashMap<>();

        safeMapPut(map, KEY_SCENE_TYPE, sceneType);
        safeMapPut(map, KEY_SCENE_VALUE, sceneValue);
        safeMapPut(map, KEY_REPORT_MOMENT, reportMoment);

        return map;
    }

    /**
     * 合并场景
     *
     * @return 场景类型@值
     */
    public String getSceneFlag() {
        // For example, type "page" and value "home" give "page@home". A null field becomes "null"
        // through string concatenation.
        return sceneType + "@" + sceneValue;
    }

    /**
     * Takes the first two '@'-separated pieces as type and value. It therefore reverses
     * getSceneFlag only when neither part contains '@'.
     */
    public void setSceneInfo(String sceneInfo) {
        String[] split = safeStringSplit(sceneInfo, "@");
        sceneType = split[0];
        sceneValue = split[1];
    }

    @Override
    public String toString() {
        // Lists every field without enclosing braces.
        return "createTime=" + createTime +
                ", sceneType=" + sceneType +
                ", sceneValue=" + sceneValue +
                ", reportMoment=" + reportMoment +
                ", duration=" + duration +
                ", chargeDiff=" + chargeDiff +
                ", temperatureDiff=" + temperatureDiff +
                ", totalPower=" + totalPower +
                ", cpuPower=" + cpuPower +
                ", netPower=" + netPower +
                ", screenPower=" + screenPower +
                ", wifiPower=" + wifiPower +
                ", mobilePower=" + mobilePower +
                ", wakelockPower=" + wakelockPower +
                ", current=" + current +
                ", serveCnt=" + serveCnt +
                ", criticalCnt=" + criticalCnt +
                ", emergencyCnt=" + emergencyCnt;
    }
}
