/*
 * Builds one power report for a period and turns it into tracking data. Construction seeds
 * charging, screen-off, time since start and a timestamp from AppStateMonitor and PowerUtils.
 * copyFrom then overwrites most of these from a PowerState. aggregate fills the name/count lists
 * from an array of PowerStat lists indexed by source. toParams flattens everything into a map of
 * scalars and formatted list strings. The static buildReport turns such a map into a CustomReport
 * builder, so the expected order is copyFrom and aggregate, then toParams, then buildReport.
 */
package com.valdanor.pinduoduo.power_monitor.data;

import com.valdanor.core.log.Logger;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.power_monitor.stats.AppStateMonitor;
import com.valdanor.pinduoduo.power_monitor.utils.PowerUtils;
import com.valdanor.pinduoduo.power_monitor.utils.ProcessNames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeIterator;
import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeMapGet;
import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeMapPut;

public class PowerReport {
    public long duration;
    public int powerLevel;
    public int mobilePower;
    public boolean hpn;
    public long tx, rx, cpuTime;
    public int request, pingWake, pushWake, longLink, netChanged;
    public int netType;
    /**
     * These initializers run once per instance, so they capture the state at construction time.
     * copyFrom later replaces charging, screenOff and collTime, but titanAge is only ever set
     * here.
     */
    public boolean charging = AppStateMonitor.getInstance().isCharging();
    public boolean screenOff = AppStateMonitor.getInstance().isScreenOff();
    public String collTime = PowerUtils.getTimestampString();
    public int titanAge = (int) AppStateMonitor.getInstance().getElapsedSinceStart();
    /**
     * These lists stay null until aggregate runs. formatList renders null as "[]".
     */
    public List<NameCount> reqs, lliReqs, wakePushes, alarms, sensors, wakelocks, tasks;
    public List<NameCount> traffics = new ArrayList<>();

    /**
     * The array slot number selects the meaning of each list. Every slot that
     * PowerSource.isCpuSource accepts is merged by name into tasks. Fixed slots are copied into
     * the other lists: 4 for reqs, 3 for wakePushes, 8 for alarms, 7 for sensors, 6 for wakelocks
     * and 5 for traffics. lliReqs is always left empty. For example, "a" with count 2 and power 10
     * in one CPU slot, plus "a" with count 1 and power 5 in another, become one task "a" with
     * count 3 and power 15.
     */
    public void aggregate(List<PowerStat>[] stats) {
        Map<String, PowerStat> powerMap = new HashMap<>();
        // 合并 CPU 统计数据
        for (int i = 0, len = stats.length; i < len; i++) {
            List<PowerStat> list = stats[i];
            if (list == null || list.isEmpty()) {
                continue;
            }
            if (!PowerSource.isCpuSource(i)) {
                continue;
            }
            Iterator<PowerStat> iterator = safeIterator(list);
            while (iterator.hasNext()) {
                PowerStat stat = iterator.next();
                PowerStat oldStat = (PowerStat) safeMapGet(powerMap, stat.name);
                if (oldStat == null) {
                    // Merging into a new zero stat means the caller's PowerStat objects are never
                    // changed.
                    oldStat = new PowerStat(stat.name, 0, 0);
                    safeMapPut(powerMap, stat.name, oldStat);
                }
                oldStat.merge(stat);
            }
        }
        // The order of tasks follows HashMap iteration, not the input order.
        tasks = new ArrayList<>(powerMap.values());
        lliReqs = new ArrayList<>();
        reqs = collectList(stats, 4);
        wakePushes = collectList(stats, 3);
        alarms = collectList(stats, 8);
        sensors = collectList(stats, 7);
        wakelocks = collectList(stats, 6);
        traffics = collectList(stats, 5);
    }

