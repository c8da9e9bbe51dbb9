/*
 * Home page activity that forwards most lifecycle and UI callbacks to a page component chosen in
 * the constructor. Nearly every method first calls EfixPatchProxy with its own index and, when the
 * result is patched, returns that result instead of running its body. onCreate branches on first
 * launch: a returning start runs the work tasks at once, while a first launch shows an agreement
 * dialog and starts them only after a result of 1. The work tasks start app operations, the notice
 * and clipboard services and a remote config sync, then either subscribe a logged-in user to
 * messages or open login.
 */
package com.valdanor.station;

import android.app.PddActivityThread;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.startup.StartupStageListener;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.router.Router;
import com.valdanor.station.appinit.startup.TaskInitHelper;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.base.clipboard.ClipboardService;
import com.valdanor.station.biztools.interfaces.ChatEventListener;
import com.valdanor.station.biztools.interfaces.ScrollableView;
import com.valdanor.station.coldstart.AppStartMonitor;
import com.valdanor.station.common.LogoutHelper;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.biz.AppOpManager;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.dialog.AppAgreementDialog;
import com.valdanor.station.dialog.AppCheckAgreementDialog;
import com.valdanor.station.securesdk.SafeSecureInit;
import com.valdanor.station.startup.StartupIdleHelper;
import com.valdanor.station.station_push.NoticeService;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.util.StartupUtils;

import java.util.Arrays;

/**
 * 驿站App的首页,也可以说是APP的主页.
 *
 */
public class MainActivity extends BaseStationActivity implements ChatEventListener, ScrollableView {

    /**
     * Chosen once in the constructor and never replaced; the page callbacks below are forwarded to
     * it.
     */
    private IPageLifecycle mainDelegate;

    public MainActivity() {
        if (EfixPatchProxy.proxyNoArg(this, 8).isPatched) {
            return;
        }
        // Biz type 1 gets CityHomeComponent and any other value gets RuralHomeComponent. The auth
        // provider is read at construction, before onCreate runs.
        if (AppSession.getInstance().getAuthProvider().getBizType() == 1) {
            mainDelegate = new CityHomeComponent(this);
        } else {
            mainDelegate = new RuralHomeComponent(this);
        }
    }

    /**
     * Calls finish and returns true only when this copy is not the task root and its intent
     * carries both the MAIN action and the LAUNCHER category. For example, a launcher tap that
     * lands on top of an existing task closes the new copy, while a non-root copy opened by any
     * other intent stays. Both onCreate paths return at once on true.
     */
    private boolean finishIfNotRootLauncher() {
        PatchResult patchResult = EfixPatchProxy.proxyNoArg(this, 13);
        if (patchResult.isPatched) {
            return ((Boolean) patchResult.result).booleanValue();
        }
        if (!isTaskRoot() && getIntent() != null) {
            String action = getIntent().getAction();
            Logger.i("MainActivity", "finishSelfNotRoot:" + action);
            if (getIntent().hasCategory("android.intent.category.LAUNCHER") && NullSafeOps.safeStringEquals("android.intent.action.MAIN", action)) {
                finish();
                return true;
            }
            return false;
        }
        return false;
    }

