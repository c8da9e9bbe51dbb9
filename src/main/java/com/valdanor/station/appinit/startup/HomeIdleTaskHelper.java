/*
 * Runs deferred startup work once the home screen goes idle. onHomeIdle first calls initIdleTasks,
 * which has no process check, and then runIdleTasks, which returns at once outside the main
 * process. In the main process, runIdleTasks starts several init tasks on the calling thread. It
 * sends photo cleanup, followed by device-score reporting, to an IO thread, and schedules the
 * cold-start report on the UI thread after a configured delay. It may then migrate the chat
 * database, and finally starts the routed auto-complement service. Device scoring is a chain: it
 * configures Minos and asks it for a score, then reads and stores the CPU score 10 seconds later.
 */
package com.valdanor.station.appinit.startup;

import android.app.Application;
import android.app.PddActivityThread;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.melvetor.android.common.prefs.StartupPrefs;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.minos.v2.Minos;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.router.Router;
import com.valdanor.station.appinit.inittask.DataBaseMigrateTask;
import com.valdanor.station.appinit.inittask.DynamicSoInitTask;
import com.valdanor.station.appinit.inittask.NativeDelDefensorInitTask;
import com.valdanor.station.appinit.inittask.StationPushInitTask;
import com.valdanor.station.appinit.inittask.UploadInitTask;
import com.valdanor.station.appinit.service.XlogTask;
import com.valdanor.station.base.poll_dialog.ScreenOffAudioPlayer;
import com.valdanor.station.biztools.image.ImageFileManager;
import com.valdanor.station.biztools.utils.ChatDbMigrator;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.coldstart.AppStartMonitor;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.config.env.EnvConfig;
import com.valdanor.station.login.session.TokenRefresher;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.track.stage.StageTracker;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.util.StartupUtils;
import com.valdanor.station.web.init.MecoInitializer;

public class HomeIdleTaskHelper {
    private static final String TAG = "StartupComponent.HomeIdleTaskHelper";

    public static void onHomeIdle() {
        PLog.i(TAG, "首页Home Idle,开始处理HomeIdleTask");
        initIdleTasks();

        runIdleTasks();
    }

    /**
     * Runs in whichever process calls it, because unlike runIdleTasks it does not check for the
     * main process.
     */
    public static void initIdleTasks() {
        Application application = PddActivityThread.getApplication();
        new NativeDelDefensorInitTask().onAppCreate(application);
    }

    public static void runIdleTasks() {
        Application application = PddActivityThread.getApplication();
        if (!StartupUtils.isMainProcess(application)) {
            return;
        }
        MecoInitializer.onAppStart(application);

        new UploadInitTask().onAppCreate(application);


        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "MainActivity#onCreate",
                HomeIdleTaskHelper::deletePicFiles);
        new StationPushInitTask().onAppCreate(application);
        // A forced token refresh only makes sense for a logged-in session, so anonymous users skip
        // it.
        if (AppSession.getInstance().getUserInfo().isLogin()) {
            TokenRefresher.forceRefreshToken();
        }

        new DynamicSoInitTask().onAppCreate(application);

        registerPdaDialog();

        reportHomeIdleTrack();

        // The key defaults to "1000" when unset, and 1000 is also the parse fallback; a value of
        // "2500" delays the cold-start report by 2500 ms.
        int delayTime = NumberUtils2.parseInt(Configuration.getInstance().getConfiguration("coldStartUp.delay_kibana_report_time_23100", "1000"), 1000);
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.ACT, "", HomeIdleTaskHelper::initEventModule, delayTime);

        // Migration needs all three: the A/B switch on, a logged-in user, and a non-empty chat
        // user id.
        if (AbUtils.isDatabaseMigrate() && AppSession.getInstance().getUserInfo().isLogin() && !TextUtils.isEmpty(ChatDbMigrator.getUserId())) {
            new DataBaseMigrateTask().onAppCreate(application);
        }
        startAutoComplement();
    }

    /**
     * Looks up the service by route name and runs it only if the route exists and resolves; any
     * exception is logged and swallowed, so a failure here never propagates out of the idle flow.
     */
    private static void startAutoComplement() {
        try {
            if (Router.hasRoute("auto_complement_service")) {
                XlogTask complementService = Router.build("auto_complement_service").getModuleService(XlogTask.class);
                if (complementService != null) {
                    complementService.execute();
                }
            }
        } catch (Exception e) {
            PLog.e(TAG, "Failed to start auto complement", e);
        }
    }

    /**
     * Gated by an A/B flag that defaults to true. The domain and headers are set before
     * updateScore, so the score request uses the app's API base and default headers. The stored
     * result is read back 10000 ms later on a worker thread.
     */
    private static void reportDeviceScoreTask() {
        if (!AbTest.isTrue("ab_update_device_score_5180", true)) {
            return;
        }
        // the API base the app's requests use (EnvConfig honours the API host setting)
        Minos.setApiDomain(EnvConfig.getBaseUrl());
        Minos.setApiHeaders(RequestUtil.defaultHeaders());

        Minos.updateScore(false);
        ThreadPool.getInstance().delayTask(ThreadBiz.ACT, "", HomeIdleTaskHelper::updateDeviceScore, 10 * 1000L);
    }

    private static void reportHomeIdleTrack() {
        StageTracker.track("home_idle");
    }

    /**
     * Only PDA devices register the screen on/off audio receiver; phones log and return.
     */
    private static void registerPdaDialog() {
        if (!AppInfo.isPda()) {
            PLog.i(TAG, "initPdaPollUnifiedDialog skip, because of phone");
            return;
        }
        registerScreenOffAudio();
    }

    private static void registerScreenOffAudio() {
        PLog.i(TAG, "registerPdaScreenOffAudioPlay");
        try {
            // 只注册一次亮屏/熄屏广播
            if (ScreenOffAudioPlayer.enabled) {
                return;
            }
            ScreenOffAudioPlayer.enabled = true;

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

            ScreenOffAudioPlayer screenOffAudioPlayer = new ScreenOffAudioPlayer();
            IntentSender.registerReceiverSafe(PddActivityThread.getApplication(), screenOffAudioPlayer, intentFilter, "com.valdanor.station.appinit.utils.HomeIdleTaskHelper", "registerPdaScreenOffAudioPlay");
        } catch (Exception e) {
            PLog.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Stores the score only when Minos returned a positive cpu_score for "station"; a missing,
     * null or zero value leaves the previous preference untouched.
     */
    private static void updateDeviceScore() {
        Long cpuScore = NullSafeOps.safeMapGet(Minos.getMetrics("station"), "cpu_score");
        if (cpuScore != null && UnboxGuard.unboxLong(cpuScore) > 0L) {
            PLog.i(TAG, "updateDeviceScore: " + cpuScore);
            StartupPrefs.setDeviceScore(UnboxGuard.unboxLong(cpuScore));
        }
    }

    /**
     * Runs on the UI thread after the configured delay, so the cold-start report is sent after the
     * idle tasks have been queued.
     */
    private static void initEventModule() {
        AppStartMonitor.getInstance().reportColdStart(PddActivityThread.getApplication());
    }

    /**
     * Runs on an IO thread. Device-score reporting sits in the same try block, so if photo cleanup
     * throws, scoring is skipped for this launch and only a message without the exception is
     * logged.
     */
    private static void deletePicFiles() {
        try {
            PLog.i(TAG, "try delete pic file");
            ImageFileManager.cleanupOldPhotos();
            reportDeviceScoreTask();
        } catch (Exception e) {
            PLog.i(TAG, "delete pic exception");
        }
    }
}