    /**
     * Returns a new list in every case. It is empty for an index outside the array or a null or
     * empty slot; otherwise it holds the same PowerStat objects as the slot. PowerStat is a
     * NameCount, so the elements can be added directly.
     */
    private List<NameCount> collectList(List<PowerStat>[] stats, int index) {
        List<NameCount> list = new ArrayList<>();
        if (index < 0 || index >= stats.length) {
            return list;
        }
        List<PowerStat> value = stats[index];
        if (value == null || value.isEmpty()) {
            return list;
        }
        list.addAll(value);
        return list;
    }

    /**
     * mobilePower and netType are turned into names through PowerSource and ProcessNames. Each
     * list becomes a single string through formatList, so buildReport can cast these entries to
     * String.
     */
    public Map<String, Object> toParams() {
        Map<String, Object> params = new HashMap<>();

        safeMapPut(params, "collTime", collTime);
        safeMapPut(params, "duration", duration);
        safeMapPut(params, "pl", powerLevel);
        safeMapPut(params, "titanAge", titanAge);
        safeMapPut(params, "mp", PowerSource.getSourceName(mobilePower));

        safeMapPut(params, "hpn", hpn);

        safeMapPut(params, "tx", tx);
        safeMapPut(params, "rx", rx);
        safeMapPut(params, "cpuTime", cpuTime);

        safeMapPut(params, "request", request);
        safeMapPut(params, "pingWake", pingWake);
        safeMapPut(params, "pushWake", pushWake);
        safeMapPut(params, "llk", longLink);

        safeMapPut(params, "netChanged", netChanged);
        safeMapPut(params, "charging", charging);
        safeMapPut(params, "screenOff", screenOff);

        safeMapPut(params, "netType", ProcessNames.getNetworkTypeName(netType));

        safeMapPut(params, "reqs", formatList(reqs));
        safeMapPut(params, "lliReqs", formatList(lliReqs));
        safeMapPut(params, "wakePushes", formatList(wakePushes));
        safeMapPut(params, "alarms", formatList(alarms));
        safeMapPut(params, "wakelocks", formatList(wakelocks));
        safeMapPut(params, "sensors", formatList(sensors));
        safeMapPut(params, "tasks", formatList(tasks));
        safeMapPut(params, "traffics", formatList(traffics));

        return params;
    }

    /**
     * Gives "[]" for null or empty input. Otherwise it joins the elements' toString with ", "
     * inside brackets, for example "[{name='a', count=3, power=15}]".
     */
    public static String formatList(List<NameCount> list) {
        if (list == null) {
            return "[]";
        }

        Iterator<NameCount> it = safeIterator(list);
        if (!it.hasNext()) {
            return "[]";
        }

        StringBuilder sb = new StringBuilder();
        sb.append('[');
        // The loop ends only through the return after the last element; the earlier emptiness
        // check guarantees that next() has an element on the first pass.
        for (; ; ) {
            NameCount e = it.next();
            sb.append(e.toString());
            if (!it.hasNext()) {
                return sb.append(']').toString();
            }
            sb.append(',').append(' ');
        }
    }

    @Override
    public String toString() {
        // A debug view of a subset of the fields; the lists are printed with List.toString.
        return "{" +
                ", time='" + collTime + '\'' +
                ", duration=" + duration +
                ", titanAge=" + titanAge +
                ", cpuTime=" + cpuTime +
                ", txBytes=" + tx +
                ", rxBytes=" + rx +
                ", request=" + request +
                ", pingWake=" + pingWake +
                ", pushWake=" + pushWake +
                ", longLink=" + longLink +
                ", netChanged=" + netChanged +
                ", netType=" + netType +
                ", charging=" + charging +
                ", screenOff=" + screenOff +
                ", reqs=" + reqs +
                ", wakePushes=" + wakePushes +
                '}';
    }