    private void startAppOperations() {
        if (EfixPatchProxy.proxyNoArg(this, 30).isPatched) {
            return;
        }
        // initialize eagerly before the background call
        AppOpManager.getInstance();
        // start runs on a Tool pool thread, so the main thread only pays for creating the
        // instance.
        ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "MainActivity#startAppOp", new Runnable() {
            @Override
            public void run() {
                AppOpManager.getInstance().start();
            }
        });
    }

    /**
     * Starts services and then settles login. The two branches below run the same service setup,
     * either at once or from the startup idle callback.
     */
    private void initWorkTasks() {
        if (EfixPatchProxy.proxyNoArg(this, 39).isPatched) {
            return;
        }
        PLog.i("MainActivity", "workInit");
        // Only the service setup waits for idle; the login check after this block runs immediately
        // either way.
        if (AbUtils.isStartUpOptEnabled()) {
            StartupIdleHelper.registerIdleCallback(new StartupStageListener() {
                @Override
                public void onComplete(boolean idle) {
                    PLog.i("MainActivity", "workInit onStartupIdle: " + idle);
                    MainActivity.this.startAppOperations();
                    NoticeService.getInstance();
                    ClipboardService.getInstance();
                    RemoteConfig.getInstance().clearCache();
                    RemoteConfig.getInstance().syncConfig();
                    // The shake listener is registered only in debug or silent mode, never when
                    // AppInfo.isPda() is true, and only while the "open_shake" switch is on, which
                    // counts as on when unset.
                    if ((AppInfo.isDebugEnabled() || AppInfo.isSilent()) && !AppInfo.isPda() && ServiceEnv.startupSwitch.getBoolean("open_shake", true)) {
                        ShakeSensorManager.getInstance().registerListener();
                    }
                }
            });
        } else {
            startAppOperations();
            NoticeService.getInstance();
            ClipboardService.getInstance();
            RemoteConfig.getInstance().clearCache();
            RemoteConfig.getInstance().syncConfig();
            if ((AppInfo.isDebugEnabled() || AppInfo.isSilent()) && !AppInfo.isPda() && ServiceEnv.startupSwitch.getBoolean("open_shake", true)) {
                ShakeSensorManager.getInstance().registerListener();
            }
        }
        // A logged-in user gets four message subscriptions. When the "ms_mix_scan" route is
        // registered, its ResultCallback service also receives this activity's launch intent.
        if (LogoutHelper.isLoggedIn()) {
            subscribeMessages(Arrays.asList("message_login_status_changed",
                    "app_foreground_changed",
                    "home_page_tab_refresh",
                    "message_notice_new_msg"
            ));
            if (Router.hasRoute("ms_mix_scan")) {
                Router.build("ms_mix_scan").getModuleService(ResultCallback.class).accept(getIntent());
                return;
            }
            return;
        }
        // Otherwise the start monitor records login "1" and the login page opens, and the
        // subscriptions are skipped.
        AppStartMonitor.getInstance().putExtra("login", "1");
        LogoutHelper.gotoLogin(this);
    }

    /**
     * A result of 1 marks the app as no longer first-launched, initializes security with the
     * "privacy_agree" reason, runs the idle tasks and only then the work tasks. Nothing in
     * initWorkTasks runs on this path before that result arrives.
     */
    private void handleAgreementResult(AppAgreementDialog appAgreementDialog, FragmentActivity fragmentActivity, int agreeResult) {
        if (EfixPatchProxy.proxyThreeArgs(appAgreementDialog, fragmentActivity, agreeResult, this, 52).isPatched) {
            return;
        }
        if (agreeResult == 1) {
            StartupUtils.markNotFirstLaunch(PddActivityThread.getApplication());
            SafeSecureInit.ensureInit("privacy_agree");
            TaskInitHelper.runIdleTasks();
            initWorkTasks();
            return;
        }

        // Any other result shows the check dialog. Its answer reopens the same agreement dialog,
        // whose listener still points here, so the cycle repeats until a result of 1 arrives.
        AppCheckAgreementDialog appCheckAgreementDialog = new AppCheckAgreementDialog();
        appCheckAgreementDialog.setListener(checkResult -> showAgreementDialog(appAgreementDialog, fragmentActivity, checkResult));
        appCheckAgreementDialog.show(fragmentActivity.getSupportFragmentManager(), "AppCheckAgreementDialog");
    }

    /**
     * Shows the given agreement dialog again under the same "AppAgreementDialog" tag that onCreate
     * uses.
     */
    private static void showAgreementDialog(AppAgreementDialog appAgreementDialog,
                                            FragmentActivity fragmentActivity, int type) {
        if (EfixPatchProxy.proxyStaticThreeArgs(appAgreementDialog, fragmentActivity, type, 54).isPatched) {
            return;
        }
        appAgreementDialog.show(fragmentActivity.getSupportFragmentManager(), "AppAgreementDialog");
    }

    @Override
    public void initViews() {
        if (EfixPatchProxy.proxyNoArg(this, 23).isPatched) {
            return;
        }
        this.mainDelegate.onPageHide();
    }

    /**
     * Always true, independent of the first-launch state that isLazyContentLoad reports.
     */
    @Override
    public boolean isDeferredLoad() {
        return true;
    }

    @Override
    public void beforeContentLoad() {
        if (EfixPatchProxy.proxyNoArg(this, 25).isPatched) {
            return;
        }
        this.mainDelegate.onPageDestroy();
    }

    @Override
    public int getStatusBarColor() {
        PatchResult patchResult = EfixPatchProxy.proxyNoArg(this, 35);
        return patchResult.isPatched ? ((Integer) patchResult.result).intValue() : this.mainDelegate.getPageId();
    }

    @Override
    public void applyStatusBarColor(int visibility) {
        if (EfixPatchProxy.proxyOneArg(visibility, this, 36).isPatched) {
            return;
        }
        this.mainDelegate.setPageVisibility(visibility);
    }

    @Override
    public int getSystemUiFlags() {
        PatchResult patchResult = EfixPatchProxy.proxyNoArg(this, 37);
        return patchResult.isPatched ? ((Integer) patchResult.result).intValue() : this.mainDelegate.getPageType();
    }

    @Override
    public Fragment getPageFragment() {
        PatchResult patchResult = EfixPatchProxy.proxyNoArg(this, 38);
        return patchResult.isPatched ? (Fragment) patchResult.result : this.mainDelegate.getPageFragment();
    }

    @Override
    public void onItemChanged(int position, boolean selected) {
        // The patch proxy takes the boolean as a byte, 1 for true and 0 for false;
        // onWindowFocusChanged encodes hasFocus the same way.
        if (EfixPatchProxy.proxyTwoArgs(position, selected ? (byte) 1 : (byte) 0, this, 46).isPatched) {
            return;
        }
        this.mainDelegate.setPageState(position, selected);
    }

    @Override
    public void onIndexSelected(int index) {
        if (EfixPatchProxy.proxyOneArg(index, this, 49).isPatched) {
            return;
        }
        this.mainDelegate.setPageTheme(index);
    }

    @Override
    public void onReset() {
        if (EfixPatchProxy.proxyNoArg(this, 51).isPatched) {
            return;
        }
        this.mainDelegate.onPageRefresh();
    }

    /**
     * Always reports true; the delegate is not consulted.
     */
    @Override
    public boolean isAtBottom() {
        return true;
    }

    @Override
    public int getLayoutId() {
        PatchResult patchResult = EfixPatchProxy.proxyNoArg(this, 21);
        return patchResult.isPatched ? ((Integer) patchResult.result).intValue() : this.mainDelegate.getWindowFlags(this);
    }

    /**
     * Without a patch this equals StartupUtils.isFirstLaunch, and onCreate uses it to choose
     * between the direct start and the agreement dialog.
     */
    @Override
    public boolean isLazyContentLoad() {
        PatchResult patchResult = EfixPatchProxy.proxyNoArg(this, 15);
        return patchResult.isPatched ? ((Boolean) patchResult.result).booleanValue() : StartupUtils.isFirstLaunch(PddActivityThread.getApplication());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (EfixPatchProxy.proxyThreeArgs(requestCode, resultCode, intent, this, 26).isPatched) {
            return;
        }
        // The base activity handles the result first, and the delegate then sees every result,
        // including ones the base class handled.
        super.onActivityResult(requestCode, resultCode, intent);
        this.mainDelegate.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(Bundle bundle) {
        if (EfixPatchProxy.proxyOneArg(bundle, this, 10).isPatched) {
            return;
        }

        // Returning launch: setTheme runs before super.onCreate so the theme is in place when the
        // window is set up.
        if (!isLazyContentLoad()) {
            setTheme(R.style.AppTheme);
            super.onCreate(bundle);
            // The root check comes after super.onCreate because an activity that returns from
            // onCreate without calling super fails; finish then ends this copy.
            if (finishIfNotRootLauncher()) {
                return;
            }
            AppStartMonitor.getInstance().putExtra("is_first_install", "0");
            // Work tasks start straight away here, and the delegate receives the saved-state
            // bundle, which is null on a fresh start.
            initWorkTasks();
            this.mainDelegate.onPageSaveState(bundle);
            return;
        }
        // First launch: no theme is set, and all work waits on the agreement dialog's result.
        super.onCreate(bundle);

        if (finishIfNotRootLauncher()) {
            return;
        }
        // Final aliases let the lambda capture this activity and the dialog that it passes back
        // into handleAgreementResult.
        final MainActivity mainActivity = this;
        AppAgreementDialog appAgreementDialog = new AppAgreementDialog();
        final AppAgreementDialog appAgreementDialog2 = appAgreementDialog;
        appAgreementDialog.setListener(agreeResult -> mainActivity.handleAgreementResult(appAgreementDialog2, mainActivity, agreeResult));
        appAgreementDialog.show(getSupportFragmentManager(), "AppAgreementDialog");
        // is_first_install is "1" on this path and "0" on the direct one, so the start monitor can
        // tell the two apart.
        AppStartMonitor.getInstance().putExtra("is_first_install", "1");
    }

    @Override
    public void onDestroy() {
        if (EfixPatchProxy.proxyNoArg(this, 20).isPatched) {
            return;
        }
        super.onDestroy();
        this.mainDelegate.onPageResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (EfixPatchProxy.proxyOneArg(intent, this, 18).isPatched) {
            return;
        }
        // The base class handles the intent first, then the delegate gets the new one.
        super.onNewIntent(intent);
        Logger.i("MainActivity", "onNewIntent:" + getIntent());
        this.mainDelegate.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        if (EfixPatchProxy.proxyNoArg(this, 33).isPatched) {
            return;
        }
        super.onPause();
    }

    @Override
    public void onReceive(JsonMessage jsonMessage) {
        if (EfixPatchProxy.proxyOneArg(jsonMessage, this, 32).isPatched) {
            return;
        }
        // Base handling runs before the delegate sees the message.
        super.onReceive(jsonMessage);
        this.mainDelegate.onMessage(jsonMessage);
    }

    @Override
    public void onResume() {
        if (EfixPatchProxy.proxyNoArg(this, 42).isPatched) {
            return;
        }
        // The delegate is told only after the base resume completes.
        super.onResume();
        this.mainDelegate.onPageShow();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        if (EfixPatchProxy.proxyOneArg(bundle, this, 43).isPatched) {
            return;
        }
        super.onSaveInstanceState(bundle);
        this.mainDelegate.onPageCreate(bundle);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (EfixPatchProxy.proxyOneArg(hasFocus ? (byte) 1 : (byte) 0, this, 34).isPatched) {
            return;
        }
        super.onWindowFocusChanged(hasFocus);
    }
}
