/*
 * Sends periodic playback metrics to a fixed tracker group. A caller reads getPeriodTime to pace
 * calls to report, which samples player-core values on the calling thread. It then posts doReport
 * to ThreadManager, which adds optional process memory and CPU figures and a sequence number
 * before sending. Traffic is held between calls through saveGapTraffic and reset.
 */
package com.valdanor.pdd_av_fundation.pddplayer.report;

import android.os.Debug;
import android.util.Log;

import com.melvetor.android.common.util.ReflectUtil;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.PddLogger;
import com.valdanor.core.track.ITracker;
import com.valdanor.pdd_av_foundation.common.ThreadManager;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.CpuUsageUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.MemoryRatioUtil;
import com.valdanor.pdd_av_fundation.pddplayer.constant.IParameter;
import com.valdanor.pdd_av_fundation.pddplayer.mediaplayer.IPlayerCoreManager;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.basekit.convert.UploadHttp;

import java.util.HashMap;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class PDDPlayerTimerReporter extends PDDPlayerBaseReporter {
    public static final long TIMING_GROUP_ID = 10337L;

    private final String TAG = "PDDPlayerTimerReporter@" + hashCode();
    private boolean mIsReportMachineInfo;
    private int mPeriodTime;
    private float mGapTraffic;

    /**
     * The machine-info flag and the interval are read once here, so changes to the AB flag or
     * configuration take effect only for new instances; 30000 is both the default string and the
     * fallback passed to parseInt.
     */
    public PDDPlayerTimerReporter() {
        mIsReportMachineInfo = AbTest.instance().isFlowControl("ab_is_report_machine_info_5150", true);
        mPeriodTime = UploadHttp.parseInt(Configuration.getInstance().getConfiguration("player_base.timing_report_interval", "30000"),
                30000);
    }

    public int getPeriodTime() {
        return mPeriodTime;
    }

    /**
     * Player fields are added only when coreManager is non-null; traffic and period are added on
     * every call.
     */
    public void report(IPlayerCoreManager<IMediaPlayer> coreManager, HashMap<String, String> stringHashMap , HashMap<String, Float> floatHashMap){
        if (coreManager != null) {
            IParameter iParameter = coreManager.getProperty(1013);
            floatHashMap.put("avdiff", iParameter.getFloat("float_av_diff"));
            floatHashMap.put("video_cache", (float) iParameter.getInt64("int64_video_cache_dur"));
            floatHashMap.put("audio_cache", (float) iParameter.getInt64("int64_audio_cache_dur"));
            // The raw speed is divided by 1024, so 2048 becomes 2.0.
            floatHashMap.put("tcp_speed", iParameter.getInt64("int64_tcp_speed") / 1024f);
            floatHashMap.put("video_fps", (float) iParameter.getFloat("int64_video_render_fps"));
            floatHashMap.put("cur_audio_value", (float) iParameter.getInt64("int64_cur_audio_value"));
        }
        floatHashMap.put("traffic", mGapTraffic);
        floatHashMap.put("period_time", (float) mPeriodTime);
        // The same map objects are handed to the posted task, which adds more keys to floatHashMap
        // after this method returns.
        ThreadManager.getInstance().post("PDDPlayerTimerReporter#report", new Runnable() {
            @Override
            public void run() {
                doReport(floatHashMap,stringHashMap);
            }
        });
    }

    private void doReport(HashMap<String, Float> floatParams, HashMap<String, String> stringParams) {
        if (mIsReportMachineInfo) {
            floatParams.put("memory", (float) getCurrentMem());
            floatParams.put("memory_ratio",
                    MemoryRatioUtil.getMemoryRatio(android.os.Process.myPid()));
            floatParams.put("cpu_usage",
                    CpuUsageUtil.getCpuUsage(android.os.Process.myPid()));
        }

        // Pre-incremented, so the first timing report of an instance carries 1.
        floatParams.put("sequence_id", (float) (++mSequenceId));
        PlayerLogger.i(TAG, "report timing map is " + stringParams + "\n" + floatParams);
        ITracker.cmtKV().reportMetrics(TIMING_GROUP_ID, stringParams, floatParams);
    }

    /**
     * Returns total PSS in megabytes by dividing the kilobyte value by 1024, for example 204800
     * gives 200.0; a negative total or any exception during the reflective call leaves the result
     * at 0.
     */
    private double getCurrentMem() {
        double mem = 0;
        try {
            Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
            ReflectUtil.on(Debug.class).invoke("getMemoryInfo",
                    android.os.Process.myPid(), memoryInfo);

            int totalPss = memoryInfo.getTotalPss();
            if (totalPss >= 0) {
                mem = totalPss / 1024.0;
            }
        } catch (Exception e) {
            PddLogger.error(TAG, Log.getStackTraceString(e));
        }

        return mem;
    }

    public void saveGapTraffic(float gapTraffic) {
        mGapTraffic = gapTraffic;
    }

    /**
     * Only traffic is cleared; the next report sends 0 unless saveGapTraffic runs first.
     */
    public void reset() {
        mGapTraffic = 0;
    }


}
