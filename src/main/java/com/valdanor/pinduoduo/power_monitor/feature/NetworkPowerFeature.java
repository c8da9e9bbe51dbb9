/*
 * Estimates the energy used by network traffic between two sessions. collectData adds up the
 * per-process received and sent byte counters from PowerSdk into the session's NetSnapshotData,
 * along with per-URL request counts, and marks the snapshot enabled only when that collection
 * succeeded. calcPower takes the byte deltas between the current and previous snapshots and reads
 * the current bandwidth through readNetBps. calcNetBytesPower then turns those bytes into transfer
 * times and charges rx, tx and idle average power from the PowerProfile through calcEnergy. Both
 * sessions must be enabled and the bandwidth read must succeed, or the result is 0.
 */
package com.valdanor.pinduoduo.power_monitor.feature;

import android.content.Context;
import android.os.Build;
import android.util.Pair;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.power.base.PowerProfile;
import com.valdanor.pinduoduo.power.base.PowerSdk;
import com.valdanor.pinduoduo.power.base.net.ProcessNetInfo;
import com.valdanor.pinduoduo.power.base.net.TypeNetInfo;
import com.valdanor.pinduoduo.power_monitor.data.NetSnapshotData;
import com.valdanor.pinduoduo.power_monitor.data.NetSnapshotData.TrafficBytes;
import com.valdanor.pinduoduo.power_monitor.data.PowerRecord;
import com.valdanor.pinduoduo.power_monitor.data.PowerSession;
import com.valdanor.pinduoduo.power_monitor.data.TimeSpan;
import com.valdanor.pinduoduo.power_monitor.utils.NetSpeedUtils;
import com.valdanor.pinduoduo.power_monitor.utils.PowerUtils;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

import java.util.Map;

public class NetworkPowerFeature extends AbstractPowerFeature {
    /**
     * Read once at construction; calcNetBytesPower divides the bytes-per-second rate by it, so a
     * larger scale gives longer transfer times.
     */
    private final int speedScale = NetSpeedUtils.getNetSpeedScale();

    /**
     * Average power values for the four profile keys; isAvailable requires all four to be
     * positive.
     */
    double wifiRxPower;
    double wifiTxPower;
    double mobileRxPower;
    double mobileTxPower;

    /**
     * Last bandwidth read, replaced on every calcPower call on Lollipop and above. Below Lollipop
     * nothing assigns it, so it stays null and calcPower returns 0.
     */
    TimeSpan netBpsInfo;

    /**
     * Packs two bandwidth pairs into one TimeSpan: start/end take the WIFI pair and
     * startLevel/endLevel take the MOBILE pair, and calcPower passes them on as rx and tx bps. A
     * null half becomes 0, which calcNetBytesPower treats as no transfer time. Any exception, such
     * as from a null pair, is logged and yields null.
     */
    public static TimeSpan readNetBps(Context context) {
        try {
            TimeSpan timeSpan = new TimeSpan();
            Pair<Long, Long> wifiPair = PowerUtils.getNetworkBandwidth(context, "WIFI");
            timeSpan.start = wifiPair.first == null ? 0L : (Long) wifiPair.first;
            timeSpan.end = wifiPair.second == null ? 0L : (Long) wifiPair.second;

            Pair<Long, Long> mobilePair = PowerUtils.getNetworkBandwidth(context, "MOBILE");
            timeSpan.startLevel = mobilePair.first == null ? 0L : (Long) mobilePair.first;
            timeSpan.endLevel = mobilePair.second == null ? 0L : (Long) mobilePair.second;

            return timeSpan;
        } catch (Exception e) {
            Logger.w("NetworkPowerFeature", "getBps err: " + NullSafeOps.safeGetMessage(e));
        }
        return null;
    }

    public NetworkPowerFeature(PowerProfile powerProfile) {
        super(powerProfile);

        wifiRxPower = powerProfile.getAveragePower("wifi.controller.rx");
        wifiTxPower = powerProfile.getAveragePower("wifi.controller.tx");

        mobileRxPower = powerProfile.getAveragePower("modem.controller.rx");
        mobileTxPower = powerProfile.getAveragePower("modem.controller.tx");

        Logger.i("NetworkPowerFeature", "wifiPowerByRxByte == " + wifiRxPower
                + ", wifiPowerByTxByte == " + wifiTxPower
                + ", mobilePowerByRxByte == " + mobileRxPower
                + ", mobilePowerByTxByte == " + mobileTxPower);
    }

