package com.valdanor.station.rural.home;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvetor.android.common.useragent.DeviceInfoStore;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.startup.StartupStageListener;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ActivityUtil;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.pinduoduo.util.NotchUtils;
import com.valdanor.pinduoduo.volantis.VolantisManager;
import com.valdanor.router.Router;
import com.valdanor.station.HomeFragmentBizUtil;
import com.valdanor.station.GrayModeHelper;
import com.valdanor.station.PageRouter;
import com.valdanor.station.R;
import com.valdanor.station.base.AppContextProvider;
import com.valdanor.pinduoduo.basekit.util.ObjectUtil;
import com.valdanor.station.biztools.HomeCacheManager;
import com.valdanor.station.biztools.badge.AppNotificationUtils;
import com.valdanor.station.biztools.baseSetting.RuralBaseSettingManager;
import com.valdanor.station.biztools.baseSetting.RuralBaseSettingResponse;
import com.valdanor.station.biztools.elder.ElderUtil;
import com.valdanor.station.biztools.entity.RuralHomeData;
import com.valdanor.station.biztools.interfaces.ChatEventListener;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.biztools.utils.print.listener.BluetoothListener;
import com.valdanor.station.biztools.utils.print.printer.PrinterManager;
import com.valdanor.station.biztools.utils.print.printer.PrinterSocketManager;
import com.valdanor.station.biztools.utils.stat.HomeAppearData;
import com.valdanor.station.biztools.utils.stat.HomeAppearStat;
import com.valdanor.station.coldstart.AppStartMonitor;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.login.LoginUtils;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.preload.cache.RuralHomeCacheLoader;
import com.valdanor.station.rural.foundation.UiComponent.RuralGlobalToastUtils;
import com.valdanor.station.rural.foundation.entity.OrgInfo;
import com.valdanor.station.rural.foundation.entity.OrgSelectEntity;
import com.valdanor.station.rural.home.adapter.EntranceAdapter;
import com.valdanor.station.rural.home.adapter.RuralHomeTopAdapter;
import com.valdanor.station.rural.home.adapter.TodoStatisticAdapter;
import com.valdanor.station.scan_component.activity.ScannerFragment;
import com.valdanor.station.startup.HomeRenderMonitor;
import com.valdanor.station.startup.StartupIdleHelper;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.uikit.util.PermissionUtils;
import com.valdanor.station.uikit.util.TextDrawUtils;
import com.valdanor.station.uikit.util.UiThreadHelper;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;
import com.valdanor.station.uikit.widgets.slider.BannerEntity;
import com.valdanor.station.uikit.widgets.slider.SliderBannerView;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Home tab fragment. It extends ScannerFragment, so scan results arrive through getResult. It is
 * its own pull-to-refresh listener.
 */
