/*
 * Routes each cold start to the login screen or the main screen, and holds the first launch behind
 * a privacy agreement. onCreate drops duplicate launcher instances and logs the incoming intent.
 * It then either shows the agreement dialog or calls launchApp at once; accepting the agreement
 * later reaches the same launchApp. launchApp queues a start report, starts the app-op manager,
 * initializes several singletons and routes by login state. Every caller finishes the activity
 * right after it, and start stages and extras go to AppStartMonitor along the way.
 */
package com.valdanor.station;

import android.app.Activity;
import android.app.PddActivityThread;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.melvetor.android.common.util.DeviceUtils;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.ConfigManager;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.router.Router;
import com.valdanor.station.appinit.startup.TaskInitHelper;
import com.valdanor.station.base.core.init.BaseInitManager;
import com.valdanor.station.biz.AppOpManager;
import com.valdanor.station.biz.service.ShakeConfig;
import com.valdanor.station.coldstart.AppStartMonitor;
import com.valdanor.station.common.LogoutHelper;
import com.valdanor.station.common.env.AppEnvironment;
import com.valdanor.station.dialog.AppAgreementDialog;
import com.valdanor.station.dialog.AppCheckAgreementDialog;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.report.ReportManager;
import com.valdanor.station.station_push.NoticeService;
import com.valdanor.station.uikit.config.UiKitConfig;
import com.valdanor.station.securesdk.SafeSecureInit;
import com.valdanor.station.util.StartupUtils;

import java.lang.reflect.Field;
import java.util.HashMap;

public class StartActivity extends AppCompatActivity {

    private boolean started = false;

