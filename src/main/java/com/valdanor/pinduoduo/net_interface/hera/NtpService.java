/*
 * Keeps a clock offset between the device and a server so callers can read an adjusted current
 * time. syncTime records the offset together with a caller-given delta, and getTimeInfo applies
 * the offset to the current device time and returns it with that delta. Both are synchronized on
 * the singleton, so a read never pairs the offset from one sync with the delta from another. The
 * two thresholds are read from configuration on every call.
 */
package com.valdanor.pinduoduo.net_interface.hera;

import android.text.TextUtils;

import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

public class NtpService {

    public static class TimeInfo {
        public long adjustedTime;
        public long delta;
    }

    private static volatile NtpService instance;

    private NtpService() {

    }

    private volatile long offset = 0;
    private volatile long lastSyncDelta = -1L;

    /**
     * True when the value is at least the number of milliseconds in 365 days (31,536,000,000):
     * 1,700,000,000 gives 0 and is treated as seconds, while 1,700,000,000,000 gives 53 and is
     * kept. Negative values count as seconds.
     */
    private static boolean isMillisTimestamp(long timestamp) {
        return timestamp / (1000L * 60 * 60 * 24 * 365) > 0;
    }

    private static long toMillis(long timestamp) {
        if (isMillisTimestamp(timestamp)) {
            return timestamp;
        }
        return 1000 * timestamp;
    }

    public static NtpService getInstance() {
        if (instance == null) {
            synchronized (NtpService.class) {
                if (instance == null) {
                    instance = new NtpService();
                }
            }
        }
        return instance;
    }

    /**
     * Empty or unparsable text returns the default, with a log line only when parsing fails.
     */
    private static long parseLongOrDefault(String numStr, long defaultValue) {
        if (!TextUtils.isEmpty(numStr)) {
            try {
                return Long.parseLong(numStr);
            } catch (Throwable error) {
                Logger.w("NTPService:parseLong:%s", NullSafeOps.safeThrowableMessage(error));
            }
        }
        return defaultValue;
    }


    public long getSyncThreshold() {
        String thresholdStr = Configuration.getInstance().getConfiguration("Network.yak_timeinfo_sync_net_threshold_v2", "1000");
        return parseLongOrDefault(thresholdStr, 1000L);
    }

    public long getTrySyncDelta() {
        String trySyncDeltaStr = Configuration.getInstance().getConfiguration("Network.yak_timeinfo_try_sync_delta_v2", "500");
        return parseLongOrDefault(trySyncDeltaStr, 500L);
    }

    /**
     * offset is device time minus server time; for example, device 10,000 and server 9,000 give an
     * offset of 1,000.
     */
    public synchronized void syncTime(long serverTime, long delta) {
        serverTime = toMillis(serverTime);
        lastSyncDelta = delta;
        offset = System.currentTimeMillis() - serverTime;
    }

    /**
     * Continuing that example, device time 10,500 gives adjustedTime 9,500; delta stays -1 until
     * the first sync.
     */
    public synchronized TimeInfo getTimeInfo() {
        long nowTime = toMillis(System.currentTimeMillis());
        TimeInfo timeInfo = new TimeInfo();
        timeInfo.adjustedTime = nowTime - offset;
        timeInfo.delta = lastSyncDelta;
        return timeInfo;
    }

}
