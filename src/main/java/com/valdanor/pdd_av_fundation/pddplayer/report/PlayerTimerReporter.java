/*
 * Builds periodic playback snapshots. report reads A/V drift, cache lengths, network speed, fps
 * and audio level from whichever player handle is given, adds the saved traffic and the configured
 * period, and then queues doReport on a worker thread. doReport optionally adds process memory and
 * CPU figures, a sequence number and the process-wide controller count, and sends the maps to the
 * timing metrics group. saveGapTraffic and reset set the traffic value the next report carries.
 */
package com.valdanor.pdd_av_fundation.pddplayer.report;

import android.os.Debug;
import android.util.Log;

import com.media.tronplayer.TronMediaPlayer;
import com.media.tronplayer.config.TronFlags;
import com.valdanor.pdd_av_foundation.pdd_media_core.config.ConfigParser;
import com.valdanor.core.track.ITracker;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.common.PerfMonitor;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pdd_av_foundation.common.PerfStats;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;
import com.valdanor.pdd_av_fundation.pddplayer.constant.IParameter;
import com.valdanor.pdd_av_fundation.pddplayer.mediaplayer.IPlayerCoreManager;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPoolManager;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PlayerTimerReporter extends PDDPlayerBaseReporter {
    private static final String TAG = "PlayerTimerReporter";
    public static final long TIMING_GROUP_ID = 10337;
    private String LOG_PREFIX = "" + SafeCalls.hashCode(this);
    /**
     * The interval comes from remote config, with "30000" used when the key is absent and 30 *
     * 1000 passed to the parser as the fallback.
     */
    private int mPeriodTime = ConfigParser.parseInt(
            ExpConfigShell.getInstance().getConfig("player_base.timing_report_interval", "30000"), 30 * 1000);
    private float mGapTraffic;
    private boolean mIsReportMachineInfo = InnerPlayerGreyUtil.isAB("ab_is_report_machine_info_5150", true);
    /**
     * Static, so a single count is shared by every reporter in the process.
     */
    private static AtomicInteger mPlayControllerCount = new AtomicInteger(0);

    public int getPeriodTime() {
        return mPeriodTime;
    }

    public void report(IPlayerCoreManager<Object> sensitiveManager, TronMediaPlayer tronMediaPlayer,
                       HashMap<String, String> stringParams, HashMap<String, Float> floatParams){
        if(sensitiveManager != null){
            IParameter parameter = sensitiveManager.getProperty(1013);
            SafeCalls.put(floatParams, "avdiff", parameter.getFloat("float_av_diff"));
            SafeCalls.put(floatParams, "video_cache", (float)parameter.getInt64("int64_video_cache_dur"));
            SafeCalls.put(floatParams, "audio_cache", (float)parameter.getInt64("int64_audio_cache_dur"));
            SafeCalls.put(floatParams, "tcp_speed",
                    (float) parameter.getInt64("int64_tcp_speed") / 1024);
            SafeCalls.put(floatParams, "video_fps", parameter.getFloat("int64_video_render_fps"));
            SafeCalls.put(floatParams, "cur_audio_value", (float)parameter.getInt64("int64_cur_audio_value"));
        }

        // Runs after the manager branch, so when both handles are given these values overwrite the
        // same keys.
        if(tronMediaPlayer != null){
            SafeCalls.put(floatParams, "avdiff", tronMediaPlayer.getPropertyFloat(10005, 0.0F));
            SafeCalls.put(floatParams, "video_cache", (float) tronMediaPlayer.getPropertyLong(20005, 0L));
            SafeCalls.put(floatParams, "audio_cache", (float) tronMediaPlayer.getPropertyLong(20006, 0L));
            SafeCalls.put(floatParams, "tcp_speed", (float) tronMediaPlayer.getPropertyLong(20200, 0L) / 1024);
            SafeCalls.put(floatParams, "video_fps", tronMediaPlayer.getPropertyFloat(10002, 0.0F));
            SafeCalls.put(floatParams, "cur_audio_value", (float) tronMediaPlayer.getPropertyLong(12162, 0L));
        }

        // Traffic and period are read now, on the caller's thread, before the task is queued.
        SafeCalls.put(floatParams, "traffic", mGapTraffic);
        SafeCalls.put(floatParams, "period_time", (float) mPeriodTime);

        // doReport runs later on a pool thread and keeps writing into the caller's maps, so those
        // maps gain more fields after report returns.
        ThreadPoolManager.getInstance().execute(ThreadBiz.AVSDK, "PlayerTimerReporter#report", new Runnable() {
            @Override
            public void run() {
                doReport(floatParams, stringParams);
            }
        });
    }

    /**
     * report timing event at last
     */
    private void doReport(HashMap<String, Float> floatParams, HashMap<String , String> stringParams) {
        // Machine info is gated by an A/B switch that defaults to on.
        if (mIsReportMachineInfo) {
            SafeCalls.put(floatParams, "memory", (float) getCurrentMem());
            PerfStats.MemoryStats memStats = PerfMonitor.getInstance().getMemoryStats();
            if (memStats != null) {
                SafeCalls.put(floatParams, "mem_java_heap", (float) memStats.javaHeap);
                SafeCalls.put(floatParams, "mem_native_heap", (float) memStats.nativeHeap);
                SafeCalls.put(floatParams, "mem_code", (float) memStats.code);
                SafeCalls.put(floatParams, "mem_stack", (float) memStats.stack);
                SafeCalls.put(floatParams, "mem_graphics", (float) memStats.graphics);
                SafeCalls.put(floatParams, "mem_private_other", (float) memStats.privateOther);
                SafeCalls.put(floatParams, "mem_system", (float) memStats.system);
                SafeCalls.put(floatParams, "mem_total_pss", (float) memStats.totalPss);
                SafeCalls.put(floatParams, "mem_total", (float) memStats.total);
            }
            PerfStats.CpuStats cpuStats = PerfMonitor.getInstance().getCpuStats();
            if (cpuStats != null) {
                SafeCalls.put(floatParams, "cpu_usage", (float) cpuStats.cpuUsage);
            }
        }

        SafeCalls.put(floatParams, "sequence_id", (float) (++mSequenceId));
        if (TronFlags.enabled) {
            // The count is reported only when the flag is on, the same condition under which
            // decreasePlayControllerCount decrements it.
            SafeCalls.put(floatParams, "playcontroller_count", (float) mPlayControllerCount.get());
        }
        PlayerLogger.i(TAG, LOG_PREFIX, "report timing map is " + stringParams + "\n" + floatParams);
        ITracker.cmtKV().reportMetrics(TIMING_GROUP_ID, stringParams, floatParams);
    }

    private double getCurrentMem() {
        double résult = 0;
        try {
            Debug.MemoryInfo info = AVCommonShell.getInstance().getMemoryInfo();
            if (info == null) return 0;
            int pss = info.getTotalPss();
            // Android reports total PSS in kilobytes, so dividing by 1024 gives megabytes: 204800
            // becomes 200.0. A negative value is reported as 0.
            résult = (pss >= 0) ? pss / 1024.0 : 0;
        } catch (Exception e) {
            // On any exception the stack trace is logged and 0 is returned, because résult is only
            // assigned after a successful read.
            PlayerLogger.w(TAG, LOG_PREFIX, Log.getStackTraceString(e));
        }

        return résult;
    }

    /**
     * save traffic
     *
     * @param trafficUsage traffic usage
     */
    public void saveGapTraffic(float trafficUsage) {
        mGapTraffic = trafficUsage;
    }

    public void reset(){
        // Clears traffic, so the next report carries 0 until saveGapTraffic is called again.
        mGapTraffic = 0;
    }


    public void increasePlayControllerCount() {
        // Incremented unconditionally, while the decrement below happens only when
        // TronFlags.enabled is set.
        mPlayControllerCount.incrementAndGet();
    }

    public void decreasePlayControllerCount() {
        if (TronFlags.enabled) {
            mPlayControllerCount.decrementAndGet();
        }
    }

    public int getPlayControllerCount() {
        return mPlayControllerCount.get();
    }
}
