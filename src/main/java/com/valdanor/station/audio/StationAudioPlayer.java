/*
 * Plays short voice prompts one at a time through one shared MediaPlayer. A prompt is either a
 * bundled raw resource looked up by name or an audio file path. A play request starts at once when
 * nothing is playing; otherwise the item is queued, once only, as an Integer resource id or a
 * String path. Each start sets the playing flag, stamps the start time and loads the player on an
 * IO thread. On completion the player is reset, the flag is cleared, the configured interval
 * passes and the next queued item starts. A failed load rebuilds the player and retries once.
 */
package com.valdanor.station.audio;

import android.app.PddActivityThread;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;
import com.valdanor.station.util.PmmReportUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class StationAudioPlayer {
    /**
     * Resource id or path of the clip last started, held as Object so either kind fits; it is only
     * used in the completion log.
     */
    private Object currentScene = -1;
    /**
     * True from the moment a clip is scheduled until the completion handler or resetPlayer clears
     * it, and it decides whether requests play or queue; volatile because IO threads and callers
     * read it without always holding the lock.
     */
    private volatile boolean playing;
    /**
     * Mixed queue of Integer resource ids and String paths; the element's runtime type later
     * decides whether playFile or playResource handles it.
     */
    private final Queue<Object> pendingQueue = new LinkedBlockingQueue<>();
    /**
     * Filled once by registerResources; lookups are exact-string, and several names map to the
     * same clip.
     */
    private final Map<String, Integer> nameToResId = new HashMap<>();
    // 记录播放开始时间，用于检测播放器是否卡死
    private long playStartTime = 0L;

    /**
     * Replaced by resetPlayer, so the field is read afresh each time rather than kept in a local
     * across tasks.
     */
    private MediaPlayer player;

    /**
     * Overwritten by every play request, so resources and the interval provider come from the
     * latest caller; if the referent is collected, the IO task returns without loading anything.
     */
    private WeakReference<Context> contextRef;

    /**
     * Both listeners are created once and reused so every player built by resetPlayer gets the
     * same instances.
     */
    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnCompletionListener completionListener;

    /**
     * Raw millisecond text, replaced in init by the configured value and parsed again on each
     * getInterval call.
     */
    private String intervalConfig = "100";

    /**
     * Only used to log the music stream volume; null if the system service lookup threw.
     */
    private AudioManager audioManager;

    private StationAudioPlayer() {
        init();
    }

    /**
     * Holder idiom: the JVM creates the instance on the first getInstance call, and class
     * initialization makes that creation happen once across threads.
     */
    private static class InstanceHolder {
        private static StationAudioPlayer instance = new StationAudioPlayer();
    }

    public static StationAudioPlayer getInstance() {
        return StationAudioPlayer.InstanceHolder.instance;
    }

    /**
     * Listeners go on the first player here; later players get them in resetPlayer. A failed
     * AudioManager lookup is logged and does not stop resource registration.
     */
    private void init() {
        player = new MediaPlayer();
        player.setOnErrorListener(getErrorListener());
        String config = Configuration.getInstance().getConfiguration("station_base.config_audio_interval", "100");
        intervalConfig = config;
        Logger.i("StationAudioUtil", "interval = " + intervalConfig);
        player.setOnCompletionListener(getCompletionListener());

        try {
            audioManager = (AudioManager) PddActivityThread.getApplication().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        } catch (Exception e) {
            Logger.e("StationAudioUtil", e);
        }
        registerResources();
    }

    public void playNewCustomer(Context context) {
        playByName(context, "new_customer");
    }

    /**
     * Unknown names are logged and dropped. Known names run the stuck check through logState,
     * then, under the same lock the completion handler uses, either start playing or join the
     * queue.
     */
    public void playByName(Context context, String name) {
        Logger.i("StationAudioUtil", "playCompany isPlaying == " + playing + ", name = " + name);
        logState();
        Integer resId = nameToResId.get(name);
        Logger.i("StationAudioUtil", "use new audio " + name + "  resId: " + resId);
        if (resId == null) {
            Logger.e("StationAudioUtil", "playByName not found name：" + name);
            return;
        }

        // Unboxed here and boxed again on enqueue, so the queue holds an Integer that contains()
        // compares by value and the completion handler tells apart from String paths.
        int mediaId = resId;

        contextRef = new WeakReference<>(context);

        synchronized (this) {
            // Example: while a clip plays, two calls for "shelf_code" queue its id once, because
            // the second call finds it through contains() and is skipped.
            if (!playing) {
                playResource(mediaId, false);
            } else if (!pendingQueue.contains(mediaId)) {
                pendingQueue.add(mediaId);
                Logger.i("StationAudioUtil", "playCompany hasAdd, id: " + mediaId);
            }
        }
    }

    /**
     * Same start-or-queue flow as playByName, keyed by path; the path is not checked here, so a
     * missing file only shows up as a failure in the IO task.
     */
    public void playLocalPath(Context context, String localPath) {
        Logger.i("StationAudioUtil", "playCompany isPlaying == " + playing + ", name = " + localPath);
        logState();
        contextRef = new WeakReference<>(context);

        synchronized (this) {
            if (!playing) {
                playFile(localPath, false);
            } else if (!pendingQueue.contains(localPath)) {
                pendingQueue.add(localPath);
                Logger.i("StationAudioUtil", "playCompany hasAdd, localPath: " + localPath);

            }
        }
    }
    public void playFreshPackage(Context context) {
        playByName(context, "fresh_package");
    }

    public void playPushSuccess(Context context) {
        playByName(context, "push_success");
    }
    public void playSendHome(Context context) {
        playByName(context, "send_home");
    }

    public void playShelfCode(Context context) {
        playByName(context, "shelf_code");
    }

    public void playVipCustomer(Context context) {
        playByName(context, "vip_customer");
    }

    public void playMultiPackage(Context context) {
        playByName(context, "multi_pck");
    }

    public void playOcrSuccess(Context context) {
        playByName(context, "ocr_success");
    }

    /**
     * Synchronized on this, like the callers' blocks and the completion handler, so flag, queue
     * and scene change together. When the user type is 1 and audio tips are off, the request is
     * dropped without touching the flag or the queue.
     */
    private synchronized void playResource(final int resId, final boolean calledByInternal) {
        if (AppSession.getInstance().getCurrentUser().getUserType() == 1 && !AudioTipSettings.getInstance().isAudioTipEnabled()) {
            Logger.i("StationAudioUtil", "不播放语音");
            return;
        }

        // Catches the retry path and completion-driven starts that race with a newer clip.
        if (playing) {
            Logger.i("StationAudioUtil", resId + "is returned by isPlaying");
            return;
        }

        // The flag is set before the task is scheduled, so requests arriving while the clip loads
        // are queued instead of starting a second load.
        playing = true;
        playStartTime = System.currentTimeMillis(); //更新播放开始时间
        currentScene = resId;

        // Loading runs on the pool thread after this method returns, so the blocking prepare()
        // does not hold the lock.
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "playAudio", new Runnable() {
            @Override
            public void run() {
                try {
                    if (contextRef == null) {
                        Logger.i("StationAudioUtil", "mContext == null");
                        return;
                    }

                    Context context = getContext();
                    if (context == null) {
                        return;
                    }

                    // The descriptor is closed right after setDataSource, in a finally, so it is
                    // also closed when setDataSource throws.
                    AssetFileDescriptor afd = context.getResources().openRawResourceFd(resId);
                    try {
                        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    } finally {
                        afd.close();
                    }

                    // prepare() is synchronous, so start() follows directly; looping is turned off
                    // so the completion listener fires and the queue advances.
                    if (!player.isPlaying()) {
                    	player.prepare();
                        Logger.i("StationAudioUtil", "scene == " + resId + " start play");
                        player.start();
                        player.setLooping(false);
                    }
                } catch (Exception e) {
                    // resetPlayer rebuilds the player and clears the flag, then the clip is
                    // retried once with calledByInternal true; a second failure stops there,
                    // leaving the queue for the next request.
                    resetPlayer();
                    if (!calledByInternal) {
                        playResource(resId, true);
                    }
                }
            }
        });
    }

    /**
     * Mirrors playResource but loads from a file path; the context is only checked for presence
     * and is not used for loading.
     */
    private synchronized void playFile(final String path, final boolean calledByInternal) {

        if (AppSession.getInstance().getCurrentUser().getUserType() == 1 && !AudioTipSettings.getInstance().isAudioTipEnabled()) {
            Logger.i("StationAudioUtil", "不播放语音");
            return;
        }

        if (playing) {
            Logger.i("StationAudioUtil", path + " is returned by isPlaying");
            return;
        }

        playing = true;
        playStartTime = System.currentTimeMillis(); //更新播放开始时间
        currentScene = path;

        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "playAudio", new Runnable() {
            @Override
            public void run() {
                try {
                    if (contextRef == null) {
                        Logger.i("StationAudioUtil", "mContext == null");
                        return;
                    }

                    Context context = getContext();
                    if (context == null) {
                        return;
                    }

                    // A relative path is resolved against the process working directory by
                    // getAbsolutePath.
                    player.setDataSource(new File(path).getAbsolutePath());
                    if (!player.isPlaying()) {
                        player.prepare();
                        Logger.i("StationAudioUtil", "scene == " + path + " start play");
                        player.start();
                        player.setLooping(false);
                    }
                } catch (Exception e) {
                    resetPlayer();
                    if (!calledByInternal) {
                        playFile(path, true);
                    }
                }
            }
        });
    }

    /**
     * Example: a clip started at time T and a request at T+6000 ms schedules a reset on an IO
     * thread. The reset is asynchronous, so the request that triggered it usually still sees
     * playing as true and queues.
     */
    private void checkStuckPlayer() {
        if (playing && System.currentTimeMillis() - playStartTime > 5 * 1000) {
            ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "checkPlayer", this::resetPlayerTask);
        }
    }

    /**
     * stop() and release() each sit in their own try so a stop failure in a non-started state does
     * not skip release. The finally always installs a fresh player with the cached listeners and
     * clears the flag. It is not synchronized and is called from IO tasks only.
     */
    private void resetPlayer() {
        Logger.i("StationAudioUtil", "resetPlayer");
        try {
            player.stop();
        } catch (Exception e) {
            Logger.i("StationAudioUtil", e.toString());
        }
        try {
            player.release();
        } catch (Exception e) {
            Logger.i("StationAudioUtil", e.toString());
        } finally {
            player = new MediaPlayer();
            player.setOnErrorListener(getErrorListener());
            player.setOnCompletionListener(getCompletionListener());
            playing = false;
        }
    }

    /**
     * Returns null both when no request has stored a context yet and when the stored one has been
     * collected.
     */
    private Context getContext() {
        if (contextRef != null && contextRef.get() != null) {
            return contextRef.get();
        } else {
            return null;
        }
    }

    /**
     * Runs the stuck-player check before logging. The queue contents and volume are logged only
     * when something is waiting.
     */
    private void logState() {
        checkStuckPlayer();
        int size = pendingQueue.size();
        if (size == 0) {
            Logger.i("StationAudioUtil", "queue is empty");
            return;
        }
        Logger.i("StationAudioUtil", pendingQueue.toString());
        Logger.i("StationAudioUtil", "current volume: " + getVolume());
    }


    /**
     * Aliases share clips, for example "tempMobilePkg" with "temporary_packet", "push_reply" with
     * "timeout_reply", "unrecognize" with "mobile_un_recognized", and "outbound_virtual" with
     * "virtual_packet"; a repeated key would overwrite the earlier entry.
     */
    private void registerResources() {
        nameToResId.put("air", R.raw.air_);
        nameToResId.put("ande", R.raw.ande_);
        nameToResId.put("anky", R.raw.anky_);
        nameToResId.put("axwl", R.raw.axwl_);
        nameToResId.put("bestqjt", R.raw.bestqjt_);
        nameToResId.put("cg", R.raw.cg_);
        nameToResId.put("cnex", R.raw.cnex_);
        nameToResId.put("danniao", R.raw.danniao_);
        nameToResId.put("db", R.raw.db_);
        nameToResId.put("dd", R.raw.dd_);
        nameToResId.put("fresh_package", R.raw.fresh_package_);
        nameToResId.put("gj", R.raw.gj_);
        nameToResId.put("hoau", R.raw.hoau_);
        nameToResId.put("ht", R.raw.ht_);
        nameToResId.put("hxwl", R.raw.hxwl_);
        nameToResId.put("jd", R.raw.jd_);
        nameToResId.put("jdkd", R.raw.jdkd_);
        nameToResId.put("jiuye", R.raw.jiuye_);
        nameToResId.put("kye", R.raw.kye_);
        nameToResId.put("lbex", R.raw.lbex_);
        nameToResId.put("sfky", R.raw.sfky_);
        nameToResId.put("snwl", R.raw.snwl_);
        nameToResId.put("sure", R.raw.sure_);
        nameToResId.put("sxjd", R.raw.sxjd_);
        nameToResId.put("szkke", R.raw.szkke_);
        nameToResId.put("tms56", R.raw.tms56_);
        nameToResId.put("tt", R.raw.tt_);
        nameToResId.put("xfwl", R.raw.xfwl_);
        nameToResId.put("ydky", R.raw.ydky_);
        nameToResId.put("ymdd", R.raw.ymdd_);
        nameToResId.put("ys", R.raw.ys_);
        nameToResId.put("zjs", R.raw.zjs_);
        nameToResId.put("ztoky", R.raw.ztoky_);
        nameToResId.put("ydgj", R.raw.ydgj_);
        nameToResId.put("stointer", R.raw.stointer_);
        nameToResId.put("ztointer", R.raw.ztointer_);
        nameToResId.put("ytgj", R.raw.ytgj_);
        nameToResId.put("enterlast4num", R.raw.enterlast4num_);

        nameToResId.put("call_pck", R.raw.call_pck_);
        nameToResId.put("change_address_pck", R.raw.change_address_pck_);
        nameToResId.put("fresh_pck", R.raw.fresh_pck_);
        nameToResId.put("intercept_pck", R.raw.intercept_pck_);
        nameToResId.put("pay_delivery_pck", R.raw.pay_delivery_pck_);
        nameToResId.put("return_pck", R.raw.return_pck_);
        nameToResId.put("wrong_pck", R.raw.wrong_pck_);
        nameToResId.put("inventory_fail_in", R.raw.inventory_fail_in_);
        nameToResId.put("inventory_fail_out", R.raw.inventory_fail_out_);
        nameToResId.put("inventory_success", R.raw.inventory_success_);
        nameToResId.put("inventory_success_wrong_status", R.raw.inventory_success_wrong_status_);
        nameToResId.put("inventory_repeat", R.raw.inventory_repeat_);
        nameToResId.put("huangmajia", R.raw.huangmajia_);

        nameToResId.put("ems", R.raw.ems_);
        nameToResId.put("temporary_packet", R.raw.temporary_packet_);
        nameToResId.put("tempMobilePkg", R.raw.temporary_packet_);

        nameToResId.put("ocr_success", R.raw.ocr_success);
        nameToResId.put("push_success", R.raw.push_success_);
        nameToResId.put("add_list_to_pop", R.raw.add_list_to_pop);
        nameToResId.put("pop_success", R.raw.pop_success_);
        nameToResId.put("new_customer", R.raw.new_customer_);
        nameToResId.put("send_home", R.raw.send_home_);
        nameToResId.put("shelf_code", R.raw.shelf_code_);
        nameToResId.put("vip_customer", R.raw.vip_customer_);
        nameToResId.put("multi_pck", R.raw.muti_pck_);

        nameToResId.put("sign_success", R.raw.sign_success);
        nameToResId.put("sms_task", R.raw.sms_task);

        nameToResId.put("pkg_out_pay_delivery", R.raw.pay_delivery_pck_);
        nameToResId.put("push_appeal", R.raw.push_appeal_);
        nameToResId.put("push_deal", R.raw.push_deal_);
        nameToResId.put("push_reply", R.raw.timeout_reply_);
        nameToResId.put("timeout_reply", R.raw.timeout_reply_);
        nameToResId.put("pickup_task", R.raw.pickup_task_);
        nameToResId.put("station_delivery_pck", R.raw.station_delivery_pck_);
        nameToResId.put("push_pay", R.raw.push_pay_);
        nameToResId.put("recommend_customer", R.raw.recommend_customer_);
        nameToResId.put("return_notice", R.raw.return_notice_);
        nameToResId.put("focus_mobile", R.raw.focus_mobile_);
        nameToResId.put("waybill_wrinkle", R.raw.waybill_wrinkle_);
        nameToResId.put("reuse_award", R.raw.reuse_award_);

        nameToResId.put("voice_1008", R.raw.voice_1008_);

        nameToResId.put("coupon_1009", R.raw.coupon_);
        nameToResId.put("reuse_1010", R.raw.reuse_);

        nameToResId.put("temporary_customer", R.raw.temporary_customer_);
        nameToResId.put("sales_promotion", R.raw.sales_promotion_);

        nameToResId.put("mobile_un_recognized", R.raw.mobile_un_recognized_);
        nameToResId.put("unrecognize", R.raw.mobile_un_recognized_);
        nameToResId.put("new_order_notification", R.raw.new_order_notification_);

        nameToResId.put("detect_phone", R.raw.detect_phone_);

        nameToResId.put("rural_intercept_pck", R.raw.rural_intercept_pck_);

        //特殊件语音
        nameToResId.put("special_pck", R.raw.special_pck_);

        //退回件到件
        nameToResId.put("sign_return_pck", R.raw.sign_return_pck_);

        //农村件寄件语音
        nameToResId.put("rural_sender_notice", R.raw.rural_sender_notice_);

        //灯条
        nameToResId.put("light_bar", R.raw.light_bar);
        nameToResId.put("scan_light_bar", R.raw.scan_light_bar);

        nameToResId.put("yzxb", R.raw.y_z);
        nameToResId.put("fengwang", R.raw.f_w);
        nameToResId.put("jtsd", R.raw.j_t);
        nameToResId.put("sf", R.raw.s_f);
        nameToResId.put("sto", R.raw.s_t);
        nameToResId.put("yto", R.raw.y_t);
        nameToResId.put("yunda", R.raw.y_d);
        nameToResId.put("zto", R.raw.z_t);

        nameToResId.put("audio_1013", R.raw.audio_1013);
        nameToResId.put("audio_1014", R.raw.audio_1014);

        //虚拟件提示语音
        nameToResId.put("virtual_packet", R.raw.virtual_packet);
        nameToResId.put("outbound_virtual", R.raw.virtual_packet);

        nameToResId.put("virtual_number", R.raw.virtual_number);

        nameToResId.put("audio_1015", R.raw.audio_1015);
        nameToResId.put("audio_1016", R.raw.audio_1016);
        //查询运费
        nameToResId.put("check_price", R.raw.check_price);
		//开始寄件包裹
        nameToResId.put("open_send_package", R.raw.open_send_package);
        nameToResId.put("send_package_online", R.raw.send_package_online);
        nameToResId.put("capture_pic", R.raw.capture_pic);
        nameToResId.put("enter_last_four", R.raw.enter_last_four);
        nameToResId.put("un_detect_phone", R.raw.un_detect_phone);
        nameToResId.put("scan_success", R.raw.scan_success);
        nameToResId.put("sdsd", R.raw.sdsd);

        //巷道语音
        nameToResId.put("zone_0", R.raw.zone_0);
        nameToResId.put("zone_1", R.raw.zone_1);
        nameToResId.put("zone_2", R.raw.zone_2);
        nameToResId.put("zone_3", R.raw.zone_3);
        nameToResId.put("zone_4", R.raw.zone_4);
        nameToResId.put("zone_5", R.raw.zone_5);
        nameToResId.put("zone_6", R.raw.zone_6);
        nameToResId.put("zone_7", R.raw.zone_7);
        nameToResId.put("zone_8", R.raw.zone_8);
        nameToResId.put("zone_9", R.raw.zone_9);
        nameToResId.put("zone_10", R.raw.zone_10);
        nameToResId.put("zone_big", R.raw.zone_big);

        nameToResId.put("debangwuliu", R.raw.debangwuliu);
    }

    /**
     * The what/extra codes are reported as-is; returning false tells MediaPlayer the error was not
     * handled, so it also calls the completion listener, which clears the flag and advances the
     * queue.
     */
    private MediaPlayer.OnErrorListener getErrorListener() {
        if (errorListener != null) {
            return errorListener;
        }
        return errorListener = new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    PmmReportUtil.reportErrorCodes("audio_play_error_old", what, extra);
                    return false;
                }
            };
    }

    /**
     * Only releases the current player; the playing flag, the queue and the player field are left
     * as they are.
     */
    public void release() {
        if (player != null) {
            player.release();
        }
    }

    /**
     * Example: config "100" with an IntervalProvider context returning 0 gives 0 ms; a provider
     * returning -1, or a context that is not a provider, keeps the parsed 100.
     */
    private long getInterval() {
        long interval = SafeCalls.parseIntSafely(intervalConfig);
        Object context = getContext();
        if (context instanceof IntervalProvider) {
            long noWaitInterval = ((IntervalProvider) context).getIntervalMs();
            if (noWaitInterval >= 0) {
                interval = noWaitInterval;
            }
        }
        Logger.i("StationAudioUtil", "getInterval:" + interval);
        return interval;
    }

    /**
     * The completion work moves to an IO thread so the sleep between clips does not run on the
     * callback thread. It stops and resets the player, clears the flag, waits the interval and
     * starts the next queued item.
     */
    private MediaPlayer.OnCompletionListener getCompletionListener() {
        if (completionListener != null) {
            return completionListener;
        }
        return completionListener = new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Logger.i("StationAudioUtil", "onCompletion");
                    ThreadPool.getInstance().ioTask(ThreadBiz.Subjects, "completion#reset", new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (player.isPlaying()) {
                                    player.stop();
                                }

                                // reset() returns the player to the idle state, which
                                // setDataSource needs before it accepts the next clip.
                                player.reset();
                            } catch (Exception e) {
                                Logger.e("StationAudioUtil", NullSafeOps.safeExceptionMessage(e));
                            }
                            boolean hasPending;
                            // The flag is cleared and the queue checked under the lock, so a
                            // concurrent play call either starts its own clip or has already
                            // queued before this check.
                            synchronized (StationAudioPlayer.this) {
                                playing = false;
                                hasPending = !pendingQueue.isEmpty();
                            }
                            Logger.i("StationAudioUtil", "scene == " + currentScene + " stop play");

                            if (hasPending) {
                                try {
                                    // Sleeps outside the lock so play requests are not blocked
                                    // during the gap.
                                    Thread.sleep(getInterval());

                                    synchronized (StationAudioPlayer.this) {
                                        // A clip started during the wait leaves the next item
                                        // queued for its own completion.
                                        Object id = playing ? null : pendingQueue.poll();
                                        // A String goes to playFile; anything else is an Integer
                                        // resource id, unboxed by the cast for playResource.
                                        if (id != null) {
                                            if (id instanceof String) {
                                                playFile((String) id, false);
                                            } else {
                                                playResource((int) id, false);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // Covers an interrupted sleep or a failure in the start
                                    // methods; any item not yet polled stays queued for the next
                                    // completion.
                                    Logger.e("StationAudioUtil", e.toString());
                                }
                            }
                        }
                    });
                }
            };
    }

    /**
     * Returns -1 when the AudioManager lookup failed in init.
     */
    private int getVolume() {
        if (audioManager != null) {
            return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        } else {
            return -1;
        }
    }

    /**
     * Target of the method reference scheduled by checkStuckPlayer.
     */
    private void resetPlayerTask() {
        resetPlayer();
    }
}