    /**
     * Returns rx energy plus tx energy plus idle energy. The idle part is charged over the summed
     * rx and tx transfer times.
     */
    private double calcNetBytesPower(double rxBytes, double txBytes, double rxBps, double txBps, String logType) {
        double power = 0.0;
        // 0. dump bytes and bps
        Logger.i("NetworkPowerFeature", "calcNetBytesPower type: " + logType
                + " rxBytes == " + rxBytes
                + ", txBytes == " + txBytes
                + ", rxBps == " + rxBps
                + ", txBps == " + txBps);

        Logger.i("NetworkPowerFeature", "speedScale == " + speedScale);
        // 1. transfer time in ms at the current speed
        long curRxTime = rxBps > 0 ? (long) ((rxBytes / ((rxBps / 8.0) / speedScale)) * 1000) : 0L;
        long curTxTime = txBps > 0 ? (long) ((txBytes / ((txBps / 8.0) / speedScale)) * 1000) : 0L;
        // 2. rx/tx consume
        double rxAverage = NullSafeOps.safeStringEquals("WIFI", logType) ? wifiRxPower : mobileRxPower;
        double rxPower = calcEnergy(rxAverage, curRxTime);
        Logger.i("NetworkPowerFeature", logType + " rx average == " + rxAverage
                + " time == " + curRxTime
                + " power == " + rxPower);
        power += rxPower;

        double txAverage = NullSafeOps.safeStringEquals("WIFI", logType) ? wifiTxPower : mobileTxPower;
        double txPower = calcEnergy(txAverage, curTxTime);
        Logger.i("NetworkPowerFeature", logType + " tx average == " + txAverage
                + " time == " + curTxTime
                + " power == " + txPower);
        power += txPower;

        // 3. idle consume
        double idleAverage = profile.getAveragePower(NullSafeOps.safeStringEquals("WIFI", logType) ? "wifi.controller.idle" : "modem.controller.idle");
        // Idle power is looked up per call rather than cached; a zero or missing idle entry only
        // removes this term.
        double idlePower = calcEnergy(idleAverage, curTxTime + curRxTime);
        Logger.i("NetworkPowerFeature", logType + " idle average == " + idleAverage
                + " power == " + idlePower);
        power += idlePower;

        return power;
    }

