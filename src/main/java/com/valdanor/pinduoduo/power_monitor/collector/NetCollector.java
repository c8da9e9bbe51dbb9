/*
 * Builds each session's network snapshot by summing per-process network stats from PowerSdk into
 * current.netData, then rejecting the snapshot if any cumulative counter fell below the previous
 * session's value. collectData walks every process and splits each one's per-type info into mobile
 * and wifi totals. It hands each type's maps to collectTypeNetInfo, which merges per-key counts
 * into the snapshot and per-key traffic into the collector's own trafficMap. trafficMap is the
 * only state kept between calls: start() empties it, and each collectData copies its running
 * totals into the snapshot.
 */
package com.valdanor.pinduoduo.power_monitor.collector;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.power.base.PowerSdk;
import com.valdanor.pinduoduo.power.base.net.ProcessNetInfo;
import com.valdanor.pinduoduo.power.base.net.TypeNetInfo;
import com.valdanor.pinduoduo.power_monitor.data.NetSnapshotData;
import com.valdanor.pinduoduo.power_monitor.data.PowerSession;
import com.valdanor.pinduoduo.power_monitor.utils.ProcessNames;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class NetCollector implements Collector {
    /**
     * Running per-key traffic byte totals, kept across collectData calls until start() clears
     * them; values are ints, so collectTypeNetInfo resets a sum that wraps negative to 0.
     */
    private final HashMap<String, Integer> trafficMap = new HashMap<>();

    /**
     * Sums the map's values after passing each through UnboxGuard, giving 0 for an empty map;
     * collectData uses it to add each type's inner-map total to totalCount.
     */
    private int sumValues(Map<String, Integer> map) {
        int proxy = 0;
        for (Integer v: map.values()) {
            int unbox = UnboxGuard.unboxInteger(v);
            proxy += unbox;
        }
        return proxy;
    }

    /**
     * Merges one network type's maps into the snapshot: url request counts into reqCounts, biz
     * push counts into pushCounts and inner counts into alarmCounts, each added to any existing
     * value under the same key, so reqCounts "a"=3 plus a url entry "a"=2 stores 5. Negative
     * entries are logged and skipped, while 0 is accepted.
     */
    private void collectTypeNetInfo(NetSnapshotData data, TypeNetInfo info) {
    /*
     * request counts per url.
     */
        Iterator<Entry<String, Integer>> iter = info.getUrlMap().entrySet().iterator();
        while (iter.hasNext()) {
            Entry<String, Integer> entry = iter.next();
            String key = entry.getKey();
            int unBoxValue = UnboxGuard.unboxInteger(entry.getValue());
            boolean ok = unBoxValue >= 0;
            if (!ok) {
                Logger.e("NetCollector", "wrong req data: " + key + " => " + unBoxValue);
                continue;
            }

            Integer count = (Integer) NullSafeOps.safeMapGet(data.reqCounts, key);
            if (count == null) {
                NullSafeOps.safeMapPut(data.reqCounts, key, unBoxValue);
            } else {
                unBoxValue += UnboxGuard.unboxInteger(count);
                NullSafeOps.safeMapPut(data.reqCounts, key, unBoxValue);
            }
        }

    /*
     * push counts per biz.
     */
        iter = info.getBizMap().entrySet().iterator();
        while (iter.hasNext()) {
            Entry<String, Integer> entry = iter.next();
            String key = entry.getKey();
            int unBoxValue = UnboxGuard.unboxInteger(entry.getValue());
            boolean ok = unBoxValue >= 0;
            if (!ok) {
                Logger.e("NetCollector", "wrong push data: " + key + " => " + unBoxValue);
                continue;
            }

            Integer count = (Integer) NullSafeOps.safeMapGet(data.pushCounts, key);
            if (count == null) {
                NullSafeOps.safeMapPut(data.pushCounts, key, unBoxValue);
            } else {
                unBoxValue += UnboxGuard.unboxInteger(count);
                NullSafeOps.safeMapPut(data.pushCounts, key, unBoxValue);
            }
        }

    /*
     * long-link request counts.
     */
        iter = info.getInnerMap().entrySet().iterator();
        while (iter.hasNext()) {
            Entry<String, Integer> entry = iter.next();
            String key = entry.getKey();
            int unBoxValue = UnboxGuard.unboxInteger(entry.getValue());
            boolean ok = unBoxValue >= 0;
            if (!ok) {
                Logger.e("NetCollector", "wrong lli req data: " + key + " => " + unBoxValue);
                continue;
            }

            // The inner map feeds alarmCounts here, and collectData also adds the same map's total
            // to totalCount through sumValues.
            Integer count = (Integer) NullSafeOps.safeMapGet(data.alarmCounts, key);
            if (count == null) {
                NullSafeOps.safeMapPut(data.alarmCounts, key, unBoxValue);
            } else {
                unBoxValue += UnboxGuard.unboxInteger(count);
                NullSafeOps.safeMapPut(data.alarmCounts, key, unBoxValue);
            }
        }

    /*
     * for traffic info.
     */
        Iterator<Entry<String, Long>> trafficIter = info.getTrafficDiffMap().entrySet().iterator();
        while (trafficIter.hasNext()) {
            Entry<String, Long> entry = trafficIter.next();
            String key = entry.getKey();
            Long value = entry.getValue();
            // Traffic diffs must be non-null and strictly positive, so a zero diff is rejected
            // too, unlike the count maps above.
            boolean ok = value != null && UnboxGuard.unboxLong(value) > 0;
            if (!ok) {
                Logger.e("NetCollector", "wrong traffic data: " + key + " => " + value);
                continue;
            }

            // Traffic goes into the collector's trafficMap rather than the snapshot, so it keeps
            // growing across sessions; collectData copies it into data.traffics afterwards.
            Integer bytes = (Integer) NullSafeOps.safeHashMapGet(this.trafficMap, key);
            int unBoxValue;
            if (bytes == null) {
                // intValue keeps only the low 32 bits of the long diff.
                unBoxValue = value.intValue();
            } else {
                unBoxValue = value.intValue() + UnboxGuard.unboxInteger(bytes);
            }
            // A sum past Integer.MAX_VALUE wraps negative, and storing 0 restarts that key's total
            // instead of keeping a negative count; for example 2147483600 already stored plus a
            // diff of 100 wraps below zero and is saved as 0.
            if (unBoxValue < 0) {
                Logger.i("NetCollector", key + " traffic bytes overflow, reset " + unBoxValue + " to 0");
                unBoxValue = 0;
            }

            NullSafeOps.safeHashMapPut(this.trafficMap, key, unBoxValue);
        }
    }

    /**
     * Compares ten cumulative fields of this snapshot with the last one and stops at the first
     * that decreased, logging it and returning false; equal values pass.
     */
    private boolean checkMonotonic(NetSnapshotData cur, NetSnapshotData last) {
        if (cur.wifiInfo.rxBytes < last.wifiInfo.rxBytes) {
            Logger.e("NetCollector", "receive wifi wrong rxBytes: " + cur.wifiInfo.rxBytes);
            return false;
        }
        if (cur.wifiInfo.txBytes < last.wifiInfo.txBytes) {
            Logger.e("NetCollector", "receive wifi wrong txBytes: " + cur.wifiInfo.txBytes);
            return false;
        }

        if (cur.mobileInfo.rxBytes < last.mobileInfo.rxBytes) {
            Logger.e("NetCollector", "receive mobile wrong rxBytes: " + cur.mobileInfo.rxBytes);
            return false;
        }
        if (cur.mobileInfo.txBytes < last.mobileInfo.txBytes) {
            Logger.e("NetCollector", "receive mobile wrong txBytes: " + cur.mobileInfo.txBytes);
            return false;
        }

        if (cur.reqSuccess < last.reqSuccess) {
            Logger.e("NetCollector", "receive wrong request: " + cur.reqSuccess);
            return false;
        }
        if (cur.reqFail < last.reqFail) {
            Logger.e("NetCollector", "receive wrong wifiPing: " + cur.reqFail);
            return false;
        }
        if (cur.pushCount < last.pushCount) {
            Logger.e("NetCollector", "receive wrong wifiPush: " + cur.pushCount);
            return false;
        }
        if (cur.wakeCount < last.wakeCount) {
            Logger.e("NetCollector", "receive wrong mobilePush: " + cur.wakeCount);
            return false;
        }
        if (cur.taskCount < last.taskCount) {
            Logger.e("NetCollector", "receive wrong mobilePing: " + cur.taskCount);
            return false;
        }
        if (cur.totalCount < last.totalCount) {
            Logger.e("NetCollector", "receive wrong lliRequest: " + cur.totalCount);
            return false;
        }
        return true;
    }

    @Override
    public void start() {
        // This is the only place trafficMap is emptied, so traffic totals run from the latest
        // start().
        this.trafficMap.clear();
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean collectData(PowerSession current, PowerSession last) {
        Logger.i("NetCollector", "net collectData");
        NetSnapshotData data = current.netData;
        Map<String, ProcessNetInfo> roots = PowerSdk.getInstance().getProcessNetInfos();
        data.curNetType = ProcessNames.getNetworkType();
        Map<String, Long> netTraffic = PowerSdk.getInstance().getNetTraffic();
        if (!netTraffic.isEmpty()) {
            data.reqDensity.putAll(netTraffic);
        }

        // Each non-null process entry adds onto the values already held in current.netData;
        // netChanged is assigned rather than added, so the last process visited sets it.
        for (Entry<String, ProcessNetInfo> entry : roots.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            data.netChanged = entry.getValue().getNetChangeCount();
            data.longLink += entry.getValue().getLongLinkConnectCount();
            Map<Integer, TypeNetInfo> infoMap = entry.getValue().getNetInfoMap();
            // A process with no per-type map still contributes its netChanged and longLink counts
            // before being skipped.
            if (infoMap == null) {
                continue;
            }

            // Key 2 is read as mobile and key 1 as wifi. Their ping and push counts go to
            // different fields (taskCount/wakeCount for mobile, reqFail/pushCount for wifi),
            // while reqSuccess and totalCount take both.
            TypeNetInfo mobileInfo = (TypeNetInfo) NullSafeOps.safeMapGet(infoMap, 2);
            Logger.i("NetCollector", "mobile netInfo == " + mobileInfo);
            if (mobileInfo != null) {
                data.mobileInfo.rxBytes += (mobileInfo.getRx());
                data.mobileInfo.txBytes += (mobileInfo.getTx());

                data.reqSuccess += (mobileInfo.getReqCount());
                data.taskCount += (mobileInfo.getPingCount());
                data.wakeCount += (mobileInfo.getPushCount());

                data.totalCount += sumValues(mobileInfo.getInnerMap());
                collectTypeNetInfo(data, mobileInfo);
            }

            TypeNetInfo wifiInfo = (TypeNetInfo) NullSafeOps.safeMapGet(infoMap, 1);
            Logger.i("NetCollector", "wifi netInfo == " + wifiInfo);
            if (wifiInfo != null) {
                data.wifiInfo.rxBytes += (wifiInfo.getRx());
                data.wifiInfo.txBytes += (wifiInfo.getTx());

                data.reqSuccess += (wifiInfo.getReqCount());
                data.reqFail += (wifiInfo.getPingCount());
                data.pushCount += (wifiInfo.getPushCount());

                data.totalCount += sumValues(wifiInfo.getInnerMap());
                collectTypeNetInfo(data, wifiInfo);
            }
        }

        // Copies the running traffic totals, including keys first seen in earlier sessions since
        // start().
        if (!this.trafficMap.isEmpty()) {
            data.traffics.putAll(this.trafficMap);
        }

        NetSnapshotData lastData = last.netData;
        boolean mono = checkMonotonic(data, lastData);
        // On a failed check only the four byte counters are rolled back to the last session's
        // values; the summed counts and maps keep this round's values, enabled is left unset here,
        // and the derived totals below are not computed.
        if (!mono) {
            data.wifiInfo.rxBytes = (lastData.wifiInfo.rxBytes);
            data.wifiInfo.txBytes = (lastData.wifiInfo.txBytes);

            data.mobileInfo.rxBytes = (lastData.mobileInfo.rxBytes);
            data.mobileInfo.txBytes = (lastData.mobileInfo.txBytes);
            return false;
        }

        data.enabled = (true);
        // The derived totals are computed only after the monotonic check passes. For example,
        // reqFail 3 and taskCount 2 give alarmCount 5; pushCount 4 and wakeCount 1 give
        // sensorCount 5; wakeLockCount is then 10.
        data.alarmCount = data.reqFail + data.taskCount;
        data.sensorCount = data.pushCount + data.wakeCount;
        data.wakeLockCount = data.alarmCount + data.sensorCount;

        Logger.i("NetCollector", "curNetType == " + data.curNetType + ", reqDensity == " + data.reqDensity + ", traffics == " + data.traffics);
        return true;
    }
}
