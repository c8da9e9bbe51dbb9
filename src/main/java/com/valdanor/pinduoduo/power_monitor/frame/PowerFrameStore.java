/*
 * Builds contribution lists for each power source from an array of consumer stats, and stores each
 * list as a JSON string in a slot of PowerModuleLogs. storePowerFrames first fills one shared
 * report map with the source stats, the current page extras and the online and update times. Then,
 * for each non-empty source, it adds stack extras and passes the stats to
 * storeContributionIntoList. That method reads the slot's existing list, appends the filtered
 * contributions and writes the whole list back. Lists therefore grow across calls until
 * clearContributionLists empties all seventeen slots, and getPowerFrames reads the non-empty slots
 * back as frames.
 */
package com.valdanor.pinduoduo.power_monitor.frame;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.power.base.util.PowerAbUtils;
import com.valdanor.pinduoduo.power_monitor.data.PowerSource;
import com.valdanor.pinduoduo.power_monitor.data.PowerStack;
import com.valdanor.pinduoduo.power_monitor.data.PowerStat;
import com.valdanor.pinduoduo.power_monitor.utils.NetSpeedUtils;
import com.valdanor.pinduoduo.power_monitor.utils.PowerUtils;
import com.valdanor.pinduoduo.process_stats.PowerIpcManager;
import com.melvetor.android.common.build.ProcessInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Turns per-source consumer stats into contribution lists kept per power source. The array index
 * is the source id that PowerSource.getSourceName resolves. Null or empty slots are skipped.
 */
public class PowerFrameStore {
    /**
     * Entry point for one sample. powerDetailsArray must be non-null, since its length is read
     * directly. A null or empty slot contributes nothing, so an all-empty array leaves every
     * stored list untouched, though fillReportMap still computes the page and time extras. The map
     * comes from stack.toMap(), and stack is read again later for per-source extras.
     */
    public static void storePowerFrames(List<PowerStat>[] powerDetailsArray, PowerStack stack) {
        Map<String, String> reportExtraInfo = stack.toMap();
        // One config object is shared by the report-map pass and by every contribution, so name
        // resolution in both passes goes through the same instance.
        PowerBizConfig bizConfig = new PowerBizConfig();
        // The report map is filled for every non-empty source before any contribution is built.
        // Each contribution then snapshots one and the same map as JSON.
        fillReportMap(reportExtraInfo, powerDetailsArray, bizConfig);
        int powerSourceCount = powerDetailsArray.length;
        // Sources are visited in ascending index order. This matters because putStackExtras
        // changes the shared map: a key added for one source stays in place for every source
        // visited after it.
        for (int source = 0; source < powerSourceCount; source++) {
            if (powerDetailsArray[source] != null && !powerDetailsArray[source].isEmpty()) {
                String powerSource = PowerSource.getSourceName(source);
                // Extras are added just before this source's contributions are built, so they
                // appear in its JSON snapshot. Snapshots taken for earlier sources do not have
                // them.
                putStackExtras(reportExtraInfo, powerSource, stack);
                storeContributionIntoList(powerSource, powerDetailsArray[source], reportExtraInfo, bizConfig);
            }
        }
    }

    /**
     * Appends to the slot's stored list rather than replacing it: the existing JSON is parsed
     * first and the merged list is written back. An empty powerSource reads the None slot, but
     * setContributionList then refuses to write. A name the mapping does not know both reads and
     * writes the None slot.
     */
    public static void storeContributionIntoList(String powerSource, List<PowerStat> list, Map<String, String> map, PowerBizConfig powerBizConfig) {
        List<PowerContribution> contributions = getContributions(powerSource);
        // When the format-time switch is on, one timestamp is taken here and shared by every
        // contribution in this call. Otherwise nowTime is 0 and each contribution reads the clock
        // as it is built.
        long nowTime = PowerAbUtils.isFormatEventTimeEnabled() ? System.currentTimeMillis() : 0L;
        Iterator it = NullSafeOps.safeListIterator(list);
        while (it.hasNext()) {
            // Elements are cast without a type check, so the list must hold only PowerStat
            // objects. With a filter threshold of 5, a stat named a.html with power 1 is kept, a
            // stat named sync with power 5 is dropped because the test is <=, and a stat with
            // power 6 is kept.
            PowerStat stat = (PowerStat) it.next();
                // low-power consumers are skipped unless they are html pages
                if (!isHtmlConsumer(powerSource, stat) && stat.power <= NetSpeedUtils.getFilterThreshold()) {
                } else {
                    // The extras are captured as JSON at construction, so the
                    // map's state at that point is what gets stored.
                    PowerContribution contribution = new PowerContribution(stat, getPowerItem(powerSource, stat.name, powerBizConfig), nowTime > 0 ? nowTime : System.currentTimeMillis(), JSONFormatUtils.toJson(map));
                    // The item label from getPowerItem is computed from the raw stat name before
                    // polymerizeConsumerName replaces the display name, so the two can differ.
                    if (powerBizConfig != null) {
                        contribution.name = powerBizConfig.polymerizeConsumerName(stat.name);
                    }
                    contributions.add(contribution);
                }
        }
        // The whole list, old entries plus new ones, is serialized, so the stored string grows
        // with each call until the slot is cleared.
        String contributionList = JSONFormatUtils.toJson(contributions);
        Logger.i("PDD.PowerFrameStore", "storeContributionIntoList json: " + contributionList);
        // If the serialized string is empty, setContributionList logs an error and drops it
        // without writing.
        setContributionList(powerSource, contributionList);
    }

