/*
 * Builds and uploads periodic playback samples. report() fills the caller's float map with player
 * properties, traffic and period on the calling thread, then hands both maps to an IO-pool task.
 * In that task reportTiming adds memory and stats figures, the sequence number and the live
 * play-controller count before sending. The controller count is static, shared by all instances
 * and changed only through the increment and decrement calls.
 */
package com.valdanor.pdd_av_fundation.pddplayer.report;

import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeHashMapPut;
import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeObjectHashCode;

import android.os.Debug;
import android.util.Log;

import com.media.tronplayer.TronMediaPlayer;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitch;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitchShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.NumberUtilsShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.TrackerToolShell;
import com.valdanor.pdd_av_fundation.pddplayer.report.IPlayerReporter.TimingKey;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TimerReporter extends BaseReporter {
    /**
     * Every timing upload uses this ID; unlike EventReporter there is no fallback ID.
     */
    public static final long TIMER_REPORT_ID = 10337;
    private static final String TAG = "PlayerTimerReporter";
    /**
     * Static, so every TimerReporter instance reads and changes the same process-wide count.
     */
    private static AtomicInteger playControllerCounter = new AtomicInteger(0);
    private String instanceId = "" + safeObjectHashCode(this);
    /**
     * Last value given to setTraffic, sent on every report until resetTraffic sets it to 0.
     */
    private float traffic;
    /**
     * Interval in milliseconds read from the player_base.timing_report_interval config with 30 *
     * 1000 as fallback; it is only reported and exposed through getPeriodTime, and this class
     * schedules nothing with it.
     */
    private int periodTime = NumberUtilsShell.getInstance().getInt(
            ExpConfigShell.getInstance().getExtraConfig("player_base.timing_report_interval", "30000"),
            30 * 1000);

    public void resetTraffic() {
        traffic = 0;
    }

    public void setTraffic(float traffic) {
        this.traffic = traffic;
    }

    public void report(TronMediaPlayer mediaPlayer, HashMap<String, String> map, HashMap<String, Float> floatMap) {
        // Without a player only traffic, period and the fields added in reportTiming are sent.
        if (mediaPlayer != null) {
            safeHashMapPut(floatMap, TimingKey.AVDIFF, mediaPlayer.getPropertyFloat(10005, 0));
            safeHashMapPut(floatMap, TimingKey.VIDEO_CACHE, (float) mediaPlayer.getPropertyLong(20005, 0));
            safeHashMapPut(floatMap, TimingKey.AUDIO_CACHE, (float) mediaPlayer.getPropertyLong(20006, 0));
            // The raw property is divided by 1024 as a float, so 2048 becomes 2.0.
            safeHashMapPut(floatMap, TimingKey.TCP_SPEED, mediaPlayer.getPropertyLong(20200, 0) / 1024f);
            safeHashMapPut(floatMap, TimingKey.VIDEO_FPS, mediaPlayer.getPropertyFloat(10002, 0));
            safeHashMapPut(floatMap, TimingKey.CUR_AUDIO_VALUE, (float) mediaPlayer.getPropertyLong(12162, 0));
        }

        safeHashMapPut(floatMap, TimingKey.TRAFFIC, traffic);
        //定时器时间间隔
        safeHashMapPut(floatMap, TimingKey.PERIOD_TIME, (float) periodTime);

        // The maps are not copied: the task keeps writing into the same objects later, so callers
        // must not reuse or change them after report returns.
        ThreadPool.getInstance().ioTask(ThreadBiz.AVSDK, "PlayerTimerReporter#report", new Runnable() {
            @Override
            public void run() {
                reportTiming(floatMap, map);
            }
        });
    }

    public void incrementPlayControllerCount() {
        playControllerCounter.incrementAndGet();
    }

    public void decrementPlayControllerCount() {
        playControllerCounter.decrementAndGet();
    }

    private void reportTiming(HashMap<String, Float> floatMap, HashMap<String, String> map) {
        // Runs on the IO pool thread, so the memory query and stats lookups happen off the
        // caller's thread.
        safeHashMapPut(floatMap, TimingKey.MEMORY, (float) getTotalPssMb());
        FeatureSwitch.StatsSnapshot stats = FeatureSwitchShell.getInstance().getStats();
        if (stats != null) {
            safeHashMapPut(floatMap, TimingKey.MEM_JAVA_HEAP, stats.meanValue);
            safeHashMapPut(floatMap, TimingKey.MEM_NATIVE_HEAP, stats.maxValue);
            safeHashMapPut(floatMap, TimingKey.MEM_CODE, stats.minValue);
            safeHashMapPut(floatMap, TimingKey.MEM_STACK, stats.varianceValue);
            safeHashMapPut(floatMap, TimingKey.MEM_GRAPHICS, stats.peakValue);
            safeHashMapPut(floatMap, TimingKey.MEM_PRIVATE_OTHER, stats.floorValue);
            safeHashMapPut(floatMap, TimingKey.MEM_SYSTEM, stats.ceilValue);
            safeHashMapPut(floatMap, TimingKey.MEM_TOTAL_PSS, stats.rangeValue);
            safeHashMapPut(floatMap, TimingKey.MEM_TOTAL, stats.ratioValue);
        }
        FeatureSwitch.AnalysisResult analysis = FeatureSwitchShell.getInstance().getAnalysisResult();
        if (analysis != null) {
            safeHashMapPut(floatMap, TimingKey.CPU_USAGE, analysis.gain);
        }
        // The sequence number is taken here on the pool thread, so it follows the order in which
        // tasks run rather than the order of report calls.
        safeHashMapPut(floatMap, "sequence_id", (float) ++sequence);
        safeHashMapPut(floatMap, "playcontroller_count", (float) playControllerCounter.get());
        PlayerLogger.i(TAG, instanceId, "report timing map is " + map + "\n" + floatMap);
        TrackerToolShell.getInstance().reportEvent(TIMER_REPORT_ID, map, floatMap);
    }

    /**
     * 获取总PSS内存。
     *
     * @return MB unit
     */
    private double getTotalPssMb() {
        // Debug.MemoryInfo.getTotalPss returns kilobytes, so 204800 becomes 200.0 MB; a negative
        // total, a null info or an exception all give 0, the last after logging its stack trace.
        double totalPssMbValue = 0;
        try {
            Debug.MemoryInfo memInfo = AVCommonShell.getInstance().getMemoryInfo();
            if (memInfo == null) {
                return 0;
            }
            int totalPss = memInfo.getTotalPss();
            if (totalPss >= 0) {
                totalPssMbValue = totalPss / 1024.0;
            }
        } catch (Exception ex) {
            PlayerLogger.w(TAG, instanceId, Log.getStackTraceString(ex));
        }
        return totalPssMbValue;
    }

    public int getPeriodTime() {
        return periodTime;
    }

    public int getPlayControllerCount() {
        return playControllerCounter.get();
    }
}