    /**
     * Any result other than 1 opens the check dialog, and its listener re-shows this same
     * agreement dialog whatever the check answers, so the user loops until they accept. Only
     * result 1 marks the app as launched, which makes the next onCreate skip the dialog.
     */
    private void onAgreementResult(AppAgreementDialog appAgreementDialog, Activity activity, int result) {
        if (result != 1) {
            AppCheckAgreementDialog appCheckAgreementDialog = new AppCheckAgreementDialog();
            appCheckAgreementDialog.setListener(checkResult -> showAgreementDialog(appAgreementDialog, activity, checkResult));
            appCheckAgreementDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "AppCheckAgreementDialog");
            return;
        }
        StartupUtils.markNotFirstLaunch(PddActivityThread.getApplication());
        // Secure init and idle tasks run before launchApp, so they are in place before routing
        // starts and before finish is called.
        SafeSecureInit.ensureInit("privacy_agree");
        TaskInitHelper.runIdleTasks();
        launchApp();
        finish();
    }

    /**
     * The result argument is not read; the dialog instance passed in is shown again under its
     * original tag.
     */
    private static void showAgreementDialog(AppAgreementDialog appAgreementDialog, Activity activity, int result) {
        appAgreementDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "AppAgreementDialog");
    }

    /**
     * Inner class so it can read this activity's resources and package manager from the pool
     * thread it runs on.
     */
    class ReportCodeStartTask implements Runnable {
        ReportCodeStartTask() {
        }

        @Override
        public void run() {
            PLog.i("StartActivity", "reportCodeStart");
            HashMap map = new HashMap();
            SafeCalls.safePut(map, "isPda", String.valueOf(AppEnvironment.isPda()));
            SafeCalls.safePut(map, "appVersion", AppEnvironment.appVersion);
            SafeCalls.safePut(map, "is64Bit", String.valueOf(DeviceUtils.is64Bit()));
            // When logged out, biz_type is the fixed "0" instead of reading user info.
            SafeCalls.safePut(map, "biz_type", LogoutHelper.isLoggedIn() ? "" + AppSession.getInstance().getUserInfo().getBizType() : "0");
            DisplayMetrics displayMetrics = StartActivity.this.getResources().getDisplayMetrics();
            // Width then height in pixels, for example 1080 and 2340 give "1080x2340".
            SafeCalls.safePut(map, "resolution", displayMetrics.widthPixels + "x" + displayMetrics.heightPixels);
            PackageManager packageManager = StartActivity.this.getPackageManager();
            try {
                String installerPackageName = packageManager.getInstallerPackageName(StartActivity.this.getPackageName());
                // Both a null and an empty installer name are stored as "unknown".
                if (!TextUtils.isEmpty(installerPackageName)) {
                    map.put("installer_name", installerPackageName);
                } else {
                    map.put("installer_name", "unknown");
                }
            } catch (Exception e) {
                Logger.e("StartActivity", e);
            }
            CustomReport params = new CustomReport.CustomReportBuilder().setTags(map).setReportId(70230L).build();
            ReportManager.getInstance().report(params);
        }
    }

    private void reportCodeStart() {
        // When this flag reads true, nothing is reported and no task is queued.
        if (AbTest.isTrue("ab_abandon_startactivity_report_32200", true)) {
            return;
        }
        ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "StartActivity#reportCodeStart", new ReportCodeStartTask());
    }

    private void startAppOp() {
        // With the flag on, the instance is obtained on the calling thread and start runs on the
        // Tool pool; with it off, start runs synchronously here.
        if (AbTest.isTrue("ab_start_app_op_23901", true)) {
            AppOpManager.getInstance();
            ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "StartActivity#startAppOp", new Runnable() {
                @Override
                public void run() {
                    AppOpManager.getInstance().start();
                }
            });
        } else {
            AppOpManager.getInstance().start();
        }
    }

    /** Reads the hidden Activity.mReferrer field; returns null when it cannot be read. */
    protected String reflectGetReferrer() {
        try {
            Field declaredField = Class.forName("android.app.Activity").getDeclaredField("mReferrer");
            declaredField.setAccessible(true);
            return (String) declaredField.get(this);
        } catch (Throwable th) {
            Logger.e("reflectGetReferrer", th);
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // When enabled, forces the window's decor view to be created before super.onCreate; any
        // exception is logged and startup goes on.
        if (UiKitConfig.enableDecorViewInit()) {
            try {
                getWindow().getDecorView();
            } catch (Exception e) {
                Logger.e("StartActivity", e);
            }
        }
        super.onCreate(bundle);
        AppStartMonitor.getInstance().markStage("splash_create");
        // Launched again from the launcher while the task already exists: drop this instance.
        if (!isTaskRoot() && getIntent() != null) {
            String action = getIntent().getAction();
            if (getIntent().hasCategory("android.intent.category.LAUNCHER") && SafeCalls.safeEquals("android.intent.action.MAIN", (Object) action)) {
                finish();
                return;
            }
        }
        Intent intent = getIntent();
        Logger.info("StartActivity", "getIntent  " + intent + " ,reflectGetReferrer: " + reflectGetReferrer());
        if (intent != null && intent.getExtras() != null) {
            // Calling size unparcels the Bundle, so the toString below prints the extras rather
            // than only the parcel size.
            intent.getExtras().size();
            Logger.info("StartActivity", "getIntent:" + intent.getExtras().toString());
        }
        // On first launch the method returns without calling finish, so the activity stays up
        // behind the dialog until onAgreementResult finishes it.
        if (StartupUtils.isFirstLaunch(PddActivityThread.getApplication())) {
            AppAgreementDialog appAgreementDialog = new AppAgreementDialog();
            appAgreementDialog.setListener(i -> onAgreementResult(appAgreementDialog, this, i));
            appAgreementDialog.show(((FragmentActivity) this).getSupportFragmentManager(), "AppAgreementDialog");
            AppStartMonitor.getInstance().addExtra("is_first_install", "1");
            return;
        }
        AppStartMonitor.getInstance().addExtra("is_first_install", "0");
        launchApp();
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.info("StartActivity", "onNewIntent:" + getIntent());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the resume stage, which on a first launch comes while the agreement dialog is
        // showing.
        AppStartMonitor.getInstance().markStage("splash_resume");
    }

    private void launchApp() {
        PLog.e("StartActivity", "onResume");
        reportCodeStart();
        startAppOp();
        NoticeService.getInstance();
        BaseInitManager.getInstance();
        ConfigManager.init();
        // The shake listener is registered only in debug or test builds that are not PDA builds,
        // and only while open_shake is true.
        if ((AppEnvironment.isDebugBuild() || AppEnvironment.isTestBuild()) && !AppEnvironment.isPda() && ShakeConfig.INSTANCE.getBoolean("open_shake", true)) {
            ShakeSensorManager.getInstance().registerListener();
        }
        PLog.i("StartActivity", "remove shake");
        if (LogoutHelper.isLoggedIn()) {
            // The mix-scan service receives this activity's intent before the main route opens,
            // and only when that route exists and the UI config enables it.
            if (Router.hasRoute("ms_mix_scan") && UiKitConfig.enableMixScan()) {
                Router.build("ms_mix_scan").getModuleService(ResultCallback.class).accept(getIntent());
            }
            AppStartMonitor.getInstance().markStage("splash_jump_to_home");
            Router.build(LogoutHelper.getMainActivityRoute()).go(this);
            return;
        }
        // Logged-out starts record login=1 and go to the login screen instead of the main route.
        AppStartMonitor.getInstance().addExtra("login", "1");
        LogoutHelper.gotoLogin(this);
    }
}
