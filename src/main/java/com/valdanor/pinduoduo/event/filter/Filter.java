/*
 * Decides whether an event passes a configured gate. It rejects timestamps earlier than the
 * configured time and client versions below the configured minimum version. Each check is skipped
 * when its input is non-positive or empty.
 */
package com.valdanor.pinduoduo.event.filter;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.event.log.EventLogger;

public class Filter {

    private final FilterConf conf;

    /**
     * Parsed once in the constructor. 0 means there is no version floor.
     */
    private final long minVersion;

    public Filter(FilterConf conf) {
        this.conf = conf;
        this.minVersion = parseVersion(conf.version);
    }

    /**
     * 版本号转 long 比大小, 每段占两位十进制
     */
    private long parseVersion(String ver) {
        long rst = 0;
        if (TextUtils.isEmpty(ver)) {
            return 0;
        }
        String[] split = NullSafeOps.safeStringSplit(ver, "\\.");
        // Fewer than three segments counts as 0. For a client version this means rejection
        // whenever a floor is set.
        if (split.length < 3) {
            EventLogger.info("Event.Filter", "version " + ver + " is wrong format");
            return 0;
        }
        for (int i = 0; i < split.length && i < 4; i++) {
            // Example: "5.12.3" gives 5*10^6 + 12*10^4 + 3*10^2 = 5120300. A fourth segment adds
            // its plain value, segments past four are ignored, and a segment of 100 or more spills
            // into the next field.
            rst += (long) NumberUtils2.parseInt(split[i]) * (long) Math.pow(10, (3 - i) * 2);
        }
        return rst;
    }

    public boolean isAllowed(String clientVer, long time) {
        // A non-positive time skips this check, and a time equal to conf.time passes.
        if (time > 0 && time < conf.time) {
            EventLogger.info("Event.Filter", "invalid time " + time + " < " + conf.time);
            return false;
        }
        // A missing client version passes even when a floor is set.
        if (minVersion > 0 && !TextUtils.isEmpty(clientVer)) {
            long clientVersion = parseVersion(clientVer);
            if (clientVersion < minVersion) {
                EventLogger.info("Event.Filter", "invalid ver " + clientVersion + " < " + minVersion + ", original " + clientVer + " < " + conf.version);
                return false;
            }
        }
        return true;
    }

    public static class FilterConf {
        @SerializedName("time")
        private long time;
        @SerializedName("ver")
        private String version;

        @Override
        public String toString() {
            return "{" +
                    "t=" + time +
                    ", v='" + version + '\'' +
                    '}';
        }
    }
}