    /**
     * state.endSnap must be non-null here, or reading its label throws NullPointerException.
     */
    public void copyFrom(PowerState state) {
        powerLevel = state.level;
        mobilePower = state.mobilePowerLevel;
        hpn = state.hpNotice;
        duration = state.duration;
        collTime = state.endSnap.label;
        netType = state.wakeCount;
        charging = state.charging;
        screenOff = state.screenOff;
    }

    /**
     * Numeric entries are turned to text and parsed by NumberUtils2.toLong; a missing key is
     * passed as the text "0L". Boolean entries become 1 or 0, and a missing key counts as false.
     * hpn is added only when present. String entries go into the extras, but titanAge and traffics
     * are not carried over. Any Throwable, including a ClassCastException from a non-String tag
     * value, is logged and null is returned, so callers must check for null.
     */
    public static CustomReport.CustomReportBuilder buildReport(Map<String, Object> params) {
        try {
            Map<String, String> tags = new HashMap<>();
            Map<String, Long> longFields = new HashMap();

            longFields.put("duration", NumberUtils2.toLong(getLongString(params, "duration")));
            longFields.put("pl", NumberUtils2.toLong(getLongString(params, "pl")));

            longFields.put("tx", NumberUtils2.toLong(getLongString(params, "tx")));
            longFields.put("rx", NumberUtils2.toLong(getLongString(params, "rx")));
            longFields.put("cpuTime", NumberUtils2.toLong(getLongString(params, "cpuTime")));

            longFields.put("request", NumberUtils2.toLong(getLongString(params, "request")));
            longFields.put("pingWake", NumberUtils2.toLong(getLongString(params, "pingWake")));
            longFields.put("pushWake", NumberUtils2.toLong(getLongString(params, "pushWake")));
            longFields.put("llk", NumberUtils2.toLong(getLongString(params, "llk")));

            longFields.put("netChanged", NumberUtils2.toLong(getLongString(params, "netChanged")));
            // For example, a Boolean true in the map becomes the text "true" and then 1L; anything
            // else gives 0L.
            longFields.put("charging", Boolean.parseBoolean(getBoolString(params, "charging")) ? 1L : 0L);
            longFields.put("screenOff", Boolean.parseBoolean(getBoolString(params, "screenOff")) ? 1L : 0L);
            Object hpnValue = NullSafeOps.safeMapGet(params, "hpn");
            if (hpnValue != null) {
                longFields.put("hpn", Boolean.parseBoolean(hpnValue.toString()) ? 1L : 0L);
            }

            tags.put("collTime", (String) safeMapGet(params, "collTime"));
            tags.put("mp", (String) safeMapGet(params, "mp"));

            tags.put("netType", (String) NullSafeOps.safeMapGet(params, "netType"));

            tags.put("reqs", (String) safeMapGet(params, "reqs"));
            tags.put("lliReqs", (String) safeMapGet(params, "lliReqs"));
            tags.put("wakePushes", (String) safeMapGet(params, "wakePushes"));

            tags.put("alarms", (String) safeMapGet(params, "alarms"));
            tags.put("wakelocks", (String) safeMapGet(params, "wakelocks"));
            tags.put("sensors", (String) safeMapGet(params, "sensors"));
            tags.put("tasks", (String) safeMapGet(params, "tasks"));

            Logger.i("PowerRecord2", "tags == " + tags);

            return new CustomReport.CustomReportBuilder()
                    .setReportId(91418L)
                    .setLongFields(longFields)
                    .setExtras(tags);
        } catch (Throwable t) {
            Logger.e("PowerRecord2", "buildReportParams failed", t);
        }
        return null;
    }

    /**
     * Uses toString, so Integer, Long and Boolean values all become text for the parser.
     */
    private static String getLongString(Map<String, Object> data, String key) {
        Object val = safeMapGet(data, key);
        return val == null ? "0L" : val.toString();
    }

    private static String getBoolString(Map<String, Object> data, String key) {
        Object val = safeMapGet(data, key);
        return val == null ? "false" : val.toString();
    }
}