    /**
     * Resolves the item label in priority order. An empty source gives UnknownPowerSource; a
     * non-empty biz name from the config comes next; CPU sources then try the consumer's prefix
     * before the first #; any other source returns its own name. With source CpuMain, consumer
     * render#12 gives render when there is no config or the config lists render as a CPU biz, and
     * UnknownCpuMain otherwise. Consumers render and #12 both give UnknownCpuMain. Source GPS with
     * no biz name gives GPS.
     */
    public static String getPowerItem(String powerSource, String consumer, PowerBizConfig powerBizConfig) {
        String type = consumer;
        if (TextUtils.isEmpty(powerSource)) {
            Logger.e("PDD.PowerFrameStore", "getPowerItem powerSource is null");
            return "UnknownPowerSource";
        }
        if (powerBizConfig != null) {
            String cfg = powerBizConfig.getConsumerBizName(type);
            if (!TextUtils.isEmpty(cfg)) {
                return cfg;
            }
        }
        // Only sources whose name begins with Cpu, matched case-sensitively, are split on #.
        if (powerSource.startsWith("Cpu")) {
            int index = type.indexOf("#");
            // index > 0 also rejects a leading #, which would leave an empty prefix. Such names
            // take the UnknownCpu path.
            if (index > 0) {
                type = SafeOperations.safeSubstringRange(type, 0, index);
                return powerBizConfig != null ? powerBizConfig.isConfiguredCpuBiz(type) ? type : "Unknown" + powerSource : type;
            }
            powerSource = "Unknown" + powerSource;
        }
        return powerSource;
    }

    /**
     * Parses the slot's stored JSON into the list that storeContributionIntoList appends to. An
     * empty or unknown type reads the None slot through getContributionList.
     */
    public static List<PowerContribution> getContributions(String type) {
        String contributionList = getContributionList(type);
        return JSONFormatUtils.fromJson2List(contributionList, PowerContribution.class);
    }

