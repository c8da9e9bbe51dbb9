/*
 * Decides whether leak detection, heap dumps, repair and hprof upload may go ahead. It reads
 * feature switches from the LeakDetector config and process eligibility from the LeakManager
 * plugin callback. It throttles work by network type, process uptime, the last upload time and a
 * timestamp stored in shared preferences, and it checks free disk space against the heap limit.
 * Each check reads the shared singletons at call time, so results follow the current config and
 * clock rather than values held here.
 */
package com.valdanor.pinduoduo.apm.leak;

import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.utils.DeviceUtil2;
import com.valdanor.pinduoduo.apm.leak.callback.LeakConfig;
import com.valdanor.pinduoduo.apm.leak.callback.LeakStrategy;

public class LeakDetectorStrategy implements LeakStrategy {


    /**
     * A benchmark level of 30 or above counts as high, so 29 gives false and 30 gives true.
     */
    public static boolean isDeviceLevelHigh() {
        int deviceBenchmarkLevel = DeviceUtil2.getDeviceBenchmarkLevel(PapmContext.getInstance().getApplication());
        Log2.debug("Papm.Leak.LeakDetectorStrategy", "deviceBenchmarkLevel is: " + deviceBenchmarkLevel);
        return deviceBenchmarkLevel >= 30;
    }

    @Override
    public boolean isEnabled() {
        // Leak检测开关开启
        return LeakDetector.getInstance().getLeakConfig().isEnabled();
    }

    @Override
    public boolean needDumpHprof() {
        // fragment Leak检测开关开启
        return LeakDetector.getInstance().getLeakConfig().isTrackFragment();
    }

    @Override
    public boolean needRepair() {
        // activity Leak检测开关开启
        return LeakDetector.getInstance().getLeakConfig().isTrackActivity();
    }

    @Override
    public boolean isGoodDevice() {
        // A missing plugin callback counts as not eligible, so the method returns false instead of
        // throwing.
        LeakConfig leakConfig = LeakManager.getInstance().getPluginCallback();
        return leakConfig != null && leakConfig.isLeakEnabledForProcess();
    }

    @Override
    public boolean needUploadHprof() {
        // 只在Wifi环境下监测
        boolean isWifi = PapmContext.getInstance().getConfig().isWifi();
        Log2.debug("Papm.Leak.LeakDetectorStrategy", "uploadHprofRunnable is wifi: " + isWifi);
        if (!isWifi) {
            // 不在wifi状态直接返回false
            return false;
        }

        // hprof文件上传过快
        long lastUploadTime = LeakDetector.getInstance().getLastUploadTime();
        // A last upload time of 0 or less means none was recorded, so upload is allowed. Otherwise
        // at least one hour (3,600,000 ms) must have passed, so an upload 59 minutes ago blocks
        // this one.
        return lastUploadTime <= 0 || System.currentTimeMillis() - lastUploadTime >= 60 * 60 * 1000;
    }

    @Override
    public boolean isBeyondDumpInterval() {
        // The process must have been up at least 45 * 60 = 2700 seconds before any dump is
        // considered.
        if (PapmContext.getInstance().getElapsedSeconds() < 45 * 60) {
            // 存活时间要在45分钟以上
            Log2.debug("Papm.Leak.LeakDetectorStrategy", "live time < 45 min.");
            return false;
        }
        long last = PapmContext.getInstance().getSharedPrefs().getLong("leak_monitor_time", 0);
        // 10 * 24 * 3600 * 1000 = 864,000,000 ms still fits in an int. A stored value of 0, which
        // is the default when the key is absent, skips the interval check.
        if (last > 0 && System.currentTimeMillis() - last < 10 * 24 * 3600 * 1000) {
            // 需要大于保存轮询的时间间隔10d
            Log2.debug("Papm.Leak.LeakDetectorStrategy", "< monitor min interval.");
            return false;
        }

        return true;
    }

    @Override
    public boolean hasEnoughStorage() {
        // 磁盘空间不足检测
        long availableStorage = DeviceUtil2.getAvailableDataSize();

        // A heap dump grows up to the heap's limit, so the free space must hold at least that much.
        return availableStorage >= Runtime.getRuntime().maxMemory();
    }

    @Override
    public int getMinActivityCount() {
        // The threshold is fixed here and does not vary by device or config.
        return 10;
    }

}
