/*
 * Base fragment that turns lifecycle callbacks into one visibility state, reports page enter, back
 * and leave events, and asks a routed popup service for dialog config when the page resumes.
 * onResume runs cutToBackground and onPause runs markHidden, onHiddenChanged runs
 * applyHiddenState, and all three reach updateVisibility, which acts at once or after startup
 * idle. visible, showCount and enterTime are shared across those calls, and getHeaders supplies a
 * cached page_id to every tracking call. A foreground-change message from MessageCenter2 can set
 * backgroundPending so the next resume skips the popup request. Subclasses provide
 * createContentView and may opt into polled dialogs, idle deferral or page-time reporting.
 */
package com.valdanor.station.base.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvetor.android.common.interfaces.NamedItem;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.startup.StartupStageListener;
import com.valdanor.router.Router;
import com.valdanor.station.apm.monitor.ApmPageUtils;
import com.valdanor.station.apm.page_time.PageTimeRecorderManager;
import com.valdanor.station.base.DialogConfigLoader;
import com.valdanor.station.base.poll_dialog.PollDialogHost;
import com.valdanor.station.base.poll_dialog.PollUnifiedDialogDelegate;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.biz.common.PageTracker;
import com.valdanor.station.startup.StartupIdleHelper;
import com.valdanor.station.uikit.widgets.floating.FloatingHost;
import com.valdanor.station.uikit.widgets.floating.FloatingManager;
import com.valdanor.station.uikit.widgets.progress2.ProgressDialogController;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * fragment的基类，处理页面曝光埋点、消息注册、提示以及轮询弹窗
 */
public abstract class PDDStationFragment extends Fragment implements NamedItem, PollDialogHost, FloatingHost {
    private static final String TAG = "PDDStationFragment";
    /**
     * Set by onCreateView from createContentView; showTip anchors its prompt to it, so calls
     * before view creation pass null to the controller.
     */
    protected View contentView;
    /**
     * Last value applied by updateVisibility; compared with the new value so enter and leave
     * events fire only on a change.
     */
    protected boolean visible;

    //停留时长计算
    protected String pageId;
    /**
     * Local time taken when a counted show happens; sent as enter_time with the next leave event.
     */
    protected long enterTime = 0l;

    /**
     * Accumulated message names, guarded by their own monitor in registerMessages and
     * re-registered in full on each call.
     */
    protected List<String> messageTypes = new ArrayList<>();

    /**
     * Tracking parameters: page_sn is written in onCreateView and page_id is added lazily by
     * getHeaders.
     */
    protected Map<String, String> pageParams = new HashMap<>();

    /**
     * Counts shows that passed the hidden and added checks; 0 selects the enter event, any later
     * value selects back.
     */
    protected int showCount = 0;
    /**
     * One receiver instance is kept so the same reference is registered and later passed to
     * unregisterAll.
     */
    protected MessageReceiver messageListener = this::onReceive;

    /**
     * Obtained on the first resume that requests dialogs and reused afterward.
     */
    @Nullable
    private DialogConfigLoader popupService;

    /**
     * 应用切到后台且页面未隐藏时置为true，下次onResume时跳过弹窗请求并复位
     */
    private boolean backgroundPending = false;

    //loading处理。
    private ProgressDialogController loadingHelper = new ProgressDialogController();

    /**
     * 获取页面sn
     */
    public String getDefaultPageSn() {
        return "-1";
    }

    /**
     * Builds page_id once: with page_sn "-1" from the default getDefaultPageSn, page_id becomes
     * "-1" followed by a generated track id. Once page_id is in the map this branch is skipped, so
     * later events carry the same id. If neither page_sn nor page_name is present and pageId is
     * empty, nothing is stored and the next call tries again.
     */
    public Map<String, String> getHeaders() {
        if (!pageParams.containsKey("page_id")) {
            String sn = NullSafeOps.safeMapGet(pageParams, "page_sn");
            String pageName = NullSafeOps.safeMapGet(pageParams, "page_name");
            if (!TextUtils.isEmpty(sn)) {
                pageId = sn + com.melvetor.android.common.stat.EventTracker.generateTrackId();
            } else if (!TextUtils.isEmpty(pageName)) {
                pageId = pageName + com.melvetor.android.common.stat.EventTracker.generateTrackId();
            }

            if (!TextUtils.isEmpty(pageId)) {
                NullSafeOps.safeMapPut(pageParams, "page_id", pageId);
            }
        }
        return pageParams;
    }

