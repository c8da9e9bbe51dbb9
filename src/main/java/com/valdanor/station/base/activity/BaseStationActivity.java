/*
 * Base activity that gives subclasses a shared lifecycle. onCreate picks a theme, registers a
 * receiver for risk challenge messages and, unless loading is lazy, runs loadContentView. That
 * method sets up the layout, window and status bar, then calls the subclass hooks handleIntent,
 * initViews and beforeContentLoad in that order. Page enter, back and leave events are tracked
 * from onStart and onStop with the map from getPageParams. A class-wide foreground flag is set in
 * onStart and cleared by a background task after onStop, with an app_foreground_changed broadcast
 * each time. Work gated by isDeferredLoad waits for startup idle, and a static flag lets only one
 * risk verification dialog show at a time.
 */
package com.valdanor.station.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.melvetor.android.common.interfaces.NamedItem;
import com.melvetor.android.common.util.BarUtils;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.AppUtils;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.util.KeyboardUtil;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.power_api.service.IPowerMonitorService;
import com.valdanor.pinduoduo.power_api.service.MonitorTarget;
import com.valdanor.pinduoduo.power_api.service.config.MonitorParams;
import com.valdanor.pinduoduo.startup.StartupStageListener;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ColorUtil;
import com.valdanor.pinduoduo.util.OrientationUtils;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.apm.monitor.ApmPageUtils;
import com.valdanor.station.apm.page_time.PageTimeRecorderManager;
import com.valdanor.station.base.CheckAccountByImageDialog;
import com.valdanor.station.base.CheckAccountByTelDialog;
import com.valdanor.station.base.DialogConfigLoader;
import com.valdanor.station.base.ImageVerifyConfig;
import com.valdanor.station.functional.Predicate;
import com.valdanor.station.biz.common.PageTracker;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.startup.StartupIdleHelper;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.uikit.util.UiThreadHelper;
import com.valdanor.station.uikit.widgets.floating.FloatingHost;
import com.valdanor.station.uikit.widgets.floating.FloatingManager;
import com.valdanor.station.uikit.widgets.progress2.ProgressDialogController;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;
import com.valdanor.station.util.PageStackManager;
import com.valdanor.station.util.StationBaseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public abstract class BaseStationActivity extends AppCompatActivity implements NamedItem, ImageVerifyConfig, FloatingHost {
    /**
     * Counts onStart calls: the first start is tracked as a page enter, every later start as a
     * back event.
     */
    protected int startCount;
    /**
     * Loading mask controller shared by the showMessage methods and hideMask, so a hideMask call
     * dismisses whichever mask was shown last.
     */
    private ProgressDialogController toastManager;
    /**
     * Tracking parameters: seeded with page_sn in onCreate, with page_id added on the first
     * getPageParams call that can derive one.
     */
    protected Map<String, String> pageParams;
    protected String pageId;
    /**
     * Shared by every instance and only written while holding the BaseStationActivity class lock.
     */
    public static boolean isAppForeground = false;
    /**
     * Static guard set when a risk dialog is about to show, and cleared on its dismissal or on any
     * path where no dialog ends up shown.
     */
    private static AtomicBoolean dialogShowing = new AtomicBoolean();
    /**
     * One receiver reference for the activity's lifetime, so registering and unregistering use the
     * same object and unregisterAll in onDestroy can remove every registration.
     */
    protected MessageReceiver messageReceiver;
    /**
     * Names added through subscribeMessages; access is guarded by synchronizing on this list
     * itself.
     */
    protected List<String> subscribedMessages;
    /**
     * Set on each onStart and reported as enter_time in the leave event; it stays 0 until the
     * first start.
     */
    protected long enterTime;
    private DialogConfigLoader popupService;
    private IPowerMonitorService powerMonitorService;
    /**
     * Whether startPowerMonitor found this page eligible; stopPowerMonitor does nothing unless it
     * is true.
     */
    private boolean powerMonitorStarted;

    public BaseStationActivity() {
        subscribedMessages = new ArrayList<>();
        pageParams = new HashMap<>();
        startCount = 0;
        enterTime = 0L;
        // Binding the receiver in the constructor means it exists before onCreate registers it.
        messageReceiver = this::onReceive;
        toastManager = new ProgressDialogController();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.i("Station.BaseStationActivity", "onCreate " + getClass().getName());
        // The default getPageSn yields "-1", so a subclass that does not override it stores "-1"
        // here.
        NullSafeOps.safeMapPut(pageParams, "page_sn", getPageSn());
        // The theme has to be applied before super.onCreate and before any layout is inflated, or
        // the views pick up the wrong styles.
        if (AppInfo.isPda()) {
            setTheme(R.style.PDA_Style);
        } else {
            setTheme(R.style.Phone_Style);
        }
        getWindow().setSoftInputMode(32);

        try {
            // 提前初始化 DecorView
            getWindow().getDecorView();
        } catch (Exception e) {
            Logger.e("Station.BaseStationActivity", e);
        }

        // For translucent activities the orientation is changed before super.onCreate, but only
        // when the helper reports it is needed and the switch, which defaults to true, is on.
        if (AbTest.isTrue("ab_station_translucent_fix_32600", true)
                && OrientationUtils.needsOrientationFix()
                && OrientationUtils.isActivityTranslucent(this)) {
            OrientationUtils.changeOrientation(this);
        }

        super.onCreate(savedInstanceState);
        // Registered after super.onCreate; onDestroy removes it through unregisterAll.
        MessageCenter2.getInstance().registerReceiver(messageReceiver, "RISK_CHALLENGE_MESSAGE");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // A subclass returning true from isLazyContentLoad must call loadContentView itself.
        // Exceptions thrown here are only logged, so onCreate still completes.
        if (!isLazyContentLoad()) {
            try {
                loadContentView();
            } catch (Exception e) {
                Logger.i("Station.BaseStationActivity", "loadContentView onCreate: " + NullSafeOps.safeExceptionMessage(e));
            }
        }
    }

    public boolean isLazyContentLoad() {
        return false;
    }

    /**
     * Runs only when the power monitor switch is on and the page is eligible. The service is
     * fetched from the router once and cached, and monitoring is keyed by the simple class name,
     * the same key stopPowerMonitor passes.
     */
    private void startPowerMonitor() {
        if (AbUtils.isPowerMonitor()) {
            powerMonitorStarted = StationBaseUtils.isPowerMonitorActivity(this);
            if (!powerMonitorStarted) {
                return;
            }
            if (powerMonitorService == null) {
                powerMonitorService = Router.build("power_monitor_service").getGlobalService(IPowerMonitorService.class);
            }
            MonitorParams params = new MonitorParams();
            params.setNeedTimerColl(false);
            // 页面层级的功耗监控
            boolean result = powerMonitorService.startMonitor(MonitorTarget.PAGE, getClass().getSimpleName(), params);
            Logger.i("Station.BaseStationActivity", "startPowerMonitor: " + result);
        }
    }

    private void stopPowerMonitor() {
        if (AbUtils.isPowerMonitor() && powerMonitorStarted) {
            boolean result = false;
            if (powerMonitorService != null) {
                result = powerMonitorService.stopMonitor(MonitorTarget.PAGE, getClass().getSimpleName());
            }
            Logger.i("Station.BaseStationActivity", "stopPowerMonitor: " + result);
        }
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // When loading is deferred, the floating window visibility is applied only once startup
        // reaches idle or times out.
        if (isDeferredLoad()) {
            StartupIdleHelper.runOnIdle(new StartupStageListener() {
                @Override
                public void onComplete(boolean isTimeOut) {
                    Logger.i("Station.BaseStationActivity", "onStartupIdle onAttachedToWindow: " + isTimeOut);
                    FloatingManager.getInstance().updateVisibility(BaseStationActivity.this, isFloatingEnabled());
                }
            });
        } else {
            FloatingManager.getInstance().updateVisibility(this, isFloatingEnabled());
        }
    }

    @Override
    public void onStart() {
        Logger.i("Station.BaseStationActivity", "onStart " + getClass().getName());
        super.onStart();
        dispatchAppForeground();
        // Recorded before tracking runs, so even a deferred leave event gets this start's time.
        enterTime = TimeStamp.getRealLocalTimeV2();
        if (isDeferredLoad()) {
            StartupIdleHelper.runOnIdle(new StartupStageListener() {
                @Override
                public void onComplete(boolean isTimeOut) {
                    Logger.i("Station.BaseStationActivity", "onStartupIdle onStart: " + isTimeOut);
                    // Post-increment: on the first start startCount is 0, so an enter event is
                    // sent and the count becomes 1. Every later start sees 1 or more and sends a
                    // back event.
                    if (startCount++ == 0) {
                        PageTracker.trackPageEnter(getPageParams(), null);
                    } else {
                        PageTracker.trackPageEvent(getPageParams(), null, "back");
                    }
                    FloatingManager.getInstance().updateVisibility(BaseStationActivity.this, isFloatingEnabled());
                }
            });
        } else {
            if (startCount++ == 0) {
                PageTracker.trackPageEnter(getPageParams(), null);
            } else {
                PageTracker.trackPageEvent(getPageParams(), null, "back");
            }
            FloatingManager.getInstance().updateVisibility(this, isFloatingEnabled());
        }
    }

    /**
     * Runs dispatchAppBackground on an IO thread rather than deciding from onStop alone.
     */
    private void scheduleAppBackground() {
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "BaseStationActivity#appBackground", this::dispatchAppBackground);
    }

    /**
     * Broadcasts only on the false to true transition, so starting further activities while
     * already in the foreground sends nothing. The class lock keeps this from interleaving with
     * the background task.
     */
    private void dispatchAppForeground() {
        synchronized (BaseStationActivity.class) {
            if (!isAppForeground) {
                isAppForeground = true;
                PLog.i("Station.BaseStationActivity", "应用切换到前台了\t" + this.getClass().getSimpleName() + "\t" + NullSafeOps.safeObjectHashCode(this));

                JsonMessage msg = new JsonMessage("app_foreground_changed");
                msg.put("state", isAppForeground);
                MessageCenter2.getInstance().sendMessageOptionally(msg, true);
            }
        }
    }

    /**
     * Both dismissal callbacks release the guard so the next risk message can show a dialog.
     */
    private static void onTelCheckDismissed(Object obj) {
        dialogShowing.compareAndSet(true, false);
    }

    private static void onImageCheckDismissed(Object obj) {
        dialogShowing.compareAndSet(true, false);
    }

    private void dispatchAppBackground() {
        synchronized (BaseStationActivity.class) {
            // The check is repeated here because moving to another activity in the app runs its
            // onStart. In that case the app still reads as foreground and no background change is
            // reported.
            if (!AppUtils.isForeground(this)) {
                PLog.i("Station.BaseStationActivity", "应用切换到后台了\t" + this.getClass().getSimpleName() + "\t" + NullSafeOps.safeObjectHashCode(this));
                isAppForeground = false;
                JsonMessage msg = new JsonMessage("app_foreground_changed");
                msg.put("state", isAppForeground);
                MessageCenter2.getInstance().sendMessageOptionally(msg, true);
                // Posted to the UI thread because this method runs on the IO thread.
                UiThreadHelper.post(BaseStationActivity::hideFloatingWindow);
            }
        }
    }

    private static void hideFloatingWindow() {
        FloatingManager.getInstance().onEnterBackground();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.i("Station.BaseStationActivity", "onSaveInstanceState " + getClass().getName());
    }

    @Override
    public void onResume() {
        Logger.i("Station.BaseStationActivity", "onResume " + getClass().getName());
        super.onResume();
    }

    @Override
    public void onPause() {
        Logger.i("Station.BaseStationActivity", "onPause " + getClass().getName());
        super.onPause();
    }

    @Override
    public void onStop() {
        Logger.i("Station.BaseStationActivity", "onStop " + getClass().getName());
        super.onStop();
        scheduleAppBackground();

        // The leave event carries the enterTime from the matching onStart, for example "0" if
        // onStart never ran.
        HashMap<String, String> props = new HashMap<>();
        NullSafeOps.safeHashMapPut(props, "enter_time", String.valueOf(enterTime));
        // 退出当前Activity
        PageTracker.trackPageEvent(getPageParams(), props, "leave");
    }

    @Override
    public void onDestroy() {
        Logger.i("Station.BaseStationActivity", "onDestroy " + getClass().getName());
        // Removes every registration of this receiver, including the risk challenge message and
        // all subscribed names, before the activity is torn down.
        unregisterMessageReceiver();
        stopPowerMonitor();
        super.onDestroy();
    }

    /**
     * Every message registered for this receiver arrives here, but only RISK_CHALLENGE_MESSAGE is
     * handled; a subclass can override this to handle its subscribed names.
     */
    public void onReceive(JsonMessage message) {
        if (NullSafeOps.safeStringEquals(message.name, "RISK_CHALLENGE_MESSAGE")) {
            handleRiskChallenge(message.data);
        }
    }

    /**
     * "-1" is the no-page marker: showPopupDialog returns early when it sees it.
     */
    public String getPageSn() {
        return "-1";
    }

    public boolean isDeferredLoad() {
        return false;
    }

    public void beforeContentLoad() {
    }

    public Map<String, String> getPageParams() {
        // page_id is built once from page_sn, or from page_name if page_sn is empty, followed by a
        // newly generated track id. For example, page_sn "123" gives "123" followed by that id. If
        // both are empty, nothing is stored and the next call tries again.
        if (!pageParams.containsKey("page_id")) {
            String pageSn = NullSafeOps.safeMapGet(pageParams, "page_sn");
            String pageName = NullSafeOps.safeMapGet(pageParams, "page_name");
            if (!TextUtils.isEmpty(pageSn)) {
                pageId = pageSn + com.melvetor.android.common.stat.EventTracker.generateTrackId();
            } else if (!TextUtils.isEmpty(pageName)) {
                pageId = pageName + com.melvetor.android.common.stat.EventTracker.generateTrackId();
            }
            if (!TextUtils.isEmpty(pageId)) {
                NullSafeOps.safeMapPut(pageParams, "page_id", pageId);
            }
        }
        return pageParams;
    }

    public int getStatusBarColor() {
        // The literal always parses, so the default is an opaque white status bar.
        return ColorUtil.parseColorOrDefault("#FFFFFF", 0xFFFFFFFF);
    }

    public void applyStatusBarColor(int color) {
        Window window = getWindow();
        // Clearing the translucent flag and asking the window to draw system bar backgrounds are
        // both needed for setStatusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        // 修改icon颜色模式
        window.getDecorView().setSystemUiVisibility(getSystemUiFlags() | View.SYSTEM_UI_FLAG_VISIBLE);
    }

    public int getSystemUiFlags() {
        return View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
    }

    public boolean enablePageTime() {
        return false;
    }

    public Fragment getPageFragment() {
        return null;
    }

    public void loadContentView() {
        // The layout is set only for a positive id, so a subclass returning 0 must supply its own
        // content. fitSystemWindows reads the content's first child, so it has to run after
        // setContentView.
        int layoutId = getLayoutId();
        if (layoutId > 0) {
            setContentView(layoutId);
        }
        setupScanFlags();
        fitSystemWindows();
        applyStatusBarColor(getStatusBarColor());
        handleIntent(getIntent());
        initViews();
        beforeContentLoad();
        // The popup request, power monitor and APM post-create record run either immediately or
        // after startup idle, in the same order on both paths.
        if(isDeferredLoad()){
            StartupIdleHelper.runOnIdle(new StartupStageListener() {
                @Override
                public void onComplete(boolean isTimeOut) {
                    Logger.i("Station.BaseStationActivity", "onStartupIdle onCreate: " + isTimeOut);
                    showPopupDialog();
                    startPowerMonitor();
                    if (ApmPageUtils.isApmReportEnabled()) {
                        PageTimeRecorderManager.getInstance().recordActivityPostCreate(BaseStationActivity.this);
                    }
                }
            });
        }else {
            showPopupDialog();
            startPowerMonitor();
            if (ApmPageUtils.isApmReportEnabled()) {
                PageTimeRecorderManager.getInstance().recordActivityPostCreate(BaseStationActivity.this);
            }
        }
    }

    public abstract int getLayoutId();

    public void setTranslucentStatusBar() {
        BarUtils.setTransparentStatusBar(getWindow());
    }

    public void showPopupDialog() {
        // Pages without a page_sn get no popup. Because popupService stays non-null once set, the
        // config is requested at most once per activity.
        if (TextUtils.equals("-1", getPageSn())) return;

        if (popupService == null) {
            popupService = Router.build("ms_query_popup").getModuleService(DialogConfigLoader.class);
            popupService.setData(null, this, getSupportFragmentManager(), getPageParams(), false);
            popupService.requestDialogConfig(getPageSn());
        }
    }

    public abstract void initViews();

    public void handleIntent(Intent intent) {
    }

    public void fitSystemWindows() {
        // Turns off fitsSystemWindows on the root content view and requests insets again. With no
        // content view set, the child is null and nothing changes.
        ViewGroup container = (ViewGroup) this.getWindow().findViewById(android.R.id.content);
        View v = container.getChildAt(0);
        if (v != null) {
            ViewCompat.setFitsSystemWindows(v, false);
            ViewCompat.requestApplyInsets(v);
        }
    }

    public void setLightStatusBar(boolean darkIcon) {
        // Needs API 23 or later. Only the light status bar bit is toggled: true adds it for dark
        // icons, false clears it, and all other flags keep their values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = getWindow().getDecorView();
            int ui = decor.getSystemUiVisibility();
            if (darkIcon) {
                ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                ui &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(ui);
        }
    }

    public int getContentHeight() {
        // Full screen height minus the status bar; for example 2340 minus 80 gives 2260 pixels.
        int result = ScreenUtil.getFullScreenHeight(this);
        int statusBarHeight = ScreenUtil.getStatusBarHeight(this);
        result = result - statusBarHeight;
        return result;
    }

    public void setupScanFlags() {
        // A router predicate decides whether this activity is a scan page; scan pages keep the
        // screen on while they are visible.
        Predicate<Object> mService = Router.build("ms_get_ocr_result").getModuleService(Predicate.class);
        boolean isScanPage = mService.apply(this);
        PLog.i("Station.BaseStationActivity", "isScanPage =%s,pageName=%s", isScanPage, getClass().getName());
        if (isScanPage) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * 带资源文件的 loading 调用入口
     */
    public void showMessageWithStyle(String msg, ProgressStyle progressStyle) {
        // A null style falls back to TRANSPARENT; the style's label is what gets passed on as the
        // style string.
        if (progressStyle == null) {
            progressStyle = ProgressStyle.TRANSPARENT;
        }
        showMessage(msg, progressStyle.label);
    }

    /**
     * 调用入口
     */
    public void showMessage(String text, String... styles) {
        showMessageWithFlag(text, false, styles);
    }

    public void showMessageWithFlag(String text, boolean cancelable, String... styles) {
        // The mask is attached to the content view, and cancelable is passed through unchanged.
        toastManager.show(findViewById(android.R.id.content), text, cancelable, styles);
    }

    public void hideMask() {
        toastManager.dismiss();
    }

    public void hideKeyboard(Context context, View view) {
        KeyboardUtil.hideKeyboard(context, view);
    }

    public void showKeyboard(Context context, View view) {
        KeyboardUtil.showKeyboard(context, view);
    }

    /**
     * 主动注册消息.
     *
     * @param messages 消息名称列表
     */
    public void subscribeMessages(List<String> messages) {
        // Duplicate names are skipped, but the whole accumulated list is registered again on each
        // call, so earlier names are registered again with the same receiver.
        if (messages == null || NullSafeOps.safeListSize(messages) == 0) {
            return;
        }
        synchronized (subscribedMessages) {
            Iterator iterator = NullSafeOps.safeIterator(messages);
            while (iterator.hasNext()) {
                String msg = (String) iterator.next();
                if (!subscribedMessages.contains(msg)) {
                    subscribedMessages.add(msg);
                }
            }
            MessageCenter2.getInstance().registerReceivers(messageReceiver, subscribedMessages);
        }
    }

    /**
     * 主动取消注册消息.
     *
     * @param messages 消息名称列表
     */
    public void unsubscribeMessages(List<String> messages) {
        // Only names previously added through subscribeMessages are unregistered.
        // RISK_CHALLENGE_MESSAGE, registered in onCreate, is not in the list and so is never
        // removed here.
        if (messages == null || NullSafeOps.safeListSize(messages) == 0) {
            return;
        }
        synchronized (subscribedMessages) {
            Iterator iterator = NullSafeOps.safeIterator(messages);
            while (iterator.hasNext()) {
                String msg = (String) iterator.next();
                if (subscribedMessages.contains(msg)) {
                    MessageCenter2.getInstance().unregisterReceiver(messageReceiver, msg);
                    subscribedMessages.remove(msg);
                }
            }
        }
    }

    public void unregisterMessageReceiver() {
        MessageCenter2.getInstance().unregisterAll(messageReceiver);
    }


    @Override
    public String getName() {
        return "";
    }

    public void handleRiskChallenge(JSONObject msgObject) {
        // compareAndSet lets only one message through while a dialog is pending; messages arriving
        // meanwhile are dropped. The dialog goes to the top activity of the page stack, which need
        // not be this one.
        if (dialogShowing.compareAndSet(false, true)) {
            int errCode = msgObject.optInt("errorCode");
            Activity activity = PageStackManager.getInstance().getTopActivity();
            if (activity instanceof BaseStationActivity) {
                // Code 54001 stores verifyAuthToken for requests and opens the image check. Code
                // 40002003 opens the phone check with requestUrl and the user's mobile number. Any
                // other code, or a top activity that is not a BaseStationActivity, just releases
                // the guard.
                if (errCode == 54001) {
                    RequestUtil.verifyAuthToken = msgObject.optString("verifyAuthToken");
                    CheckAccountByImageDialog dialog = new CheckAccountByImageDialog();
                    // A destroyed or finishing activity gets no dialog, and the guard is released
                    // so a later message can try again.
                    if (activity.isDestroyed() || activity.isFinishing()) {
                        dialogShowing.compareAndSet(true, false);
                        return;
                    }
                    dialog.showDialog((AppCompatActivity) activity, result -> onImageCheckDismissed(result));
                } else if (errCode == 40002003) {
                    CheckAccountByTelDialog dialog = new CheckAccountByTelDialog();
                    String requestUrl = msgObject.optString("requestUrl");
                    dialog.updateVerifyType(requestUrl);
                    if (activity.isDestroyed() || activity.isFinishing()) {
                        dialogShowing.compareAndSet(true, false);
                        return;
                    }
                    dialog.showDialog(AppSession.getInstance().getUserInfo().getMobile(), (AppCompatActivity) activity, result -> {
                        onTelCheckDismissed(result);
                    });

                } else {
                    dialogShowing.compareAndSet(true, false);
                }
            } else {
                dialogShowing.compareAndSet(true, false);
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        Logger.i("Station.BaseStationActivity", "finish=%s", this);
    }

    @Override
    public boolean isFloatingEnabled() {
        // Floating windows are enabled only for a logged-in user whose floating mode equals 1.
        return AppSession.getInstance().getUserInfo().isLogin()
                && AppSession.getInstance().getUserInfo().getFloatingMode() == 1;
    }
}
