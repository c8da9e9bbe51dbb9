/*
 * Validates monitoring requests and forwards them to PowerStatsCore, which does the recording.
 * Start and stop share the same checks, so a request rejected here never reaches the core.
 */
package com.valdanor.pinduoduo.power_monitor.service;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.power_api.service.IPowerMonitorService;
import com.valdanor.pinduoduo.power_api.service.MonitorTarget;
import com.valdanor.pinduoduo.power_api.service.config.MonitorParams;
import com.valdanor.pinduoduo.power_monitor.stats.PowerStatsCore;

public class PowerMonitorService implements IPowerMonitorService {
    private static final String TAG = "PowerMonitorService";

    /**
     * 检查参数合法性
     */
    private boolean checkParamValid(MonitorTarget target, String name) {
        // An '@' is refused in either the target label or the name; for example, the name
        // "scroll@home" logs and returns false.
        if (target.getLabel().contains("@") || name.contains("@")) {
            Logger.i(TAG,  "call failed by name error");
            return false;
        }
        return true;
    }

    @Override
    public boolean startMonitor(MonitorTarget target, String name) {
        // The two-argument form passes null params to the full overload.
        return startMonitor(target, name, null);
    }

    @Override
    public boolean startMonitor(MonitorTarget target, String name, MonitorParams params) {
        // A null target, null name or empty name is refused here, before the '@' check, which
        // calls methods on both.
        if (target == null || name == null || TextUtils.isEmpty(name)) {
            Logger.i(TAG,  "start failed by name empty");
            return false;
        }
        if (!checkParamValid(target, name)) {
            return false;
        }
        return PowerStatsCore.getInstance().startRecord(target, name, params);
    }

    @Override
    public boolean stopMonitor(MonitorTarget target, String name) {
        if (target == null || name == null || TextUtils.isEmpty(name)) {
            Logger.i(TAG,  "stop failed by name empty");
            return false;
        }
        if (!checkParamValid(target, name)) {
            return false;
        }
        return PowerStatsCore.getInstance().stopRecord(target, name);
    }
}