    @Override
    public @Nullable
    Map<String, String> getPageParams() {
        // Serves PollDialogHost with the same map used for page events, so poll tracking shares
        // the page_id.
        return getHeaders();
    }

    /**
     * 页面回到前台时更新可见状态，并请求弹窗配置
     */
    public void cutToBackground() {
        // Hidden fragments skip everything here, including the reset of backgroundPending.
        if (!isHidden()) {
            updateVisibility(true);
            //自动弹窗
            PLog.i(TAG, "cutToBackground: " + backgroundPending);
            // backgroundPending means the app went to background while this page was shown; this
            // resume only clears it and requests no dialog config.
            if (!backgroundPending) {
                // With idle deferral, the suppression and activity checks run when the idle
                // callback fires, not at resume time.
                if (deferVisibilityOnIdle()) {
                    StartupIdleHelper.runOnIdle(new StartupStageListener() {
                        @Override
                        public void onComplete(boolean isIdle) {
                            Logger.i(TAG, "onStartupIdle visibilityChangeOnResume: " + isIdle);
                            if (!isSuppressed() && getActivity() != null) {
                                // setData runs only when the service is first obtained; later
                                // resumes reuse it and call only requestDialogConfig.
                                if (popupService == null) {
                                    popupService = Router.build("ms_query_popup").getModuleService(DialogConfigLoader.class);
                                    popupService.setData(PDDStationFragment.this, getActivity(), getFragmentManager(), getHeaders(), true);
                                }
                                popupService.requestDialogConfig(getDefaultPageSn());
                            }
                        }
                    });
                } else if (!isSuppressed() && getActivity() != null) {
                    // Same lazy setup as the idle branch, run immediately.
                    if (popupService == null) {
                        popupService = Router.build("ms_query_popup").getModuleService(DialogConfigLoader.class);
                        popupService.setData(PDDStationFragment.this, getActivity(), getFragmentManager(), getHeaders(), true);
                    }
                    popupService.requestDialogConfig(getDefaultPageSn());
                }
            } else {
                backgroundPending = false;
            }
        }
    }

    /**
     * 标记当前页面转入后台，被盖住的状态
     */
    public void markHidden() {
        // A fragment that is already hidden got its leave through onHiddenChanged, so pause does
        // nothing for it.
        if (!isHidden()) {
            updateVisibility(false);
        }
    }

    public void applyHiddenState(boolean hidden) {
        // Maps the hidden flag straight to visibility, without the backgroundPending or popup
        // steps that resume runs.
        updateVisibility(!hidden);
    }

    /**
     * Subclasses return true to route visibility work and popup requests through
     * StartupIdleHelper.runOnIdle.
     */
    public boolean deferVisibilityOnIdle() {
        return false;
    }

    /**
     * Returns the visibility tracked by this fragment.
     */
    public boolean isVisible2() {
        return visible;
    }