    /**
     * Maps a source name to its slot getter in two steps: the first switch turns the name into a
     * slot index, and the second picks the getter. Names that are not listed, None included, keep
     * index 65535 and fall through to the None slot.
     */
    public static String getContributionList(String type) {
        if (TextUtils.isEmpty(type)) {
            Logger.e("PDD.PowerFrameStore", "getContributionList type is null");
            return PowerModuleLogs.getNoneLog();
        }
        // map the power source name to its storage slot
        char sourceIndex = 65535;
            // The case labels are the names' String hash codes, and the equals check inside each
            // case guards against a different string with the same hash. For example, GPS hashes
            // to 70794 (71*961 + 80*31 + 83), passes the equals check and sets index 11. A name
            // that hits a case but fails equals breaks out with its index unchanged.
            switch (NullSafeOps.safeStringHashCode(type)) {
                case -1965080095:
                    if (NullSafeOps.safeStringEquals(type, "NetReq")) {
                        sourceIndex = 6;
                        break;
                    }
                    break;
                case -1822081062:
                    if (NullSafeOps.safeStringEquals(type, "Sensor")) {
                        sourceIndex = '\t';
                        break;
                    }
                    break;
                case -1644855455:
                    if (NullSafeOps.safeStringEquals(type, "CpuMain")) {
                        sourceIndex = 1;
                        break;
                    }
                    break;
                case -1276003502:
                    if (NullSafeOps.safeStringEquals(type, "WifiScan")) {
                        sourceIndex = '\r';
                        break;
                    }
                    break;
                case -787795775:
                    if (NullSafeOps.safeStringEquals(type, "NetWake")) {
                        sourceIndex = 5;
                        break;
                    }
                    break;
                case -83356917:
                    if (NullSafeOps.safeStringEquals(type, "CpuOthers")) {
                        sourceIndex = 4;
                        break;
                    }
                    break;
                case 70794:
                    if (NullSafeOps.safeStringEquals(type, "GPS")) {
                        sourceIndex = 11;
                        break;
                    }
                    break;
                case 63343153:
                    if (NullSafeOps.safeStringEquals(type, "Alarm")) {
                        sourceIndex = '\n';
                        break;
                    }
                    break;
                case 353156367:
                    if (NullSafeOps.safeStringEquals(type, "WakeLock")) {
                        sourceIndex = '\b';
                        break;
                    }
                    break;
                case 367362033:
                    if (NullSafeOps.safeStringEquals(type, "CpuSandbox0")) {
                        sourceIndex = 15;
                        break;
                    }
                    break;
                case 555801700:
                    if (NullSafeOps.safeStringEquals(type, "CpuTitan")) {
                        sourceIndex = 0;
                        break;
                    }
                    break;
                case 847918786:
                    if (NullSafeOps.safeStringEquals(type, "CpuLifecycle")) {
                        sourceIndex = 2;
                        break;
                    }
                    break;
                case 1002292519:
                    if (NullSafeOps.safeStringEquals(type, "CpuSupport")) {
                        sourceIndex = 3;
                        break;
                    }
                    break;
                case 1329464558:
                    if (NullSafeOps.safeStringEquals(type, "NetBytes")) {
                        sourceIndex = 7;
                        break;
                    }
                    break;
                case 1658087506:
                    if (NullSafeOps.safeStringEquals(type, "NetLocation")) {
                        sourceIndex = '\f';
                        break;
                    }
                    break;
                case 1999223311:
                    if (NullSafeOps.safeStringEquals(type, "BtScan")) {
                        sourceIndex = 14;
                        break;
                    }
                    break;
            }
        // The char literals are small numbers: '\b' is 8, '\t' 9, '\n' 10, '\f' 12 and '\r' 13.
        // The slots therefore run from 0 to 15 in the same order getPowerFrames uses.
        switch (sourceIndex) {
                    case 0:
                        return PowerModuleLogs.getCpuTitanLog();
                    case 1:
                        return PowerModuleLogs.getCpuMainLog();
                    case 2:
                        return PowerModuleLogs.getCpuLifecycleLog();
                    case 3:
                        return PowerModuleLogs.getCpuSupportLog();
                    case 4:
                        return PowerModuleLogs.getCpuOthersLog();
                    case 5:
                        return PowerModuleLogs.getNetWakeLog();
                    case 6:
                        return PowerModuleLogs.getNetReqLog();
                    case 7:
                        return PowerModuleLogs.getNetBytesLog();
                    case '\b':
                        return PowerModuleLogs.getWakeLockLog();
                    case '\t':
                        return PowerModuleLogs.getSensorLog();
                    case '\n':
                        return PowerModuleLogs.getAlarmLog();
                    case 11:
                        return PowerModuleLogs.getGPSLog();
                    case '\f':
                        return PowerModuleLogs.getNetLocationLog();
                    case '\r':
                        return PowerModuleLogs.getWifiScanLog();
                    case 14:
                        return PowerModuleLogs.getBtScanLog();
                    case 15:
                        return PowerModuleLogs.getCpuSandbox0Log();
                    default:
                        return PowerModuleLogs.getNoneLog();
                }
    }