public class RuralHomeFragment extends ScannerFragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "RuralHomeFragment";

    /**
     * Static, so it outlives a single fragment instance. Once loadPreloadCache sets it, no later
     * instance in the same process draws the preload cache again.
     */
    private static boolean preloadRendered = false;
    // set once operate entries were drawn from cache; the next refresh then waits for startup idle
    private static boolean pendingOperateRefresh = false;

    private TextView orgNameView;
    private ViewGroup searchEntry;

    private View msgButton;
    private TextView unreadBadge;

    private SwipeRefreshLayout refreshLayout;

    private ConstraintLayout operateContainer;

    private RecyclerView topStatsRecycler;

    private RuralHomeTopAdapter topStatsAdapter;

    private RecyclerView todoRecycler;
    private TodoStatisticAdapter todoAdapter;

    private RecyclerView operateRecycler;
    private EntranceAdapter operateAdapter;

    private SliderBannerView bannerView;
    private ViewStub contentStub;
    private LinearLayout stubContainer;
    private ViewGroup headerContainer;

    private OrgSelectFragment orgSelectFragment;
    private PrinterSocketManager socketManager;
    /**
     * Read once when the fragment is built and handed to the EntranceAdapter. A mode change after
     * that does not reach this fragment's operate entries.
     */
    private boolean elderMode = ElderUtil.isElderMode();
    /**
     * Becomes true after the first autoFitText call. The search hint is sized once, although its
     * global-layout listener keeps firing.
     */
    private boolean textFitted = false;
    /**
     * Last unread count taken from a home response. The message button forwards it to the message
     * page as "unreadCount".
     */
    private int unreadCount = 0;

    /**
     * Registered on PrinterSocketManager in createContentView and removed in onDestroy. It logs
     * the connecting, connected and disconnected events, and leaves the real-disconnect and
     * Bluetooth on/off callbacks empty.
     */
    private BluetoothListener printerListener = new BluetoothListener() {

        @Override
        public void onDeviceDisconnected(BluetoothDevice device) {
            PLog.i(TAG, "onDeviceDisconnected. device:" + (device == null ? "null" : device.getName()));
        }

        @Override
        public void onRealDeviceDisconnected(BluetoothDevice device) {

        }

        @Override
        public void onDeviceConnecting(BluetoothDevice device) {
            PLog.i(TAG, "onDeviceConnecting. device:" + (device == null ? "null" : device.getName()));
        }

        @Override
        public void onDeviceConnected(BluetoothDevice device) {
            PLog.i(TAG, "onDeviceConnected. device:" + (device == null ? "null" : device.getName()));
        }

        @Override
        public void onBluetoothChange(boolean open) {

        }
    };

    /**
     * Runs when the user picks an organisation in OrgSelectFragment. A null pick is ignored.
     * Otherwise it saves the new org code and name as device ids and shows the name. It then
     * reloads home data and queries the rural settings for the new code. If the host activity
     * implements ChatEventListener, that listener is reset.
     */
    private OrgSelectFragment.OnOrgSelectedListener orgSelectListener = new OrgSelectFragment.OnOrgSelectedListener() {
        @Override
        public void onOrgSelected(OrgInfo info) {
            if (info != null) {
                DeviceInfoStore.saveDeviceIds(info.orgCode, info.orgName);
                bindOrgInfo(info);
                requestHomeData();
                RuralBaseSettingManager.getInstance().queryRuralSetting(info.orgCode, null);
                if (getActivity() instanceof ChatEventListener) {
                    ((ChatEventListener) getActivity()).onReset();
                }
            }
        }
    };

    /**
     * Wires the views that exist before the content stub is inflated: header, search entry,
     * message button, scan button and placeholder recyclers. The operate entries start as preload
     * placeholders inside operateContainer. operateRecycler is not looked up here, so it stays
     * null until initStubViews runs.
     */
    private void initViews(final View rootView) {
        orgNameView = rootView.findViewById(R.id.tv_org_name);
        searchEntry = rootView.findViewById(R.id.entry_search);
        searchEntry.setOnClickListener(this::onSearchClick);

        msgButton = rootView.findViewById(R.id.btn_msg_entry);
        msgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A throttled click is dropped, so a fast double tap opens the message page only
                // once.
                if (ClickThrottle.isThrottled()) {
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putInt("unreadCount", unreadCount);
                PageRouter.getInstance().open(getContext(), "station_msg_main", bundle);
            }
        });
        initScanButton(rootView);

        unreadBadge = rootView.findViewById(R.id.tv_msg_badge);

        topStatsRecycler = rootView.findViewById(R.id.recycler_top_statistic);
        topStatsRecycler.setNestedScrollingEnabled(false);
        topStatsRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        topStatsAdapter = new RuralHomeTopAdapter(getActivity());
        topStatsRecycler.setAdapter(topStatsAdapter);

        operateAdapter = new EntranceAdapter(getActivity(), elderMode);
        operateContainer = rootView.findViewById(R.id.cl_home_operate);
        stubContainer = rootView.findViewById(R.id.view_stub_loading);
        contentStub = rootView.findViewById(R.id.vs_fragment_home_content);
        // Draws placeholder operate entries into operateContainer before any data arrives.
        // bindModules later fills the same container from cached data through bindItems.
        operateAdapter.addPreloadItems(getContext(), operateContainer);

        todoRecycler = rootView.findViewById(R.id.recycler_todo_statistic);
        todoRecycler.setNestedScrollingEnabled(false);
        todoRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        todoAdapter = new TodoStatisticAdapter(getActivity());
        todoRecycler.setAdapter(todoAdapter);

        bannerView = rootView.findViewById(R.id.banner_view);
        updateBannerHeight();

        // The search hint text and its auto-fit wait until startup is idle. That keeps them off
        // the first-frame path.
        StartupIdleHelper.runOnStartupIdle(new StartupStageListener() {
            @Override
            public void onComplete(boolean needDelay) {
                super.onComplete(needDelay);
                PLog.i(TAG, "onStart setHeadText: " + needDelay);
                initSearchEntrance(rootView);
            }
        });
    }

    private void initStubViews(final View rootView) {
        refreshLayout = rootView.findViewById(R.id.srl_refresh);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(this);
        }
        topStatsRecycler = rootView.findViewById(R.id.recycler_top_statistic);
        topStatsRecycler.setNestedScrollingEnabled(false);
        topStatsRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        topStatsAdapter = new RuralHomeTopAdapter(getActivity());
        topStatsRecycler.setAdapter(topStatsAdapter);

        // Only the inflated content holds this recycler, hence the null check. It is tracked by
        // AppStartMonitor for layout timing.
        operateRecycler = rootView.findViewById(R.id.recycler_operate_entrance);
        if (operateRecycler != null) {
            AppStartMonitor.getInstance().trackHomeLayout(operateRecycler);
            operateRecycler.setNestedScrollingEnabled(false);
            operateRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 4));
            operateRecycler.setAdapter(operateAdapter);
        }

        todoRecycler = rootView.findViewById(R.id.recycler_todo_statistic);
        todoRecycler.setNestedScrollingEnabled(false);
        todoRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        todoAdapter = new TodoStatisticAdapter(getActivity());
        todoRecycler.setAdapter(todoAdapter);

        bannerView = rootView.findViewById(R.id.banner_view);
        updateBannerHeight();
    }

    private void navigateToSearch() {
        Bundle bundle = new Bundle();
        bundle.putString("scene", "search");
        Router.build("rural_search_page").with(bundle).go(getContext());
    }

    /**
     * Sizes the banner to the display width minus 24 dp, at an aspect ratio of 4.4 to 1. Say the
     * display is 1080 px and dip2px(24) returns 72 px: the width is 1008 and the height is
     * (int)(1008 / 4.4) = 229 px. The cast assumes the banner sits in a LinearLayout.
     */
    private void updateBannerHeight() {
        if (bannerView == null) {
            return;
        }

        int bannerViewWidth = ScreenUtil.getDisplayWidth(getActivity()) - ScreenUtil.dip2px(24.0f);
        LinearLayout.LayoutParams bannerViewlp = (LinearLayout.LayoutParams) bannerView.getLayoutParams();
        bannerViewlp.height = (int) (bannerViewWidth / 4.4);
        bannerView.setLayoutParams(bannerViewlp);

        // If the last session had a banner, INVISIBLE keeps its space reserved so the page does
        // not jump when the banner arrives. With no banner recorded, GONE gives the space back.
        boolean hasBanner = BottomTabManager.getInstance().hasHomeBanner();
        Logger.i(TAG, "last has banner: " + hasBanner);
        if (hasBanner) {
            bannerView.setVisibility(View.INVISIBLE);
        } else {
            bannerView.setVisibility(View.GONE);
        }
    }

    /**
     * The scan button is hidden on PDA devices but still gets its click handler.
     */
    private void initScanButton(View rootView) {
        ImageView scanButton = rootView.findViewById(R.id.btn_org_scan);
        if (AppInfo.isPda()) {
            NullSafeOps.safeSetImageVisibility(scanButton, View.GONE);
        } else {
            NullSafeOps.safeSetImageVisibility(scanButton, View.VISIBLE);
        }
        scanButton.setOnClickListener(this::onScanClick);
    }

    private void navigateToScan() {
        Bundle bundle = new Bundle();
        bundle.putString("target_url", "rural_search_page");
        bundle.putInt("search_type", 2);
        bundle.putString("station_code", DeviceInfoStore.loadDeviceId());
        bundle.putString("scene", "search");
        Router.build("super_scan_page").with(bundle).go(getActivity());
    }

    /**
     * Runs after startup idle. When the cached rural setting enables name search, the hint
     * switches to the longer text. The global-layout listener then sizes that text to fit once the
     * view has been measured.
     */
    private void initSearchEntrance(View rootView) {
        TextView searchEntrance = rootView.findViewById(R.id.tv_search_hint);
        searchEntrance.setOnClickListener(this::onNameSearchClick);

        RuralBaseSettingResponse ruralBaseSettingResponse = RuralBaseSettingManager.getInstance().getCachedSetting();
        if (ruralBaseSettingResponse != null && ruralBaseSettingResponse.result != null && ruralBaseSettingResponse.result.showNameSearchEntrance) {
            NullSafeOps.safeSetText(searchEntrance, "取件码/运单号/手机后四位/姓名查询");
        }
        // The inner width is the measured width minus left and right padding. autoFitText is
        // called on every layout pass, and textFitted stops it after the first.
        searchEntrance.getViewTreeObserver().addOnGlobalLayoutListener(() -> autoFitText(searchEntrance));
    }

    /**
     * socketManager is assigned in createContentView, so this must run after that. If the printer
     * socket is not connected, PrinterManager schedules a connection check.
     */
    private void checkPrinterStatus() {
        PLog.i(TAG, "checkPrinterStatus");
        if (!socketManager.isConnected()) {
            PrinterManager.getInstance().scheduleCheckConnect(null);
        }
    }

    // inflates the full content layout once, replacing the loading placeholder
    private void loadViewStub() {
        // Runs on every requestHomeData through a UI-thread post. contentStub is set to null only
        // after inflation, view setup and the cache fill all succeed, so later calls do nothing.
        try {
            if (contentStub != null) {
                // With no inflater set, ViewStub falls back to one from its own context, not the
                // inflater of the cached view.
                contentStub.setLayoutInflater(null);
                // The loading placeholder is hidden and emptied before the real content is
                // inflated in its place.
                stubContainer.setVisibility(View.GONE);
                stubContainer.removeAllViews();
                View rootView = contentStub.inflate();
                initStubViews(rootView);
                // The new views start empty, so they are filled straight from cached home data
                // without waiting for the network response.
                loadRefreshLayoutByCache();
                contentStub = null;
            }
        } catch (Exception e) {
            PLog.e(TAG, "loadViewStub error: " + NullSafeOps.safeExceptionMessage(e));
        }
    }

    /**
     * The preload cache is drawn at most once per process. The in-memory copy from getCached is
     * tried first. If that is absent, load() runs on the calling thread, which is the main thread
     * when called from onResume. The scene tag records which of the two sources served the data.
     */
    private void loadPreloadCache() {
        if (preloadRendered) {
            PLog.i(TAG, "--preload--, homePreload hasRender");
            return;
        }
        preloadRendered = true;
        RuralHomeData ruralHomeData = (RuralHomeData) RuralHomeCacheLoader.getInstance().getCached();
        if (ruralHomeData != null) {
            AppStartMonitor.getInstance().recordPointNow("home_cache_hit");
            handleHomeData(ruralHomeData, "home_cache_hit");
        } else {
            ruralHomeData = (RuralHomeData) RuralHomeCacheLoader.getInstance().load();
            if (ruralHomeData != null) {
                AppStartMonitor.getInstance().recordPointNow("home_cache_hit_in_main");
                handleHomeData(ruralHomeData, "home_cache_hit_in_main");
            }
        }
    }

    /**
     * Posts the home page request with no form fields. On success the response is bound, the
     * preload cache is cleared and an appear report is sent. On failure the render trace is ended
     * and a failure report is sent. In either case, loadViewStub is queued on the UI thread.
     */
    private void requestHomeData() {
        HashMap<String, String> param = new HashMap<>();
        AppStartMonitor.getInstance().recordPointNow("home_request_start");
        RequestUtil.postForm("/logistics/codelivery/common/init_page", null, param, new JsonCallback<RuralHomeData>() {

            @Override
            public void onSuccess(int statusCode, RuralHomeData ruralHomeData) {
                super.onSuccess(statusCode, ruralHomeData);
                AppStartMonitor.getInstance().recordPointNow("home_request_end");
                // Bound before the preload cache is cleared. Later stub inflation then falls back
                // to the loader's load() only.
                handleHomeData(ruralHomeData, "home_request_hit");
                RuralHomeCacheLoader.getInstance().clearCache();
                if (ruralHomeData != null) {
                    reportHomeAppear(ruralHomeData, ruralHomeData.errorCode, ruralHomeData.errorMsg);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
                AppStartMonitor.getInstance().recordPointNow("home_request_end");
                AppStartMonitor.getInstance().putExtra("home_request_code", String.valueOf(errorCode));
                HomeRenderMonitor.endRenderTrace();
                reportHomeAppear(null, errorCode, errorMsg);
            }

            // Each parsed response body is also handed to HomeCacheManager together with the 2000L
            // argument. A later launch can then start from this copy.
            @Override
            public RuralHomeData parse(String json) throws JSONException {
                RuralHomeData response = super.parse(json);
                HomeCacheManager.setHomeDataCache(json, response, 2000L);
                return response;
            }

            // Builds the home-appear statistic. For each module list in a successful response, it
            // compares the server's item count with the count the matching adapter holds after
            // binding. For example, 8 operate modules from the server against 0 in operateAdapter
            // gives opItemCount 8, realOpItemCount 0 and hasRealOpItem false. Any exception is
            // only logged so the report cannot break the callback.
            private void reportHomeAppear(RuralHomeData response, int errorCode, String errorMsg) {
                try {
                    HomeAppearData data = new HomeAppearData();
                    if (response != null && response.success) {
                        if (response.result != null) {
                            RuralHomeData.PageModules modules = response.result.modules;
                            if (modules != null) {
                                if (modules.topStatisticsModules != null) {
                                    data.dataItemCount = modules.topStatisticsModules.size();
                                    // topStatsAdapter may already be the one created by
                                    // initStubViews, so this counts what the visible list holds.
                                    data.realDataItemCount = topStatsAdapter.getItemCount();
                                    data.hasRealDataItem = data.realDataItemCount != 0;
                                }
                                if (modules.operateModules != null) {
                                    data.opItemCount = modules.operateModules.size();
                                    data.realOpItemCount = operateAdapter.getItemCount();
                                    data.hasRealOpItem = data.realOpItemCount != 0;
                                }
                                if (modules.todoStatisticsModules != null) {
                                    data.waitOpItemCount = modules.todoStatisticsModules.size();
                                    data.realWaitOpItemCount = todoAdapter.getItemCount();
                                    data.hasRealWaitOpItem = data.realWaitOpItemCount != 0;
                                }
                            }
                        }
                    }
                    if (response != null) {
                        data.success = response.success;
                    }
                    data.errorCode = String.valueOf(errorCode);
                    data.errorMsg = errorMsg;
                    HomeAppearStat.reportHomeAppear(data);
                } catch (Exception e) {
                    PLog.e(TAG, Log.getStackTraceString(e));
                }
            }
        });

        // The inflation is posted rather than run here, so it happens on a later UI loop pass
        // after this method returns.
        UiThreadHelper.post(this::loadViewStub);
    }

    /**
     * Binds one home response. The scene is one of "home_cache_hit", "home_cache_hit_in_main" or
     * "home_request_hit". Nothing is bound when the data, its result or the activity is unusable.
     * Any exception is logged and reported as handled rather than thrown.
     */
    private void handleHomeData(final RuralHomeData ruralHomeData, final String scene) {
        try {
            FragmentActivity activity = getActivity();
            if (ruralHomeData == null || ruralHomeData.result == null || !ActivityUtil.isValid(activity)) {
                PLog.i(TAG, "--preload--, handleRuralHomeData, invalid response, scene: " + scene);
                return;
            }
            PLog.i(TAG, "--preload--, handleRuralHomeData, success, scene: " + scene);
            RuralGlobalToastUtils.showToast(ruralHomeData, getActivity());
            // The mourning flag from the response sets grey mode on the whole window's root view,
            // not just this fragment.
            GrayModeHelper.setGrayMode(activity.findViewById(android.R.id.content).getRootView(), ruralHomeData.result.openMourningMode);
            // Only a network response removes the loading placeholder here. Cached scenes leave it
            // to loadViewStub.
            if (scene.equals("home_request_hit")) {
                stubContainer.setVisibility(View.GONE);
                stubContainer.removeAllViews();
            }
            bindModules(ruralHomeData.result.modules, scene);
            // Responses marked as cache skip the banner. Banners are then set only from fresh
            // results or by loadRefreshLayoutByCache.
            if (!ruralHomeData.result.isCache) {
                bindBanner(ruralHomeData.result.bannerList);
            }
            // With the startup optimisation on, org name and unread badge wait for startup idle.
            // Otherwise they are bound at once. Both paths bind the same two blocks in the same
            // order.
            if (AbUtils.isStartUpOptEnabled()) {
                StartupIdleHelper.runOnStartupIdle(new StartupStageListener() {
                    @Override
                    public void onComplete(boolean needDelay) {
                        PLog.i(TAG, "onStartupIdle bindOrgInfo: " + needDelay);
                        bindOrgInfo(ruralHomeData.result.orgInfo);
                        bindMsgNotify(ruralHomeData.result.msgNotify);
                    }
                });
            } else {
                bindOrgInfo(ruralHomeData.result.orgInfo);
                bindMsgNotify(ruralHomeData.result.msgNotify);
            }
        } catch (Exception e) {
            PLog.i(TAG, "handleRuralHomeData error: " + NullSafeOps.safeExceptionMessage(e));
            CrashPlugin.getInstance().reportHandled(e);
        }
    }

    /**
     * Fills the freshly inflated content from cache. It takes the in-memory copy first and load()
     * second. Unlike bindModules, it always uses setItems for operate entries and always binds the
     * banner, whatever isCache says. Org info and the message badge are not touched.
     */
    private void loadRefreshLayoutByCache() {
        try {
            RuralHomeData ruralHomeData = (RuralHomeData) RuralHomeCacheLoader.getInstance().getCached();
            if (ruralHomeData == null) {
                ruralHomeData = (RuralHomeData) RuralHomeCacheLoader.getInstance().load();
            }
            FragmentActivity activity = getActivity();
            if (ruralHomeData == null || ruralHomeData.result == null || !ActivityUtil.isValid(activity)) {
                PLog.i(TAG, "--preload--, loadRefreshLayoutByCache, invalid response");
                return;
            }
            PLog.i(TAG, "--preload--, loadRefreshLayoutByCache, success");

            RuralHomeData.PageModules modules = ruralHomeData.result.modules;
            if (modules == null) {
                return;
            }
            if (modules.topStatisticsModules == null || modules.topStatisticsModules.isEmpty()) {
                topStatsRecycler.setVisibility(View.GONE);
            } else {
                topStatsRecycler.setVisibility(View.VISIBLE);
                topStatsAdapter.setItems(modules.topStatisticsModules);
            }

            if (modules.operateModules == null || modules.operateModules.isEmpty()) {
                if (operateRecycler != null) {
                    operateRecycler.setVisibility(View.GONE);
                }
            } else {
                if (operateRecycler != null) {
                    operateRecycler.setVisibility(View.VISIBLE);
                }
                operateAdapter.setItems(modules.operateModules);
            }

            if (modules.todoStatisticsModules == null || modules.todoStatisticsModules.isEmpty()) {
                todoRecycler.setVisibility(View.GONE);
            } else {
                todoRecycler.setVisibility(View.VISIBLE);
                todoAdapter.setItems(modules.todoStatisticsModules);
            }

            // Bottom modules are passed to BottomTabManager on every cache fill, even when they
            // are null.
            BottomTabManager.getInstance().saveBottomModules(modules.bottomModules);
            bindBanner(ruralHomeData.result.bannerList);
        } catch (Exception e) {
            PLog.i(TAG, "loadRefreshLayoutByCache error: " + NullSafeOps.safeExceptionMessage(e));
            CrashPlugin.getInstance().reportHandled(e);
        }
    }

    /**
     * A null notify block keeps the previous count and badge. Only a non-null block updates
     * unreadCount.
     */
    private void bindMsgNotify(RuralHomeData.MsgNotify msgNotify) {
        if (msgNotify == null) {
            return;
        }
        unreadCount = msgNotify.unread_msg_count;
        // The badge shows up to 99. Anything larger is capped as "99+", and zero or negative
        // counts hide it. For example, 120 unread shows "99+", while the exact count is still
        // passed to AppNotificationUtils.
        if (unreadCount <= 0) {
            unreadBadge.setVisibility(View.GONE);
        } else if (unreadCount <= 99) {
            unreadBadge.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetText(unreadBadge, unreadCount + "");
        } else {
            unreadBadge.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetText(unreadBadge, "99+");
        }
        AppNotificationUtils.refreshBadge(unreadCount, getContext());
    }

    /**
     * Shows the banner only when the first entry has an image URL. The whole list is then handed
     * to the slider, but only the first entry is checked. The has-banner flag is cleared and
     * sliding stopped first, so every early return leaves the flag false. That flag later drives
     * updateBannerHeight's INVISIBLE-or-GONE choice.
     */
    private void bindBanner(List<BannerEntity> bannerEntities) {
        if (bannerView == null) {
            return;
        }
        BottomTabManager.getInstance().setHasHomeBanner(false);
        bannerView.stopSlide();
        if (bannerEntities != null && !bannerEntities.isEmpty()) {
            BannerEntity bannerEntity = NullSafeOps.safeListGet(bannerEntities, 0);
            if (bannerEntity == null || TextUtils.isEmpty(bannerEntity.h5_image)) {
                bannerView.setVisibility(View.GONE);
                return;
            }
            Logger.i(TAG, "banner data valid, show banner");
            bannerView.setVisibility(View.VISIBLE);
            BottomTabManager.getInstance().setHasHomeBanner(true);
            // The slider's page context is a copy of the page headers plus a fixed "page_el_sn"
            // entry, so the headers map itself is not changed.
            HashMap<String, String> pageContext = new HashMap<>(getHeaders());
            NullSafeOps.safeMapPut(pageContext, "page_el_sn", "7663635");
            bannerView.setPageContext(pageContext);
            bannerView.setSlideItems(bannerEntities);
            return;
        }
        bannerView.setVisibility(View.GONE);
    }

    /**
     * A null orgInfo leaves the name and stored device ids as they were.
     */
    private void bindOrgInfo(OrgInfo orgInfo) {
        if (orgInfo == null) {
            return;
        }
        NullSafeOps.safeSetText(orgNameView, orgInfo.orgName);
        DeviceInfoStore.saveDeviceIds(orgInfo.orgCode, orgInfo.orgName);
    }

    private void bindModules(RuralHomeData.PageModules modules, final String scene) {
        if (modules == null) {
            return;
        }

        if (modules.topStatisticsModules == null || NullSafeOps.safeListSize(modules.topStatisticsModules) == 0) {
            topStatsRecycler.setVisibility(View.GONE);
        } else {
            topStatsRecycler.setVisibility(View.VISIBLE);
            topStatsAdapter.setItems(modules.topStatisticsModules);
        }

        if (modules.operateModules == null || NullSafeOps.safeListSize(modules.operateModules) == 0) {
            if (operateRecycler != null) {
                operateRecycler.setVisibility(View.GONE);
            }
            HomeRenderMonitor.endRenderTrace();
        } else {
            // Only the first item's icon is checked. A list whose first entry has no icon is
            // treated like an empty one.
            if (NullSafeOps.safeListGet(modules.operateModules, 0) == null || TextUtils.isEmpty(NullSafeOps.safeListGet(modules.operateModules, 0).icon)) {
                HomeRenderMonitor.endRenderTrace();
            } else {
                // Cached scenes draw into operateContainer because operateRecycler is null until
                // the content stub is inflated. The static flag then makes onResume defer its
                // network request until startup idle.
                if (!NullSafeOps.safeStringEquals(scene, "home_request_hit")) {
                    operateAdapter.bindItems(modules.operateModules, operateContainer);
                    pendingOperateRefresh = true;
                } else {
                    if (operateRecycler != null) {
                        operateRecycler.setVisibility(View.VISIBLE);
                    }
                    operateAdapter.setItems(modules.operateModules);
                }
            }
        }

        if (modules.todoStatisticsModules == null || NullSafeOps.safeListSize(modules.todoStatisticsModules) == 0) {
            todoRecycler.setVisibility(View.GONE);
        } else {
            todoRecycler.setVisibility(View.VISIBLE);
            todoAdapter.setItems(modules.todoStatisticsModules);
        }

        BottomTabManager.getInstance().saveBottomModules(modules.bottomModules);
    }

    /**
     * Shows a progress tip with empty text while the org list loads, and hides it on both success
     * and failure. The picker is created once and reused, with its data replaced on each call.
     * Nothing is shown when the entity or its result is null, or when the fragment is detached.
     */
    private void requestOrgList() {
        showColorTip("", ProgressStyle.BLACK);
        RequestUtil.postForm("/logistics/codelivery/emp/org/list", null, new HashMap<>(), new JsonCallback<OrgSelectEntity>() {
            @Override
            public void onSuccess(int statusCode, OrgSelectEntity entity) {
                super.onSuccess(statusCode, entity);
                hideTip();
                if (entity == null || getActivity() == null) {
                    return;
                }

                RuralGlobalToastUtils.showToast(entity, getActivity());
                if (entity.result == null) {
                    return;
                }

                if (orgSelectFragment == null) {
                    orgSelectFragment = new OrgSelectFragment();
                    orgSelectFragment.setOnOrgSelectedListener(orgSelectListener);
                }
                orgSelectFragment.updateOrgData(entity.result);
                // A null tag is passed, so the dialog is shown without a tag.
                orgSelectFragment.show(getFragmentManager(), null);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
                hideTip();
            }
        });
    }

    private void unbindPrinterListener(PrinterSocketManager socketManager) {
        socketManager.removeListener(printerListener);
    }

    /**
     * refreshLayout exists only after stub inflation, so a refresh before that has no spinner to
     * stop.
     */
    private void stopRefresh() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    private void autoFitText(TextView textView) {
        if (!textFitted) {
            TextDrawUtils.autoFitTextSize(16, textView, textView.getText().toString(), textView.getMeasuredWidth() - textView.getPaddingLeft() - textView.getPaddingRight());
        }
        textFitted = true;
    }

    private void onNameSearchClick(View v) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        navigateToSearch();
    }

    /**
     * Without camera permission, both location and camera are requested before scanning. After a
     * grant the scan page opens only on non-PDA devices. A denial shows a toast. With permission
     * already held, the scan page opens directly.
     */
    private void onScanClick(View v) {
        if (ClickThrottle.isThrottled()) {
            return;
        }

        if (!PermissionUtils.hasCameraPermission()) {
            PermissionUtils.requestLocationAndCamera(new PermissionManager.CallBack() {
                @Override
                public void onFailedCallBack() {
                    PLog.i(TAG, "request permission fail");
                    ToastUtil.showForActivity(getActivity(), "开启相机权限才能正确使用扫码功能");
                }

                @Override
                public void onSuccessCallBack() {
                    PLog.i(TAG, "request permission success");
                    if (!AppInfo.isPda()) {
                        navigateToScan();
                    }
                }
            });
        } else {
            navigateToScan();
        }
    }

    private void onSearchClick(View v) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        navigateToSearch();
    }

    private void onOrgSelectClick(View v) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        requestOrgList();
    }

    /**
     * Opens the search page for a scanned waybill. scanResult and its ocrResult must be non-null.
     * On PDA devices the search page is asked not to show the keyboard automatically.
     */
    private void searchWaybill(ScanResult2 scanResult) {
        Bundle bundle = new Bundle();
        if (AppInfo.isPda()) {
            bundle.putBoolean("auto_show_keyboard", false);
        }
        bundle.putString("scene", "search");
        bundle.putInt("search_type", 2);
        bundle.putString("search_key", scanResult.ocrResult.waybillCode);
        Router.build("rural_search_page").with(bundle).go(getContext());
    }

    @Override
    public boolean isPollEnabled() {
        return true;
    }

    /**
     * The visible value is captured and applied after startup idle, so banner auto-slide follows
     * the last visibility reported when idle arrives.
     */
    @Override
    public void updateVisibility(final boolean visible) {
        super.updateVisibility(visible);
        PLog.i(TAG, "onBecomeVisible: " + visible);
        StartupIdleHelper.runOnStartupIdle(new StartupStageListener() {
            @Override
            public void onComplete(boolean needDelay) {
                super.onComplete(needDelay);
                PLog.i(TAG, "onBecomeVisible onStartupIdle: " + needDelay);
                if (bannerView != null) {
                    bannerView.setAutoSlide(visible);
                }
            }
        });
    }

    /**
     * Uses a pre-inflated layout from HomeCacheManager when one exists and inflates normally
     * otherwise. The printer listener is registered before initViews. An exception from initViews
     * is logged, and the view is still returned half wired.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = HomeCacheManager.getCachedView(getActivity(), "rural_fragment_home");
        if (view == null) {
            view = inflater.inflate(R.layout.rural_fragment_home, container, false);
        } else {
            AppStartMonitor.getInstance().putExtra("is_hit_fragment_layout_preload", "1");
            PLog.i(TAG, "preload fragment layout");
        }
        headerContainer = view.findViewById(R.id.cl_top_container);
        if (headerContainer != null) {
            if (headerContainer.getLayoutParams() instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams headerParams = (ConstraintLayout.LayoutParams) headerContainer.getLayoutParams();
                // Places the header below the display cutout, raised by 4 dp. For example, with a
                // 96 px safe inset and dip2px(4) of 12 px, the top margin is 84 px.
                headerParams.topMargin = NotchUtils.getSafeTopInset(getContext()) - ScreenUtil.dip2px(4.0f);
                headerContainer.setLayoutParams(headerParams);
            }
            // Tapping the header opens the organisation picker through a throttled org-list
            // request.
            headerContainer.setOnClickListener(this::onOrgSelectClick);
        }
        socketManager = PrinterSocketManager.getInstance();
        socketManager.addListener(printerListener);
        try {
            initViews(view);
        } catch (Exception e) {
            PLog.e(TAG, "findPreViews: " + NullSafeOps.safeExceptionMessage(e) );
        }
        return view;
    }

    @Override
    public String getDefaultPageSn() {
        return "123757";
    }

    @Override
    public boolean deferVisibilityOnIdle() {
        return true;
    }

    /**
     * Subscribes to the new-message push, which onReceive answers by reloading home data.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PLog.i(TAG, "onCreate");
        AppStartMonitor.getInstance().recordPointNow("home_page_create");
        ArrayList<String> messageList = new ArrayList<>();
        messageList.add("new_message_box_push");
        registerMessages(messageList);
    }

    /**
     * Device login is checked on every resume. Data loading happens only while the tab is not
     * hidden: the preload cache is drawn first, then a request is sent.
     */
    @Override
    public void onResume() {
        super.onResume();
        HomeFragmentBizUtil.checkDeviceLogin(getActivity());
        AppStartMonitor.getInstance().recordPointNow("home_page_resume");
        PLog.i(TAG, "onResume isHidden: " + isHidden());
        if (!isHidden()) {
            loadPreloadCache();
            // After operate entries have been drawn from cache, the network request waits for
            // startup idle. Otherwise it goes out at once.
            if (pendingOperateRefresh) {
                StartupIdleHelper.runOnStartupIdle(new StartupStageListener() {
                    @Override
                    public void onComplete(boolean needDelay) {
                        super.onComplete(needDelay);
                        PLog.i(TAG, "onResume onStartupIdle: " + needDelay);
                        requestHomeData();
                    }
                });
            } else {
                requestHomeData();
            }
        }
    }

    /**
     * After startup idle and only for a logged-in user, this refreshes user info, queries rural
     * settings for the session's org and checks the printer. User info is refreshed only when the
     * AB flag is false.
     */
    @Override
    public void onStart() {
        super.onStart();
        PLog.i(TAG, "onStart");
        StartupIdleHelper.runOnStartupIdle(new StartupStageListener() {
            @Override
            public void onComplete(boolean needDelay) {
                super.onComplete(needDelay);
                PLog.i(TAG, "onStart onStartupIdle: " + needDelay);
                if (AppSession.getInstance().getLoginInfo().isLogin()) {
                    if (!AbTest.isTrue("ab_rural_query_user_3140", false)) {
                        LoginUtils.refreshUserInfo();
                    }
                    RuralBaseSettingManager.getInstance().queryRuralSetting(AppSession.getInstance().getLoginInfo().getOrgCode(), null);
                    checkPrinterStatus();
                }
            }
        });
    }

    /**
     * Scan results are handed to searchWaybill as a UI-thread task.
     */
    @Override
    public void getResult(final ScanResult2 scanResult) {
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "RuralHomeFragment#getResult", () -> searchWaybill(scanResult));
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Leaving the page releases the VolantisManager instance and clears HomeCacheManager's view
     * and icon cache.
     */
    @Override
    public void onPause() {
        super.onPause();
        VolantisManager.getInstance(AppContextProvider.getContext()).release();
        HomeCacheManager.clearViewAndIconCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ObjectUtil.acceptIfNonNull(socketManager, manager -> unbindPrinterListener(manager));
    }

    /**
     * Showing the tab again reloads home data. Hiding it clears the cached views and icons.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        PLog.i(TAG, "onHiddenChanged: " + hidden);
        if (!hidden) {
            requestHomeData();
        } else {
            HomeCacheManager.clearViewAndIconCache();
        }
    }

    /**
     * The spinner is stopped after a fixed 500 ms, whether or not the reload has finished.
     */
    @Override
    public void onRefresh() {
        requestHomeData();
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "RuralHomeFragment#onRefresh", this::stopRefresh, 500L);
    }

    /**
     * Only the "new_message_box_push" message triggers a reload. Other messages go only to the
     * base class.
     */
    @Override
    public void onReceive(JsonMessage msg) {
        super.onReceive(msg);
        if (NullSafeOps.safeStringEquals(msg.name, "new_message_box_push")) {
            requestHomeData();
        }
    }
}