    public void goBack() {
        // Does nothing when not attached, so a late call cannot reach an activity.
        if (!isAdded()) {
            return;
        }
        Activity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    /**
     * 一个静默toast提示
     *
     * @param content 提示内容
     */
    public void showSimpleTip(String content, String... args) {
        showTip(content, false, args);
    }

    /**
     * 自定义类型的，静默提示信息。
     *
     * @param content 提示信息
     * @param style   类型如：ProgressStyle
     */
    public void showColorTip(String content, @Nullable ProgressStyle style) {
        // A null style falls back to TRANSPARENT, whose label is passed on as the theme argument.
        if (style == null) {
            style = ProgressStyle.TRANSPARENT;
        }
        showSimpleTip(content, style.label);
    }

    /**
     * 提示用户，可以是有阻塞弹窗（需要单独隐藏），或者是一个静默的浮动提示文字。
     *
     * @param content  提示内容
     * @param loading  是否是阻塞提示
     */
    public void showTip(String content, boolean loading, String... theme) {
        loadingHelper.show(contentView, content, loading, theme);
    }

    /**
     * 隐藏当前提示
     */
    public void hideTip() {
        loadingHelper.dismiss();
    }

    /**
     * 用于注册接收消息，消息会自动在onDestroy中解注册
     */
    public void registerMessages(List<String> messages) {
        // Null or empty lists return before taking the lock, so no registration call is made.
        if (messages == null || NullSafeOps.safeListSize(messages) == 0) {
            return;
        }

        synchronized (messageTypes) {
            for (String msg : messages) {
                // Duplicates are dropped, but the whole accumulated list is registered again each
                // time, not just the new names.
                if (!messageTypes.contains(msg)) {
                    messageTypes.add(msg);
                }
            }
            MessageCenter2.getInstance().registerReceivers(messageListener, messageTypes);
        }
    }

    /**
     * 当前fragment是否禁用全局弹窗
     */
    public boolean isSuppressed() {
        return false;
    }

    public void unregisterMessages() {
        // Drops every message this receiver was registered for, matching the list built by
        // registerMessages.
        MessageCenter2.getInstance().unregisterAll(messageListener);
    }

    public abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Subclasses return true, together with the APM switch, to report create, display and destroy
     * timings.
     */
    public boolean enablePageTime() {
        return false;
    }

    /**
     * Together with AppInfo.isPda, gates registration as a polled-dialog host on each visibility
     * change.
     */
    public boolean isPollEnabled() {
        return false;
    }

    public void updateVisibility(boolean show) {
        // show is captured by the idle callback, so a deferred call applies the call-time value
        // against the state at callback time.
        Logger.i(TAG, this + " onBecomeVisible： " + show);
        if (deferVisibilityOnIdle()) {
            StartupIdleHelper.runOnIdle(new StartupStageListener() {
                @Override
                public void onComplete(boolean isIdle) {
                    Logger.i(TAG, "onStartupIdle onBecomeVisible: " + isIdle);
                    // Becoming visible: enter or back fires only if the fragment is not hidden and
                    // is added, yet visible is set to true either way.
                    if (show && !visible) {
                        if (!isHidden() && isAdded()) {
                            enterTime = TimeStamp.getRealLocalTimeV2();
                            // Post-increment: showCount 0 reports enter and becomes 1; the next
                            // counted show sees 1 and reports back.
                            if (showCount++ == 0) {
                                PageTracker.trackPageEnter(getHeaders(), null);
                            } else {
                                PageTracker.trackPageEvent(getHeaders(), null, "back");
                            }
                        }
                    } else if (!show && visible) {
                        // The leave event carries the enter time from the last counted show.
                        HashMap<String, String> map = new HashMap<>();
                        NullSafeOps.safeHashMapPut(map, "enter_time", String.valueOf(enterTime));
                        PageTracker.trackPageEvent(getHeaders(), map, "leave");
                    }
                    visible = show;

                    // The floating widget is refreshed only on show and only when a super search
                    // entry exists; hiding leaves it as is.
                    if (show && FloatingManager.getInstance().hasSuperSearch()) {
                        if (isFloatingEnabled()) {
                            FloatingManager.getInstance().showFloating();
                        } else {
                            FloatingManager.getInstance().hideFloating();
                        }
                    }
                    // Runs on both show and hide so the poll delegate's host list follows
                    // visibility.
                    updatePollRegistration(show);
                }
            });
        } else {
            // Immediate path; same steps as the deferred callback above.
            if (show && !visible) {
                if (!isHidden() && isAdded()) {
                    enterTime = TimeStamp.getRealLocalTimeV2();
                    if (showCount++ == 0) {
                        PageTracker.trackPageEnter(getHeaders(), null);
                    } else {
                        PageTracker.trackPageEvent(getHeaders(), null, "back");
                    }
                }
            } else if (!show && visible) {
                HashMap<String, String> map = new HashMap<>();
                NullSafeOps.safeHashMapPut(map, "enter_time", String.valueOf(enterTime));
                PageTracker.trackPageEvent(getHeaders(), map, "leave");
            }
            visible = show;

            if (show && FloatingManager.getInstance().hasSuperSearch()) {
                if (isFloatingEnabled()) {
                    FloatingManager.getInstance().showFloating();
                } else {
                    FloatingManager.getInstance().hideFloating();
                }
            }
            updatePollRegistration(show);
        }
    }

    private void updatePollRegistration(boolean show) {
        // Show registers this page and starts polling; hide only unregisters, leaving the shared
        // poll loop running for other hosts.
        if (isPollEnabled() && AppInfo.isPda()) {
            if (show) {
                PollUnifiedDialogDelegate.getInstance().registerHost(this);
                PollUnifiedDialogDelegate.getInstance().startPolling();
            } else {
                PollUnifiedDialogDelegate.getInstance().unregisterHost(this);
            }
        }
    }

    public void onReceive(JsonMessage jsonMessage) {
        // Only APP_FOREGROUND_CHANGED is acted on; other registered names fall through to default.
        switch (jsonMessage.name) {
            case "APP_FOREGROUND_CHANGED":
                // 应用切到后台且页面可见时，标记为待处理
                if (!UnboxGuard.safeUnbox(ConsumerUtil.Optional.of(jsonMessage.data)
                        .map(data -> data.optBoolean("state"))
                        .map(state -> UnboxGuard.safeUnbox(state))
                        .get()) && !isHidden()) {
                    // A state of false while the page is not hidden marks the next resume to skip
                    // the popup request; true changes nothing.
                    backgroundPending = true;
                }
                return;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every instance listens for foreground changes from creation; onDestroy removes the
        // registration.
        List<String> actions = new ArrayList<>();
        actions.add("APP_FOREGROUND_CHANGED");
        registerMessages(actions);
        if (ApmPageUtils.isApmReportEnabled() && enablePageTime()) {
            PageTimeRecorderManager.getRecorder(this).reportOnCreate();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        markHidden();
    }

    @Override
    public void onResume() {
        super.onResume();
        cutToBackground();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        applyHiddenState(hidden);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Messages keep arriving through pause and stop; receipt ends only here.
        unregisterMessages();

        if (ApmPageUtils.isApmReportEnabled() && enablePageTime()) {
            PageTimeRecorderManager.getRecorder(this).reportPage();
            PageTimeRecorderManager.getInstance().removeFragmentRecord(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // page_sn is set before createContentView so getHeaders during view creation sees it;
        // page_id, once built, is not rebuilt when page_sn is rewritten.
        NullSafeOps.safeMapPut(pageParams, "page_sn", getDefaultPageSn());
        contentView = createContentView(inflater, container, savedInstanceState);
        if (ApmPageUtils.isApmReportEnabled() && enablePageTime()) {
            // The display check is anchored to the view just created.
            PageTimeRecorderManager.getRecorder(this).scheduleDisplayCheck(contentView);
        }
        return contentView;
    }

    /**
     * 获取fragment 的友好命名，供日志使用
     */
    @Override
    public String getName() {
        return "";
    }

    @Override
    public String getPageSn() {
        return getDefaultPageSn();
    }

    @Override
    public boolean isPageVisible() {
        // Poll visibility uses only the hidden flag, not the visible field.
        return !isHidden();
    }

    @Override
    public boolean isFloatingEnabled() {
        // Floating is enabled only for a logged-in user whose user type equals 1; others get
        // hideFloating in updateVisibility.
        return AppSession.getInstance().getUserInfo().isLogin() && AppSession.getInstance().getUserInfo().getUserType() == 1;
    }
}