    /**
     * Adds totals onto whatever netData already holds. It returns false for an empty map or as
     * soon as a process has a null type map, and leaves the sums gathered so far in place.
     */
    private boolean collectNetStats(NetSnapshotData netData) {
        Map<String, ProcessNetInfo> netInfoMap = PowerSdk.getInstance().getProcessNetInfos();
        if (netInfoMap.isEmpty()) {
            return false;
        }

        for (Map.Entry<String, ProcessNetInfo> entry : netInfoMap.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }

            // Assigned, not summed, so the value from the last non-null process in iteration order
            // is the one kept.
            netData.netChanged = entry.getValue().getNetChangeCount();
            netData.longLink += entry.getValue().getLongLinkConnectCount();

            Map<Integer, TypeNetInfo> typeNetInfoMap = entry.getValue().getNetInfoMap();
            if (typeNetInfoMap != null) {
                // Type key 2 feeds mobileInfo and key 1 feeds wifiInfo; other keys are ignored.
                TypeNetInfo mobileNetInfo = (TypeNetInfo) NullSafeOps.safeMapGet(typeNetInfoMap, 2);
                if (mobileNetInfo != null) {
                    netData.mobileInfo.rxBytes += mobileNetInfo.getRx();
                    netData.mobileInfo.txBytes += mobileNetInfo.getTx();

                    mergeReqData(netData, mobileNetInfo);
                }

                TypeNetInfo wifiNetInfo = (TypeNetInfo) NullSafeOps.safeMapGet(typeNetInfoMap, 1);
                if (wifiNetInfo != null) {
                    netData.wifiInfo.rxBytes += wifiNetInfo.getRx();
                    netData.wifiInfo.txBytes += wifiNetInfo.getTx();

                    mergeReqData(netData, wifiNetInfo);
                }
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Sums per-URL counts from getUrlMap into reqCounts and from getInnerMap into alarmCounts.
     * Example: reqCounts holds 3 for a URL and the info brings 2, so it becomes 5. Negative counts
     * are logged and skipped.
     */
    private void mergeReqData(NetSnapshotData netData, TypeNetInfo netInfo) {
        for (Map.Entry<String, Integer> req : netInfo.getUrlMap().entrySet()) {
            String url = req.getKey();
            int count = UnboxGuard.unboxInteger(req.getValue());

            if (count < 0) {
                Logger.e("NetworkPowerFeature", "wrong req data: " + url + " => " + count);
            } else {
                Integer preCount = (Integer) NullSafeOps.safeMapGet(netData.reqCounts, url);
                if (preCount == null) {
                    NullSafeOps.safeMapPut(netData.reqCounts, url, count);
                } else {
                    NullSafeOps.safeMapPut(netData.reqCounts, url, count + UnboxGuard.unboxInteger(preCount));
                }
            }
        }

        for (Map.Entry<String, Integer> req : netInfo.getInnerMap().entrySet()) {
            String url = req.getKey();
            int count = UnboxGuard.unboxInteger(req.getValue());

            if (count < 0) {
                Logger.e("NetworkPowerFeature", "wrong lli req data: " + url + " => " + count);
            } else {
                Integer preCount = (Integer) NullSafeOps.safeMapGet(netData.alarmCounts, url);
                if (preCount == null) {
                    NullSafeOps.safeMapPut(netData.alarmCounts, url, count);
                } else {
                    NullSafeOps.safeMapPut(netData.alarmCounts, url, count + UnboxGuard.unboxInteger(preCount));
                }
            }
        }
    }

    @Override
    public boolean isAvailable() {
        // Checks only the rx and tx averages; the idle averages used in calcNetBytesPower may
        // still be zero.
        return wifiRxPower > 0 && wifiTxPower > 0 && mobileRxPower > 0 && mobileTxPower > 0;
    }

    @Override
    protected String getTag() {
        return "NetworkPowerFeature";
    }

    @Override
    public boolean collectData(PowerSession session) {
        Logger.i("NetworkPowerFeature", "net collectData");
        if (!isSupported()) {
            return false;
        }

        // This flag gates calcPower for this session, both as the current and later as the
        // previous session.
        session.netData.enabled = collectNetStats(session.netData);
        Logger.i("NetworkPowerFeature", "net collect result == " + session.netData);

        return session.netData.enabled;
    }

    @Override
    public double calcPower(PowerSession curSession, PowerSession preSession, PowerRecord curRecord) {
        if (!isAvailable()) {
            return 0.0;
        }

        NetSnapshotData curNetData = curSession.netData;
        NetSnapshotData preNetData = preSession.netData;
        // A delta needs both endpoints collected; otherwise both records keep their earlier power
        // values.
        if (!curNetData.enabled || !preNetData.enabled) {
            Logger.i("NetworkPowerFeature", "calc return by not collected");
            return 0.0;
        }
        // Re-read on every call, so a failed read replaces the earlier value with null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TimeSpan curTimeSpan = readNetBps(NewBaseApplication.getContext());
            netBpsInfo = curTimeSpan;
        }
        if (netBpsInfo == null) {
            Logger.i("NetworkPowerFeature", "calc return by netBpsInfo null");
            return 0.0;
        }
        double power = 0.0;

        // 1. wifi
        TrafficBytes curWifiInfo = curNetData.wifiInfo;
        TrafficBytes preWifiInfo = preNetData.wifiInfo;

        // Deltas are current minus previous; if a counter went down, the negative byte count is
        // passed on unchanged.
        curRecord.wifiPower = calcNetBytesPower(curWifiInfo.rxBytes - preWifiInfo.rxBytes,
                curWifiInfo.txBytes - preWifiInfo.txBytes,
                netBpsInfo.start,
                netBpsInfo.end,
                "WIFI");
        power += curRecord.wifiPower;

        // 2. mobile
        TrafficBytes curMobileInfo = curNetData.mobileInfo;
        TrafficBytes preMobileInfo = preNetData.mobileInfo;

        curRecord.mobilePower = calcNetBytesPower(curMobileInfo.rxBytes - preMobileInfo.rxBytes,
                curMobileInfo.txBytes - preMobileInfo.txBytes,
                netBpsInfo.startLevel,
                netBpsInfo.endLevel,
                "MOBILE");
        power += curRecord.mobilePower;

        Logger.i("NetworkPowerFeature", "net calc result == %s", power);
        // netPower is the sum of wifiPower and mobilePower, and it is also the return value.
        curRecord.netPower = power;
        return power;
    }
}
