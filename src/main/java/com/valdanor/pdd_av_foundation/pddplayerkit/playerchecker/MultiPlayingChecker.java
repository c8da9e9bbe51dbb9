/*
 * Periodically audits every registered player session and reports abnormal multi-player situations
 * as a single tracker event. register starts a repeating round on the UI task queue. Each round,
 * under the lock, counts players that are playing, playing too long, paused or stopped too long,
 * or used after release, and writes a count plus a business summary for each category that reaches
 * its threshold. Playing, prepared players can also be queued for invisible and blank-screen
 * rechecks, which run later as separate tasks. The mark methods keep the per-player timestamps
 * that rounds compare against, and unregistering the last player flushes the report and cancels
 * the loop.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.playerchecker;

import android.text.TextUtils;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitch;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitchShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.TrackerToolShell;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.ReportTimingHandler;
import com.valdanor.pdd_av_fundation.pddplayer.constant.IParameter;
import com.valdanor.pdd_av_fundation.pddplayer.render.IRenderView;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class MultiPlayingChecker implements FeatureSwitch.StateObserver {
    private static volatile MultiPlayingChecker instance;

    /**
     * Creates the singleton lazily with double-checked locking on the volatile field. The first
     * caller also registers it as a feature-switch observer and overrides the static thresholds
     * from the JSON config, so parsed values apply to every later round.
     */
    public static MultiPlayingChecker getInstance() {
        if (instance == null) {
            synchronized (MultiPlayingChecker.class) {
                if (instance == null) {
                    instance = new MultiPlayingChecker();
                    FeatureSwitchShell.getInstance().registerObserver(instance);

                    String config = abnormalCheckConfig;

                    // An empty config keeps the field defaults. Malformed JSON throws in the
                    // constructor and is only printed, so all defaults stay.
                    if (!TextUtils.isEmpty(config)) {
                        try {
                            JSONObject jsonObject = new JSONObject(config);
                            // Each optInt falls back to its literal when the key is absent or not
                            // convertible. The times are milliseconds, compared against
                            // differences of System.currentTimeMillis.
                            backgroundCheckTime = jsonObject.optInt("check_in_background_time", 300000);
                            checkInterval = jsonObject.optInt("player_abnormal_check_interval", 30000);
                            blankScreenDelay = jsonObject.optInt("blank_screen_check_delay", 5000);
                            invisibleDelay = jsonObject.optInt("invisible_check_delay", 5000);
                            maxPlayingTime = jsonObject.optInt("max_playing_time", 30000);
                            maxPauseTime = jsonObject.optInt("max_pause_time", 30000);
                            maxStopCheckTimes = jsonObject.optInt("max_stop_check_times", 30000);

                            maxContinuousPlayingCount = jsonObject.optInt("max_continuous_playing_count", 2);
                            maxContinuousPauseCount = jsonObject.optInt("max_continuous_pause_count", 2);
                            maxContinuousStopCount = jsonObject.optInt("max_continuous_stop_count", 2);
                            maxContinuousInvisibleCount = jsonObject.optInt("max_continuous_invisible_count", 1);
                            maxContinuousBlankScreenCount = jsonObject.optInt("max_continuous_blank_screen_count", 1);

                            maxPlayingCount = jsonObject.optInt("max_playing_count", 3);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return instance;
    }

    /**
     * Read during class initialization, which completes before getInstance can run, so the value
     * is already set when the singleton parses it.
     */
    private static final String abnormalCheckConfig = ExpConfigShell.getInstance().getExtraConfig("player_base.abnormal_check_parameter_setting", "");

    private static int backgroundCheckTime = 5 * 60 * 1000;

    /**
     * Delay in milliseconds between the end of one round and the start of the next, and before the
     * first round after register.
     */
    private static int checkInterval = 30 * 1000;

    // 已准备并播放的播放器在此延迟后仍未渲染视频[VIDEO_DISPLAYED]则记为白屏
    private static int blankScreenDelay = 5 * 1000;

    /**
     * Delay before the invisible recheck task runs, after a round that left players in
     * invisiblePlayers.
     */
    private static int invisibleDelay = 5 * 1000;

    /**
     * A playing player whose last markPlaying is older than this counts toward continuous_playing.
     * For example, a start 45 s ago gives 45000 > 30000.
     */
    private static int maxPlayingTime = 30 * 1000;

    private static int maxPauseTime = 30 * 1000;

    /**
     * Milliseconds a stopped player may stay stopped since markStopped before it counts toward
     * continuous_stop.
     */
    private static int maxStopCheckTimes = 30 * 1000;

    /**
     * Report thresholds: a category is reported when its round count is greater than or equal to
     * the value. With the default, 3 playing players already trigger the playing report.
     */
    private static int maxPlayingCount = 3;

    private static int maxContinuousPlayingCount = 2;

    private static int maxContinuousPauseCount = 2;

    private static int maxContinuousStopCount = 2;

    private static int maxContinuousInvisibleCount = 1;

    private static int maxContinuousBlankScreenCount = 1;

    /**
     * Set to true when the loop is cancelled and to false when register starts it.
     */
    private static final AtomicBoolean checkStopped = new AtomicBoolean(false);

    /**
     * Per-round counters, zeroed by resetCounters at the start of each round and of each delayed
     * recheck.
     */
    private int totalCount = 0;

    private int playingCount = 0;

    private int continuousPlayingCount = 0;

    private int continuousInvisibleCount = 0;

    private int continuousPausedCount = 0;

    private int continuousStopCount = 0;

    private int continuousBlankScreenCount = 0;

    private int useAfterReleaseCount = 0;

    /**
     * Per-round lists of the players behind each counter, passed to buildBizInfo to summarize the
     * businesses involved. resetCounters clears them.
     */
    private final List<WeakReference<PlayerSession>> playingList = new ArrayList<>();

    private final List<WeakReference<PlayerSession>> continuousPlayingList = new ArrayList<>();

    private final List<WeakReference<PlayerSession>> invisibleList = new ArrayList<>();

    private final List<WeakReference<PlayerSession>> blankScreenList = new ArrayList<>();

    private final List<WeakReference<PlayerSession>> pausedList = new ArrayList<>();

    private final List<WeakReference<PlayerSession>> stoppedList = new ArrayList<>();

    /**
     * Unlike the per-round lists, these two are not cleared each round, so a player added here is
     * rechecked in every later delayed check and dropped once its map entry or reference is gone.
     */
    private final List<WeakReference<PlayerSession>> invisiblePlayers = new ArrayList<>();

    private final List<WeakReference<PlayerSession>> blankScreenPlayers = new ArrayList<>();

    /**
     * Report being built for the next flush: counts as floats and business summaries as strings,
     * keyed "<category>_count" and "<category>_biz_info".
     */
    private final HashMap<String, String> stringReport = new HashMap<>();

    private final HashMap<String, Float> floatReport = new HashMap<>();

    /**
     * Copy of the last flushed report, compared in flushReports so that an unchanged report is not
     * sent twice.
     */
    private final HashMap<String, String> lastStringReport = new HashMap<>();

    private final HashMap<String, Float> lastFloatReport = new HashMap<>();

    /**
     * Per-player timestamps and the pending-invisible flag. WeakReference does not override
     * equals, so lookups match only the exact reference object passed in, and a new WeakReference
     * to the same session creates a separate entry.
     */
    private final Map<WeakReference<PlayerSession>, CheckInfo> playerInfos = new HashMap<>();

    /**
     * Guards playerInfos, the counters and the report maps during a round and during the public
     * register and mark calls.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * When this experiment flag is on, gift players are excluded from invisible and blank-screen
     * detection.
     */
    private final boolean ignoreGift = InnerPlayerGreyUtil.isABWithMemCache("ab_play_check_ignore_gift_6630", false);

    /**
     * One audit round. It reschedules itself at the end only while players remain, so the loop
     * ends once the map empties, and register restarts it.
     */
    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                lock.lock();
                // Counters start from zero each round, so the counts are not cumulative.
                resetCounters();

                List<WeakReference<PlayerSession>> releaseList = new ArrayList<>();

                final Iterator<WeakReference<PlayerSession>> iterator = playerInfos.keySet().iterator();
                while (iterator.hasNext()) {
                    final WeakReference<PlayerSession> ref = iterator.next();
                    final PlayerSession player = ref.get();
                    final CheckInfo playerInfo = NullSafeOps.get(playerInfos, ref);

                    if (playerInfo == null) {
                        continue;
                    }

                    // The session was garbage-collected, so its entry is dropped through the
                    // iterator, which avoids a ConcurrentModificationException.
                    if (player == null) {
                        iterator.remove();
                    } else {
                        totalCount++;
                        if (player.getParameters(102).getBoolean("bool_is_playing")) {
                            playingCount++;
                            playingList.add(ref);
                            // register creates entries with playTime 0, so a player never passed
                            // to markPlaying has a difference equal to the current epoch time and
                            // exceeds maxPlayingTime.
                            if (System.currentTimeMillis() - playerInfo.getPlayTime() > maxPlayingTime) {
                                PlayerLogger.e("MultiPlayingChecker", "", "playingPlayer@" + NullSafeOps.hashCodeOf(player));
                                continuousPlayingCount++;
                                continuousPlayingList.add(ref);
                            }

                            boolean hasPrepared = player.getParameters(103).getBoolean("bool_has_prepared");

                            boolean outRoomNoPermission = player.getParameters(114).getBoolean("bool_out_room_no_permission");

                            // Candidates are only collected while the feature switch is disabled
                            // and the player is prepared. They persist across rounds, and contains
                            // compares references, so each reference is added once.
                            if (!FeatureSwitchShell.getInstance().isEnabled() && hasPrepared && !outRoomNoPermission) {
                                // 不检查退房无权限的播放器
                                if (isInvisiblePlayer(ref) && !invisiblePlayers.contains(ref)) {
                                    invisiblePlayers.add(ref);
                                }

                                if (isBlankScreenPlayer(ref) && !blankScreenPlayers.contains(ref)) {
                                    blankScreenPlayers.add(ref);
                                }
                            }
                        } else {
                            // A player that is not playing can count as both paused and stopped if
                            // both flags are set. A pauseTime of 0 likewise exceeds maxPauseTime.
                            if (player.getParameters(103).getBoolean("bool_is_pause")) {
                                PlayerLogger.e("MultiPlayingChecker", "", "pausePlayer@" + NullSafeOps.hashCodeOf(player));
                                if (System.currentTimeMillis() - playerInfo.getPauseTime() > maxPauseTime) {
                                    // 暂停状态超过阈值
                                    continuousPausedCount++;
                                    pausedList.add(ref);
                                }
                            }

                            if (player.getParameters(103).getBoolean("bool_is_stop")) {
                                PlayerLogger.e("MultiPlayingChecker", "", "stopPlayer@" + NullSafeOps.hashCodeOf(player));

                                if (System.currentTimeMillis() - playerInfo.getStopTime() > maxStopCheckTimes) {
                                    continuousStopCount++;
                                    stoppedList.add(ref);
                                }
                            }
                        }

                        // Checked for every live player, whatever its play state.
                        if (player.getParameters(105).getBoolean("bool_use_after_release")) {
                            useAfterReleaseCount++;
                            releaseList.add(ref);
                            PlayerLogger.e("MultiPlayingChecker", "", "useAfterReleasePlayer@" + NullSafeOps.hashCodeOf(player));
                        }
                    }
                }

                // Thresholds are compared after the scan, so each list holds exactly the players
                // behind its count.
                reportIfExceeded(playingCount, maxPlayingCount, "playing", playingList);
                reportIfExceeded(continuousPlayingCount, maxContinuousPlayingCount, "continuous_playing", continuousPlayingList);
                reportIfExceeded(continuousPausedCount, maxContinuousPauseCount, "continuous_paused", pausedList);
                reportIfExceeded(continuousStopCount, maxContinuousStopCount, "continuous_stop", stoppedList);

                // Use after release has no threshold: a single such player is reported.
                if (useAfterReleaseCount > 0) {
                    String bizInfo = buildBizInfo(releaseList);

                    NullSafeOps.hashMapPut(floatReport, "release_count", (float) useAfterReleaseCount);
                    NullSafeOps.hashMapPut(stringReport, "release_biz_info", bizInfo);
                }

                // The report is sent and cleared before the delayed rechecks. Results they write
                // later go into the emptied maps and are sent with the next flush.
                flushReports();

                // The recheck runs after invisibleDelay as a separate UI task and resets the
                // per-round counters before scanning.
                if (!invisiblePlayers.isEmpty()) {
                    ThreadPool.getInstance().uiTaskDelay(ThreadBiz.AVSDK, "MultiPlayingChecker#invisibleCheck", new Runnable() {
                        @Override
                        public void run() {
                            resetCounters();
                            checkByType("invisible");
                        }
                    }, invisibleDelay);
                }

                if (!blankScreenPlayers.isEmpty()) {
                    ThreadPool.getInstance().uiTaskDelay(ThreadBiz.AVSDK, "MultiPlayingChecker#blankScreenCheck", new Runnable() {
                        @Override
                        public void run() {
                            resetCounters();
                            checkByType("blank_screen");
                        }
                    }, blankScreenDelay);
                }

                // Reschedules only while players are registered. Otherwise the loop ends here.
                if (!playerInfos.isEmpty()) {
                    ThreadPool.getInstance().uiTaskDelay(ThreadBiz.AVSDK, "MultiPlayingChecker#checkMultiPlayerIns", checkRunnable, checkInterval);
                }
            } finally {
                lock.unlock();
            }
        }
    };

    private final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            ThreadPool.getInstance().removeUiTask(checkRunnable);
            checkStopped.set(true);
        }
    };

    /**
     * Rechecks the persistent candidate list for the given type and prunes entries whose session
     * is gone or whose map entry was removed. A candidate counts only if it is playing, prepared,
     * not stopped since its last start, and still fails the visibility or video-displayed test.
     * Blank-screen results are reported once after the scan. Invisible results are reported player
     * by player, possibly later from a callback. An unknown type scans an empty list.
     */
    private void checkByType(String type) {
        List<WeakReference<PlayerSession>> checkList = new ArrayList<>();

        if (NullSafeOps.stringEquals(type, "invisible")) {
            checkList = invisiblePlayers;
        } else if (NullSafeOps.stringEquals(type, "blank_screen")) {
            checkList = blankScreenPlayers;
        }

        Iterator<WeakReference<PlayerSession>> iterator = NullSafeOps.iterator(checkList);
        while (iterator.hasNext()) {
            final WeakReference<PlayerSession> ref = iterator.next();
            final PlayerSession player = ref.get();
            final CheckInfo playerInfo = NullSafeOps.get(playerInfos, ref);

            if (player != null && playerInfo != null) {
                boolean isPlaying = player.getParameters(102).getBoolean("bool_is_playing");
                boolean hasPrepared = player.getParameters(103).getBoolean("bool_has_prepared");

                if (isPlaying && hasPrepared) {
                    // 创建后还未调用过stopPlayer或调用过startPlayer后
                    if (playerInfo.getStopTime() == 0L || playerInfo.getPlayTime() > playerInfo.getStopTime()) {
                        if (NullSafeOps.stringEquals(type, "invisible")) {
                            if (isInvisiblePlayer(ref)) {
                                // When the session exposes a ReportTimingHandler, recording waits
                                // until the handler reports that the player cannot play. Otherwise
                                // the player is recorded immediately.
                                Object objParam = player.getParameters(117).getObject("obj_invisible_check");

                                if (objParam instanceof ReportTimingHandler) {
                                    ReportTimingHandler handler = (ReportTimingHandler) objParam;
                                    if (handler != null) {
                                        handler.setTimingCallback(new ReportTimingHandler.ReportCallback() {
                                            @Override
                                            public void onReportToggle(boolean canPlay) {
                                                PlayerLogger.i("MultiPlayingChecker", "", "invisible player canPlay:" + canPlay);
                                                if (!canPlay) {
                                                    recordContinuousInvisible(ref);
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    recordContinuousInvisible(ref);
                                }
                            }
                        } else if (NullSafeOps.stringEquals(type, "blank_screen")) {
                            if (isBlankScreenPlayer(ref)) {
                                blankScreenList.add(ref);
                                continuousBlankScreenCount++;
                            }
                        }
                    }
                }
            } else {
                // Only dead or unregistered players are removed. A live player that recovered
                // stays a candidate for later rechecks.
                iterator.remove();
            }
        }

        reportIfExceeded(continuousBlankScreenCount, maxContinuousBlankScreenCount, "continuous_blank_screen", blankScreenList);
    }

    /**
     * Reports on every call. With the default threshold of 1, the first invisible player writes
     * continuous_invisible_count 1.0, and a second overwrites it with 2.0 and a summary of both.
     */
    private void recordContinuousInvisible(WeakReference<PlayerSession> ref) {
        invisibleList.add(ref);
        continuousInvisibleCount++;
        reportIfExceeded(continuousInvisibleCount, maxContinuousInvisibleCount, "continuous_invisible", invisibleList);
    }

    /**
     * Clears the per-round counters and lists, but not invisiblePlayers, blankScreenPlayers or the
     * report maps.
     */
    private void resetCounters() {
        totalCount = 0;
        playingCount = 0;
        continuousPlayingCount = 0;
        continuousInvisibleCount = 0;
        continuousPausedCount = 0;
        continuousStopCount = 0;
        continuousBlankScreenCount = 0;
        useAfterReleaseCount = 0;
        playingList.clear();
        continuousPlayingList.clear();
        invisibleList.clear();
        pausedList.clear();
        stoppedList.clear();
        blankScreenList.clear();
    }

    /**
     * A player is invisible when its render view exists but is not shown, or when it has no render
     * view at all. A player whose CheckInfo has pending-invisible false is skipped:
     * setPendingInvisible sets that flag and markStopped clears it. A player without an entry is
     * not skipped.
     */
    private boolean isInvisiblePlayer(WeakReference<PlayerSession> ref) {
        PlayerSession player = ref.get();

        if (player == null) {
            return false;
        }

        if (ignoreGift && player.getPlayerState().isGiftPlayer()) {
            PlayerLogger.i("MultiPlayingChecker", "", "invisibleCheck giftPlayer@" + NullSafeOps.hashCodeOf(player));
            return false;
        }

        CheckInfo playerInfo = NullSafeOps.get(playerInfos, ref);
        if (playerInfo != null && !playerInfo.isPendingInvisible()) {
            return false;
        }

        boolean isInvisible = true;

        IRenderView renderView = player.getRenderView();
        if (renderView != null && renderView.getView() != null) {
            isInvisible = !renderView.getView().isShown();
        }

        if (isInvisible) {
            PlayerLogger.e("MultiPlayingChecker", "", "invisiblePlayer@" + NullSafeOps.hashCodeOf(player));
        }

        return isInvisible;
    }

    /**
     * Blank screen means the session has not reported a displayed video frame. Gift players are
     * skipped when ignoreGift is on.
     */
    private boolean isBlankScreenPlayer(WeakReference<PlayerSession> ref) {
        PlayerSession player = ref.get();

        if (player == null) {
            return false;
        }

        if (ignoreGift && player.getPlayerState().isGiftPlayer()) {
            PlayerLogger.i("MultiPlayingChecker", "", "blankScreenCheck giftPlayer@" + NullSafeOps.hashCodeOf(player));
            return false;
        }

        boolean isBlankScreen = !player.getParameters(104).getBoolean("bool_has_video_displayed");

        if (isBlankScreen) {
            PlayerLogger.e("MultiPlayingChecker", "", "blankScreenPlayer@" + NullSafeOps.hashCodeOf(player));
        }

        return isBlankScreen;
    }

    /**
     * Writes the category only when count reaches threshold. A later call for the same category
     * before the flush overwrites the earlier values.
     */
    private void reportIfExceeded(int count, int threshold, String typeName, List<WeakReference<PlayerSession>> list) {
        if (count >= threshold) {
            String bizInfo = buildBizInfo(list);
            String countKey = typeName + "_count";
            String bizKey = typeName + "_biz_info";

            NullSafeOps.hashMapPut(floatReport, countKey, (float) count);
            NullSafeOps.hashMapPut(stringReport, bizKey, bizInfo);
        }
    }

    /**
     * Emptiness is checked before total_player_count is added, so a round where no category
     * reached its threshold sends nothing. A report equal to the previous flush, totals included,
     * is also suppressed: two rounds each with 3 playing players of the same businesses send one
     * event. Both maps are cleared in every case.
     */
    private void flushReports() {
        boolean isEmpty = floatReport.isEmpty() && stringReport.isEmpty();

        if (totalCount > 0) {
            NullSafeOps.hashMapPut(floatReport, "total_player_count", (float) totalCount);
        }

        boolean hasChanged = !floatReport.equals(lastFloatReport) || !stringReport.equals(lastStringReport);

        if (!isEmpty && hasChanged) {
            PlayerLogger.i("MultiPlayingChecker", "", "float report map is " + floatReport);
            PlayerLogger.i("MultiPlayingChecker", "", "string report map is " + stringReport);
            TrackerToolShell.getInstance().reportEvent(90813L, stringReport, floatReport);
        }

        lastStringReport.clear();
        lastStringReport.putAll(stringReport);
        lastFloatReport.clear();
        lastFloatReport.putAll(floatReport);

        stringReport.clear();
        floatReport.clear();
    }

    /**
     * Counts live players per key "<bizId>.<subBizId>", with ".<liveScene>" appended when the
     * scene is non-zero, and joins the keys as "key=count|". For example, two players a/b at scene
     * 0 and one at scene 7 give "a.b=2|a.b.7=1|", in HashMap order. Players lacking either id are
     * left out, so the result can be empty.
     */
    private String buildBizInfo(List<WeakReference<PlayerSession>> playerList) {
        StringBuilder bizInfo = new StringBuilder();
        Map<String, Integer> bizIdCount = new HashMap<>();
        Iterator<WeakReference<PlayerSession>> iterator = NullSafeOps.iterator(playerList);

        while (iterator.hasNext()) {
            WeakReference<PlayerSession> ref = iterator.next();
            PlayerSession player = ref.get();

            if (player == null) {
                continue;
            }

            IParameter parameter = player.getParameters(101);

            String bizId = parameter.getString("str_biz_id");
            String subBizId = parameter.getString("str_sub_biz_id");
            int liveScene = player.getParameters(115).getInt32("int32_real_live_scene");

            if (TextUtils.isEmpty(bizId) || TextUtils.isEmpty(subBizId)) {
                continue;
            }

            String bizKey = bizId + "." + subBizId;

            if (liveScene != 0) {
                bizKey = bizKey + "." + liveScene;
            }

            if (bizIdCount.containsKey(bizKey)) {
                Integer count = NullSafeOps.get(bizIdCount, bizKey);

                if (count != null) {
                    NullSafeOps.put(bizIdCount, bizKey, UnboxGuard.unboxInteger(count) + 1);
                }
            } else {
                NullSafeOps.put(bizIdCount, bizKey, 1);
            }
        }

        for (Map.Entry<String, Integer> entry : bizIdCount.entrySet()) {
            bizInfo.append(entry.getKey()).append('=').append(entry.getValue()).append('|');
        }

        return bizInfo.toString();
    }

    /**
     * Adds a player with an empty CheckInfo and starts the loop when the map was empty. An
     * existing entry keeps its timestamps.
     */
    public void register(WeakReference<PlayerSession> ref) {
        try {
            lock.lock();

            // The first round runs checkInterval after the first registration.
            if (playerInfos.isEmpty()) {
                PlayerLogger.i("MultiPlayingChecker", "", "begin to check");
                ThreadPool.getInstance().uiTaskDelay(ThreadBiz.AVSDK, "MultiPlayingChecker#checkMultiPlayerIns", checkRunnable, checkInterval);
                checkStopped.set(false);
            }

            if (NullSafeOps.get(playerInfos, ref) == null) {
                CheckInfo info = new CheckInfo();
                NullSafeOps.put(playerInfos, ref, info);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Removing the last player flushes the pending report and cancels the scheduled round.
     */
    public void unregister(WeakReference<PlayerSession> ref) {
        try {
            lock.lock();

            if (NullSafeOps.get(playerInfos, ref) != null) {
                playerInfos.remove(ref);
            }

            if (playerInfos.isEmpty()) {
                flushReports();
                ThreadPool.getInstance().removeUiTask(checkRunnable);
                checkStopped.set(true);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Records the start time used by the continuous-playing check and by the stopped-since-start
     * test in checkByType. It creates an entry when none exists but does not start the loop the
     * way register does.
     */
    public void markPlaying(WeakReference<PlayerSession> ref) {
        lock.lock();
        CheckInfo info = NullSafeOps.get(playerInfos, ref);
        long nowMillis = System.currentTimeMillis();

        if (info == null) {
            CheckInfo newInfo = new CheckInfo();
            newInfo.setPlayTime(nowMillis);
            NullSafeOps.put(playerInfos, ref, newInfo);
        } else {
            info.setPlayTime(nowMillis);
        }

        lock.unlock();
    }

    /**
     * Stopping also clears pending-invisible, so the player is not an invisible candidate again
     * until setPendingInvisible is called.
     */
    public void markStopped(WeakReference<PlayerSession> ref) {
        lock.lock();
        CheckInfo info = NullSafeOps.get(playerInfos, ref);
        long nowMillis = System.currentTimeMillis();

        if (info == null) {
            CheckInfo newInfo = new CheckInfo();
            newInfo.setStopTime(nowMillis);
            newInfo.setPendingInvisible(false);
            NullSafeOps.put(playerInfos, ref, newInfo);
        } else {
            info.setStopTime(nowMillis);
            info.setPendingInvisible(false);
        }

        lock.unlock();
    }

    /**
     * The pause time feeds the maxPauseTime comparison in each round.
     */
    public void markPaused(WeakReference<PlayerSession> ref) {
        lock.lock();
        CheckInfo checkInfo = NullSafeOps.get(playerInfos, ref);
        long nowMillis = System.currentTimeMillis();

        if (checkInfo == null) {
            CheckInfo newInfo = new CheckInfo();
            newInfo.setPauseTime(nowMillis);
            NullSafeOps.put(playerInfos, ref, newInfo);
        } else {
            checkInfo.setPauseTime(nowMillis);
        }

        lock.unlock();
    }

    /**
     * Makes the player eligible for the test in isInvisiblePlayer.
     */
    public void setPendingInvisible(WeakReference<PlayerSession> ref) {
        lock.lock();
        CheckInfo info = NullSafeOps.get(playerInfos, ref);

        if (info == null) {
            CheckInfo newInfo = new CheckInfo();
            newInfo.setPendingInvisible(true);
            NullSafeOps.put(playerInfos, ref, newInfo);
        } else {
            info.setPendingInvisible(true);
        }

        lock.unlock();
    }

    /**
     * Per-player epoch-millisecond timestamps, where zero means the event was never recorded, plus
     * the pending-invisible flag.
     */
    public static class CheckInfo {
        private long playTime;

        private long pauseTime;

        private long stopTime;

        private boolean pendingInvisible;

        public long getPlayTime() {
            return playTime;
        }

        public void setPlayTime(long playTime) {
            this.playTime = playTime;
        }

        public void setStopTime(long stopTime) {
            this.stopTime = stopTime;
        }

        public long getStopTime() {
            return stopTime;
        }

        public void setPauseTime(long pauseTime) {
            this.pauseTime = pauseTime;
        }

        public long getPauseTime() {
            return pauseTime;
        }

        public void setPendingInvisible(boolean pendingInvisible) {
            this.pendingInvisible = pendingInvisible;
        }

        public boolean isPendingInvisible() {
            return pendingInvisible;
        }
    }
}
