/*
 * Plays short voice prompts one at a time on a dedicated "AudioPlay" handler thread. A prompt is
 * either a bundled raw resource looked up by name or an audio file given by path. Public calls
 * check their inputs, wrap the caller's context in a WeakReference and post the work to the play
 * thread, where each request is appended to taskQueue. The head of the queue stays in place while
 * it plays, and the completion listener removes it only after a per-task gap of durationMs, then
 * starts the next head. The constructor posts resource registration and player creation before
 * anything else, so lookups posted later see the filled map.
 */
package com.valdanor.station.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;
import com.valdanor.station.base.AppContextProvider;
import com.valdanor.station.util.PmmReportUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class AudioManager2 {
    private static final String TAG = "AudioManger";
    /**
     * Maps prompt names to raw resource ids; it is written and read only inside tasks posted to
     * playHandler.
     */
    private final Map<String, Integer> resourceIds = new HashMap<>();
    /**
     * Pending prompts in order; the head is the prompt playing or waiting out its gap. It leaves
     * the queue only through removeAndPlayNext or the clear in releasePlayer, so an empty queue
     * means nothing is playing.
     */
    private final Queue<PlayTask> taskQueue = new LinkedBlockingQueue<>();
    private HandlerThread playThread;
    private Handler playHandler;
    private MediaPlayer mediaPlayer;
    /**
     * Default gap in milliseconds after each prompt, overwritten from configuration in initPlayer.
     */
    private int intervalMs = 100;
    /**
     * Gap for the current head task, set in playTask from getInterval and used when scheduling the
     * removal of that head.
     */
    private int durationMs;
    /**
     * Counts play-thread restarts and is never reset, so at most two restarts happen.
     */
    private int restartCount;
    /**
     * Token for the delayed removals posted from onCompletion.
     */
    private final Object completionToken = new Object();

    private final MediaPlayer.OnErrorListener
            errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Every error is reported, whatever is decided below.
            PmmReportUtil.reportErrorCodes("audio_play_error_new", what, extra);

            // 100 is MediaPlayer.MEDIA_ERROR_SERVER_DIED
            if (what != 100 || !AbTest.isTrue("ab_audio_error_release_5211", true)) {
                return false;
            }
            // Returning true suppresses the completion callback; the queue is instead emptied by
            // releasePlayer, and the next request builds a new player.
            stopPlayback();
            return true;
        }
    };
    /**
     * MediaPlayer delivers this and the error callback on the looper of the thread that created
     * it, which is the play thread because initPlayer runs only there.
     */
    private final MediaPlayer.OnCompletionListener
            completionListener = new MediaPlayer.OnCompletionListener() {
        // Runs on playHandler after the gap: drops the finished head and starts whatever is now at
        // the front. Failures are reported rather than thrown, so the play thread keeps running.
        private void removeAndPlayNext() {
            try {
                taskQueue.poll();
                playNext();
            }catch (Exception e){
                CrashPlugin.getInstance().reportHandled(e);
                Logger.i(TAG, "onCompletion: remove failed, error: " + NullSafeOps.safeExceptionMessage(e));
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            Logger.i(TAG, "onCompletion: play finished");
            // Also called directly by playNext and playTask for tasks that cannot play, so skipped
            // tasks go through the same delayed removal. Tagging the post with completionToken
            // lets releasePlayer cancel just these removals. Example: with durationMs 100, the
            // next prompt starts about 100 ms after this one ends.
            if (playHandler != null)
                playHandler.postAtTime(this::removeAndPlayNext, completionToken, SystemClock.uptimeMillis() + durationMs);
        }
    };

    private void releasePlayer() {
        // Cancelling pending removals first keeps a queued removeAndPlayNext from polling or
        // playing after the queue is cleared.
        playHandler.removeCallbacksAndMessages(completionToken);
        taskQueue.clear();
        if (mediaPlayer == null) return;
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // The field is nulled even if stop or release throws, so playTask builds a fresh
            // player next time.
            mediaPlayer.release();
        } catch (Exception e) {
            Logger.e(TAG, "Error releasing MediaPlayer", e);
        } finally {
            mediaPlayer = null;
        }
    }

    private void playPathTask(String path, final WeakReference<Context> contextRef) {
        // An empty queue means nothing is playing, so the task becomes the head and starts at
        // once; otherwise it waits until the completion path reaches it.
        if (taskQueue.isEmpty()) {
            taskQueue.offer(new PlayTask(0, path, PlaySource.PATH, contextRef));
            playNext();
        } else {
            taskQueue.offer(new PlayTask(0, path, PlaySource.PATH, contextRef));
        }
    }

    private void playResourceTask(String name, final WeakReference<Context> contextRef) {
        // Unknown names are dropped silently, without a log entry.
        Integer resId = (Integer) NullSafeOps.safeMapGet(resourceIds, name);
        if (resId == null) {
            return;
        }

        if (taskQueue.isEmpty()) {
            // Resource tasks carry an empty path, and path tasks carry resId 0; playNext checks
            // only the field that matches the source.
            taskQueue.offer(new PlayTask(UnboxGuard.unboxInteger(resId), "", PlaySource.RES, contextRef));
            playNext();
        } else {
            taskQueue.offer(new PlayTask(UnboxGuard.unboxInteger(resId), "", PlaySource.RES, contextRef));
        }
    }

    private void initPlayback() {
        registerResources();
        initPlayer();
    }

    /**
     * The instance, and with it the play thread, is created on the first call, when the JVM
     * initializes InstanceHolder.
     */
    public static AudioManager2 getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Runs once. Posting initPlayback here queues it on the play thread ahead of any play request
     * posted later.
     */
    private AudioManager2() {
        startPlayThread();

        if (playHandler != null) {
            playHandler.post(this::initPlayback);
        }
    }

    private void startPlayThread() {
        playThread = new HandlerThread("AudioPlay");
        playThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            // Scheduled 3 s after a crash on the shared thread pool, so it runs off the dead play
            // thread. Example: the first crash makes restartCount 1 and starts a new thread; the
            // third makes it 3, so no new thread is started.
            private void restartPlayThread() {
                restartCount++;

                if (restartCount < 3) {
                    startPlayThread();
                }
                // Runs after any new thread has been started, so the leftover queue and player are
                // dropped on the new handler.
                stopPlayback();
            }

            @Override
            public void uncaughtException(Thread t, Throwable e) {
                CrashPlugin.getInstance().reportHandled(e);

                // Restart is off unless the flag is enabled (default false); the crash is reported
                // either way.
                if (AbTest.isTrue("ab_audio_play_thread_restart", false)) {
                    ThreadPool.getInstance().delayTask(ThreadBiz.ACT, "", this::restartPlayThread, 3000L);
                }
            }
        });

        playThread.start();
        // getLooper blocks until the started thread has prepared its looper, so the handler is
        // usable right after this call.
        playHandler = new Handler(playThread.getLooper());
    }

    /**
     * Several names share one resource, for example temporary_packet and tempMobilePkg, or
     * push_reply and timeout_reply.
     */
    private void registerResources() {
        NullSafeOps.safeMapPut(resourceIds, "air", R.raw.air_);
        NullSafeOps.safeMapPut(resourceIds, "ande", R.raw.ande_);
        NullSafeOps.safeMapPut(resourceIds, "anky", R.raw.anky_);
        NullSafeOps.safeMapPut(resourceIds, "axwl", R.raw.axwl_);
        NullSafeOps.safeMapPut(resourceIds, "bestqjt", R.raw.bestqjt_);
        NullSafeOps.safeMapPut(resourceIds, "cg", R.raw.cg_);
        NullSafeOps.safeMapPut(resourceIds, "cnex", R.raw.cnex_);
        NullSafeOps.safeMapPut(resourceIds, "danniao", R.raw.danniao_);
        NullSafeOps.safeMapPut(resourceIds, "db", R.raw.db_);
        NullSafeOps.safeMapPut(resourceIds, "dd", R.raw.dd_);
        NullSafeOps.safeMapPut(resourceIds, "fresh_package", R.raw.fresh_package_);
        NullSafeOps.safeMapPut(resourceIds, "gj", R.raw.gj_);
        NullSafeOps.safeMapPut(resourceIds, "hoau", R.raw.hoau_);
        NullSafeOps.safeMapPut(resourceIds, "ht", R.raw.ht_);
        NullSafeOps.safeMapPut(resourceIds, "hxwl", R.raw.hxwl_);
        NullSafeOps.safeMapPut(resourceIds, "jd", R.raw.jd_);
        NullSafeOps.safeMapPut(resourceIds, "jdkd", R.raw.jdkd_);
        NullSafeOps.safeMapPut(resourceIds, "jiuye", R.raw.jiuye_);
        NullSafeOps.safeMapPut(resourceIds, "kye", R.raw.kye_);
        NullSafeOps.safeMapPut(resourceIds, "lbex", R.raw.lbex_);
        NullSafeOps.safeMapPut(resourceIds, "sfky", R.raw.sfky_);
        NullSafeOps.safeMapPut(resourceIds, "snwl", R.raw.snwl_);
        NullSafeOps.safeMapPut(resourceIds, "sure", R.raw.sure_);
        NullSafeOps.safeMapPut(resourceIds, "sxjd", R.raw.sxjd_);
        NullSafeOps.safeMapPut(resourceIds, "szkke", R.raw.szkke_);
        NullSafeOps.safeMapPut(resourceIds, "tms56", R.raw.tms56_);
        NullSafeOps.safeMapPut(resourceIds, "tt", R.raw.tt_);
        NullSafeOps.safeMapPut(resourceIds, "xfwl", R.raw.xfwl_);
        NullSafeOps.safeMapPut(resourceIds, "ydky", R.raw.ydky_);
        NullSafeOps.safeMapPut(resourceIds, "ymdd", R.raw.ymdd_);
        NullSafeOps.safeMapPut(resourceIds, "ys", R.raw.ys_);
        NullSafeOps.safeMapPut(resourceIds, "zjs", R.raw.zjs_);
        NullSafeOps.safeMapPut(resourceIds, "ztoky", R.raw.ztoky_);
        NullSafeOps.safeMapPut(resourceIds, "ydgj", R.raw.ydgj_);
        NullSafeOps.safeMapPut(resourceIds, "stointer", R.raw.stointer_);
        NullSafeOps.safeMapPut(resourceIds, "ztointer", R.raw.ztointer_);
        NullSafeOps.safeMapPut(resourceIds, "ytgj", R.raw.ytgj_);
        NullSafeOps.safeMapPut(resourceIds, "enterlast4num", R.raw.enterlast4num_);
        NullSafeOps.safeMapPut(resourceIds, "call_pck", R.raw.call_pck_);
        NullSafeOps.safeMapPut(resourceIds, "change_address_pck", R.raw.change_address_pck_);
        NullSafeOps.safeMapPut(resourceIds, "fresh_pck", R.raw.fresh_pck_);
        NullSafeOps.safeMapPut(resourceIds, "intercept_pck", R.raw.intercept_pck_);
        NullSafeOps.safeMapPut(resourceIds, "pay_delivery_pck", R.raw.pay_delivery_pck_);
        NullSafeOps.safeMapPut(resourceIds, "return_pck", R.raw.return_pck_);
        NullSafeOps.safeMapPut(resourceIds, "wrong_pck", R.raw.wrong_pck_);
        NullSafeOps.safeMapPut(resourceIds, "inventory_fail_in", R.raw.inventory_fail_in_);
        NullSafeOps.safeMapPut(resourceIds, "inventory_fail_out", R.raw.inventory_fail_out_);
        NullSafeOps.safeMapPut(resourceIds, "inventory_success", R.raw.inventory_success_);
        NullSafeOps.safeMapPut(resourceIds, "inventory_success_wrong_status", R.raw.inventory_success_wrong_status_);
        NullSafeOps.safeMapPut(resourceIds, "inventory_repeat", R.raw.inventory_repeat_);
        NullSafeOps.safeMapPut(resourceIds, "huangmajia", R.raw.huangmajia_);
        NullSafeOps.safeMapPut(resourceIds, "ems", R.raw.ems_);
        NullSafeOps.safeMapPut(resourceIds, "temporary_packet", R.raw.temporary_packet_);
        NullSafeOps.safeMapPut(resourceIds, "tempMobilePkg", R.raw.temporary_packet_);
        NullSafeOps.safeMapPut(resourceIds, "ocr_success", R.raw.ocr_success);
        NullSafeOps.safeMapPut(resourceIds, "push_success", R.raw.push_success_);
        NullSafeOps.safeMapPut(resourceIds, "add_list_to_pop", R.raw.add_list_to_pop);
        NullSafeOps.safeMapPut(resourceIds, "pop_success", R.raw.pop_success_);
        NullSafeOps.safeMapPut(resourceIds, "new_customer", R.raw.new_customer_);
        NullSafeOps.safeMapPut(resourceIds, "send_home", R.raw.send_home_);
        NullSafeOps.safeMapPut(resourceIds, "shelf_code", R.raw.shelf_code_);
        NullSafeOps.safeMapPut(resourceIds, "vip_customer", R.raw.vip_customer_);
        NullSafeOps.safeMapPut(resourceIds, "multi_pck", R.raw.muti_pck_);
        NullSafeOps.safeMapPut(resourceIds, "sign_success", R.raw.sign_success);
        NullSafeOps.safeMapPut(resourceIds, "sms_task", R.raw.sms_task);
        NullSafeOps.safeMapPut(resourceIds, "pkg_out_pay_delivery", R.raw.pay_delivery_pck_);
        NullSafeOps.safeMapPut(resourceIds, "push_appeal", R.raw.push_appeal_);
        NullSafeOps.safeMapPut(resourceIds, "push_deal", R.raw.push_deal_);
        NullSafeOps.safeMapPut(resourceIds, "push_reply", R.raw.timeout_reply_);
        NullSafeOps.safeMapPut(resourceIds, "timeout_reply", R.raw.timeout_reply_);
        NullSafeOps.safeMapPut(resourceIds, "pickup_task", R.raw.pickup_task_);
        NullSafeOps.safeMapPut(resourceIds, "station_delivery_pck", R.raw.station_delivery_pck_);
        NullSafeOps.safeMapPut(resourceIds, "push_pay", R.raw.push_pay_);
        NullSafeOps.safeMapPut(resourceIds, "recommend_customer", R.raw.recommend_customer_);
        NullSafeOps.safeMapPut(resourceIds, "return_notice", R.raw.return_notice_);
        NullSafeOps.safeMapPut(resourceIds, "focus_mobile", R.raw.focus_mobile_);
        NullSafeOps.safeMapPut(resourceIds, "waybill_wrinkle", R.raw.waybill_wrinkle_);
        NullSafeOps.safeMapPut(resourceIds, "reuse_award", R.raw.reuse_award_);
        NullSafeOps.safeMapPut(resourceIds, "voice_1008", R.raw.voice_1008_);
        NullSafeOps.safeMapPut(resourceIds, "coupon_1009", R.raw.coupon_);
        NullSafeOps.safeMapPut(resourceIds, "reuse_1010", R.raw.reuse_);
        NullSafeOps.safeMapPut(resourceIds, "temporary_customer", R.raw.temporary_customer_);
        NullSafeOps.safeMapPut(resourceIds, "sales_promotion", R.raw.sales_promotion_);
        NullSafeOps.safeMapPut(resourceIds, "mobile_un_recognized", R.raw.mobile_un_recognized_);
        NullSafeOps.safeMapPut(resourceIds, "unrecognize", R.raw.mobile_un_recognized_);
        NullSafeOps.safeMapPut(resourceIds, "new_order_notification", R.raw.new_order_notification_);
        NullSafeOps.safeMapPut(resourceIds, "detect_phone", R.raw.detect_phone_);
        NullSafeOps.safeMapPut(resourceIds, "rural_intercept_pck", R.raw.rural_intercept_pck_);
        NullSafeOps.safeMapPut(resourceIds, "special_pck", R.raw.special_pck_);
        NullSafeOps.safeMapPut(resourceIds, "sign_return_pck", R.raw.sign_return_pck_);
        NullSafeOps.safeMapPut(resourceIds, "rural_sender_notice", R.raw.rural_sender_notice_);
        NullSafeOps.safeMapPut(resourceIds, "light_bar", R.raw.light_bar);
        NullSafeOps.safeMapPut(resourceIds, "scan_light_bar", R.raw.scan_light_bar);
        NullSafeOps.safeMapPut(resourceIds, "yzxb", R.raw.y_z);
        NullSafeOps.safeMapPut(resourceIds, "fengwang", R.raw.f_w);
        NullSafeOps.safeMapPut(resourceIds, "jtsd", R.raw.j_t);
        NullSafeOps.safeMapPut(resourceIds, "sf", R.raw.s_f);
        NullSafeOps.safeMapPut(resourceIds, "sto", R.raw.s_t);
        NullSafeOps.safeMapPut(resourceIds, "yto", R.raw.y_t);
        NullSafeOps.safeMapPut(resourceIds, "yunda", R.raw.y_d);
        NullSafeOps.safeMapPut(resourceIds, "zto", R.raw.z_t);
        NullSafeOps.safeMapPut(resourceIds, "audio_1013", R.raw.audio_1013);
        NullSafeOps.safeMapPut(resourceIds, "audio_1014", R.raw.audio_1014);
        NullSafeOps.safeMapPut(resourceIds, "virtual_packet", R.raw.virtual_packet);//  虚拟面单
        NullSafeOps.safeMapPut(resourceIds, "outbound_virtual", R.raw.virtual_packet);//  出库增值虚拟面单
        NullSafeOps.safeMapPut(resourceIds, "virtual_number", R.raw.virtual_number);// 虚拟号出库绑定
        NullSafeOps.safeMapPut(resourceIds, "audio_1015", R.raw.audio_1015);
        NullSafeOps.safeMapPut(resourceIds, "audio_1016", R.raw.audio_1016);
        NullSafeOps.safeMapPut(resourceIds, "check_price", R.raw.check_price);
        NullSafeOps.safeMapPut(resourceIds, "open_send_package", R.raw.open_send_package);
        NullSafeOps.safeMapPut(resourceIds, "send_package_online", R.raw.send_package_online);
        NullSafeOps.safeMapPut(resourceIds, "capture_pic", R.raw.capture_pic);
        NullSafeOps.safeMapPut(resourceIds, "enter_last_four", R.raw.enter_last_four);
        NullSafeOps.safeMapPut(resourceIds, "un_detect_phone", R.raw.un_detect_phone);
        NullSafeOps.safeMapPut(resourceIds, "scan_success", R.raw.scan_success);
        NullSafeOps.safeMapPut(resourceIds, "sdsd", R.raw.sdsd);
        NullSafeOps.safeMapPut(resourceIds, "zone_0", R.raw.zone_0);
        NullSafeOps.safeMapPut(resourceIds, "zone_1", R.raw.zone_1);
        NullSafeOps.safeMapPut(resourceIds, "zone_2", R.raw.zone_2);
        NullSafeOps.safeMapPut(resourceIds, "zone_3", R.raw.zone_3);
        NullSafeOps.safeMapPut(resourceIds, "zone_4", R.raw.zone_4);
        NullSafeOps.safeMapPut(resourceIds, "zone_5", R.raw.zone_5);
        NullSafeOps.safeMapPut(resourceIds, "zone_6", R.raw.zone_6);
        NullSafeOps.safeMapPut(resourceIds, "zone_7", R.raw.zone_7);
        NullSafeOps.safeMapPut(resourceIds, "zone_8", R.raw.zone_8);
        NullSafeOps.safeMapPut(resourceIds, "zone_9", R.raw.zone_9);
        NullSafeOps.safeMapPut(resourceIds, "zone_10", R.raw.zone_10);
        NullSafeOps.safeMapPut(resourceIds, "zone_big", R.raw.zone_big);
        NullSafeOps.safeMapPut(resourceIds, "debangwuliu", R.raw.debangwuliu);

    }

    private void initPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        // Listeners are attached to each new player, so error and completion handling carry over
        // when the player is rebuilt after releasePlayer.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        try {
            // The interval is re-read on every rebuild. A non-numeric value throws in parseInt, is
            // logged, and leaves intervalMs at its previous value (100 at first).
            String interval = Configuration.getInstance().getConfiguration("station_base.config_audio_interval", "100");
            if (interval != null) {
                intervalMs = Integer.parseInt(interval);
            }
        } catch (Exception e) {
            Logger.e(TAG, "initPlayer: " + NullSafeOps.safeExceptionMessage(e));
        }
    }

    private void playNext() {
        if (taskQueue.isEmpty()) {
            return;
        }

        // The head is peeked, not polled, so it stays at the front while playing and is removed by
        // the completion path.
        PlayTask task = taskQueue.peek();
        // A RES task needs a positive id and a PATH task a non-empty path. Invalid heads are
        // skipped through the completion listener, which waits the current durationMs before
        // moving on; playTask has not set it for this task, so it still holds the previous task's
        // value.
        if (task == null || (task.source == PlaySource.RES && task.resId < 1) || (task.source == PlaySource.PATH && TextUtils.isEmpty(task.path))) {
            Logger.e(TAG, "play failed task error");
            completionListener.onCompletion(mediaPlayer);
            return;
        }

        // The context is held weakly; if it has been collected, the prompt is skipped the same
        // way.
        if (task.contextRef == null || task.contextRef.get() == null) {
            Logger.e(TAG, "play failed no context");
            completionListener.onCompletion(mediaPlayer);
            return;
        }

        playTask(task);
    }

    private void playTask(PlayTask task) {
        try {
            // The player is null after releasePlayer, so the first prompt after a stop rebuilds
            // it.
            if (mediaPlayer == null) {
                initPlayer();
            }
            // Read from the task's context so that an IntervalProvider context sets the gap after
            // this prompt. If the context was collected since playNext checked it, null fails the
            // instanceof test and the default applies.
            durationMs = (int) getInterval(task.contextRef.get());
            // reset returns the player to the idle state so a new data source can be set after the
            // previous prompt.
            mediaPlayer.reset();
            if (task.source == PlaySource.RES) {
                // Resources are opened through the application context, not the task's context.
                AssetFileDescriptor afd = AppContextProvider.getContext().getResources().openRawResourceFd(task.resId);
                if (afd == null) {
                    Logger.e(TAG, "Failed to open resource: " + task.resId + task.path);
                    completionListener.onCompletion(mediaPlayer);
                    return;
                }
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer does not need the descriptor once setDataSource returns, so it is
                // closed right away.
                afd.close();
            } else if (task.source == PlaySource.PATH) {
                File tts = new File(task.path);
                // A missing file is skipped through the completion path, like an invalid task.
                if (!tts.exists()) {
                    Logger.e(TAG, "file not exist: " + task.resId + task.path);
                    completionListener.onCompletion(mediaPlayer);
                    return;
                }

                mediaPlayer.setDataSource(tts.getAbsolutePath());
            }

            // prepare is synchronous on the play thread, and requests posted meanwhile wait in the
            // handler queue until it returns.
            mediaPlayer.prepare();
            mediaPlayer.start();

        } catch (Exception e) {
            Logger.e(TAG, "prepareAsync failed for resId= " + task.resId + task.path);
            CrashPlugin.getInstance().reportHandled(e);
            // Any failure, such as a bad resource id or an unreadable file, still advances the
            // queue after the gap instead of stalling on this head.
            completionListener.onCompletion(mediaPlayer);
        }
    }

    /**
     * Example: with intervalMs 100, a context returning 0 gives 0, so prompts play back to back. A
     * plain Context, or a provider left at its -1 default, gives 100.
     */
    private long getInterval(Context context) {
        long interval = intervalMs;
        if (context instanceof IntervalProvider) {
            long contextInterval = ((IntervalProvider) context).getIntervalMs();
            if (contextInterval >= 0) {
                interval = contextInterval;
            }
        }
        Logger.i(TAG, "getInterval:" + interval);
        return interval;
    }

    public void playByName(Context context, String name) {
        Logger.i(TAG, "playByName: " + name);
        if (context == null || TextUtils.isEmpty(name)) {
            Logger.i(TAG, "playByName null");
            return;
        }

        // Only users of type 1 are subject to the audio-tip setting; other types skip this check.
        if (AppSession.getInstance().getUserInfo().getUserType() == 1) {
            if (!AudioTipSettings.getInstance().isAudioTipEnabled()) {
                Logger.e(TAG, "not allow playByName: " + name);
                return;
            }
        }

        // Only a weak reference is kept, so a queued prompt does not hold the context alive, and
        // the prompt is skipped if the context is gone by play time.
        WeakReference<Context> contextRef = new WeakReference<>(context);
        if (playHandler != null) {
            // The lookup and queueing run on the play thread; this method only posts.
            playHandler.post(() -> playResourceTask(name, contextRef));
        }
    }

    public void playByPath(Context context, String path) {
        Logger.i(TAG, "playByPath: " + path);
        if (context == null || TextUtils.isEmpty(path)) {
            Logger.i(TAG, "playByPath null");
            return;
        }

        if (AppSession.getInstance().getUserInfo().getUserType() == 1) {
            if (!AudioTipSettings.getInstance().isAudioTipEnabled()) {
                Logger.e(TAG, "not allow playByPath: " + path);
                return;
            }
        }

        WeakReference<Context> contextRef = new WeakReference<>(context);
        if (playHandler != null) {
            playHandler.post(() -> playPathTask(path, contextRef));
        }
    }

    /**
     * Posted, so requests posted before this call are handled first and then cleared, and those
     * posted after it play on a new player.
     */
    public void stopPlayback() {
        if (playHandler != null) {
            playHandler.post(this::releasePlayer);
        }
    }

    /**
     * One queued request; source selects whether resId (RES) or path (PATH) is used.
     */
    private static class PlayTask {
        final int resId;
        final String path;
        final PlaySource source;
        final WeakReference<Context> contextRef;

        PlayTask(int resId, String path, PlaySource s, WeakReference<Context> contextRef) {
            this.resId = resId;
            this.path = path;
            this.source = s;
            this.contextRef = contextRef;
        }
    }

    private static class InstanceHolder {
        private static final AudioManager2 INSTANCE = new AudioManager2();
    }

    /**
     * Tells playTask whether to open a raw resource or a file path.
     */
    public enum PlaySource {
        PATH, RES
    }
}
