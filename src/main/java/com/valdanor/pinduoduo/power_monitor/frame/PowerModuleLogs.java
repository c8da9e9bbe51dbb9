package com.valdanor.pinduoduo.power_monitor.frame;

import com.valdanor.pinduoduo.power.base.util.PowerMonitorStorage;

/**
 * Each module's log is one string kept in PowerMonitorStorage under a fixed key, one setter and
 * one getter per key. A set replaces the previous value for that key rather than appending. The
 * key literals are the only link between writer and reader, so renaming one orphans whatever is
 * already stored under the old name.
 */
public class PowerModuleLogs {
    public static void setWifiScanLog(String str) {
        PowerMonitorStorage.putString("WifiScan", str);
    }

    public static String getWifiScanLog() {
        return PowerMonitorStorage.getString("WifiScan");
    }

    public static void setBtScanLog(String str) {
        PowerMonitorStorage.putString("BtScan", str);
    }

    public static String getBtScanLog() {
        return PowerMonitorStorage.getString("BtScan");
    }

    public static void setCpuSandbox0Log(String str) {
        PowerMonitorStorage.putString("CpuSandbox0", str);
    }

    public static String getCpuSandbox0Log() {
        return PowerMonitorStorage.getString("CpuSandbox0");
    }

    /**
     * The "None" key is stored like any other module; nothing here treats it as an absent or
     * default value.
     */
    public static void setNoneLog(String str) {
        PowerMonitorStorage.putString("None", str);
    }

    public static String getNoneLog() {
        return PowerMonitorStorage.getString("None");
    }

    public static void setCpuTitanLog(String str) {
        PowerMonitorStorage.putString("CpuTitan", str);
    }

    public static String getCpuTitanLog() {
        return PowerMonitorStorage.getString("CpuTitan");
    }

    public static void setCpuMainLog(String str) {
        PowerMonitorStorage.putString("CpuMain", str);
    }

    public static String getCpuMainLog() {
        return PowerMonitorStorage.getString("CpuMain");
    }

    public static void setCpuLifecycleLog(String str) {
        PowerMonitorStorage.putString("CpuLifecycle", str);
    }

    public static String getCpuLifecycleLog() {
        return PowerMonitorStorage.getString("CpuLifecycle");
    }

    public static void setCpuSupportLog(String str) {
        PowerMonitorStorage.putString("CpuSupport", str);
    }

    public static String getCpuSupportLog() {
        return PowerMonitorStorage.getString("CpuSupport");
    }

    public static void setCpuOthersLog(String str) {
        PowerMonitorStorage.putString("CpuOthers", str);
    }

    public static String getCpuOthersLog() {
        return PowerMonitorStorage.getString("CpuOthers");
    }

    public static void setNetWakeLog(String str) {
        PowerMonitorStorage.putString("NetWake", str);
    }

    public static String getNetWakeLog() {
        return PowerMonitorStorage.getString("NetWake");
    }

    public static void setNetReqLog(String str) {
        PowerMonitorStorage.putString("NetReq", str);
    }

    public static String getNetReqLog() {
        return PowerMonitorStorage.getString("NetReq");
    }

    public static void setNetBytesLog(String str) {
        PowerMonitorStorage.putString("NetBytes", str);
    }

    public static String getNetBytesLog() {
        return PowerMonitorStorage.getString("NetBytes");
    }

    public static void setWakeLockLog(String str) {
        PowerMonitorStorage.putString("WakeLock", str);
    }

    public static String getWakeLockLog() {
        return PowerMonitorStorage.getString("WakeLock");
    }

    public static void setSensorLog(String str) {
        PowerMonitorStorage.putString("Sensor", str);
    }

    public static String getSensorLog() {
        return PowerMonitorStorage.getString("Sensor");
    }

    public static void setAlarmLog(String str) {
        PowerMonitorStorage.putString("Alarm", str);
    }

    public static String getAlarmLog() {
        return PowerMonitorStorage.getString("Alarm");
    }

    /**
     * The "GPS" key and "NetLocation" key are separate, so the two location sources never
     * overwrite each other.
     */
    public static void setGPSLog(String str) {
        PowerMonitorStorage.putString("GPS", str);
    }

    public static String getGPSLog() {
        return PowerMonitorStorage.getString("GPS");
    }

    public static void setNetLocationLog(String str) {
        PowerMonitorStorage.putString("NetLocation", str);
    }

    public static String getNetLocationLog() {
        return PowerMonitorStorage.getString("NetLocation");
    }
}