    /**
     * Uses the same name-to-index mapping as getContributionList, so the two must change together
     * when a source is added. An empty type or json is refused before any slot is touched, which
     * is why clearContributionLists writes empty strings through the PowerModuleLogs setters
     * directly.
     */
    public static void setContributionList(String type, String json) {
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(json)) {
            Logger.e("PDD.PowerFrameStore", "setContributionList type or json is null");
            return;
        }
        // map the power source name to its storage slot
        char sourceIndex = 65535;
            switch (NullSafeOps.safeStringHashCode(type)) {
                case -1965080095:
                    if (NullSafeOps.safeStringEquals(type, "NetReq")) {
                        sourceIndex = 6;
                        break;
                    }
                    break;
                case -1822081062:
                    if (NullSafeOps.safeStringEquals(type, "Sensor")) {
                        sourceIndex = '\t';
                        break;
                    }
                    break;
                case -1644855455:
                    if (NullSafeOps.safeStringEquals(type, "CpuMain")) {
                        sourceIndex = 1;
                        break;
                    }
                    break;
                case -1276003502:
                    if (NullSafeOps.safeStringEquals(type, "WifiScan")) {
                        sourceIndex = '\r';
                        break;
                    }
                    break;
                case -787795775:
                    if (NullSafeOps.safeStringEquals(type, "NetWake")) {
                        sourceIndex = 5;
                        break;
                    }
                    break;
                case -83356917:
                    if (NullSafeOps.safeStringEquals(type, "CpuOthers")) {
                        sourceIndex = 4;
                        break;
                    }
                    break;
                case 70794:
                    if (NullSafeOps.safeStringEquals(type, "GPS")) {
                        sourceIndex = 11;
                        break;
                    }
                    break;
                case 63343153:
                    if (NullSafeOps.safeStringEquals(type, "Alarm")) {
                        sourceIndex = '\n';
                        break;
                    }
                    break;
                case 353156367:
                    if (NullSafeOps.safeStringEquals(type, "WakeLock")) {
                        sourceIndex = '\b';
                        break;
                    }
                    break;
                case 367362033:
                    if (NullSafeOps.safeStringEquals(type, "CpuSandbox0")) {
                        sourceIndex = 15;
                        break;
                    }
                    break;
                case 555801700:
                    if (NullSafeOps.safeStringEquals(type, "CpuTitan")) {
                        sourceIndex = 0;
                        break;
                    }
                    break;
                case 847918786:
                    if (NullSafeOps.safeStringEquals(type, "CpuLifecycle")) {
                        sourceIndex = 2;
                        break;
                    }
                    break;
                case 1002292519:
                    if (NullSafeOps.safeStringEquals(type, "CpuSupport")) {
                        sourceIndex = 3;
                        break;
                    }
                    break;
                case 1329464558:
                    if (NullSafeOps.safeStringEquals(type, "NetBytes")) {
                        sourceIndex = 7;
                        break;
                    }
                    break;
                case 1658087506:
                    if (NullSafeOps.safeStringEquals(type, "NetLocation")) {
                        sourceIndex = '\f';
                        break;
                    }
                    break;
                case 1999223311:
                    if (NullSafeOps.safeStringEquals(type, "BtScan")) {
                        sourceIndex = 14;
                        break;
                    }
                    break;
            }

