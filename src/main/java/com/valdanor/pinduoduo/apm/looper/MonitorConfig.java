/*
 * Holds looper-monitor settings read by Gson, with keys taken from the SerializedName annotations.
 * Public flags are read directly. The int tunables are private and reached through getters that
 * replace zero or negative values with fixed defaults, so an absent key and an explicit 0 behave
 * the same. Initialisers such as reportLagHappen = true and enableFreezeCheck = true hold when the
 * key is missing, because Gson builds the object through its no-argument constructor.
 */
package com.valdanor.pinduoduo.apm.looper;

import com.google.gson.annotations.SerializedName;

public class MonitorConfig {
    @SerializedName("start_looper_monitor")
    public boolean startLooperMonitor;

    @SerializedName("enable_log")
    public boolean enableLog;

    @SerializedName("dump_native_stack")
    public boolean dumpNativeStack;

    @SerializedName("dump_stack_timeout")
    private int dumpStackTimeout;

    @SerializedName("dump_timeout_increment")
    private int dumpTimeoutIncrement;

    @SerializedName("collect_msg_duration")
    private int collectMsgDuration;

    @SerializedName("msg_trace_count")
    private int msgTraceCount;

    @SerializedName("msg_trace_valid_time")
    public long msgTraceValidTime;

    @SerializedName("dump_state")
    public boolean dumpState;

    @SerializedName("fast_dump_stack")
    public boolean fastDumpStack;

    @SerializedName("dump_stack")
    public boolean dumpStack;

    @SerializedName("delay")
    public Integer delay;

    @SerializedName("report_lag_happen")
    public boolean reportLagHappen = true;

    @SerializedName("normal_caton_threshold")
    private int normalCatonThreshold;

    @SerializedName("huge_caton_threshold")
    private int hugeCatonThreshold;

    @SerializedName("enable_hook_observer")
    public boolean enableHookObserver = false;

    @SerializedName("enable_freeze_check")
    public boolean enableFreezeCheck = true;


    /**
     * A dump_stack_timeout of 0 or -20 gives 500, and 800 gives 800. The other getters follow the
     * same rule with defaults 300, 100, 1000, 4500 and 50.
     */
    public int getDumpStackTimeout() {
        return dumpStackTimeout > 0 ? dumpStackTimeout : 500;
    }

    public int getCollectMsgDuration() {
        return collectMsgDuration > 0 ? collectMsgDuration : 300;
    }

    public int getMsgTraceCount() {
        return msgTraceCount > 0 ? msgTraceCount : 100;
    }

    public int getNormalCatonThreshold() {
        return normalCatonThreshold <= 0 ? 1000 : normalCatonThreshold;
    }

    public int getHugeCatonThreshold() {
        return hugeCatonThreshold <= 0 ? 4500 : hugeCatonThreshold;
    }

    public int getDumpTimeoutIncrement() {
        return dumpTimeoutIncrement <= 0 ? 50 : dumpTimeoutIncrement;
    }

}
