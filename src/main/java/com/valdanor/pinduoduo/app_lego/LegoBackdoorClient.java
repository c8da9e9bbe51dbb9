/*
 * Builds an on-screen debug tool for a Lego page: a draggable entry button and a full-screen
 * LegoBackDoorView panel that it toggles on the window's decor view. The button also carries an
 * FPS readout. create() builds the client for an activity and its page tracker. attachRootView()
 * then schedules injectEntryView on the main looper's idle queue when debugging is on or forced.
 * Clicking the button adds or removes the panel, and closing the panel through its own listener
 * also removes the button. The report methods fill reportParams, which the panel reads back
 * through getReportParams. destroy() detaches both views and stops the monitor.
 */
package com.valdanor.pinduoduo.app_lego;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.app_lego.utils.ActivityUtils;
import com.valdanor.pinduoduo.app_lego.v8.LegoV8ContainerFragment;
import com.valdanor.pinduoduo.app_lego.v8.preload.LegoPreloadInfo;
import com.valdanor.pinduoduo.app_lego.v8.preload.LegoPreloadTask;
import com.valdanor.pinduoduo.lego.debug.ILegoDebugService;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.utils.DisplayUtil;
import com.valdanor.pinduoduo.lego.view.LegoDataSource;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.common.appinfo.AppInfo;

import java.util.HashMap;
import java.util.Map;

