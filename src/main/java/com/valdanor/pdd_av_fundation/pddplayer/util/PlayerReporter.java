/*
 * Collects one playback's metrics into a string map and a float map, then sends them once through
 * the tracker in report(). Most public mutators wrap their work in runOnWorkThreadIfNeed, so the
 * work runs on the player's work thread once setPlayerThread is called and runs inline on the
 * caller's thread before that. The volatile mHasReported flag makes nearly every setter a no-op
 * after a successful report, until reset() clears the maps and reopens the session. SEI bytes feed
 * latency and bitrate fields. Memory statistics are gathered on the IO executor and handed through
 * the UI thread into a static map that report() copies. Start times kept in mTimeMap let paired
 * begin/end calls turn intervals into millisecond values.
 */
package com.valdanor.pdd_av_fundation.pddplayer.util;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.gson.JsonObject;
import com.media.tronplayer.TronMediaPlayer;
import com.media.tronplayer.net.PlayerDNSProxy;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitch;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitchShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.JSONFormatUtilsShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.NumberUtilsShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.TimeStampShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.TrackerToolShell;
import com.valdanor.pdd_av_fundation.pddplayer.constant.IParameter;
import com.valdanor.pdd_av_fundation.pddplayer.constant.Parameter;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.SeiData;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.SeiPusherInfoMessage;
import com.valdanor.pdd_av_fundation.pddplayer.report.EventReporter;
import com.valdanor.pdd_av_fundation.pddplayer.report.IPlayerReporter;
import com.valdanor.pdd_av_fundation.pddplayer.report.TimerReporter;
import com.valdanor.pdd_av_fundation.pddplayer.thread.IPlayerThread;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class PlayerReporter {
    private static final String TAG = "PlayerReporter";
    /**
     * Read from the "live.latency_limit" config in the constructor; if parsing fails, this default
     * stays. It is only compared against mCurLatency in handleSeiPublisherInfo.
     */
    private long latencyLimit = 30000L;
    /**
     * Last memory job submitted to the IO executor; reportMem and stopReportMem cancel it with
     * interruption before anything new is scheduled.
     */
    private Future reportFuture;

    /**
     * Identity hash of this instance, passed with every log line so output from several reporters
     * can be told apart.
     */
    private String LOG_PREFIX = "" + NullSafeOps.safeObjectHashCode(this);

    /**
     * Replaced by each handled SEI message, whether it came from the type-101 JSON path or the
     * older server-time path in parseSeiMessage.
     */
    private SeiPusherInfoMessage mLastSeiPusherInfoMessage;
    /**
     * Incremented by setStallCount(ADD_STALL_COUNT), zeroed by setStallCount(CLEAR_STALL_COUNT)
     * and by reset(), and sent as "stall_count" with each timing report.
     */
    private int periodStallCount = 0;

    /**
     * Final string payload; concurrent because getters read it from arbitrary threads while
     * work-thread tasks write it.
     */
    private Map<String, String> mStrReportMap = new ConcurrentHashMap<>();

    /**
     * Final float payload; read by getFloatReportMap and isNotVideo from any thread.
     */
    private Map<String, Float> mFloatReportMap = new ConcurrentHashMap<>();

    /**
     * (event name, time) pairs for the first video of the process; one entry per name, guarded by
     * synchronized(this).
     */
    private ArrayList<Pair<String, Long>> mFstVideoTimeLineList = new ArrayList<>();

    /**
     * Set true by enterBackground and false by enterForeground; isExceptionTraffic reads it.
     */
    private volatile boolean mIsInBack;

    /**
     * Start timestamps keyed by metric name, plus the background/foreground times. It is a plain
     * HashMap, touched from the work-thread tasks and from reportEvent's reporter.
     */
    private HashMap<String, Long> mTimeMap = new HashMap<>();
    /**
     * Both init times stay 0 until the matching save method runs; getPlayerInitTime uses 0 to mean
     * "not recorded".
     */
    private volatile long mPlayerInitBeginTime = 0L;
    private volatile long mPlayerInitEndTIme = 0L;
    /**
     * Capacity comes from the "live.remote_state_list_count" config, default 10;
     * updateRemoteStatus appends one value per SEI message.
     */
    private FixedLinkedList<Long> mBitrateList;
    private long mCurPlayDelay;
    private long mCurLatency;
    private float mLeftVolume;
    private float mRightVolume;
    private WeakReference<Context> mContextWeakReference;
    private long mTcpSpeedCount;
    private float mTcpSpeedSum;
    public static final long GROUP_ID = 10029;
    public static final long LIVE_GROUP_ID = 10225;
    public static final int NO_ERROR = 777;
    /**
     * Process-wide: true until the first report() of a video-scenario player, so only that one
     * report carries the first-video timeline.
     */
    private static volatile boolean fstVideoColdStart = true;
    /**
     * Process-wide: the first report() of any instance adds is_cold_start = 1 and clears this
     * flag.
     */
    private static boolean sColdStart = true;
    /**
     * Latest memory snapshot shared by all instances; MemReportTask replaces the whole map on the
     * UI thread and report() copies its entries.
     */
    private static HashMap<String, Float> mMemDataMap = new HashMap<>();
    public static final int ADD_STALL_COUNT = 1;
    public static final int CLEAR_STALL_COUNT = 0;
    /**
     * Read in report() as "player_ins_cnt"; this class does not change it.
     */
    public static AtomicInteger sPlayerInstanceCount = new AtomicInteger(0);

    private IPlayerThread mPlayerThread;
    private long mCurSendDelay;
    /**
     * Gate checked by most setters; set only after the tracker call in report() returns, and
     * cleared by reset().
     */
    private volatile boolean mHasReported = false;

    /**
     * Summed by addBackgroundDur until report, where it becomes "background_stay_dur" if the AB
     * switch is on.
     */
    private long mBackgroudDur = 0;

    private long mCurAudioValue = 0;

    /**
     * -1 means no "playing_duration" has been read from the track bundle since the last
     * resetPlayData.
     */
    private float playingDur = -1.0f;

    private TimerReporter mPlayerTimerReporter = new TimerReporter();

    private EventReporter mPlayerEventReporter = new EventReporter();
    /**
     * Runs on the IO executor. It copies the nine statistic fields of the current snapshot into
     * mem_* keys, then posts a MemReportTask to the UI thread. A null snapshot posts nothing,
     * which leaves the previous static map in place.
     */
    private Runnable reportMemRunnable = new Runnable() {
        @Override
        public void run() {
            FeatureSwitch.StatsSnapshot stats = FeatureSwitchShell.getInstance().getStats();
            HashMap hashMap = new HashMap();
            if (stats != null) {
                NullSafeOps.safeHashMapPut(hashMap, "mem_java_heap", stats.meanValue);
                NullSafeOps.safeHashMapPut(hashMap, "mem_native_heap", stats.maxValue);
                NullSafeOps.safeHashMapPut(hashMap, "mem_code", stats.minValue);
                NullSafeOps.safeHashMapPut(hashMap, "mem_stack", stats.varianceValue);
                NullSafeOps.safeHashMapPut(hashMap, "mem_graphics", stats.peakValue);
                NullSafeOps.safeHashMapPut(hashMap, "mem_private_other", stats.floorValue);
                NullSafeOps.safeHashMapPut(hashMap, "mem_system", stats.ceilValue);
                NullSafeOps.safeHashMapPut(hashMap, "mem_total_pss", stats.rangeValue);
                NullSafeOps.safeHashMapPut(hashMap, "mem_total", stats.ratioValue);
                // The lock matches stopReportMem, so a stop cannot run between removing the old UI
                // task and storing the new one and leave a posted task it does not know about.
                synchronized (PlayerReporter.this) {
                    if (PlayerReporter.this.reportMemUiRunnable != null) {
                        ThreadPool.getInstance().removeUiTask(PlayerReporter.this.reportMemUiRunnable);
                    }
                    PlayerReporter playerReporter = PlayerReporter.this;
                    playerReporter.reportMemUiRunnable = playerReporter.new MemReportTask(hashMap);
                    ThreadPool.getInstance().uiTask(ThreadBiz.AVSDK, "InnerPlayController#reportMem", PlayerReporter.this.reportMemUiRunnable);
                }
            }
        }
    };
    /**
     * Pending UI-thread publisher; kept so a newer snapshot or stopReportMem can remove it before
     * it runs.
     */
    private MemReportTask reportMemUiRunnable = null;
    /**
     * Holds "business_context" across reset(), which clears the string map and then writes this
     * value back.
     */
    private String mBusinessContext = null;

    /**
     * Moves a finished snapshot into the static map on the UI thread by swapping the reference,
     * not by merging, so keys absent from the new snapshot disappear.
     */
    private class MemReportTask implements Runnable {
        private HashMap<String, Float> pendingMemData;

        public MemReportTask(HashMap<String, Float> hashMap) {
            this.pendingMemData = hashMap;
        }

        @Override
        public void run() {
            HashMap<String, Float> hashMap = this.pendingMemData;
            if (hashMap != null) {
                PlayerReporter.mMemDataMap = hashMap;
            }
        }
    }

    public PlayerReporter() {
        try {
            // Parses the latency limit; a non-numeric config value throws, is logged, and leaves
            // 30000.
            this.latencyLimit = Long.parseLong(ExpConfigShell.getInstance().getConfig("live.latency_limit", "30000"));
        } catch (Exception e) {
            PlayerLogger.i(TAG, this.LOG_PREFIX, Log.getStackTraceString(e));
        }
        // getInt falls back to 10 when the config string does not parse, so the bitrate list
        // always gets a capacity.
        int count = NumberUtilsShell.getInstance().getInt(ExpConfigShell.getInstance().getConfig("live.remote_state_list_count", "10"), 10);
        this.mBitrateList = new FixedLinkedList<>(count);
        // Scenario 1.0 makes isNotVideo() false until a caller sets another value.
        setFloatReportData("play_scenario", 1.0f);
        Context context = AVCommonShell.getInstance().getContext();
        // Records the app's target SDK level, or -1 when there is no context or application info.
        setFloatReportData("SDK_VERSION", context != null && context.getApplicationInfo() != null ? context.getApplicationInfo().targetSdkVersion : -1);
        // mPlayerThread is still null here, so these writes and reInit run inline on the
        // constructing thread.
        reInit();
    }

    private String getABPairValue(String name, String abKey, boolean defaultValue) {
        // isAB decides the flag from abKey, using defaultValue as its fallback.
        return getABPairValue(name, InnerPlayerGreyUtil.isAB(abKey, defaultValue));
    }

    private String getABPairValue(String name, boolean enabled) {
        // Formats one flag as "name:1_" or "name:0_"; pieces are concatenated without any other
        // separator.
        return name + ":" + (enabled ? 1 : 0) + "_";
    }

    private String getCareABValue() {
        // With IPv6-on-wifi enabled and the downgrade switch off this yields "IVW:1_MDG:0_".
        return getABPairValue("IVW", PlayerDNSProxy.isUseIPV6OnWifi()) + getABPairValue("MDG", "ab_player_downgrade_v4_5910", false);
    }

    // Events sorted by time: the first with its absolute time, the rest as offsets from the first.
    private String getFstVideoTimeLineReportStr() {
        // Checked before taking the lock; an empty list reports "" instead of reading index 0.
        if (this.mFstVideoTimeLineList.isEmpty()) {
            return "";
        }
        synchronized (this) {
            // Sorts in place by time, and by each name parsed as an int when times are equal; the
            // int cast of the long difference gives the order.
            Collections.sort(this.mFstVideoTimeLineList, new Comparator<Pair<String, Long>>() {
                public int comparePair(Pair<String, Long> pair, Pair<String, Long> pair2) {
                    if (!pair.second.equals(pair2.second)) {
                        return (int) (UnboxGuard.unboxLong(pair.second) - UnboxGuard.unboxLong(pair2.second));
                    }
                    return SafeCalls.parseIntSafely((String) pair.first) - SafeCalls.parseIntSafely((String) pair2.first);
                }

                @Override
                public int compare(Pair<String, Long> pair, Pair<String, Long> pair2) {
                    return comparePair(pair, pair2);
                }
            });
            StringBuilder sb = new StringBuilder();
            // Only the earliest entry carries an absolute time, written as "name_time".
            sb.append((String) NullSafeOps.safeArrayListGet(this.mFstVideoTimeLineList, 0).first).append("_").append((Long) NullSafeOps.safeArrayListGet(this.mFstVideoTimeLineList, 0).second);
            int i = 1;
            while (i < NullSafeOps.safeArrayListSize(this.mFstVideoTimeLineList)) {
                // Later entries hold offsets from the first: ("a",100), ("c",130), ("b",150) give
                // "a_100|c_30|b_50".
                sb.append("|").append((String) NullSafeOps.safeArrayListGet(this.mFstVideoTimeLineList, i).first).append("_").append(UnboxGuard.unboxLong((Long) NullSafeOps.safeArrayListGet(this.mFstVideoTimeLineList, i).second) - UnboxGuard.unboxLong((Long) NullSafeOps.safeArrayListGet(this.mFstVideoTimeLineList, 0).second));
                i++;
            }
            return sb.toString();
        }
    }

    private void handleSeiPublisherInfo(SeiPusherInfoMessage seiPusherInfoMessage, long playDelay) {
        if (seiPusherInfoMessage == null) {
            return;
        }
        // Bitrate and source are recorded even when no local timestamp is available below.
        updateRemoteStatus(seiPusherInfoMessage);
        setStrReportData("source", seiPusherInfoMessage.getSource());
        long timestamp = TimeStampShell.getInstance().getTimestamp();
        // Without a positive synchronized timestamp, latency, play delay and send delay keep their
        // previous values.
        if (timestamp <= 0) {
            return;
        }
        // Latency is local time minus the pusher's server time: a timestamp of 1000500 and a
        // server time of 1000000 give 500.
        this.mCurLatency = timestamp - seiPusherInfoMessage.getServerTime();
        this.mCurPlayDelay = playDelay;
        PlayerLogger.d(TAG, this.LOG_PREFIX, "latency new is " + this.mCurLatency);
        this.mCurSendDelay = seiPusherInfoMessage.getLocalLastSendDelay();
        long latency = this.mCurLatency;
        if (latency >= 0 && latency > this.latencyLimit) {
        }
    }

    // Traffic counts as exceptional while in background with no audible output.
    private boolean isExceptionTraffic() {
        boolean muted;
        // Foreground playback never counts as exceptional traffic.
        if (!this.mIsInBack) {
            return false;
        }
        // Both channel volumes at or below zero count as silent without asking the system.
        if (this.mLeftVolume <= 0.0f && this.mRightVolume <= 0.0f) {
            return true;
        }
        WeakReference<Context> contextReference = this.mContextWeakReference;
        // If no context was ever set, or release() cleared it, the stream volume cannot be checked
        // and the answer is false.
        if (contextReference == null) {
            return false;
        }
        Context context = contextReference.get();
        if (context != null) {
            AudioManager audioManager = (AudioManager) NullSafeOps.safeGetSystemService(context, "audio");
            // A zero music-stream volume counts as muted, even when the player's own volumes are
            // above zero.
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) <= 0) {
                muted = true;
                return muted;
            }
        }
        muted = false;
        return muted;
    }

    private void parseSeiMessage(SeiData seiData, long playDelay) {
        if (seiData.hasSeiMessage()) {
            // Each list element is a Gson object that is re-parsed with org.json so optInt can
            // default a missing "type" to -1.
            Iterator safeListIterator = NullSafeOps.safeListIterator(seiData.getMessageList());
            while (safeListIterator.hasNext()) {
                JsonObject jsonObject = (JsonObject) safeListIterator.next();
                try {
                    JSONObject messageJson = new JSONObject(jsonObject.toString());
                    int type = messageJson.optInt("type", -1);
                    PlayerLogger.e(TAG, this.LOG_PREFIX, "parseSeiMessage is " + type);
                    // Only type 101 messages are decoded as pusher info; other types are logged
                    // and skipped.
                    if (type != 101) {
                        continue;
                    } else {
                        SeiPusherInfoMessage seiPusherInfoMessage = JSONFormatUtilsShell.getInstance().fromJsonObject(messageJson, SeiPusherInfoMessage.class);
                        this.mLastSeiPusherInfoMessage = seiPusherInfoMessage;
                        handleSeiPublisherInfo(seiPusherInfoMessage, playDelay);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Independent of the JSON path: an SEI payload with a positive server time also goes
        // through handleSeiPublisherInfo, so it overwrites what a type-101 message set.
        if (seiData.getServerTime() > 0) {
            SeiPusherInfoMessage buildOldSeiData = SeiPusherInfoMessage.buildOldSeiData(seiData);
            this.mLastSeiPusherInfoMessage = buildOldSeiData;
            handleSeiPublisherInfo(buildOldSeiData, playDelay);
        }
    }

    private void reInit() {
        // Called from the constructor and from reset(), so every session starts with zeroed
        // durations, a play id and the AB flag string.
        setFloatReportData("playing_duration", 0.0f);
        setFloatReportData("old_stall_duration", 0.0f);
        setStrReportData("play_id", IPlayerReporter.getPlayId());
        setStrReportData("ab_test", getCareABValue());
    }

    /**
     * Routes work to the player's thread when one is set, so updates to the maps and counters
     * happen in submission order on one thread; with no thread it runs at once on the caller's
     * thread.
     */
    private void runOnWorkThreadIfNeed(Runnable runnable) {
        IPlayerThread playerThread = this.mPlayerThread;
        if (playerThread != null) {
            playerThread.runOnWorkThread(runnable);
        } else {
            runnable.run();
        }
    }

    private void saveForTraffic(TronMediaPlayer tronMediaPlayer) {
        // Reads the player's cumulative byte count, or 0 when there is no player.
        long propertyLong = tronMediaPlayer != null ? tronMediaPlayer.getPropertyLong(20204, 0L) : 0L;
        float floatReportMap = getFloatReportMap("traffic_total");
        // Delta in MB since the last stored total: a previous traffic_total of 10.0 and a new
        // total of 12.5 give 2.5.
        float transByteToMB = ((float) IPlayerReporter.transByteToMB(propertyLong)) - floatReportMap;
        // Only positive deltas taken while silent in the background are added to
        // exc_traffic_total.
        if (transByteToMB > 0.0f && isExceptionTraffic()) {
            setFloatReportData("exc_traffic_total", getFloatReportMap("exc_traffic_total") + transByteToMB);
        }
        // The timer reporter receives the delta whatever its sign.
        this.mPlayerTimerReporter.setTraffic(transByteToMB);
        // Stores the new cumulative total so the next call measures only fresh traffic.
        setFloatReportData("traffic_total", (float) IPlayerReporter.transByteToMB(propertyLong));
    }

    /**
     * Durations arriving after report() are ignored; the sum is consumed and zeroed by report().
     */
    public void addBackgroundDur(final long duration) {
        runOnWorkThreadIfNeed(new Runnable() {
            @Override
            public void run() {
                if (!PlayerReporter.this.mHasReported) {
                    PlayerReporter.this.mBackgroudDur += duration;
                }
            }
        });
    }

    public void addFstVideoTimeLineEvent(final String event, final long time) {
        runOnWorkThreadIfNeed(new Runnable() {
            @Override
            public void run() {
                // Timeline events are collected only while no video report has yet been made in
                // this process and this player's scenario counts as video.
                if (PlayerReporter.fstVideoColdStart && !PlayerReporter.this.isNotVideo()) {
                    synchronized (PlayerReporter.this) {
                        int i = 0;
                        while (true) {
                            // Appends only when the scan finds no entry with this name, so the
                            // first time recorded for an event wins.
                            if (i >= NullSafeOps.safeArrayListSize(PlayerReporter.this.mFstVideoTimeLineList)) {
                                PlayerReporter.this.mFstVideoTimeLineList.add(new Pair(event, Long.valueOf(time)));
                                break;
                            } else if (TextUtils.equals((CharSequence) NullSafeOps.safeArrayListGet(PlayerReporter.this.mFstVideoTimeLineList, i).first, event)) {
                                break;
                            } else {
                                i++;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Closes an open "old_stall_duration" interval, for example when playback fails while stalled,
     * and adds it to the running total.
     */
    public void checkStallWhenError() {
        runOnWorkThreadIfNeed(new Runnable() {
            @Override
            public void run() {
                if (PlayerReporter.this.mHasReported) {
                    return;
                }
                Long beginTime = (Long) NullSafeOps.safeHashMapGet(PlayerReporter.this.mTimeMap, "old_stall_duration");
                boolean hasBegin = beginTime != null;
                if (hasBegin) {
                    // With a begin time of 1000, a current time of 1600 and a stored total of 200,
                    // the new total is 800.
                    long currentTimeMillis = System.currentTimeMillis() - UnboxGuard.unboxLong(beginTime);
                    PlayerLogger.i(PlayerReporter.TAG, PlayerReporter.this.LOG_PREFIX, "checkStallWhenError: old_stall_duration event duration is " + currentTimeMillis);
                    // Removing the start time prevents a later setStallEnd from counting the same
                    // interval again.
                    PlayerReporter.this.mTimeMap.remove("old_stall_duration");
                    float floatReportMap = PlayerReporter.this.getFloatReportMap("old_stall_duration");
                    PlayerReporter.this.setFloatReportData("old_stall_duration", floatReportMap + ((float) currentTimeMillis));
                    PlayerLogger.i(PlayerReporter.TAG, PlayerReporter.this.LOG_PREFIX, "checkStallWhenError setStallEnd lastDuration:" + floatReportMap + "duration:" + currentTimeMillis);
                }
            }
        });
    }

    public void decreasePlayControllerCount() {
        this.mPlayerTimerReporter.decrementPlayControllerCount();
    }

    public void enterBackground() {
        runOnWorkThreadIfNeed(new Runnable() {
            @Override
            public void run() {
                PlayerReporter.this.mIsInBack = true;
                long timestamp = TimeStampShell.getInstance().getTimestamp();
                // Stored so enterForeground can compute how long the player stayed in background.
                NullSafeOps.safeHashMapPut(PlayerReporter.this.mTimeMap, "enter_bg_time", Long.valueOf(timestamp));
                // Type 12 is sent only if reportEvent's filters allow it for this scenario.
                PlayerReporter.this.reportEvent(12);
            }
        });
    }

    public void enterForeground() {
        runOnWorkThreadIfNeed(new Runnable() {
            @Override
            public void run() {
                PlayerReporter.this.mIsInBack = false;
                long timestamp = TimeStampShell.getInstance().getTimestamp();
                NullSafeOps.safeHashMapPut(PlayerReporter.this.mTimeMap, "enter_fg_time", Long.valueOf(timestamp));
                // If no background time was recorded, the current timestamp is used, so the
                // duration comes out as 0.
                long longValSafely = NullSafeOps.safeHashMapGet(PlayerReporter.this.mTimeMap, "enter_bg_time") != null ? IPlayerReporter.getLongValSafely((Long) NullSafeOps.safeHashMapGet(PlayerReporter.this.mTimeMap, "enter_bg_time")) : timestamp;
                PlayerReporter.this.mTimeMap.remove("enter_bg_time");
                // Entering background at 5000 and returning at 8000 stores enter_bg_duration 3000
                // before event 13 is reported.
                NullSafeOps.safeHashMapPut(PlayerReporter.this.mTimeMap, "enter_bg_duration", Long.valueOf(timestamp - longValSafely));
                PlayerReporter.this.reportEvent(13);
            }
        });
    }

    public FixedLinkedList<Long> getBitrateList() {
        return this.mBitrateList;
    }

    /**
     * Returns 0 for a missing key or a null value, so callers can add to the result without
     * checks.
     */
    public float getFloatReportMap(String key) {
        if (this.mFloatReportMap.containsKey(key)) {
            Float value = (Float) NullSafeOps.safeMapGet(this.mFloatReportMap, key);
            if (value != null) {
                return UnboxGuard.unboxFloat(value);
            }
            return 0.0f;
        }
        return 0.0f;
    }

    public SeiPusherInfoMessage getLastSeiPusherInfoMessage() {
        return this.mLastSeiPusherInfoMessage;
    }

    public EventReporter getPlayerEventReporter() {
        return this.mPlayerEventReporter;
    }

    public long getPlayerInitTime() {
        long currentTimeMillis;
        long beginTime;
        // When no end time is saved, the interval runs to now; when no begin time is saved either,
        // the result is 0.
        if (this.mPlayerInitEndTIme == 0) {
            if (this.mPlayerInitBeginTime == 0) {
                return 0L;
            }
            currentTimeMillis = System.currentTimeMillis();
            beginTime = this.mPlayerInitBeginTime;
        } else {
            currentTimeMillis = this.mPlayerInitEndTIme;
            beginTime = this.mPlayerInitBeginTime;
        }
        // A begin of 5000 and an end of 5300 give 300 ms.
        return currentTimeMillis - beginTime;
    }

    public float getPlayingDur() {
        return this.playingDur;
    }

    public int getReportTimeInterval() {
        return this.mPlayerTimerReporter.getPeriodTime();
    }

    public String getStringReportVal(String key) {
        return (String) NullSafeOps.safeMapGet(this.mStrReportMap, key);
    }

    public void increasePlayControllerCount() {
        this.mPlayerTimerReporter.incrementPlayControllerCount();
    }

    /**
     * A missing scenario counts as video (false); 1.0 and 3.0 are video, any other value such as
     * 0.0 or 2.0 returns true.
     */
    public boolean isNotVideo() {
        Float scenario = (Float) NullSafeOps.safeMapGet(this.mFloatReportMap, "play_scenario");
        return scenario != null && UnboxGuard.unboxFloat(scenario) != 1.0f && UnboxGuard.unboxFloat(scenario) != 3.0f;
    }

    /**
     * Returns the live concurrent map itself, so changes made through it reach the next report.
     */
    public Map<String, Float> mockGetFloatReportMap() {
        return this.mFloatReportMap;
    }

    public Map<String, String> mockGetStrReportMap() {
        return this.mStrReportMap;
    }

    /**
     * Clears only the context reference; isExceptionTraffic then falls back to false whenever the
     * volumes are above zero.
     */
    public void release() {
        runOnWorkThreadIfNeed(new Runnable() {
            @Override
            public void run() {
                WeakReference<Context> contextReference = PlayerReporter.this.mContextWeakReference;
                if (contextReference != null) {
                    contextReference.clear();
                }
            }
        });
    }

    /**
     * Builds the final payload on the work thread and sends it once; it does nothing if this
     * session has already been reported.
     */
    public void report() {
        runOnWorkThreadIfNeed(new Runnable() {
            @Override
            public void run() {
                if (PlayerReporter.this.mHasReported) {
                    return;
                }
                // Copies the latest process-wide memory snapshot into this player's float map.
                if (PlayerReporter.mMemDataMap != null && PlayerReporter.mMemDataMap.size() > 0) {
                    for (Map.Entry entry : PlayerReporter.mMemDataMap.entrySet()) {
                        PlayerReporter.this.setFloatReportData((String) entry.getKey(), UnboxGuard.unboxFloat((Float) entry.getValue()));
                    }
                }
                if (InnerPlayerGreyUtil.REPORTFIX) {
                    // The ratio is recomputed only when all three keys exist; otherwise it is
                    // forced to 0.
                    if (PlayerReporter.this.mFloatReportMap.containsKey("playing_duration") && PlayerReporter.this.mFloatReportMap.containsKey("stall_duration") && PlayerReporter.this.mFloatReportMap.containsKey("stall_duration_ratio")) {
                        Float playingDuration = (Float) NullSafeOps.safeMapGet(PlayerReporter.this.mFloatReportMap, "playing_duration");
                        Float stallDuration = (Float) NullSafeOps.safeMapGet(PlayerReporter.this.mFloatReportMap, "stall_duration");
                        if (playingDuration != null && stallDuration != null) {
                            // A stall duration of 2000 and a playing duration of 40000 give 0.05;
                            // a non-positive value on either side gives 0.
                            float ratio = (UnboxGuard.unboxFloat(stallDuration) <= 0.0f || UnboxGuard.unboxFloat(playingDuration) <= 0.0f) ? 0.0f : UnboxGuard.unboxFloat(stallDuration) / UnboxGuard.unboxFloat(playingDuration);
                            PlayerReporter.this.setFloatReportData("stall_duration_ratio", ratio);
                        } else {
                            PlayerReporter.this.setFloatReportData("stall_duration_ratio", 0.0f);
                        }
                    } else {
                        PlayerReporter.this.setFloatReportData("stall_duration_ratio", 0.0f);
                    }
                }
                Float playScenario = (Float) NullSafeOps.safeMapGet(PlayerReporter.this.mFloatReportMap, "play_scenario");
                PlayerReporter.this.setFloatReportData("cur_audio_value", (float) PlayerReporter.this.mCurAudioValue);
                PlayerReporter.this.setFloatReportData("player_ins_cnt", PlayerReporter.sPlayerInstanceCount.get());
                PlayerReporter.this.setFloatReportData("playcontroller_count", PlayerReporter.this.mPlayerTimerReporter.getPlayControllerCount());
                // Lets the event reporter add its averages directly into the float map before
                // sending.
                PlayerReporter.this.mPlayerEventReporter.appendAverages(PlayerReporter.this.mFloatReportMap);
                // Closes the "t_pc_stop" interval if setTimeBegin opened one.
                PlayerReporter.this.setTimeEnd("t_pc_stop");
                if (InnerPlayerGreyUtil.isABWithMemCache("ab_report_play_dur_0697", false)) {
                    // Closes "total_stay_dur" only when its start was recorded and the AB switch
                    // is enabled.
                    PlayerReporter.this.setTimeEnd("total_stay_dur");
                    if (PlayerReporter.this.mBackgroudDur != 0) {
                        PlayerReporter.this.setFloatReportData("background_stay_dur", (float) PlayerReporter.this.mBackgroudDur);
                        PlayerReporter.this.mBackgroudDur = 0L;
                    }
                }
                try {
                    // Static flags are cleared here, so only one report per process carries the
                    // cold-start markers.
                    if (PlayerReporter.sColdStart) {
                        PlayerReporter.this.mFloatReportMap.put("is_cold_start", Float.valueOf(1.0f));
                        PlayerReporter.sColdStart = false;
                    }
                    // Marks the first video report of the process and attaches its sorted timeline
                    // string.
                    if (PlayerReporter.fstVideoColdStart && !PlayerReporter.this.isNotVideo()) {
                        PlayerReporter.this.mStrReportMap.put("first_video_cold_start", "1");
                        PlayerReporter.this.mStrReportMap.put("first_video_timeline", PlayerReporter.this.getFstVideoTimeLineReportStr());
                        PlayerReporter.fstVideoColdStart = false;
                    }
                    PlayerLogger.i(PlayerReporter.TAG, PlayerReporter.this.LOG_PREFIX, "float report map is " + PlayerReporter.this.mFloatReportMap);
                    PlayerLogger.i(PlayerReporter.TAG, PlayerReporter.this.LOG_PREFIX, "string report map is " + PlayerReporter.this.mStrReportMap);
                    // Scenarios 0 and 2 go to the group numbered like LIVE_GROUP_ID; all other
                    // values, including a missing scenario, go to the group numbered like
                    // GROUP_ID.
                    long groupId = (playScenario != null && (playScenario.floatValue() == 0.0f || playScenario.floatValue() == 2.0f)) ? 10225L : 10029L;
                    // A last timing report without a player, sent before mHasReported blocks
                    // further reporting.
                    PlayerReporter.this.reportTimingDataEnd(null);
                    PlayerReporter.this.reportEvent(11);
                    // With this switch on, business_id and sub_business_id are copied into a
                    // separate string map and passed along with the full maps.
                    if (InnerPlayerGreyUtil.isABWithMemCache("ab_player_report_tag_6960", false)) {
                        HashMap hashMap = new HashMap();
                        IPlayerReporter.passParams("business_id", PlayerReporter.this.mStrReportMap, hashMap);
                        IPlayerReporter.passParams("sub_business_id", PlayerReporter.this.mStrReportMap, hashMap);
                        TrackerToolShell.getInstance().reportStrings(groupId, hashMap, PlayerReporter.this.mStrReportMap, PlayerReporter.this.mFloatReportMap);
                    } else {
                        TrackerToolShell.getInstance().reportEvent(groupId, PlayerReporter.this.mStrReportMap, PlayerReporter.this.mFloatReportMap);
                    }
                    // Set only after the tracker call returns; if anything above throws, the flag
                    // stays false and a later report() can try again.
                    PlayerReporter.this.mHasReported = true;
                } catch (Throwable throwable) {
                    PlayerLogger.e(PlayerReporter.TAG, PlayerReporter.this.LOG_PREFIX, throwable.toString());
                }
            }
        });
    }

    /**
     * Reads final properties from the player into the maps before report() runs; a null player
     * leaves the parameter's getters to supply their defaults.
     */
    public void reportBefore(final TronMediaPlayer tronMediaPlayer) {
        runOnWorkThreadIfNeed(new Runnable() {
            @Override
            public void run() {
                IParameter parameter = new Parameter();
                if (tronMediaPlayer != null) {
                    parameter.setInt64("int64_cur_audio_value", tronMediaPlayer.getPropertyLong(12162, 0L)).setInt32("int32_video_decode", (int) tronMediaPlayer.getPropertyLong(20003, 0L)).setFloat("float_avg_tcp_speed", tronMediaPlayer.getPropertyFloat(12142, 0.0f)).setObject("obj_track_bundle", tronMediaPlayer.getTrackerBundle());
                }
                PlayerLogger.i(PlayerReporter.TAG, PlayerReporter.this.LOG_PREFIX, "FINAL_REPORT_VAL end");
                // Average TCP speed and traffic are saved here only for scenarios that are not
                // video; 2048 becomes 2.0 after dividing by 1024.
                if (PlayerReporter.this.isNotVideo()) {
                    PlayerReporter.this.setFloatReportData("avg_tcp_speed", parameter.getFloat("float_avg_tcp_speed") / 1024.0f);
                    PlayerReporter.this.saveForTraffic(tronMediaPlayer);
                }
                // Kept for the "cur_audio_value" float written in report() and for timing reports.
                PlayerReporter.this.mCurAudioValue = parameter.getInt64("int64_cur_audio_value");
                PlayerReporter.this.setFloatReportData("codec_type", parameter.getInt32("int32_video_decode"));
                Bundle bundle = (Bundle) parameter.getObject("obj_track_bundle");
                if (bundle != null) {
                    PlayerLogger.i(PlayerReporter.TAG, PlayerReporter.this.LOG_PREFIX, "sumData end trackBundle size: " + bundle.size());
                    // Copies the tracker bundle by type: Long and Float values go to the float
                    // map, Strings to the string map, and other types are skipped.
                    for (String key : bundle.keySet()) {
                        Object obj = bundle.get(key);
                        if (obj instanceof Long) {
                            PlayerReporter.this.setFloatReportData(key, UnboxGuard.unboxLong((Long) obj));
                        } else if (obj instanceof Float) {
                            Float value = (Float) obj;
                            PlayerReporter.this.setFloatReportData(key, UnboxGuard.unboxFloat(value));
                            // Keeps the bundle's playing duration so getPlayingDur can return it
                            // after the maps are sent or cleared.
                            if (NullSafeOps.safeStringEquals("playing_duration", key)) {
                                PlayerReporter.this.playingDur = UnboxGuard.unboxFloat(value);
                            }
                        } else if (obj instanceof String) {
                            PlayerReporter.this.setStrReportData(key, (String) obj);
                        }
                    }
                }
                PlayerLogger.i(PlayerReporter.TAG, PlayerReporter.this.LOG_PREFIX, "reportBefore end");
            }
        });
    }

    public void reportEvent(final int eventType) {
        runOnWorkThreadIfNeed(new Runnable() {
            @Override
            public void run() {
                // Events after the final report are dropped.
                if (PlayerReporter.this.mHasReported) {
                    return;
                }
                // Non-video scenarios always forward events. Video scenarios forward only when
                // video event reporting is enabled or the type is 16 or 18.
                if (PlayerReporter.this.isNotVideo()) {
                    PlayerReporter.this.mPlayerEventReporter.report(eventType, PlayerReporter.this.mStrReportMap, PlayerReporter.this.mFloatReportMap, PlayerReporter.this.mTimeMap);
                } else if (!InnerPlayerGreyUtil.enableVideoEventReport && eventType != 16 && eventType != 18) {
                } else {
                    PlayerReporter.this.mPlayerEventReporter.report(eventType, PlayerReporter.this.mStrReportMap, PlayerReporter.this.mFloatReportMap, PlayerReporter.this.mTimeMap);
                }
            }
        });
    }

    public void reportMem() {
        // Cancels the previous memory job with interruption so only the newest snapshot request
        // stays pending.
        if (this.reportFuture != null) {
            this.reportFuture.cancel(true);
        }
        this.reportFuture = ThreadPool.getInstance().getIoExecutor().submit(ThreadBiz.AVSDK, "InnerPlayController#reportMem", this.reportMemRunnable);
    }

    public void reportTimingData(final TronMediaPlayer tronMediaPlayer) {
        runOnWorkThreadIfNeed(new Runnable() {
            @Override
            public void run() {
                // Timing data needs a player; a null player produces neither a traffic update nor
                // a timing report.
                if (tronMediaPlayer != null) {
                    PlayerReporter.this.saveForTraffic(tronMediaPlayer);
                    PlayerReporter.this.reportTimingDataEnd(tronMediaPlayer);
                }
            }
        });
    }

    /**
     * Not wrapped in runOnWorkThreadIfNeed, so it runs on the calling thread; report() passes null
     * as the player for the last period.
     */
    public void reportTimingDataEnd(TronMediaPlayer tronMediaPlayer) {
        if (this.mHasReported) {
            return;
        }
        // Video scenarios send periodic timing data only when video event reporting is enabled.
        if (!isNotVideo() && !InnerPlayerGreyUtil.enableVideoEventReport) {
            return;
        }
        HashMap<String, String> stringParams = new HashMap<>();
        HashMap<String, Float> floatParams = new HashMap<>();
        IPlayerReporter.CommonKey.passCommonStringParams(this.mStrReportMap, stringParams);
        IPlayerReporter.CommonKey.passCommonFloatParams(this.mFloatReportMap, floatParams);
        // Adds the latest SEI-derived delays, the period stall count and the audio value to the
        // common parameters.
        NullSafeOps.safeHashMapPut(floatParams, "send_delay", Float.valueOf((float) this.mCurSendDelay));
        NullSafeOps.safeHashMapPut(floatParams, "latency", Float.valueOf((float) this.mCurLatency));
        NullSafeOps.safeHashMapPut(floatParams, "play_delay", Float.valueOf((float) this.mCurPlayDelay));
        NullSafeOps.safeHashMapPut(floatParams, "stall_count", Float.valueOf((float) this.periodStallCount));
        NullSafeOps.safeHashMapPut(floatParams, "cur_audio_value", Float.valueOf((float) this.mCurAudioValue));
        this.mPlayerTimerReporter.report(tronMediaPlayer, stringParams, floatParams);
    }

    public void reset() {
        runOnWorkThreadIfNeed(new Runnable() {
            @Override
            public void run() {
                PlayerReporter.this.mPlayerTimerReporter.resetTraffic();
                PlayerReporter.this.mHasReported = false;
                PlayerReporter.this.periodStallCount = 0;
                PlayerReporter playerReporter = PlayerReporter.this;
                // business_context is saved before the maps are cleared and written back
                // afterwards, so it survives across sessions.
                playerReporter.mBusinessContext = (String) NullSafeOps.safeMapGet(playerReporter.mStrReportMap, "business_context");
                PlayerReporter.this.mStrReportMap.clear();
                PlayerReporter.this.mFloatReportMap.clear();
                PlayerReporter.this.mTimeMap.clear();
                PlayerReporter.this.mTcpSpeedCount = 0L;
                PlayerReporter.this.mTcpSpeedSum = 0.0f;
                PlayerReporter.this.mCurAudioValue = 0;
                // An empty or missing context is not written back.
                if (!TextUtils.isEmpty(PlayerReporter.this.mBusinessContext)) {
                    NullSafeOps.safeMapPut(PlayerReporter.this.mStrReportMap, "business_context", PlayerReporter.this.mBusinessContext);
                }
                // Restores the zeroed durations, play id and AB string after the clear;
                // play_scenario is not restored, so it is missing until set again.
                PlayerReporter.this.reInit();
            }
        });
    }

    public void resetPlayData() {
        // Back to -1, the "no value" marker used by getPlayingDur.
        this.playingDur = -1.0f;
    }

    public void savePlayerInitBeginTime() {
        this.mPlayerInitBeginTime = System.currentTimeMillis();
    }

    public void savePlayerInitEndTime() {
        this.mPlayerInitEndTIme = System.currentTimeMillis();
    }

    public void setContext(Context context) {
        // A weak reference, so this reporter does not keep the Context from being garbage
        // collected.
        this.mContextWeakReference = new WeakReference<>(context);
    }

    public void setErrorCode(int errorCode) {
        // Stored both as a float and as a string.
        setFloatReportData("error_code", errorCode);
        setStrReportData("error_code_str", errorCode + "");
    }

    public void setFloatReportData(final String key, final float value) {
        runOnWorkThreadIfNeed(new Runnable() {
            @Override
            public void run() {
                // Values are dropped after the final report, and an empty key is never stored.
                if (PlayerReporter.this.mHasReported) {
                    return;
                }
                if (!TextUtils.isEmpty(key)) {
                    NullSafeOps.safeMapPut(PlayerReporter.this.mFloatReportMap, key, Float.valueOf(value));
                }
            }
        });
    }

    public void setPlayerThread(IPlayerThread playerThread) {
        this.mPlayerThread = playerThread;
    }

    public void setPlayingUrl(String url) {
        // A URL starting with "file" marks playback from cache; a null or empty URL records 0, and
        // the URL string itself is not stored because setStrReportData skips empty values.
        if (!TextUtils.isEmpty(url) && url.startsWith("file")) {
            setFloatReportData("is_download_from_cache", 1.0f);
        } else {
            setFloatReportData("is_download_from_cache", 0.0f);
        }
        setStrReportData("playing_url", url);
    }

    public void setStallCount(final int action) {
        runOnWorkThreadIfNeed(new Runnable() {
            @Override
            public void run() {
                // CLEAR_STALL_COUNT also drops any open stall interval and zeroes its total;
                // ADD_STALL_COUNT increments; any other action is ignored.
                if (action == 0) {
                    PlayerReporter.this.periodStallCount = 0;
                    PlayerReporter.this.mTimeMap.remove("old_stall_duration");
                    PlayerReporter.this.setFloatReportData("old_stall_duration", 0.0f);
                } else if (action != 1) {
                } else {
                    PlayerReporter.this.periodStallCount++;
                }
            }
        });
    }

    /**
     * Adds the interval since setTimeBegin(key) to the key's running total, unlike setTimeEnd,
     * which overwrites. With a start of 2000, now at 2300 and a total of 500, the total becomes
     * 800.
     */
    public void setStallEnd(final String key) {
        runOnWorkThreadIfNeed(new Runnable() {
            @Override
            public void run() {
                if (PlayerReporter.this.mHasReported) {
                    return;
                }
                Long beginTime = (Long) NullSafeOps.safeHashMapGet(PlayerReporter.this.mTimeMap, key);
                // No open interval for this key means nothing is added.
                if (beginTime == null) {
                    return;
                }
                long currentTimeMillis = System.currentTimeMillis() - UnboxGuard.unboxLong(beginTime);
                PlayerLogger.i(PlayerReporter.TAG, PlayerReporter.this.LOG_PREFIX, key + " event duration is " + currentTimeMillis);
                PlayerReporter.this.mTimeMap.remove(key);
                float floatReportMap = PlayerReporter.this.getFloatReportMap(key);
                PlayerReporter.this.setFloatReportData(key, floatReportMap + ((float) currentTimeMillis));
                PlayerLogger.i(PlayerReporter.TAG, PlayerReporter.this.LOG_PREFIX, "setStallEnd lastDuration:" + floatReportMap + "duration:" + currentTimeMillis);
            }
        });
    }

    public void setStrReportData(final String key, final String value) {
        runOnWorkThreadIfNeed(new Runnable() {
            @Override
            public void run() {
                // business_context may still be written after the final report, so it is in place
                // for the next session after reset().
                boolean isBusinessContext = !TextUtils.isEmpty(key) && TextUtils.equals(key, "business_context");
                if (PlayerReporter.this.mHasReported && !isBusinessContext) {
                    return;
                }
                // Empty keys and empty values are ignored, so an existing entry cannot be cleared
                // through this method.
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    NullSafeOps.safeMapPut(PlayerReporter.this.mStrReportMap, key, value);
                }
            }
        });
    }

    /**
     * A second call before setTimeEnd moves the start time forward, so only the last start counts.
     */
    public void setTimeBegin(final String key) {
        runOnWorkThreadIfNeed(new Runnable() {
            @Override
            public void run() {
                if (PlayerReporter.this.mHasReported) {
                    return;
                }
                long currentTimeMillis = System.currentTimeMillis();
                NullSafeOps.safeHashMapPut(PlayerReporter.this.mTimeMap, key, Long.valueOf(currentTimeMillis));
            }
        });
    }

    /**
     * Stores the elapsed milliseconds for the key, replacing any earlier value, and removes the
     * start so a second end call does nothing.
     */
    public void setTimeEnd(final String key) {
        runOnWorkThreadIfNeed(new Runnable() {
            @Override
            public void run() {
                if (PlayerReporter.this.mHasReported) {
                    return;
                }
                Long beginTime = (Long) NullSafeOps.safeHashMapGet(PlayerReporter.this.mTimeMap, key);
                if (beginTime != null) {
                    long currentTimeMillis = System.currentTimeMillis() - UnboxGuard.unboxLong(beginTime);
                    NullSafeOps.safeMapPut(PlayerReporter.this.mFloatReportMap, key, Float.valueOf((float) currentTimeMillis));
                    PlayerLogger.i(PlayerReporter.TAG, PlayerReporter.this.LOG_PREFIX, key + " time is " + currentTimeMillis);
                    PlayerReporter.this.mTimeMap.remove(key);
                }
            }
        });
    }

    public void setVolume(final float leftVolume, final float rightVolume) {
        runOnWorkThreadIfNeed(new Runnable() {
            @Override
            public void run() {
                // Only isExceptionTraffic reads these values.
                PlayerReporter.this.mLeftVolume = leftVolume;
                PlayerReporter.this.mRightVolume = rightVolume;
            }
        });
    }

    /**
     * Cancels the IO job, then removes any pending UI publisher under the same lock used by
     * reportMemRunnable.
     */
    public void stopReportMem() {
        if (this.reportFuture != null) {
            this.reportFuture.cancel(true);
        }
        synchronized (this) {
            if (this.reportMemUiRunnable != null) {
                ThreadPool.getInstance().removeUiTask(this.reportMemUiRunnable);
                this.reportMemUiRunnable = null;
            }
        }
    }

    public void updateLatency(byte[] seiBytes, long playDelay) {
        // Payloads that SeiData cannot parse (null result) are ignored.
        SeiData seiData = SeiData.parseSeiData(seiBytes);
        if (seiData != null) {
            parseSeiMessage(seiData, playDelay);
        }
    }

    public void updateRemoteStatus(SeiPusherInfoMessage seiPusherInfoMessage) {
        // Messages with a negative network status add no bitrate sample.
        if (seiPusherInfoMessage.getNetStatus() < 0) {
            return;
        }
        // Stores the bitrate divided by 8, for example 800 becomes 100; the fixed-size list keeps
        // only its configured number of entries.
        this.mBitrateList.add(Long.valueOf(seiPusherInfoMessage.getBitrate() / 8));
    }
}