        // Unknown names are written to the None slot, which getPowerFrames reports as a frame
        // named None.
        switch (sourceIndex) {
                    case 0:
                        PowerModuleLogs.setCpuTitanLog(json);
                        return;
                    case 1:
                        PowerModuleLogs.setCpuMainLog(json);
                        return;
                    case 2:
                        PowerModuleLogs.setCpuLifecycleLog(json);
                        return;
                    case 3:
                        PowerModuleLogs.setCpuSupportLog(json);
                        return;
                    case 4:
                        PowerModuleLogs.setCpuOthersLog(json);
                        return;
                    case 5:
                        PowerModuleLogs.setNetWakeLog(json);
                        return;
                    case 6:
                        PowerModuleLogs.setNetReqLog(json);
                        return;
                    case 7:
                        PowerModuleLogs.setNetBytesLog(json);
                        return;
                    case '\b':
                        PowerModuleLogs.setWakeLockLog(json);
                        return;
                    case '\t':
                        PowerModuleLogs.setSensorLog(json);
                        return;
                    case '\n':
                        PowerModuleLogs.setAlarmLog(json);
                        return;
                    case 11:
                        PowerModuleLogs.setGPSLog(json);
                        return;
                    case '\f':
                        PowerModuleLogs.setNetLocationLog(json);
                        return;
                    case '\r':
                        PowerModuleLogs.setWifiScanLog(json);
                        return;
                    case 14:
                        PowerModuleLogs.setBtScanLog(json);
                        return;
                    case 15:
                        PowerModuleLogs.setCpuSandbox0Log(json);
                        return;
                    default:
                        PowerModuleLogs.setNoneLog(json);
                        return;
                }
    }

    /**
     * Builds one frame for each slot whose stored string is non-empty, in slot order 0 to 15
     * followed by None. Each non-empty slot is read twice, once for the check and once inside
     * getContributions. The result is a new list and is empty right after clearContributionLists.
     */
    public static List<PowerFrame> getPowerFrames() {
        List<PowerFrame> frameList = new ArrayList<>();
        if (!TextUtils.isEmpty(PowerModuleLogs.getCpuTitanLog())) {
            frameList.add(new PowerFrame("CpuTitan", getContributions("CpuTitan")));
        }
        if (!TextUtils.isEmpty(PowerModuleLogs.getCpuMainLog())) {
            frameList.add(new PowerFrame("CpuMain", getContributions("CpuMain")));
        }
        if (!TextUtils.isEmpty(PowerModuleLogs.getCpuLifecycleLog())) {
            frameList.add(new PowerFrame("CpuLifecycle", getContributions("CpuLifecycle")));
        }
        if (!TextUtils.isEmpty(PowerModuleLogs.getCpuSupportLog())) {
            frameList.add(new PowerFrame("CpuSupport", getContributions("CpuSupport")));
        }
        if (!TextUtils.isEmpty(PowerModuleLogs.getCpuOthersLog())) {
            frameList.add(new PowerFrame("CpuOthers", getContributions("CpuOthers")));
        }
        if (!TextUtils.isEmpty(PowerModuleLogs.getNetWakeLog())) {
            frameList.add(new PowerFrame("NetWake", getContributions("NetWake")));
        }
        if (!TextUtils.isEmpty(PowerModuleLogs.getNetReqLog())) {
            frameList.add(new PowerFrame("NetReq", getContributions("NetReq")));
        }
        if (!TextUtils.isEmpty(PowerModuleLogs.getNetBytesLog())) {
            frameList.add(new PowerFrame("NetBytes", getContributions("NetBytes")));
        }
        if (!TextUtils.isEmpty(PowerModuleLogs.getWakeLockLog())) {
            frameList.add(new PowerFrame("WakeLock", getContributions("WakeLock")));
        }
        if (!TextUtils.isEmpty(PowerModuleLogs.getSensorLog())) {
            frameList.add(new PowerFrame("Sensor", getContributions("Sensor")));
        }
        if (!TextUtils.isEmpty(PowerModuleLogs.getAlarmLog())) {
            frameList.add(new PowerFrame("Alarm", getContributions("Alarm")));
        }
        if (!TextUtils.isEmpty(PowerModuleLogs.getGPSLog())) {
            frameList.add(new PowerFrame("GPS", getContributions("GPS")));
        }
        if (!TextUtils.isEmpty(PowerModuleLogs.getNetLocationLog())) {
            frameList.add(new PowerFrame("NetLocation", getContributions("NetLocation")));
        }
        if (!TextUtils.isEmpty(PowerModuleLogs.getWifiScanLog())) {
            frameList.add(new PowerFrame("WifiScan", getContributions("WifiScan")));
        }
        if (!TextUtils.isEmpty(PowerModuleLogs.getBtScanLog())) {
            frameList.add(new PowerFrame("BtScan", getContributions("BtScan")));
        }
        if (!TextUtils.isEmpty(PowerModuleLogs.getCpuSandbox0Log())) {
            frameList.add(new PowerFrame("CpuSandbox0", getContributions("CpuSandbox0")));
        }
        // None holds lists stored under names the mapping does not know; the name None itself also
        // maps here through the default case.
        if (!TextUtils.isEmpty(PowerModuleLogs.getNoneLog())) {
            frameList.add(new PowerFrame("None", getContributions("None")));
        }
        return frameList;
    }

    /**
     * Resets all seventeen slots to the empty string, after which getPowerFrames skips every one
     * of them.
     */
    public static void clearContributionLists() {
        PowerModuleLogs.setCpuTitanLog("");
        PowerModuleLogs.setCpuMainLog("");
        PowerModuleLogs.setCpuLifecycleLog("");
        PowerModuleLogs.setCpuSupportLog("");
        PowerModuleLogs.setCpuOthersLog("");
        PowerModuleLogs.setNetWakeLog("");
        PowerModuleLogs.setNetReqLog("");
        PowerModuleLogs.setNetBytesLog("");
        PowerModuleLogs.setWakeLockLog("");
        PowerModuleLogs.setSensorLog("");
        PowerModuleLogs.setAlarmLog("");
        PowerModuleLogs.setGPSLog("");
        PowerModuleLogs.setNetLocationLog("");
        PowerModuleLogs.setWifiScanLog("");
        PowerModuleLogs.setBtScanLog("");
        PowerModuleLogs.setCpuSandbox0Log("");
        PowerModuleLogs.setNoneLog("");
    }

    /**
     * Each non-empty source gets one entry keyed by its name, holding the stat list's toString.
     * NetWake is the exception: it uses formatConsumers when a config exists and the
     * biz-distribute switch is on. The switch is re-read and logged for every non-empty source.
     * Current page extras are merged next and may overwrite a source entry with the same key.
     * OnlineTime and UpdateTime are put last, so they win any clash.
     */
    private static void fillReportMap(Map<String, String> map, List<PowerStat>[] powerDetailsArray, PowerBizConfig bizConfig) {
        for (int source = 0; source < powerDetailsArray.length; source++) {
            if (powerDetailsArray[source] != null && !powerDetailsArray[source].isEmpty()) {
                String powerSource = PowerSource.getSourceName(source);
                boolean enableBizDistributeConsumersAb = PowerAbUtils.isBizDistributeConsumerEnabled();
                Logger.i("PDD.PowerFrameStore", "enableBizDistributeConsumersAb == " + enableBizDistributeConsumersAb);
                if (bizConfig == null || !enableBizDistributeConsumersAb || !TextUtils.equals(powerSource, "NetWake")) {
                    NullSafeOps.safeMapPut(map, powerSource, powerDetailsArray[source].toString());
                } else {
                    NullSafeOps.safeMapPut(map, powerSource, formatConsumers(bizConfig, powerDetailsArray[source]));
                }
            }
        }
        Map<String, String> pageExtras = PowerIpcManager.getInstance().getCurPage();
        if (pageExtras != null) {
            map.putAll(pageExtras);
        }
        // Integer division truncates, so any value below 1000 gives "0".
        NullSafeOps.safeMapPut(map, "OnlineTime", String.valueOf(ProcessInfo.getElapsedSinceLaunch() / 1000));
        // Seconds since PowerUtils.getAppLastUpdateTime(), truncated. For example, a start 61500 ms ago
        // gives "61".
        NullSafeOps.safeMapPut(map, "UpdateTime", String.valueOf((System.currentTimeMillis() - PowerUtils.getAppLastUpdateTime()) / 1000));
    }

    /**
     * Renders the list the way a list toString would, but with each name prefixed by its biz name
     * and a colon. A stat sync whose biz name is net appears as {name='net:sync', count=...,
     * power=...}, with entries joined by a comma and a space inside brackets. A null or empty list
     * gives []. powerBizConfig must be non-null, which fillReportMap, the only caller, checks
     * first.
     */
    private static String formatConsumers(PowerBizConfig powerBizConfig, List<PowerStat> list) {
        if (list == null || list.isEmpty()) {
            return "[]";
        }
        Iterator iterator = NullSafeOps.safeListIterator(list);
        if (!iterator.hasNext()) {
            return "[]";
        }
        StringBuilder builder = new StringBuilder();
        builder.append('[');
        // The loop exits only through the return after the last element, and a separator is
        // appended only when another element follows.
        while (true) {
            PowerStat stat = (PowerStat) iterator.next();
            String name = powerBizConfig.getConsumerBizName(stat.name) + ":" + stat.name;
            builder.append("{name='").append(name).append("', count=").append(stat.count).append(", power=").append(stat.power).append("}");
            if (iterator.hasNext()) {
                builder.append(',').append(' ');
            } else {
                return builder.append(']').toString();
            }
        }
    }

    /**
     * Adds source-specific keys to the shared map. CpuMain always gets MPMTTasks, set to [] when
     * the stack has no main-thread tasks. CpuSandbox0 gets MecoPageMPCs only when its consumer
     * list is non-empty. Other sources add nothing, and a null map is ignored.
     */
    private static void putStackExtras(Map<String, String> map, String type, PowerStack stack) {
        if (map == null) {
            return;
        }
        if (TextUtils.equals(type, "CpuMain")) {
            NullSafeOps.safeMapPut(map, "MPMTTasks", stack.mainThreadTasks != null ? stack.mainThreadTasks.toString() : "[]");
        }
        if (TextUtils.equals(type, "CpuSandbox0") && stack.mecoPageConsumers != null && !stack.mecoPageConsumers.isEmpty()) {
            NullSafeOps.safeMapPut(map, "MecoPageMPCs", stack.mecoPageConsumers.toString());
        }
    }

    /**
     * Matches on the name suffix alone and case-sensitively: a.html qualifies, while a.HTML and
     * a.htm do not. A null stat returns false.
     */
    private static boolean isHtmlConsumer(String type, PowerStat stat) {
        return stat != null && stat.name.endsWith(".html");
    }
}