public class LegoBackdoorClient {
    private static final String TAG = "LegoV8.bkdoor";
    protected String bundleName;
    protected String bundleUrl;
    protected String sourceId;
    protected String pageTag;
    protected Map<String, Object> reportParams;
    protected LegoPageTracker container;
    protected LegoDataSource legoView;
    /**
     * Clicking a view with this listener detaches only the panel from the decor view; the entry
     * button stays.
     */
    protected View.OnClickListener removeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            removeBackdoorView();
        }
    };
    /**
     * Set once at construction from the app's debug or silent flag. It decides both whether an FPS
     * monitor exists and whether the entry is injected.
     */
    private final boolean debugEnabled;
    private FrameLayout decorView;
    private Activity activity;
    private ViewGroup rootView;

    private LegoBackDoorView backdoorView;

    private View entryView;
    private View entryBgView;
    private LegoFpsMonitor fpsMonitor;

    private TextView fpsTextView;

    /**
     * Both flags are static, so they apply to every client. forceDebugEntry injects the entry even
     * in non-debug builds, and skipIdleInject stops attachRootView from scheduling the injection.
     */
    public static boolean forceDebugEntry = false;
    public static boolean skipIdleInject = false;

    LegoV8ContainerFragment fragment;

    /**
     * Defers building the entry view until the main thread has no pending messages, so inflation
     * does not compete with page startup work.
     */
    private static class InjectEntryIdleHandler implements MessageQueue.IdleHandler {
        LegoBackdoorClient owner;

        InjectEntryIdleHandler(LegoBackdoorClient client) {
            this.owner = client;
        }

        @Override
        public boolean queueIdle() {
            owner.injectEntryView();
            // Returning false unregisters the handler after its first run, so each scheduling
            // injects at most once.
            return false;
        }
    }

    /**
     * Drag state starts cleared. The decor view is cast to FrameLayout because the panel and entry
     * are later added with FrameLayout.LayoutParams. The FPS monitor exists only on API 16+ in
     * debug mode, so every later use checks for null.
     */
    private LegoBackdoorClient(Context context) {
        debugEnabled = AppInfo.isDebugEnabled() || AppInfo.isSilent();
        lastRawX = 0;
        lastRawY = 0;
        dragged = false;
        moved = false;

        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        reportParams = new HashMap<>();
        decorView = (FrameLayout) activity.getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && debugEnabled) {
            fpsMonitor = new LegoFpsMonitor();
        }
    }

    /**
     * Does nothing once the activity is no longer alive. The debug view is removed by id before
     * the new one is added, so repeated injections do not stack buttons. The view is inflated with
     * attachToRoot false so that the top-right placement below (50dp down, 16dp in) is what takes
     * effect.
     */
    private void injectEntryView() {

        if (!ActivityUtils.isContextAlive(activity)) {
            return;
        }

        long t = SystemClock.elapsedRealtime();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View oldInject = getRootView().findViewById(R.id.module_lego_debug);
        getRootView().removeView(oldInject);
        entryView = inflater.inflate(R.layout.app_lego_debug_entry_view, getRootView(), false);
        entryBgView = entryView.findViewById(R.id.entry_view);
        fpsTextView = entryView.findViewById(R.id.tv_fps);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lp.gravity = Gravity.TOP | Gravity.RIGHT;
        lp.topMargin = DisplayUtil.dpToPx(activity, 50f);
        lp.rightMargin = DisplayUtil.dpToPx(activity, 16f);
        getRootView().addView(entryView, lp);

        LegoLog.info(TAG, "injectEntryView cost: " + (SystemClock.elapsedRealtime()-t) + "ms, rootView child: " + getRootView().getChildCount());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && fpsMonitor != null && fpsTextView != null) {
            fpsMonitor.bindTextView(fpsTextView);
        }
        entryView.setOnClickListener(this::onEntryClick);
        entryView.setOnTouchListener(this::onEntryTouch);
        // Applies the current liveload background right after creation rather than waiting for an
        // external refresh.
        refreshEntryState();

    }

    /**
     * Removes the panel as well as the button. The button is set to GONE before removal, so it
     * stays hidden even if the root's removeView does not drop it.
     */
    private void removeEntryView() {
        if (decorView != null) {
            decorView.removeView(backdoorView);
        }
        if (entryView != null) {
            NullSafeOps.safeSetVisibility(entryView, View.GONE);
        }
        getRootView().removeView(entryView);
    }

    /**
     * Falls back lazily to the decor view when attachRootView has not supplied a root, so
     * injection and removal always have a parent to use.
     */
    private ViewGroup getRootView() {
        if (rootView == null) {
            rootView = decorView;
        }
        return rootView;
    }

    private void removeBackdoorView() {
        if (decorView != null && backdoorView != null) {
            decorView.removeView(backdoorView);
        }
    }

    private int lastRawX;
    private int lastRawY;
    private boolean dragged;
    private boolean moved;


    /**
     * Drags the button by shifting its margins by the finger's raw movement. Because the button is
     * anchored top-right, moving left by 20px (dx = -20) raises rightMargin by 20, and moving down
     * by 10px raises topMargin by 10. The return value is moved, which stays true from the first
     * nonzero move until the next DOWN. A drag therefore consumes ACTION_UP and suppresses the
     * click, while a still tap returns false throughout and the click fires.
     */
    private boolean onEntryTouch(View v, MotionEvent event) {
        int maxWidth = ((ViewGroup) v.getParent()).getWidth();
        int maxHeight = ((ViewGroup) v.getParent()).getHeight();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                moved = false;
                dragged = false;
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) event.getRawX() - lastRawX;
                int dy = (int) event.getRawY() - lastRawY;
                if (dragged) {
                    moved = true;
                } else if (dx != 0 || dy != 0) {
                    dragged = true;
                    moved = true;
                }
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
                lp.setMargins(lp.leftMargin, lp.topMargin + dy, lp.rightMargin - dx, lp.bottomMargin);
                v.setLayoutParams(lp);
                break;
        }
        return moved;
    }

    /**
     * Builds the panel once and reuses it, wiring its remove callback and giving it this client as
     * the log source. Each click then toggles it: if the panel is attached it is removed,
     * otherwise it is re-bound and added full-screen over the decor view.
     */
    private void onEntryClick(View entryView) {
        if (backdoorView == null) {
            backdoorView = new LegoBackDoorView(activity);
            backdoorView.setRemoveListener(this::onBackdoorRemoved);
            backdoorView.refreshLiveloadState();
            backdoorView.bindLogPanel(this);
        }
        if (backdoorView.getParent() != null) {
            decorView.removeView(backdoorView);
        } else {
            backdoorView.setBackdoorBuilder(this);
            decorView.addView(backdoorView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            ));
        }
    }

    /**
     * Closing the panel from inside tears down the whole debug UI, including the entry button.
     */
    private void onBackdoorRemoved(View removeView) {
        removeEntryView();
    }

    /**
     * Returns null when the configuration key has no value.
     */
    public static String getReleaseFloatWindowConfig() {
        return Configuration.getInstance().getConfiguration("lego.release_flotwindow", null);
    }

    public static LegoBackdoorClient create(Context context, LegoPageTracker container, LegoV8ContainerFragment fragment) {
        LegoBackdoorClient builder = new LegoBackdoorClient(context);
        builder.container = container;
        builder.fragment = fragment;
        return builder;
    }

    /**
     * Turns a numeric load-source code into a display label for the panel. Codes 1 through 6 have
     * names, and any other code comes back as "Unknown: " followed by the number, for example
     * "Unknown: 7".
     */
    static String getCacheTypeName(int t) {
        switch (t) {
            case 1:
                return "Vita";
            case 2:
                return "Download Cache";
            case 3:
                return "Download";
            case 4:
                return "MMKV";
            case 5:
                return "LDS Vita";
            case 6:
                return "Bundle Content";
            default:
                return "Unknown: " + t;
        }
    }

    /**
     * The entry background is only touched when the debug service route exists and the entry has
     * been inflated. With liveload on it shows liveload_on, otherwise liveload_off. An open panel
     * is refreshed as well, so both stay in step.
     */
    public void refreshEntryState() {
        ILegoDebugService service = Router.build("LegoDebugService")
                .getModuleService(ILegoDebugService.class);
        if (Router.hasRoute("LegoDebugService")
                && entryBgView != null) {
            if (service.isLiveloadOn()) {
                entryBgView.setBackgroundResource(R.drawable.liveload_on);
            } else {
                entryBgView.setBackgroundResource(R.drawable.liveload_off);
            }
        }
        if (backdoorView != null) {
            backdoorView.refreshLiveloadState();
        }
    }

    /**
     * Logs elapsed time into the page tracker, not into reportParams. For example, a start time of
     * 1000 and timeNow of 1350 log "350ms" under the key. Nothing happens after destroy() has
     * cleared the tracker.
     */
    public void reportTimeCost(String key, long timeNow) {
        if (container != null) {
            long cost = timeNow - container.getStartTime();
            container.addLog(key, cost + "ms");
        }
    }

    /**
     * The path is recorded even when info is null. Empty or null string fields are stored as the
     * literal text "null" so the panel always shows a value. "bundle_content.length" holds the
     * length of ssrApi, and "ssr data" is true only when extraProps is non-null and non-empty.
     */
    public void reportPreloadInfo(String path, LegoPreloadInfo info) {
        putReport("lds_path", path);
        if (info != null) {
            putReport("cache_version", TextUtils.isEmpty(info.url) ? "null" : info.url);
            putReport("vita_version", TextUtils.isEmpty(info.key) ? "null" : info.key);
            putReport("current_version", TextUtils.isEmpty(info.token) ? "null" : info.token);
            putReport("ssr_version", TextUtils.isEmpty(info.bundleId) ? "null" : info.bundleId);
            putReport("bundle_url", TextUtils.isEmpty(info.ssrTag) ? "null" : info.ssrTag);
            putReport("bundle_content.length", !TextUtils.isEmpty(info.ssrApi) ? NullSafeOps.safeLength(info.ssrApi) : "null");
            putReport("ssr data", info.extraProps != null && info.extraProps.length() > 0);
            putReport("need_reset", info.isCached);
        }
    }

    public void putReport(String key, Object value) {
        if (reportParams != null) {
            NullSafeOps.safeMapPut(reportParams, key, value);
        }
    }

    /**
     * The task's priority is stored as a label through getCacheTypeName, so 2 appears as "Download
     * Cache". maxRetry is stored with an "ms" suffix.
     */
    public void reportBundleCache(LegoPreloadTask task) {
        if (task != null && reportParams != null) {
            NullSafeOps.safeMapPut(reportParams, "bundleUrl_from_cache", task.referrer);
            NullSafeOps.safeMapPut(reportParams, "loadType", getCacheTypeName(task.priority));
            NullSafeOps.safeMapPut(reportParams, "load_timeCost", task.maxRetry + "ms");
            NullSafeOps.safeMapPut(reportParams, "bundleVersion", task.pageId);
        }

    }

    public void onEvent(LegoContext event) {

    }

    public LegoBackdoorClient setPageTag(String pageTag) {
        this.pageTag = pageTag;
        return this;
    }

    /**
     * Returns the live map, so the panel sees later puts and any edits it makes write through. A
     * fresh empty map is returned only when the field is null.
     */
    Map<String, Object> getReportParams() {
        if (reportParams == null) {
            return new HashMap<>();
        }
        return reportParams;
    }

    public void startFpsMonitor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && fpsMonitor != null) {
            fpsMonitor.start();
        }
    }

    public void stopFpsMonitor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && fpsMonitor != null) {
            fpsMonitor.stop();
        }
    }

    /**
     * Does nothing without an activity or once the panel has been created, so a later root cannot
     * move an already-used debug UI. The given root replaces the decor view as the entry's parent.
     * API 23 is required because Looper.getQueue exists only from that level.
     */
    public void attachRootView(View root) {
        if (activity == null) {
            return;
        }
        if (backdoorView != null) {
            return;
        }

        this.rootView = (ViewGroup) root;
        boolean shouldInjectDebug = debugEnabled || forceDebugEntry;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldInjectDebug && !skipIdleInject) {
            Looper.getMainLooper().getQueue().addIdleHandler(new InjectEntryIdleHandler(this));
        }
    }

    /**
     * Both views are detached before the references are dropped; clearing them first would leave
     * the views attached with no way to remove them. Stopping the monitor also makes it drop its
     * text view, and its frame callbacks end at the next frame.
     */
    public void destroy() {
        removeBackdoorView();
        getRootView().removeView(entryView);
        container = null;
        legoView = null;
        backdoorView = null;

        if (fpsMonitor != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            fpsMonitor.stop();
        }
        fpsMonitor = null;
        PLog.i(TAG, "call BackdoorClient destroy");
    }
}
