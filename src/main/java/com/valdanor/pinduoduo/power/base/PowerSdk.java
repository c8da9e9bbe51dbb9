/*
 * Keeps one process-wide PowerSdkConfig and passes power-monitoring queries and CPU-trace events
 * on to the optional service objects inside it. The singleton starts with the builder's default
 * config, which has no services, reports turned off and an empty channel. The first non-null
 * setConfig call replaces that config, and every later call is ignored. Each accessor reads
 * whichever config is current at call time. When a service is missing, queries return a new empty
 * map or "false", and events do nothing, so callers never have to check for services.
 */
package com.valdanor.pinduoduo.power.base;

import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.melvetor.android.common.build.ProcessInfo;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.power.base.config.CpuConfigService;
import com.valdanor.pinduoduo.power.base.config.LiveStatusService;
import com.valdanor.pinduoduo.power.base.config.NetConfigService;
import com.valdanor.pinduoduo.power.base.config.OtherConfigService;
import com.valdanor.pinduoduo.power.base.config.PowerSdkConfig;
import com.valdanor.pinduoduo.power.base.config.ReferPageInfo;
import com.valdanor.pinduoduo.power.base.cpu.TaskRecord;
import com.valdanor.pinduoduo.power.base.net.ProcessNetInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class PowerSdk {

    /**
     * Set by the first accepted setConfig. Once it is true, every later config is dropped.
     */
    private final AtomicBoolean configured = new AtomicBoolean(false);
    /**
     * Never null: it starts as the builder default, and setConfig rejects null.
     */
    private PowerSdkConfig config;

    private PowerSdk(PowerSdkConfig config) {
        this.config = config;
    }

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and JVM
     * class initialization makes that creation happen once.
     */
    private static class InstanceHolder {
        private static final PowerSdk instance = new PowerSdk(new PowerSdkConfig.ConfigBuilder().build());
    }

    public static PowerSdk getInstance() {
        return InstanceHolder.instance;
    }

    public void setConfig(PowerSdkConfig powerSdkConfig) {
        if (configured.get()) {
            return;
        }
        // Returns before the flag is set, so a later valid config can still be applied.
        if (powerSdkConfig == null) {
           return;
        }
        configured.set(true);
        this.config = powerSdkConfig;
    }

    /**
     * Returns the service's own map object rather than a copy. It returns a fresh empty map only
     * when the service is absent or returns null.
     */
    public Map<String,ProcessNetInfo> getProcessNetInfos() {
        Map<String, ProcessNetInfo> result = new HashMap<>();
        NetConfigService netService = config.netConfigService;
        if (netService == null) {
            return result;
        }
        Map<String, ProcessNetInfo> netInfo = netService.getNetInfos();
        if (netInfo != null) {
            result = netInfo;
        }
        return result;
    }

    /**
     * Same fallback as getProcessNetInfos: the service's map as returned, or a new empty map.
     */
    public Map<String,Long> getNetTraffic() {
        Map<String, Long> result = new HashMap<>();
        NetConfigService netService = config.netConfigService;
        if (netService == null) {
            return result;
        }
        Map<String, Long> netTraffic = netService.getNetTraffic();
        if (netTraffic != null) {
            result = netTraffic;
        }
        return result;
    }

    /**
     * Gives the answer as text, "true" or "false", and "false" when no service is configured.
     */
    public String getLiveStatus() {
        LiveStatusService liveStatusService = config.liveStatusService;
        if (liveStatusService == null) {
            return "false";
        }
        return String.valueOf(liveStatusService.isLive());
    }

    /**
     * Copies the three page fields under the keys lastPageUrl, lastPageSn and referPageSn. The map
     * stays empty when either the service or its page info is null.
     */
    public Map<String, String> getPageInfoMap() {
        HashMap<String, String> pageInfoMap = new HashMap<>();
        OtherConfigService otherConfigService = config.otherConfigService;
        if (otherConfigService == null) {
            return pageInfoMap;
        }
        ReferPageInfo pageInfo = otherConfigService.getPageInfo();
        if (pageInfo == null) {
            return pageInfoMap;
        }
        NullSafeOps.safeMapPut(pageInfoMap, "lastPageUrl", pageInfo.getLastPageUrl());
        NullSafeOps.safeMapPut(pageInfoMap, "lastPageSn", pageInfo.getLastPageSn());
        NullSafeOps.safeMapPut(pageInfoMap, "referPageSn", pageInfo.getReferPageSn());
        return pageInfoMap;
    }

    /**
     * No start/stop state is tracked here, so pairing start with stop is left to the service.
     */
    public void startCpuTrace() {
        CpuConfigService cpuService = config.cpuConfigService;
        if (cpuService == null) {
            return;
        }
        cpuService.onCpuStart();
    }

    public void stopCpuTrace() {
        CpuConfigService cpuService = config.cpuConfigService;
        if (cpuService == null) {
            return;
        }
        cpuService.onCpuStop();
    }

    /**
     * Both lists are handed over unchanged, in the same order.
     */
    public void onCpuTasksChanged(List<TaskRecord> lastTasks,List<TaskRecord> currentTasks) {
        CpuConfigService cpuService = config.cpuConfigService;
        if (cpuService == null) {
            return;
        }
        cpuService.onCpuTasksChanged(lastTasks, currentTasks);
    }

    /**
     * Same fallback pattern: the service's map as returned, or a new empty map.
     */
    public Map<String,Long> getCpuStats() {
        Map<String, Long> result = new HashMap<>();
        CpuConfigService cpuService = config.cpuConfigService;
        if (cpuService == null) {
            return result;
        }
        Map<String, Long> cpuStats = cpuService.getCpuStats();
        if (cpuStats != null) {
            result = cpuStats;
        }
        return result;
    }

    /**
     * Falls back to the package name when the channel is null or empty. For example, the default
     * config's "" gives AppBuildConfig.packageName.
     */
    public String getChannel() {
        if (config.channel == null || TextUtils.isEmpty(config.channel)) {
            return AppBuildConfig.packageName;
        }
        return config.channel;
    }

    /**
     * Whether the channel in use equals {@link ProcessInfo#currentProcessName}.
     * @return boolean
     */
    public boolean isReleaseChannel() {
        // With no channel set, this compares the package name against the current process name.
        return TextUtils.equals(getChannel(), ProcessInfo.currentProcessName);
    }

    /**
     * Only true if the builder's setIntervalPmmCode was called or the public field was set
     * directly.
     */
    public boolean isIntervalDataReportEnabled() {
        return config.enableIntervalDataReport;
    }

    /**
     * The builder has no setter for this, so it stays false unless the public field is assigned.
     */
    public boolean isContributionReportEnabled() {
        return config.enableContributionReport;
    }

    /**
     * Holds 0 unless setIntervalPmmCode stored a value.
     */
    public long getIntervalPmmCode() {
        return config.intervalPmmCode;
    }

    public long getContributionPmmCode() {
        return config.contributionPmmCode;
    }
}
