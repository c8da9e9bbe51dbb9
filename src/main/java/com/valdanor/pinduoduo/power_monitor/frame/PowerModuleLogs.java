/*
 * Saves and reads back one text log per category through PowerMonitorStorage. Each setter is
 * paired with a getter over the same fixed key, such as WifiScan, CpuMain or GPS. The class holds
 * no state of its own, so what a getter returns depends entirely on what PowerMonitorStorage keeps
 * under that key.
 */
package com.valdanor.pinduoduo.power_monitor.frame;

import com.valdanor.pinduoduo.power.base.util.PowerMonitorStorage;

public class PowerModuleLogs {
    /**
     * The setter and getter of each pair must use the identical key string. Changing the literal
     * on only one side makes the getter read an entry that the setter never writes.
     */
    public static void setWifiScanLog(String log) {
        PowerMonitorStorage.putString("WifiScan", log);
    }

    /**
     * Returns whatever PowerMonitorStorage holds under WifiScan. The value returned when nothing
     * was stored is decided by PowerMonitorStorage.
     */
    public static String getWifiScanLog() {
        return PowerMonitorStorage.getString("WifiScan");
    }

    public static void setBtScanLog(String log) {
        PowerMonitorStorage.putString("BtScan", log);
    }

    public static String getBtScanLog() {
        return PowerMonitorStorage.getString("BtScan");
    }

    /**
     * CpuSandbox0, CpuTitan, CpuMain, CpuLifecycle, CpuSupport and CpuOthers are separate keys, so
     * each CPU log is written and read independently and setting one leaves the others unchanged.
     */
    public static void setCpuSandbox0Log(String log) {
        PowerMonitorStorage.putString("CpuSandbox0", log);
    }

    public static String getCpuSandbox0Log() {
        return PowerMonitorStorage.getString("CpuSandbox0");
    }

    public static void setNoneLog(String log) {
        PowerMonitorStorage.putString("None", log);
    }

    public static String getNoneLog() {
        return PowerMonitorStorage.getString("None");
    }

    public static void setCpuTitanLog(String log) {
        PowerMonitorStorage.putString("CpuTitan", log);
    }

    public static String getCpuTitanLog() {
        return PowerMonitorStorage.getString("CpuTitan");
    }

    public static void setCpuMainLog(String log) {
        PowerMonitorStorage.putString("CpuMain", log);
    }

    public static String getCpuMainLog() {
        return PowerMonitorStorage.getString("CpuMain");
    }

    public static void setCpuLifecycleLog(String log) {
        PowerMonitorStorage.putString("CpuLifecycle", log);
    }

    public static String getCpuLifecycleLog() {
        return PowerMonitorStorage.getString("CpuLifecycle");
    }

    public static void setCpuSupportLog(String log) {
        PowerMonitorStorage.putString("CpuSupport", log);
    }

    public static String getCpuSupportLog() {
        return PowerMonitorStorage.getString("CpuSupport");
    }

    public static void setCpuOthersLog(String log) {
        PowerMonitorStorage.putString("CpuOthers", log);
    }

    public static String getCpuOthersLog() {
        return PowerMonitorStorage.getString("CpuOthers");
    }

    /**
     * NetWake, NetReq and NetBytes are three distinct entries. NetLocation further down uses its
     * own key again and shares nothing with them.
     */
    public static void setNetWakeLog(String log) {
        PowerMonitorStorage.putString("NetWake", log);
    }

    public static String getNetWakeLog() {
        return PowerMonitorStorage.getString("NetWake");
    }

    public static void setNetReqLog(String log) {
        PowerMonitorStorage.putString("NetReq", log);
    }

    public static String getNetReqLog() {
        return PowerMonitorStorage.getString("NetReq");
    }

    public static void setNetBytesLog(String log) {
        PowerMonitorStorage.putString("NetBytes", log);
    }

    public static String getNetBytesLog() {
        return PowerMonitorStorage.getString("NetBytes");
    }

    /**
     * WakeLock, Sensor, Alarm and GPS follow the same pattern: a plain string key passed unchanged
     * to PowerMonitorStorage, with no formatting or validation of the log text.
     */
    public static void setWakeLockLog(String log) {
        PowerMonitorStorage.putString("WakeLock", log);
    }

    public static String getWakeLockLog() {
        return PowerMonitorStorage.getString("WakeLock");
    }

    public static void setSensorLog(String log) {
        PowerMonitorStorage.putString("Sensor", log);
    }

    public static String getSensorLog() {
        return PowerMonitorStorage.getString("Sensor");
    }

    public static void setAlarmLog(String log) {
        PowerMonitorStorage.putString("Alarm", log);
    }

    public static String getAlarmLog() {
        return PowerMonitorStorage.getString("Alarm");
    }

    public static void setGPSLog(String log) {
        PowerMonitorStorage.putString("GPS", log);
    }

    public static String getGPSLog() {
        return PowerMonitorStorage.getString("GPS");
    }

    public static void setNetLocationLog(String log) {
        PowerMonitorStorage.putString("NetLocation", log);
    }

    public static String getNetLocationLog() {
        return PowerMonitorStorage.getString("NetLocation");
    }
}
