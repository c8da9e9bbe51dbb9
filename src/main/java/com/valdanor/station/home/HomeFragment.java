package com.valdanor.station.home;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.google.gson.JsonElement;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.ErrorReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.startup.StartupStageListener;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.pinduoduo.util.NotchUtils;
import com.valdanor.pinduoduo.volantis.VolantisManager;
import com.valdanor.router.Router;
import com.valdanor.station.GrayModeHelper;
import com.valdanor.station.HomeFragmentBizUtil;
import com.valdanor.station.MySwipeRefreshLayout;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.base.AppContextProvider;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.biztools.HomeCacheManager;
import com.valdanor.station.biztools.baseSetting.BasicSettingManager;
import com.valdanor.station.biztools.elder.ElderUtil;
import com.valdanor.station.biztools.entity.TargetResponse;
import com.valdanor.station.biztools.interfaces.ChatEventListener;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.biztools.send.RefreshTabNumEntity;
import com.valdanor.station.biztools.send.SendRequestUtils;
import com.valdanor.station.biztools.utils.print.listener.BluetoothListener;
import com.valdanor.station.biztools.utils.print.printer.PrinterManager;
import com.valdanor.station.biztools.utils.print.printer.PrinterSocketManager;
import com.valdanor.station.biztools.utils.stat.HomeAppearData;
import com.valdanor.station.biztools.utils.stat.HomeAppearStat;
import com.valdanor.station.coldstart.AppStartMonitor;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.BasicSettingEntity;
import com.valdanor.station.home.listener.ViewClickListener;
import com.valdanor.station.home.lottie.HomeLottieUtils;
import com.valdanor.station.home.widget.HomeCardView;
import com.valdanor.station.home.widget.HomeFloatingView;
import com.valdanor.station.home.widget.HomeInviteLegoView;
import com.valdanor.station.home.widget.HomeTargetCardView;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.preload.cache.HomeTargetCacheLoader;
import com.valdanor.station.scan_component.activity.ScannerFragment;
import com.valdanor.station.scan_component.util.ScanUtil;
import com.valdanor.station.startup.HomeRenderMonitor;
import com.valdanor.station.startup.StartupIdleHelper;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.uikit.util.PermissionUtils;
import com.valdanor.station.uikit.util.TextDrawUtils;
import com.valdanor.station.uikit.util.UiThreadHelper;
import com.valdanor.station.uikit.widgets.floating.FloatingManager;
import com.valdanor.station.uikit.widgets.slider.BannerEntity;
import com.valdanor.station.uikit.widgets.slider.SliderBannerView;
import com.valdanor.toast.ToastUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a ScannerFragment it receives scan results in getResult. It also serves as the
 * pull-to-refresh listener, the click listener for the two card ids handled in onClick, the
 * receiver for the two message names registered in createContentView, and the item click listener
 * for cardView.
 */
public class HomeFragment extends ScannerFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, MessageReceiver, ViewClickListener {
    /**
     * Static, so it outlives this instance. It is set only when cached home data has a first menu
     * item with an icon; once true, onResume defers the network request until startup idle.
     */
    private static boolean menuIconLoaded;
    /**
     * Static guard for preloadHomeData. It is set before either cache is read, so even a double
     * cache miss counts as the one preload allowed per process.
     */
    public static boolean hasRendered;
    /**
     * Layout variant read at construction. 1 selects the single layout with
     * HomeSingleLayoutAdapter, 2 selects the A/B layout, and any other value selects the baseline.
     * createContentView resets it to 0 when a variant view cannot be built. handleHomeData casts
     * homeAdapter to HomeSingleLayoutAdapter whenever this is 1, so the value must match the
     * adapter that initViewsVariantOne installed.
     */
    private int abMode;
    private boolean abLayoutEnabled;
    /**
     * Copied from the last handled result and passed to the pop_repo_page route in onClick.
     */
    private boolean showPickupTask;
    /**
     * Starts true; updateFloatingSetting replaces it with station setting scanAutoOut == 1 each
     * time the fragment becomes visible and a setting exists.
     */
    private boolean scanAutoOut;
    /**
     * Guard in getResult so that only the first scan result gets handled. It is cleared on pause,
     * on hide, or when a result carries no waybill code.
     */
    private boolean ocrInProgress;
    /**
     * Taken from ElderUtil.isElderMode. It picks 3 grid columns instead of 4 and the larger sizes
     * in adjustLayoutByMode.
     */
    private boolean compactMode;
    /**
     * Latest red-point count for the "app_message" scene from onTabNumRefresh; the message entry
     * passes it to the message page in its bundle.
     */
    int unreadCount;
    private TextView msgBadgeView;
    private TextView searchHintView;
    private LottieAnimationView lottieView;
    /**
     * Non-null only in the variant layouts until inflated. It is nulled right after inflating,
     * because a ViewStub can be inflated only once.
     */
    private ViewStub lottieStub;
    /**
     * Singleton taken in createContentView, which also adds printerListener; onDestroy removes the
     * listener. checkPrinter reads it without a null test, so createContentView must have run
     * first.
     */
    PrinterSocketManager printerManager;
    HomeAdapter homeAdapter;

    /**
     * Makes fitHintText size the hint text once per text. updateHintText clears it so the next
     * layout pass fits the new hint.
     */
    private boolean hintTextFitted;

    private MySwipeRefreshLayout refreshLayout;

    private HomeTargetCardView targetCardView;
    private HomeCardView cardView;
    private HomeInviteLegoView inviteLegoView;
    private HomeFloatingView floatingView;

    /**
     * Set only by the variant inits; inflateBannerView consumes it once and then nulls it.
     */
    private ViewStub bannerStub;
    private SliderBannerView bannerView;

    /**
     * Set only by the variant inits; inflateCommunicatedLayout consumes it once and then nulls it.
     */
    private ViewStub communicatedStub;
    private TextView todoCountView;
    private TextView todoNameView;
    private FrameLayout communicatedLayout;

    private ViewStub inviteLegoStub;
    private View backgroundView;
    /**
     * Present in the baseline and variant-two layouts. inflateRecyclerStub replaces the preloaded
     * menu views with the recycler it holds, then nulls it.
     */
    private ViewStub recyclerViewStub;
    private RecyclerView recyclerView;
    private FragmentActivity activity;
    private ViewGroup topContainer;
    private ViewGroup msgContainer;

    private LinearLayout menuContainer;
    private ConstraintLayout constraintLayout;

    /**
     * Lazily inflates the invite ViewStub on the first call and finds the Lego view inside the
     * inflated layout. Later calls return the stored view. If inflation throws, the error is
     * logged and whatever view is stored, possibly null, is returned.
     */
    private HomeInviteLegoView getInviteLegoView() {
        // When the proxy reports this call as patched, its result stands in for the method body.
        // The same guard opens many methods below.
        PatchResult patchResult = EfixPatchProxy.proxyNoArgs(this, 715);
        if (patchResult.isPatched) {
            return (HomeInviteLegoView) patchResult.result;
        }
        try {
            // The inflateRecyclerStub path may already have set inviteLegoView directly, in which
            // case the ViewStub is left alone.
            if (inviteLegoStub != null && inviteLegoView == null) {
                inviteLegoView = (HomeInviteLegoView) inviteLegoStub.inflate().findViewById(2131362747);
                Logger.i("HomeFragment", "vhomeInviteActivity: " + inviteLegoView);
            }
        } catch (Exception e) {
            Logger.e("HomeFragment", "homeInviteViewStub error: " + NullSafeOps.safeExceptionMessage(e));
        }
        return inviteLegoView;
    }

    /**
     * Sets flags before any view exists, because createContentView and onCreate both branch on
     * abMode and compactMode.
     */
    public HomeFragment() {
        if (EfixPatchProxy.proxyNoArgs(this, 657).isPatched) {
            return;
        }
        abMode = AbUtils.getLayoutColdStartCount();
        this.abLayoutEnabled = abMode > 0;
        this.showPickupTask = false;
        this.scanAutoOut = true;
        this.ocrInProgress = false;
        this.compactMode = ElderUtil.isElderMode();
        this.unreadCount = 0;
        this.hintTextFitted = false;
        // The listener only logs connect, connecting and disconnect events with the device name;
        // the other two callbacks do nothing. createContentView registers it and onDestroy removes
        // it.
        this.printerListener = new BluetoothListener() {
            @Override
            public void onDeviceConnected(BluetoothDevice bluetoothDevice) {
                // Guard inside the anonymous listener, where `this` is the listener rather than
                // the fragment.
                if (EfixPatchProxy.proxyOneArg(bluetoothDevice, this, 418).isPatched) {
                    return;
                }
                PLog.i("HomeFragment", "onDeviceConnected. device:" + (bluetoothDevice != null ? bluetoothDevice.getName() : "null"));
            }

            @Override
            public void onBluetoothChange(boolean state) {
            }

            @Override
            public void onRealDeviceDisconnected(BluetoothDevice bluetoothDevice) {
            }

            @Override
            public void onDeviceConnecting(BluetoothDevice bluetoothDevice) {
                if (EfixPatchProxy.proxyOneArg(bluetoothDevice, this, 423).isPatched) {
                    return;
                }
                PLog.i("HomeFragment", "onDeviceConnecting. device:" + (bluetoothDevice != null ? bluetoothDevice.getName() : "null"));
            }

            @Override
            public void onDeviceDisconnected(BluetoothDevice device) {
                if (EfixPatchProxy.proxyOneArg(device, this, 426).isPatched) {
                    return;
                }
                PLog.i("HomeFragment", "onDeviceDisconnected. device:" + (device != null ? device.getName() : "null"));
            }
        };
    }

    /**
     * Baseline setup: a plain HomeAdapter whose preload menus are drawn into constraintLayout
     * before data arrives. No recycler or refresh layout exists yet; inflateRecyclerStub adds them
     * later from recyclerViewStub.
     */
    private void initViews(View view) {
        if (EfixPatchProxy.proxyOneArg(view, this, 720).isPatched) {
            return;
        }
        homeAdapter = new HomeAdapter(getActivity(), compactMode);
        homeAdapter.setFragment(this);
        constraintLayout = view.findViewById(2131362423);
        menuContainer = view.findViewById(2131363268);
        recyclerViewStub = view.findViewById(2131364100);
        // Fills constraintLayout with preload menu views so the grid shows at once.
        // inflateRecyclerStub later hides and empties menuContainer when the real recycler
        // appears.
        homeAdapter.addPreloadMenus(getContext(), constraintLayout);
        todoNameView = view.findViewById(2131363676);
        todoCountView = view.findViewById(2131363677);
        cardView = view.findViewById(2131364091);
        if (cardView != null) {
            cardView.setItemClickListener(this);
        }
        targetCardView = view.findViewById(2131363382);
        // The layout must contain this card. Otherwise the NullPointerException is caught and
        // logged in createContentView, and every view after this point stays unwired.
        targetCardView.setFragment(this);
        communicatedLayout = view.findViewById(2131362323);
        ImageView scanView = view.findViewById(2131363174);
        inviteLegoStub = view.findViewById(2131362748);
        backgroundView = view.findViewById(2131363973);
        bannerView = view.findViewById(2131361902);
        // Sizes the banner only if the layout already contains one; bannerView is null here
        // otherwise.
        updateBannerLayout();
        if (AppInfo.isPda()) {
            NullSafeOps.safeSetVisibility(scanView, View.GONE);
        } else {
            NullSafeOps.safeSetVisibility(scanView, View.VISIBLE);
        }
        scanView.setOnClickListener(this::onScanViewClicked);
        communicatedLayout.setOnClickListener(this::onCommunicatedTodoClicked);
        topContainer = view.findViewById(2131362661);
        msgContainer = view.findViewById(2131363068);
        if (topContainer.getLayoutParams() instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) topContainer.getLayoutParams();
            // Places the search bar below the notch: safe top inset plus 8dp. For example, an 80px
            // inset at density 3 gives 80 + 24 = 104px.
            lp.topMargin = NotchUtils.getSafeTopInset(getContext()) + ScreenUtil.dip2px(8);
            topContainer.setLayoutParams(lp);
        }
        if (msgContainer.getLayoutParams() instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) msgContainer.getLayoutParams();
            // Message entry margin is the inset minus 20dp, so a small inset goes negative. For
            // example, 80 − 60 = 20px, but 0 − 60 = −60px at density 3.
            lp.topMargin = NotchUtils.getSafeTopInset(getContext()) - ScreenUtil.dip2px(20.0f);
            msgContainer.setLayoutParams(lp);
        }
        searchHintView = view.findViewById(2131362196);
        // The hint can only be fitted after layout has given the TextView a width, so fitting
        // waits for global layout.
        observeHintTextLayout(searchHintView);
        topContainer.setOnClickListener(this::onSearchTabClicked);
        msgBadgeView = view.findViewById(2131363669);
        lottieView = view.findViewById(2131362823);
        msgContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ClickThrottle drops rapid repeat taps before any tracking or navigation happens.
                if (ClickThrottle.isThrottled()) {
                    return;
                }
                EventTracker.track("7608778", getHeaders(),
                        null,
                        true);
                Bundle bundle = new Bundle();
                // Hands the latest red-point count to the message page.
                bundle.putInt("unreadCount", unreadCount);
                RouteNavigator.getInstance().navigateByPath(getContext(), "station_msg_main", bundle);
            }
        });
        // Stored for the ChatEventListener checks in updateVisibility, onReceive and onRefresh.
        activity = getActivity();
    }

    private void initRecyclerViews(View view) {
        if (EfixPatchProxy.proxyOneArg(view, this, 735).isPatched) {
            return;
        }
        recyclerView = view.findViewById(2131363027);
        if (recyclerView != null) {
            // Elder mode gets 3 columns, otherwise 4.
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), compactMode ? 3 : 4));
            AppStartMonitor.getInstance().trackHomeLayout(recyclerView);
            recyclerView.setAdapter(homeAdapter);
        }
        todoNameView = view.findViewById(2131363676);
        todoCountView = view.findViewById(2131363677);
        cardView = view.findViewById(2131364091);
        if (cardView != null) {
            cardView.setItemClickListener(this);
        }
        targetCardView = view.findViewById(2131363382);
        targetCardView.setFragment(this);
        communicatedLayout = view.findViewById(2131362323);
        // Taken directly from this subtree; once it is found, getInviteLegoView no longer inflates
        // inviteLegoStub.
        inviteLegoView = view.findViewById(2131362746);
        bannerView = view.findViewById(2131361902);
        updateBannerLayout();
        communicatedLayout.setOnClickListener(this::onCommunicatedTabClicked);
        refreshLayout = view.findViewById(2131362669);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(this);
        }
    }

    /**
     * Runs 500 ms after onRefresh through a delayed UI task, whether or not the request has
     * finished.
     */
    private void stopRefreshing() {
        if (EfixPatchProxy.proxyNoArgs(this, 947).isPatched) {
            return;
        }
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Static so it can be handed to ConsumerUtil.acceptOnUiThread as a lambda body from
     * bindCommunicatedTodo.
     */
    private static void setTodoName(TargetResponse.CommunicatedTodo communicatedTodo, TextView todoName) {
        if (EfixPatchProxy.proxyStaticTwoArgs(communicatedTodo, todoName, 951).isPatched) {
            return;
        }
        // communicatedTodo must be non-null; bindCommunicatedTodo calls this only in its non-null
        // branch.
        NullSafeOps.safeSetText(todoName, communicatedTodo.name);
    }

    private static void setTodoCount(TargetResponse.CommunicatedTodo communicatedTodo, TextView todoCount) {
        if (EfixPatchProxy.proxyStaticTwoArgs(communicatedTodo, todoCount, 953).isPatched) {
            return;
        }
        NullSafeOps.safeSetText(todoCount, communicatedTodo.count);
    }

    /**
     * Static method reference target for acceptOnUiThread in bindCommunicatedTodo.
     */
    private static void showCommunicatedLayout(FrameLayout communicatedLayout) {
        if (EfixPatchProxy.proxyStaticOneArg(communicatedLayout, 956).isPatched) {
            return;
        }
        communicatedLayout.setVisibility(View.VISIBLE);
    }

    private static void hideCommunicatedLayout(FrameLayout communicatedLayout) {
        if (EfixPatchProxy.proxyStaticOneArg(communicatedLayout, 958).isPatched) {
            return;
        }
        communicatedLayout.setVisibility(View.GONE);
    }

    /**
     * Same body as getTargetResult but used on the cache path. Both run inside Optional.map, so a
     * null response never reaches them.
     */
    private static TargetResponse.TargetResult getTargetResultFromCache(TargetResponse response) {
        return response.result;
    }

    private static TargetResponse.TargetResult getTargetResult(TargetResponse response) {
        return response.result;
    }

    /**
     * Runs on every global layout of the hint view. Usable width is the measured width minus both
     * paddings; for example, 600 − 16 − 16 = 568px.
     */
    private void fitHintText(TextView hintView) {
        if (EfixPatchProxy.proxyOneArg(hintView, this, 960).isPatched) {
            return;
        }
        int width = hintView.getMeasuredWidth() - hintView.getPaddingLeft() - hintView.getPaddingRight();
        // Before the first measure the width is 0. Returning without setting the flag lets a later
        // layout pass try again.
        if (width <= 0) {
            return;
        }
        if (!hintTextFitted) {
            TextDrawUtils.autoFitTextSize(20, hintView, hintView.getText().toString(), width);
        }
        // Once set, further layout passes skip fitting until updateHintText clears the flag.
        hintTextFitted = true;
    }

    /**
     * Click target for the communicated layout inflated lazily in the variant layouts.
     */
    private void onCommunicatedClicked(View v) {
        if (EfixPatchProxy.proxyOneArg(v, this, 962).isPatched) {
            return;
        }
        if (ClickThrottle.isThrottled()) return;
        Router.build("station_communicated").go(getContext());
    }

    /**
     * Variant-two search bar handler: opens the search page in the home scene with its banner
     * shown, then tracks the click.
     */
    private void onSearchClicked(View v) {
        if (EfixPatchProxy.proxyOneArg(v, this, 964).isPatched) {
            return;
        }
        if (ClickThrottle.isThrottled()) return;
        Bundle bundle = new Bundle();
        bundle.putString("scene", "home");
        bundle.putBoolean("show_banner", true);
        Router.build("home_search_page").with(bundle).go(getContext());
        EventTracker.track("6298310", getHeaders(), null, true);
    }

    /**
     * Variant-two scan handler. With camera permission it opens the scanner and tracks the event.
     * Without it, it asks for location and camera permission and opens the scanner only on success
     * and only on non-PDA devices; that path tracks nothing.
     */
    private void onScanClicked(View v) {
        if (EfixPatchProxy.proxyOneArg(v, this, 966).isPatched) {
            return;
        }
        if (ClickThrottle.isThrottled()) return;
        if (!PermissionUtils.hasCameraPermission()) {
            PermissionUtils.requestLocationAndCamera(new PermissionManager.CallBack() {
                @Override
                public void onSuccessCallBack() {
                    if (EfixPatchProxy.proxyNoArgs(this, 440).isPatched) {
                        return;
                    }
                    if (!AppInfo.isPda()) {
                        openScanPage();
                    }
                }

                @Override
                public void onFailedCallBack() {
                    if (EfixPatchProxy.proxyNoArgs(this, 441).isPatched) {
                        return;
                    }
                    Logger.i("HomeFragment", "request permission fail");
                    // The toast says camera permission must be enabled for scanning to work.
                    ToastUtil.showForActivity(getActivity(), "开启相机权限才能正确使用扫码功能");
                }
            });
        } else {
            openScanPage();
            EventTracker.track("6298305", getHeaders(), null, true);
        }
    }

    /**
     * Variant-one copy of the search bar handler, with its own patch index.
     */
    private void onSearchBoxClicked(View v) {
        if (EfixPatchProxy.proxyOneArg(v, this, 968).isPatched) {
            return;
        }
        if (ClickThrottle.isThrottled()) return;
        Bundle bundle = new Bundle();
        bundle.putString("scene", "home");
        bundle.putBoolean("show_banner", true);
        Router.build("home_search_page").with(bundle).go(getContext());
        EventTracker.track("6298310", getHeaders(), null, true);
    }

    /**
     * Variant-one copy of the scan handler, with the same permission flow as onScanClicked.
     */
    private void onScanBoxClicked(View v) {
        if (EfixPatchProxy.proxyOneArg(v, this, 971).isPatched) {
            return;
        }
        if (ClickThrottle.isThrottled()) return;
        if (!PermissionUtils.hasCameraPermission()) {
            PermissionUtils.requestLocationAndCamera(new PermissionManager.CallBack() {
                @Override
                public void onSuccessCallBack() {
                    if (EfixPatchProxy.proxyNoArgs(this, 437).isPatched) {
                        return;
                    }
                    if (!AppInfo.isPda()) {
                        openScanPage();
                    }
                }

                @Override
                public void onFailedCallBack() {
                    if (EfixPatchProxy.proxyNoArgs(this, 438).isPatched) {
                        return;
                    }
                    Logger.i("HomeFragment", "request permission fail");
                    ToastUtil.showForActivity(getActivity(), "开启相机权限才能正确使用扫码功能");
                }
            });
        } else {
            openScanPage();
            EventTracker.track("6298305", getHeaders(), null, true);
        }
    }

    /**
     * Baseline handlers below carry no patch guard; otherwise they behave like their variant
     * counterparts.
     */
    private void onCommunicatedTabClicked(View v) {
        if (ClickThrottle.isThrottled()) return;
        Router.build("station_communicated").go(getContext());
    }

    private void onSearchTabClicked(View v) {
        if (ClickThrottle.isThrottled()) return;
        Bundle bundle = new Bundle();
        bundle.putString("scene", "home");
        bundle.putBoolean("show_banner", true);
        Router.build("home_search_page").with(bundle).go(getContext());
        EventTracker.track("6298310", getHeaders(), null, true);
    }

    private void onCommunicatedTodoClicked(View v) {
        if (ClickThrottle.isThrottled()) return;
        Router.build("station_communicated").go(getContext());
    }

    /**
     * Baseline scan handler; on permission success it also logs before opening the scanner.
     */
    private void onScanViewClicked(View v) {
        if (ClickThrottle.isThrottled()) return;
        if (!PermissionUtils.hasCameraPermission()) {
            PermissionUtils.requestLocationAndCamera(new PermissionManager.CallBack() {
                @Override
                public void onSuccessCallBack() {
                    if (EfixPatchProxy.proxyNoArgs(this, 436).isPatched) {
                        return;
                    }
                    PLog.i("HomeFragment", "request permission success");
                    if (!AppInfo.isPda()) {
                        openScanPage();
                    }
                }

                @Override
                public void onFailedCallBack() {
                    PLog.i("HomeFragment", "request permission fail");
                    ToastUtil.showForActivity(getActivity(), "开启相机权限才能正确使用扫码功能");
                }
            });
        } else {
            openScanPage();
            EventTracker.track("6298305", getHeaders(), null, true);
        }
    }

    /**
     * Single-layout setup. A HomeSingleLayoutAdapter is stored in homeAdapter, and the recycler
     * and refresh layout are taken straight from the root. Banner, Lottie and communicated views
     * stay as ViewStubs. recyclerViewStub, menuContainer and constraintLayout are never set here,
     * so inflateRecyclerStub does nothing, and handleHomeData's abMode 1 branch avoids the menu
     * container.
     */
    private void initViewsVariantOne(View view) {
        if (EfixPatchProxy.proxyOneArg(view, this, 738).isPatched) {
            return;
        }
        HomeSingleLayoutAdapter singleAdapter = new HomeSingleLayoutAdapter(getActivity(), compactMode);
        singleAdapter.setFragment(this);
        // Stored as HomeAdapter so the shared code can use it; handleHomeData casts it back when
        // abMode is 1.
        homeAdapter = singleAdapter;
        cardView = view.findViewById(2131364091);
        if (cardView != null) {
            cardView.setItemClickListener(this);
        }
        targetCardView = view.findViewById(2131363382);
        targetCardView.setFragment(this);
        ImageView scanView = view.findViewById(2131363174);
        inviteLegoStub = view.findViewById(2131362748);
        bannerStub = view.findViewById(2131361905);
        lottieStub = view.findViewById(2131362824);
        communicatedStub = view.findViewById(2131362324);
        backgroundView = view.findViewById(2131363973);
        if (AppInfo.isPda()) {
            NullSafeOps.safeSetVisibility(scanView, View.GONE);
        } else {
            NullSafeOps.safeSetVisibility(scanView, View.VISIBLE);
        }
        scanView.setOnClickListener(this::onScanBoxClicked);
        topContainer = view.findViewById(2131362661);
        msgContainer = view.findViewById(2131363068);
        if (topContainer.getLayoutParams() instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) topContainer.getLayoutParams();
            lp.topMargin = NotchUtils.getSafeTopInset(getContext()) + ScreenUtil.dip2px(8);
            topContainer.setLayoutParams(lp);
        }
        if (msgContainer.getLayoutParams() instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) msgContainer.getLayoutParams();
            lp.topMargin = NotchUtils.getSafeTopInset(getContext()) - ScreenUtil.dip2px(20);
            msgContainer.setLayoutParams(lp);
        }
        searchHintView = view.findViewById(2131362196);
        observeHintTextLayout(searchHintView);
        topContainer.setOnClickListener(this::onSearchBoxClicked);
        msgBadgeView = view.findViewById(2131363669);
        msgContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EfixPatchProxy.proxyOneArg(v, this, 439).isPatched) {
                    return;
                }
                if (ClickThrottle.isThrottled()) return;
                EventTracker.track("7608778", getHeaders(), null, true);
                Bundle bundle = new Bundle();
                bundle.putInt("unreadCount", unreadCount);
                RouteNavigator.getInstance().navigateByPath(getContext(), "station_msg_main", bundle);
            }
        });
        recyclerView = view.findViewById(2131363027);
        if (recyclerView != null) {
            // Same column rule as the baseline recycler: 3 in elder mode, otherwise 4.
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), compactMode ? 3 : 4));
            AppStartMonitor.getInstance().trackHomeLayout(recyclerView);
            recyclerView.setAdapter(homeAdapter);
        }
        // Only this variant has a refresh layout from the start; the others get one when
        // recyclerViewStub is inflated.
        refreshLayout = view.findViewById(2131362669);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(this);
        }
        activity = getActivity();
    }

    /**
     * Variant-two setup: like the baseline, it preloads menus into constraintLayout and keeps
     * recyclerViewStub for later. Like variant one, it keeps banner, Lottie and communicated views
     * as ViewStubs. Its refresh listener is attached only once initRecyclerViews runs.
     */
    private void initViewsVariantTwo(View view) {
        if (EfixPatchProxy.proxyOneArg(view, this, 740).isPatched) {
            return;
        }
        homeAdapter = new HomeAdapter(getActivity(), compactMode);
        homeAdapter.setFragment(this);
        constraintLayout = view.findViewById(2131362423);
        menuContainer = view.findViewById(2131363268);
        recyclerViewStub = view.findViewById(2131364100);
        homeAdapter.addPreloadMenus(getContext(), constraintLayout);
        cardView = view.findViewById(2131364091);
        if (cardView != null) {
            cardView.setItemClickListener(this);
        }
        targetCardView = view.findViewById(2131363382);
        targetCardView.setFragment(this);
        ImageView scanView = view.findViewById(2131363174);
        inviteLegoStub = view.findViewById(2131362748);
        bannerStub = view.findViewById(2131361905);
        lottieStub = view.findViewById(2131362824);
        communicatedStub = view.findViewById(2131362324);
        backgroundView = view.findViewById(2131363973);
        if (AppInfo.isPda()) {
            NullSafeOps.safeSetVisibility(scanView, View.GONE);
        } else {
            NullSafeOps.safeSetVisibility(scanView, View.VISIBLE);
        }
        scanView.setOnClickListener(this::onScanClicked);
        topContainer = view.findViewById(2131362661);
        msgContainer = view.findViewById(2131363068);
        if (topContainer.getLayoutParams() instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) topContainer.getLayoutParams();
            lp.topMargin = NotchUtils.getSafeTopInset(getContext()) + ScreenUtil.dip2px(8);
            topContainer.setLayoutParams(lp);
        }
        if (msgContainer.getLayoutParams() instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) msgContainer.getLayoutParams();
            lp.topMargin = NotchUtils.getSafeTopInset(getContext()) - ScreenUtil.dip2px(20.0f);
            msgContainer.setLayoutParams(lp);
        }
        searchHintView = view.findViewById(2131362196);
        observeHintTextLayout(searchHintView);
        topContainer.setOnClickListener(this::onSearchClicked);
        msgBadgeView = view.findViewById(2131363669);
        msgContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EfixPatchProxy.proxyOneArg(v, this, 442).isPatched) {
                    return;
                }
                if (ClickThrottle.isThrottled()) return;
                EventTracker.track("7608778", getHeaders(), null, true);
                Bundle bundle = new Bundle();
                bundle.putInt("unreadCount", unreadCount);
                RouteNavigator.getInstance().navigateByPath(getContext(), "station_msg_main", bundle);
            }
        });
        activity = getActivity();
    }

    /**
     * Returns early when a banner already exists or there is no ViewStub. Nulling the ViewStub
     * after inflating makes later calls return early, and the new view is sized at once.
     */
    private void inflateBannerView() {
        if (EfixPatchProxy.proxyNoArgs(this, 743).isPatched) {
            return;
        }
        if (bannerView != null || bannerStub == null) {
            return;
        }
        bannerView = (SliderBannerView) bannerStub.inflate();
        bannerStub = null;
        updateBannerLayout();
    }

    private void inflateCommunicatedLayout() {
        if (EfixPatchProxy.proxyNoArgs(this, 744).isPatched) {
            return;
        }
        if (communicatedLayout != null || communicatedStub == null) {
            return;
        }
        FrameLayout layout = (FrameLayout) communicatedStub.inflate();
        communicatedLayout = layout;
        communicatedStub = null;
        todoNameView = layout.findViewById(2131363676);
        todoCountView = communicatedLayout.findViewById(2131363677);
        communicatedLayout.setOnClickListener(this::onCommunicatedClicked);
    }

    /**
     * Picks the search hint from basic settings: operateMode 0 gets the hint mentioning the last
     * five waybill digits. Any other mode, or a missing setting, gets the hint mentioning the full
     * waybill number.
     */
    private void updateHintText() {
        BasicSettingEntity basicSettingEntity = BasicSettingManager.getSetting();
        // Cleared so that the next global layout pass fits the new hint text.
        this.hintTextFitted = false;
        if (basicSettingEntity != null && basicSettingEntity.result != null) {
            BasicSettingEntity.StationSettingDetailDTO setting = basicSettingEntity.result.basicSettingResult;
            if (setting != null && setting.operateMode == 0) {
                NullSafeOps.safeSetText(searchHintView, "姓名/取件码/运单后五位/手机后四位");
                return;
            }
        }
        NullSafeOps.safeSetText(searchHintView, "姓名/取件码/运单号/手机后四位查询");
    }

    /**
     * Banner height is (screen width − 24dp) / 4.4, truncated. For example, 1080px at density 3
     * gives (1080 − 72) / 4.4 = 229px. The cast needs a LinearLayout parent.
     */
    private void updateBannerLayout() {
        int width = ScreenUtil.getDisplayWidth(getActivity()) - ScreenUtil.dip2px(24.0f);
        if (bannerView != null) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bannerView.getLayoutParams();
            lp.height = (int) (width / 4.4);
            bannerView.setLayoutParams(lp);
            boolean exists = HomeCacheManager.hasHomeBanner();
            Logger.i("HomeFragment", "last has banner: " + exists);
            // If the last binding had a banner, the space is reserved with INVISIBLE until data
            // arrives; otherwise the banner stays GONE.
            if (exists) {
                bannerView.setVisibility(View.INVISIBLE);
            } else {
                bannerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets sizes by elder mode. Elder mode: search bar 45dp, search icon hidden, hint margin 12dp,
     * scan icon 30dp square, label text 16. Otherwise: 40dp, visible icon, 2dp, 26dp and 12. It
     * runs after the layout's init method inside the same try in createContentView.
     */
    private void adjustLayoutByMode(View view) {
        ViewGroup.LayoutParams topParams = topContainer.getLayoutParams();
        topParams.height = ScreenUtil.dip2px(this.compactMode ? 45 : 40);
        topContainer.setLayoutParams(topParams);
        ImageView searchIcon = view.findViewById(2131362531);
        NullSafeOps.safeSetVisibility(searchIcon, this.compactMode ? View.GONE : View.VISIBLE);
        ViewGroup.MarginLayoutParams hintParams = (ViewGroup.MarginLayoutParams) searchHintView.getLayoutParams();
        hintParams.leftMargin = ScreenUtil.dip2px(this.compactMode ? 12 : 2);
        ImageView scanIcon = view.findViewById(2131362530);
        ViewGroup.LayoutParams scanParams = scanIcon.getLayoutParams();
        scanParams.height = ScreenUtil.dip2px(this.compactMode ? 30 : 26);
        scanParams.width = ScreenUtil.dip2px(this.compactMode ? 30 : 26);
        scanIcon.setLayoutParams(scanParams);
        ((TextView) view.findViewById(2131363598)).setTextSize(this.compactMode ? 16 : 12);
    }

    /**
     * Opens the scanner with home_search_page as the page it should lead to.
     */
    private void openScanPage() {
        Bundle bundle = new Bundle();
        bundle.putString("target_url", "home_search_page");
        Router.build("super_scan_page").with(bundle).go(getActivity());
    }

    private void observeHintTextLayout(final TextView textView) {
        if (EfixPatchProxy.proxyOneArg(textView, this, 747).isPatched) {
            return;
        }
        // The listener stays registered for the view's life; the hintTextFitted flag keeps the
        // repeated calls to fitHintText cheap.
        textView.getViewTreeObserver().addOnGlobalLayoutListener(() -> fitHintText(textView));
    }

    /**
     * Called from onStart's idle callback for logged-in users. It schedules a reconnect check with
     * no callback only when the printer socket is not connected.
     */
    private void checkPrinter() {
        PLog.i("HomeFragment", "checkPrinterStatus");
        if (!printerManager.isConnected()) {
            PrinterManager.getInstance().scheduleCheckConnect(null);
        }
    }

    /**
     * Swaps the preloaded menu views for the real recycler. It hides and empties menuContainer,
     * wires the inflated subtree, fills it from cache, and then nulls the ViewStub so later posts
     * from requestHomeData do nothing. Any failure is logged.
     */
    private void inflateRecyclerStub() {
        if (EfixPatchProxy.proxyNoArgs(this, 822).isPatched) {
            return;
        }
        try {
            if (this.recyclerViewStub != null) {
                recyclerViewStub.setLayoutInflater(null);
                menuContainer.setVisibility(View.GONE);
                menuContainer.removeAllViews();
                initRecyclerViews(recyclerViewStub.inflate());
                this.loadRefreshLayoutByCache();
                recyclerViewStub = null;
            }
        } catch (Exception e) {
            PLog.e("HomeFragment", "loadViewStub error: " + NullSafeOps.safeExceptionMessage(e));
        }
    }

    private void preloadHomeData() {
        // The flag is set before the cache lookups, so a process that misses both caches never
        // tries again; it relies on the network request instead.
        if (hasRendered) {
            PLog.i("HomeFragment", "--preload--, homePreload hasRender");
            return;
        }
        hasRendered = true;
        // A cached response is handled at once with a cache scene, which keeps menus on the
        // preload path in handleHomeData.
        TargetResponse cachedResponse = (TargetResponse) HomeTargetCacheLoader.getInstance().getCached();
        if (cachedResponse != null) {
            AppStartMonitor.getInstance().markStage("home_cache_hit");
            this.handleHomeData(cachedResponse, "home_cache_hit");
            return;
        }
        // Times the synchronous cache load on the main thread and records it in milliseconds as
        // "var2_ct".
        long t2 = SystemClock.elapsedRealtime();
        TargetResponse loadedResponse = (TargetResponse) HomeTargetCacheLoader.getInstance().load();
        long inMainTime = SystemClock.elapsedRealtime() - t2;
        AppStartMonitor.getInstance().recordStep("var2_ct", inMainTime);
        if (loadedResponse != null) {
            AppStartMonitor.getInstance().markStage("home_cache_hit_in_main");
            this.handleHomeData(loadedResponse, "home_cache_hit_in_main");
        }
    }

    /**
     * Starts the home request, which is called from onResume, from onHiddenChanged when the
     * fragment is shown, and from onRefresh. It also posts inflateRecyclerStub to the UI thread
     * whatever the request's outcome.
     */
    private void requestHomeData() {
        if (EfixPatchProxy.proxyNoArgs(this, 872).isPatched) {
            return;
        }
        AppStartMonitor.getInstance().markStage("home_request_start");
        RequestUtil.post("/api/orion/op/home/agg", null, new JsonCallback<TargetResponse>() {
            @Override
            public TargetResponse parse(String jsonString) throws JSONException {
                return parseTarget(jsonString);
            }

            @Override
            public void onSuccess(int statusCode, TargetResponse response) {
                handleSuccess(statusCode, (TargetResponse) response);
            }

            // Drops the result when the activity is gone or finishing. Otherwise it binds with the
            // "home_request_hit" scene so menus are replaced rather than preloaded, clears
            // HomeTargetCacheLoader's cache, and reports stats when a response exists.
            public void handleSuccess(int statusCode, TargetResponse response) {
                if (EfixPatchProxy.proxyTwoArgs(statusCode, response, this, 420).isPatched) {
                    return;
                }
                super.onSuccess(statusCode, response);
                AppStartMonitor.getInstance().markStage("home_request_end");
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                handleHomeData(response, "home_request_hit");
                HomeTargetCacheLoader.getInstance().clearCache();
                PLog.i("HomeFragment", "requestTargetData, code: " + statusCode);
                if (response != null) {
                    reportHomeStats(response, response.errorCode, response.errorMsg);
                }
            }

            public TargetResponse parseTarget(String jsonString) throws JSONException {
                PatchResult patchResult = EfixPatchProxy.proxyOneArg(jsonString, this, 429);
                if (patchResult.isPatched) {
                    return (TargetResponse) patchResult.result;
                }
                TargetResponse targetResponse = (TargetResponse) super.parse(jsonString);
                // Stores both the raw string and the parsed object together with the value 2000L.
                HomeCacheManager.setHomeDataCache(jsonString, targetResponse, 2000L);
                return targetResponse;
            }

            // Builds a home-appear report. Item counts are filled only for a successful response
            // with a result; realOpItemCount is read from the adapter after handleHomeData has
            // run. The whole report runs in a try, so a stats failure cannot break the callback.
            private void reportHomeStats(TargetResponse response, int errorCode, String errorMsg) {
                if (EfixPatchProxy.proxyThreeArgs(response, errorCode, errorMsg, this, 430).isPatched) {
                    return;
                }
                try {
                    HomeAppearData data = new HomeAppearData();
                    if (response != null && response.success && response.result != null) {
                        if (response.result.todo_list != null) {
                            data.dataItemCount = response.result.todo_list.size();
                        }
                        if (response.result.menu_list != null) {
                            data.opItemCount = response.result.menu_list.size();
                        }
                        data.realOpItemCount = homeAdapter.getItemCount();
                        data.hasRealOpItem = data.realOpItemCount != 0;
                    }
                    if (response != null) {
                        data.success = response.success;
                    }
                    // On failure the HTTP status code arrives here as errorCode and is stringified
                    // like any other code.
                    data.errorCode = String.valueOf(errorCode);
                    data.errorMsg = errorMsg;
                    HomeAppearStat.reportHomeAppear(data);
                } catch (Exception e) {
                    PLog.e("HomeFragment", Log.getStackTraceString(e));
                }
            }

            // Leaves the screen as it is: whatever cached data was bound stays shown. It records
            // the request end and status code, and flags an abnormal render.
            @Override
            public void onFailure(int statusCode, String errorMessage) {
                if (EfixPatchProxy.proxyTwoArgs(statusCode, errorMessage, this, 427).isPatched) {
                    return;
                }
                super.onFailure(statusCode, errorMessage);
                AppStartMonitor.getInstance().markStage("home_request_end");
                AppStartMonitor.getInstance().putExtra("home_request_code", String.valueOf(statusCode));
                HomeRenderMonitor.reportAbnormal();
                reportHomeStats(null, statusCode, errorMessage);
            }
        });
        // Runs after the request has been started rather than inline, so inflating the recycler
        // does not delay it.
        UiThreadHelper.post(() -> inflateRecyclerStub());
    }

    /**
     * Shared binder for cache and network results; the scene "home_request_hit" marks network data
     * and every other scene is cache. The whole body is in a try, and errors are reported as
     * handled, so a throw midway leaves earlier views bound.
     */
    private void handleHomeData(TargetResponse response, final String scene) {
        if (EfixPatchProxy.proxyTwoArgs(response, scene, this, 874).isPatched) {
            return;
        }
        try {
            // The response may be null. Optional.map then yields null, which the next check rejects.
            TargetResponse.TargetResult result = (TargetResponse.TargetResult) ConsumerUtil.Optional.of(response)
                    .map(res -> getTargetResult(res))
                    .get();
            // Stops here when there is no result or the fragment is detached, because every later
            // step needs the activity.
            if (result == null || getActivity() == null) {
                PLog.i("HomeFragment", "--preload--, handleHomeData, invalid response, scene: " + scene);
                return;
            }
            PLog.i("HomeFragment", "--preload--, handleHomeData, success, scene: " + scene);
            GlobalToastUtils.show(response, getActivity());
            targetCardView.setData(result.todo_list);
            // Single layout: the adapter gets the menus together with a flag that is true for
            // every cache scene.
            if (abMode == 1) {
                HomeSingleLayoutAdapter singleAdapter = (HomeSingleLayoutAdapter) homeAdapter;
                singleAdapter.setMenuEntitiesFromCache(result.menu_list, !scene.equals("home_request_hit"));
            } else {
                // Other layouts: network data hides and empties the preloaded menu views and hands
                // menus to the adapter, while cache data is bound into constraintLayout's preload
                // views.
                boolean refresh = scene.equals("home_request_hit");
                if (refresh) {
                    menuContainer.setVisibility(View.GONE);
                    menuContainer.removeAllViews();
                    homeAdapter.setMenuEntities(result.menu_list);
                } else {
                    homeAdapter.bindMenus(result.menu_list, constraintLayout);
                }
            }
            // No menus, or a first menu without an icon, counts as an abnormal render. Only a
            // cache scene with an iconed first item sets menuIconLoaded.
            if (result.menu_list == null || result.menu_list.size() == 0) {
                HomeRenderMonitor.reportAbnormal();
            } else {
                if (result.menu_list.get(0) == null || TextUtils.isEmpty(result.menu_list.get(0).icon)) {
                    HomeRenderMonitor.reportAbnormal();
                } else if (!scene.equals("home_request_hit")) {
                    menuIconLoaded = true;
                }
            }
            // Gray theme is applied to the window's root view, so it covers the whole screen and
            // not just this fragment.
            GrayModeHelper.setGrayMode(getActivity().findViewById(android.R.id.content).getRootView(), result.gray_theme_enable);
            // Invite or banner binding is skipped for results marked isCache; isReport is true
            // only for network data.
            if (!result.isCache) bindResultViews(response, result, TextUtils.equals(scene, "home_request_hit"));
            bindCommunicatedTodo(result.communicated_todo);
            // With startup optimization on, the tab refresh message waits for startup idle; result
            // is captured by the listener.
            if (AbUtils.isStartUpOptEnabled()) {
                StartupIdleHelper.runOnIdle(new StartupStageListener() {
                    @Override
                    public void onComplete(boolean isIdle) {
                        if (EfixPatchProxy.proxyOneArg(isIdle ? (byte) 1 : (byte) 0, this, 419).isPatched) {
                            return;
                        }
                        PLog.i("HomeFragment", "processMsgInfo onStartupIdle: " + isIdle);
                        sendHomeTabRefresh(result.ext_info, result.tip_info);
                    }
                });
            } else {
                sendHomeTabRefresh(result.ext_info, result.tip_info);
            }
            showPickupTask = result.show_pickup_task;
        } catch (Exception e) {
            PLog.i("HomeFragment", "handleHomeData error: " + NullSafeOps.safeExceptionMessage(e));
            CrashPlugin.getInstance().reportHandled(e);
        }
    }

    private void loadRefreshLayoutByCache() {
        if (EfixPatchProxy.proxyNoArgs(this, 888).isPatched) {
            return;
        }
        try {
            TargetResponse cachedResponse = (TargetResponse) HomeTargetCacheLoader.getInstance().getCached();
            if (cachedResponse == null) {
                cachedResponse = (TargetResponse) HomeTargetCacheLoader.getInstance().load();
            }
            TargetResponse.TargetResult result = (TargetResponse.TargetResult) ConsumerUtil.Optional.of(cachedResponse)
                    .map(res -> getTargetResultFromCache(res))
                    .get();
            if (result == null || getActivity() == null) {
                PLog.i("HomeFragment", "--preload--, loadRefreshLayoutByCache, invalid response");
                return;
            }
            PLog.i("HomeFragment", "--preload--, loadRefreshLayoutByCache, success");
            targetCardView.setData(result.todo_list);
            homeAdapter.setMenuEntities(result.menu_list);
            bindCommunicatedTodo(result.communicated_todo);
            bindResultViews(cachedResponse, result, false);
        } catch (Exception e) {
            PLog.i("HomeFragment", "loadRefreshLayoutByCache error: " + NullSafeOps.safeExceptionMessage(e));
            CrashPlugin.getInstance().reportHandled(e);
        }
    }

    /**
     * A missing station setting leaves scanAutoOut and the search type unchanged.
     */
    private void updateFloatingSetting() {
        BasicSettingEntity.StationSettingDetailDTO result = BasicSettingManager.getStationSettingDetail();
        if (result == null) {
            return;
        }
        FloatingManager.getInstance().setSuperSearchType(result.superSearchType, getActivity());
        this.scanAutoOut = result.scanAutoOut == 1;
    }

    /**
     * Chooses between the invite Lego view and the banner. With an invite activity, the banner is
     * hidden, the invite background is used, and the Lego view is hidden if binding fails.
     * Otherwise, the banner is inflated for A/B layouts, the Lego view is hidden, the normal
     * background is restored, and banners are bound.
     */
    private void bindResultViews(TargetResponse response, TargetResponse.TargetResult result, boolean isReport) {
        if (EfixPatchProxy.proxyThreeArgs(response, result, isReport ? (byte) 1 : (byte) 0, this, 893).isPatched) {
            return;
        }
        if (hasInviteActivity(response)) {
            TargetResponse.VillageInvite villageInvite = response == null ? null : response.villageInviteV2;
            AppStartMonitor.getInstance().putExtra("show_lego_view", "1");
            if (bannerView != null) {
                bannerView.setVisibility(View.GONE);
            }
            if (backgroundView != null) {
                backgroundView.setBackgroundResource(R.drawable.bg_home_invite_activity);
            }
            if (!bindInviteLego(villageInvite, isReport) && inviteLegoView != null) {
                inviteLegoView.setVisibility(View.GONE);
            }
        } else {
            if (abLayoutEnabled) {
                inflateBannerView();
            }
            if (inviteLegoView != null) {
                inviteLegoView.setVisibility(View.GONE);
            }
            if (backgroundView != null) {
                backgroundView.setBackgroundResource(R.drawable.bg_home);
            }
            bindBanners(result.banner_list);
        }
    }

    /**
     * Validates and renders the invite Lego view, reporting each failure under module 200032. Code
     * 500 means a null invite, result or view; 100 a non-positive size; 200 a height/width ratio
     * above 3; 300 an empty template; 400 a render exception. It returns true only after render
     * returns.
     */
    private boolean bindInviteLego(TargetResponse.VillageInvite villageInvite, boolean isReport) {
        PatchResult patchResult = EfixPatchProxy.proxyTwoArgs(villageInvite, isReport ? (byte) 1 : (byte) 0, this, 904);
        if (patchResult.isPatched) {
            return (Boolean) patchResult.result;
        }
        HomeInviteLegoView legoView = this.getInviteLegoView();
        if (villageInvite != null && legoView != null && villageInvite.result != null) {
            int viewWidth = getLegoInt(villageInvite.result, "lego_view_width");
            int viewHeight = getLegoInt(villageInvite.result, "lego_view_height");
            if (viewWidth > 0 && viewHeight > 0) {
                // Example: width 750 and height 300 give 0.4, which is accepted; width 200 and
                // height 750 give 3.75, which is rejected below.
                float ratio = (float) viewHeight * 1.0f / viewWidth;
                if (ratio > 3.0f) {
                    Logger.e("HomeFragment", "bindInviteLego, invalid lego view size, ratio > 3.0");
                    ErrorReport crashReport = new ErrorReport.ErrorReportBuilder()
                            .withErrorCode(200)
                            .withModule(200032)
                            .withErrorMsg("ratio error value")
                            .build();
                    ITracker.PMMReport().reportError(crashReport);
                    return false;
                }
                String templateStr = getLegoTemplate(villageInvite.result);
                if (TextUtils.isEmpty(templateStr)) {
                    Logger.e("HomeFragment", "bindInviteLego, templateStr empty");
                    ErrorReport errorReport = (new ErrorReport.ErrorReportBuilder())
                            .withErrorCode(300)
                            .withModule(200032)
                            .withErrorMsg("empty templateStr")
                            .build();
                    ITracker.PMMReport().reportError(errorReport);
                    return false;
                }
                String bundleHash = getLegoBundleHash(villageInvite.result);
                int width = ScreenUtil.getDisplayWidth();
                // The view spans the display width, with its height scaled by the ratio and
                // truncated. For example, 1080 × 0.4 gives 432px.
                int height = (int) ((float) ScreenUtil.getDisplayWidth() * ratio);
                try {
                    // Copies the Gson result into an org.json object. The template is removed
                    // because it is passed separately as templateStr, and is_track carries
                    // isReport.
                    JSONObject data = new JSONObject(villageInvite.result.toString());
                    data.put("is_track", isReport);
                    data.remove("lego_template");
                    legoView.setPageContext(getHeaders());
                    legoView.setVisibility(View.VISIBLE);
                    legoView.render(templateStr, bundleHash, data, width, height);
                    return true;
                } catch (Exception e) {
                    Logger.e("HomeFragment", "bindInviteLego error: " + NullSafeOps.safeExceptionMessage(e));
                    ErrorReport errorReport2 = (new ErrorReport.ErrorReportBuilder())
                            .withErrorCode(400)
                            .withModule(200032)
                            .withErrorMsg("exception")
                            .build();
                    ITracker.PMMReport().reportError(errorReport2);
                    legoView.setVisibility(View.GONE);
                    return false;
                }
            } else {
                Logger.e("HomeFragment", "bindInviteLego, invalid lego view size");
                ErrorReport reportArg = new ErrorReport.ErrorReportBuilder()
                        .withErrorCode(100)
                        .withModule(200032)
                        .withErrorMsg("0 value")
                        .build();
                ITracker.PMMReport().reportError(reportArg);
                return false;
            }
        } else {
            Logger.e("HomeFragment", "bindInviteLego, layout or result is null");
            ErrorReport reportarg = new ErrorReport.ErrorReportBuilder()
                    .withErrorCode(500)
                    .withModule(200032)
                    .withErrorMsg("npe")
                    .build();
            ITracker.PMMReport().reportError(reportarg);
            return false;
        }
    }

    /**
     * Returns 0 when the key is missing, is not a primitive, or cannot be read as an int, for
     * example a non-numeric string. bindInviteLego treats 0 as an invalid size.
     */
    private static int getLegoInt(JsonElement jsonElement, String key) {
        PatchResult patchResult = EfixPatchProxy.proxyStaticTwoArgs(jsonElement, key, 916);
        if (patchResult.isPatched) {
            return (Integer) patchResult.result;
        }
        try {
            JsonElement keyElement = jsonElement.getAsJsonObject().get(key);
            if (keyElement != null && keyElement.isJsonPrimitive()) {
                return keyElement.getAsInt();
            }
        } catch (Exception e) {
            PLog.e("HomeFragment", e);
        }
        return 0;
    }

    /**
     * Reads lego_template.template. Any missing or mistyped level yields "", which callers test
     * with TextUtils.isEmpty.
     */
    private static String getLegoTemplate(JsonElement jsonElement) {
        PatchResult patchResult = EfixPatchProxy.proxyStaticOneArg(jsonElement, 919);
        if (patchResult.isPatched) {
            return (String) patchResult.result;
        }
        try {
            JsonElement legoTemplateElement = jsonElement.getAsJsonObject().get("lego_template");
            if (legoTemplateElement != null && legoTemplateElement.isJsonObject()) {
                JsonElement legoStringElement = legoTemplateElement.getAsJsonObject().get("template");
                if (legoStringElement != null && legoStringElement.isJsonPrimitive()) {
                    return legoStringElement.getAsString();
                }
            }
        } catch (Exception e) {
            PLog.e("HomeFragment", e);
        }
        return "";
    }

    /**
     * Reads lego_template.bundle_hash with the same fallback to "".
     */
    private static String getLegoBundleHash(JsonElement jsonElement) {
        PatchResult patchResult = EfixPatchProxy.proxyStaticOneArg(jsonElement, 922);
        if (patchResult.isPatched) {
            return (String) patchResult.result;
        }
        try {
            JsonElement legoTemplateElement = jsonElement.getAsJsonObject().get("lego_template");
            if (legoTemplateElement != null && legoTemplateElement.isJsonObject()) {
                JsonElement hashElement = legoTemplateElement.getAsJsonObject().get("bundle_hash");
                if (hashElement != null && hashElement.isJsonPrimitive()) {
                    return hashElement.getAsString();
                }
            }
        } catch (Exception e) {
            PLog.e("HomeFragment", e);
        }
        return "";
    }

    /**
     * Records "no banner" first, so every early return leaves the flag false for the next
     * updateBannerLayout. Only the first entry is checked: if it lacks h5_image, the whole banner
     * is hidden, even when later entries have images.
     */
    private void bindBanners(List<BannerEntity> list) {
        HomeCacheManager.setHasHomeBanner(false);
        if (bannerView == null) {
            return;
        }
        // Sliding is stopped before the visibility and items change.
        bannerView.stopSlide();
        if (list != null && NullSafeOps.safeListSize(list) != 0) {
            BannerEntity entity = NullSafeOps.safeListGet(list, 0);
            if (entity == null || TextUtils.isEmpty(entity.h5_image)) {
                bannerView.setVisibility(View.GONE);
                return;
            }
            bannerView.setVisibility(View.VISIBLE);
            HomeCacheManager.setHasHomeBanner(true);
            PLog.i("HomeFragment", "bindBannerData");
            // A new map with the headers copied in, plus page_el_sn; the map returned by
            // getHeaders is left untouched.
            Map<String, String> pageTrackContext = new HashMap<>();
            pageTrackContext.putAll(getHeaders());
            NullSafeOps.safeMapPut(pageTrackContext, "page_el_sn", "7663635");
            bannerView.setPageContext(pageTrackContext);
            bannerView.setSlideItems(list);
        } else {
            bannerView.setVisibility(View.GONE);
        }
    }

    private void bindCommunicatedTodo(TargetResponse.CommunicatedTodo communicatedTodo) {
        if (EfixPatchProxy.proxyOneArg(communicatedTodo, this, 928).isPatched) {
            return;
        }
        if (abLayoutEnabled && communicatedTodo != null) {
            inflateCommunicatedLayout();
        }
        if (communicatedTodo == null) {
            ConsumerUtil.acceptOnUiThread(communicatedLayout, HomeFragment::hideCommunicatedLayout);
        } else {
            ConsumerUtil.acceptOnUiThread(communicatedLayout, HomeFragment::showCommunicatedLayout);
            ConsumerUtil.acceptOnUiThread(todoCountView, view -> setTodoCount(communicatedTodo, view));
            ConsumerUtil.acceptOnUiThread(todoNameView, view -> setTodoName(communicatedTodo, view));
        }
    }

    /**
     * Always sends one "home_page_tab_refresh" message, even when both inputs are null. ext_info
     * also sets the static SendRequestUtils.sendTag, the tab name (empty when absent) and the user
     * guide. A null extInfo hides the guide.
     */
    private void sendHomeTabRefresh(TargetResponse.ExtInfo extInfo, RefreshTabNumEntity.TabNumResult tipMap) {
        JsonMessage message = new JsonMessage("home_page_tab_refresh");
        if (extInfo != null) {
            if (extInfo.self_post != null) {
                SendRequestUtils.sendTag = extInfo.self_post.guide_background_image_url;
            }
            message.put("ext_info", extInfo);
            message.put("send_tab_name", extInfo.self_post != null && !TextUtils.isEmpty(extInfo.self_post.name) ? extInfo.self_post.name : "");
            bindUserGuide(extInfo.userGuide);
        } else {
            bindUserGuide(null);
        }
        if (tipMap != null && tipMap.tipMap != null && tipMap.tipMap.homeBar != null) {
            // Only the first homeBar point with scene "home_tab_self_post" is attached, serialized
            // as JSON.
            Iterator iterator = NullSafeOps.safeIterator(tipMap.tipMap.homeBar);
            while (iterator.hasNext()) {
                RefreshTabNumEntity.TabRedPoint point = (RefreshTabNumEntity.TabRedPoint) iterator.next();
                if (point != null && TextUtils.equals(point.scene, "home_tab_self_post")) {
                    message.put("send_tab_dot", JSONFormatUtils.toJson(point));
                    break;
                }
            }
        }
        MessageCenter2.getInstance().sendMessage(message);
    }

    /**
     * A null guide hides the floating view. Otherwise the view is created once per fragment,
     * shown, given the icon through Glide, and given a new click listener bound to this guide. The
     * impression is tracked with flag false and the click with flag true.
     */
    private void bindUserGuide(TargetResponse.UserGuidePopover userGuide) {
        if (EfixPatchProxy.proxyOneArg(userGuide, this, 938).isPatched) {
            return;
        }
        if (userGuide == null) {
            if (this.floatingView != null) {
                this.floatingView.setVisibility(View.GONE);
            }
            return;
        }
        Activity current = this.getActivity();
        if (current == null) return;
        if (this.floatingView == null) {
            this.floatingView = new HomeFloatingView(current);
        }
        this.floatingView.setVisibility(View.VISIBLE);
        GlideUtils.with(this).asBitmap().load(userGuide.iconUrl).into(this.floatingView.imageView);
        this.floatingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EfixPatchProxy.proxyOneArg(v, this, 433).isPatched) {
                    return;
                }
                RouteNavigator.getInstance().navigateByUrl(current, userGuide.jumpLinkUrl);
                if (userGuide.trackInfo != null) {
                    EventTracker.track(null, HomeFragment.this.getHeaders(), userGuide.trackInfo, true);
                }
            }
        });
        if (userGuide.trackInfo != null) {
            EventTracker.track(null, this.getHeaders(), userGuide.trackInfo, false);
        }
    }

    /**
     * Assigned in the constructor; declaring it here without an initializer leaves that assignment
     * intact.
     */
    private BluetoothListener printerListener;

    /**
     * Invoked from onDestroy through acceptIfNonNull, so it never sees a null manager.
     */
    private void removePrinterListener(PrinterSocketManager printerManager) {
        if (EfixPatchProxy.proxyOneArg(printerManager, this, 944).isPatched) {
            return;
        }
        printerManager.removeListener(printerListener);
    }

    @Override
    public String getDefaultPageSn() {
        return "110550";
    }

    @Override
    public boolean deferVisibilityOnIdle() {
        return true;
    }

    @Override
    public boolean isPollEnabled() {
        return true;
    }

    /**
     * Only the first result is handled. A result without a waybill code shows a "scan failed"
     * toast and clears the guard. A valid code opens the search page with billCode on a UI task,
     * and the guard stays set until onPause or onHiddenChanged(true).
     */
    @Override
    public void getResult(final ScanResult2 result) {
        if (ocrInProgress) return;
        ocrInProgress = true;
        if (result.ocrResult == null || TextUtils.isEmpty(result.ocrResult.waybillCode)) {
            ToastUtil.showForActivity(getActivity(), "扫描失败");
            ocrInProgress = false;
            return;
        }
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "HomeFragment#IGetOcrResult", new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putString("scene", "home");
                bundle.putString("billCode", result.ocrResult.waybillCode);
                bundle.putBoolean("show_banner", true);
                Router.build("home_search_page").with(bundle).go(getContext());
            }
        });
    }

    /**
     * Calls super at once and defers the rest to startup idle. Settings refresh and chat reset
     * happen only when becoming visible; banner auto-slide and floating-view visibility follow
     * visible both ways.
     */
    @Override
    public void updateVisibility(final boolean visible) {
        if (EfixPatchProxy.proxyOneArg(visible ? (byte) 1 : (byte) 0, this, 832).isPatched) {
            return;
        }
        super.updateVisibility(visible);
        StartupIdleHelper.runOnIdle(new StartupStageListener() {
            @Override
            public void onComplete(boolean success) {
                if (EfixPatchProxy.proxyOneArg(success ? (byte) 1 : (byte) 0, this, 460).isPatched) {
                    return;
                }
                super.onComplete(success);
                PLog.i("HomeFragment", "onBecomeVisible onStartupIdle: " + success);
                if (visible) {
                    updateFloatingSetting();
                    if (HomeFragment.this.activity instanceof ChatEventListener) {
                        ((ChatEventListener) HomeFragment.this.activity).onReset();
                    }
                }
                if (bannerView != null) {
                    bannerView.setAutoSlide(visible);
                }
                if (floatingView != null) {
                    floatingView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * Prefers a preinflated cached view, then a built one, for the chosen variant. If neither
     * exists, it falls back to the baseline by resetting abMode and abLayoutEnabled and clearing
     * the menu preload cache. Init then follows the possibly reset abMode, so a failed variant is
     * wired as baseline.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PatchResult patchResult = EfixPatchProxy.proxyThreeArgs(inflater, container, savedInstanceState, this, 662);
        if (patchResult.isPatched) {
            return (View) patchResult.result;
        }
        View view = null;
        if (abMode == 1) {
            view = HomeCacheManager.getCachedView(getActivity(), "fragment_home_single");
            if (view == null) {
                view = HomeLayoutBuilder.buildSingleLayout(getActivity());
            } else {
                AppStartMonitor.getInstance().putExtra("is_hit_fragment_layout_preload", "1");
            }
        } else if (abMode == 2) {
            view = HomeCacheManager.getCachedView(getActivity(), "fragment_home_ab");
            if (view == null) {
                view = HomeLayoutBuilder.buildAbLayout(getActivity());
            } else {
                AppStartMonitor.getInstance().putExtra("is_hit_fragment_layout_preload", "1");
            }
        }
        if (view == null) {
            if (abMode > 0) {
                PLog.e("HomeFragment", "ab layout build failed, fallback to baseline, ab: " + abMode);
                abMode = 0;
                abLayoutEnabled = false;
                HomeMenuItemPreloadCache.clear();
            }
            view = HomeCacheManager.getCachedView(getActivity(), "fragment_home");
            if (view == null) {
                // Last resort when no preinflated baseline view is cached.
                view = inflater.inflate(R.layout.fragment_home_v1, container, false);
            } else {
                AppStartMonitor.getInstance().putExtra("is_hit_fragment_layout_preload", "1");
                PLog.i("HomeFragment", "preload fragment layout");
            }
        }
        printerManager = PrinterSocketManager.getInstance();
        printerManager.addListener(printerListener);
        // A failure while wiring views is logged, and the partly wired view is still returned.
        try {
            if (abMode == 1) {
                initViewsVariantOne(view);
            } else if (abMode == 2) {
                initViewsVariantTwo(view);
            } else {
                initViews(view);
            }
            adjustLayoutByMode(view);
        } catch (Exception e) {
            PLog.e("HomeFragment", "findPreViews: " + NullSafeOps.safeExceptionMessage(e));
        }
        // Hint text and the Lottie animation wait for startup idle. In A/B layouts with no Lottie
        // view yet, the ViewStub is inflated here once.
        StartupIdleHelper.runOnIdle(new StartupStageListener() {
            @Override
            public void onComplete(boolean success) {
                if (EfixPatchProxy.proxyOneArg(success ? (byte) 1 : (byte) 0, this, 435).isPatched) {
                    return;
                }
                super.onComplete(success);
                PLog.i("HomeFragment", "initView onStartupIdle:" + success);
                updateHintText();
                if (HomeFragment.this.lottieView != null) {
                    HomeLottieUtils.applyDensityAnimation(HomeFragment.this.lottieView);
                } else if (abLayoutEnabled && HomeFragment.this.lottieStub != null) {
                    try {
                        HomeFragment.this.lottieView = (LottieAnimationView) HomeFragment.this.lottieStub.inflate();
                        HomeFragment.this.lottieStub = null;
                        HomeLottieUtils.applyDensityAnimation(HomeFragment.this.lottieView);
                    } catch (Exception inflateErr) {
                        PLog.e("HomeFragment", "inflate lottie on idle error: " + NullSafeOps.safeExceptionMessage(inflateErr));
                    }
                }
            }
        });
        // Registers for the two message names that onReceive handles.
        MessageCenter2.getInstance().registerReceivers(this, Arrays.asList("new_message_box_push", "msg_setting_change"));
        return view;
    }

    /**
     * Handles the two card ids given to cardView. The first opens pop_repo_page with the
     * pickup-task and auto-out flags from the last data and settings. The second navigates to the
     * push repository. Each click is tracked.
     */
    @Override
    public void onClick(View view) {
        if (ClickThrottle.isThrottled()) {
            Logger.d("HomeFragment", "onClick return");
            return;
        }
        int vId = view.getId();
        if (vId == 2131364095) {
            Bundle bundle = new Bundle();
            bundle.putInt("pop_type", 1);
            bundle.putBoolean("show_pickup_task", showPickupTask);
            bundle.putBoolean("scan_auto_out", scanAutoOut);
            bundle.putInt("page_from", 2);
            bundle.putBoolean("setting", true);
            Router.build("pop_repo_page").with(bundle).go(getContext());
            EventTracker.track("6363889", getHeaders(), null, true);
        } else if (vId == 2131364096) {
            SendRequestUtils.navigateToPushRepo(getContext(), getActivity(), false, null);
            EventTracker.track("6363888", getHeaders(), null, true);
        }
    }

    /**
     * The single layout preloads menu item views early; onDestroy and the baseline fallback clear
     * that cache.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (EfixPatchProxy.proxyOneArg(savedInstanceState, this, 699).isPatched) {
            return;
        }
        super.onCreate(savedInstanceState);
        PLog.i("HomeFragment", "onCreate");
        AppStartMonitor.getInstance().markStage("home_page_create");
        if (abMode == 1) {
            HomeMenuItemPreloadCache.preload(getActivity(), compactMode);
        }
        HomeFragmentBizUtil.checkDeviceLogin(getActivity());
    }

    @Override
    public void onDestroy() {
        if (EfixPatchProxy.proxyNoArgs(this, 934).isPatched) {
            return;
        }
        super.onDestroy();
        ConsumerUtil.acceptIfNonNull(printerManager, this::removePrinterListener);
        HomeMenuItemPreloadCache.clear();
    }

    /**
     * Hiding resets the scan guard and drops the cached views and icons; showing fetches fresh
     * home data.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (EfixPatchProxy.proxyOneArg(hidden ? (byte) 1 : (byte) 0, this, 780).isPatched) {
            return;
        }
        super.onHiddenChanged(hidden);
        PLog.i("HomeFragment", "onHiddenChanged: " + hidden);
        if (hidden) {
            ocrInProgress = false;
            HomeCacheManager.clearViewAndIconCache();
        } else {
            requestHomeData();
        }
    }

    /**
     * Resets the scan guard, releases VolantisManager and clears the cached views and icons on
     * every pause.
     */
    @Override
    public void onPause() {
        if (EfixPatchProxy.proxyNoArgs(this, 869).isPatched) {
            return;
        }
        super.onPause();
        PLog.i("HomeFragment", "onPause isHidden: " + isHidden());
        ocrInProgress = false;
        VolantisManager.getInstance(AppContextProvider.getContext()).release();
        HomeCacheManager.clearViewAndIconCache();
    }

    /**
     * A new message push resets the chat listener. A settings change refreshes the search hint and
     * may send the user to the elder-mode page.
     */
    @Override
    public void onReceive(JsonMessage jsonMessage) {
        super.onReceive(jsonMessage);
        if (NullSafeOps.safeStringEquals(jsonMessage.name, "new_message_box_push")) {
            if (activity instanceof ChatEventListener) {
                ((ChatEventListener) activity).onReset();
            }
        } else if (NullSafeOps.safeStringEquals(jsonMessage.name, "msg_setting_change")) {
            updateHintText();
            if (ElderUtil.needGuideToElderModifyPage() && getActivity() != null) {
                ElderUtil.guideJumpToElderModifyPage(getActivity());
            }
        }
    }

    /**
     * Does nothing after marking the stage when hidden; onHiddenChanged(false) covers that case.
     * Cache preload comes first. Once cached menus with icons have been shown, the network request
     * waits for startup idle; otherwise it starts at once.
     */
    @Override
    public void onResume() {
        if (EfixPatchProxy.proxyNoArgs(this, 818).isPatched) {
            return;
        }
        super.onResume();
        AppStartMonitor.getInstance().markStage("home_page_resume");
        PLog.i("HomeFragment", "onResume");
        if (isHidden()) return;
        preloadHomeData();
        if (menuIconLoaded) {
            StartupIdleHelper.runOnIdle(new StartupStageListener() {
                @Override
                public void onComplete(boolean success) {
                    if (EfixPatchProxy.proxyOneArg(success ? (byte) 1 : (byte) 0, this, 455).isPatched) {
                        return;
                    }
                    PLog.i("HomeFragment", "onResume onStartupIdle: " + success);
                    requestHomeData();
                }
            });
        } else {
            requestHomeData();
        }
        if (inviteLegoView != null) {
            // Tells the Lego view, if one exists, that the home page appeared.
            inviteLegoView.sendNativeEvent("home_page_appear", new JSONObject());
        }
    }

    @Override
    public void onStart() {
        if (EfixPatchProxy.proxyNoArgs(this, 765).isPatched) {
            return;
        }
        super.onStart();
        PLog.i("HomeFragment", "onStart");
        // Setting and printer checks wait for startup idle and run only for a logged-in account.
        StartupIdleHelper.runOnIdle(new StartupStageListener() {
            @Override
            public void onComplete(boolean success) {
                if (EfixPatchProxy.proxyOneArg(success ? (byte) 1 : (byte) 0, this, 443).isPatched) {
                    return;
                }
                super.onComplete(success);
                PLog.i("HomeFragment", "onStart onStartupIdle: " + success);
                if (AppSession.getInstance().getAccount().isLoggedIn()) {
                    BasicSettingManager.requestSetting();
                    checkPrinter();
                }
            }
        });
        // Runs immediately on every start, not on idle.
        ScanUtil.setEnabled(false);
    }

    @Override
    public void onStop() {
        if (EfixPatchProxy.proxyNoArgs(this, 850).isPatched) {
            return;
        }
        super.onStop();
    }

    /**
     * Pull-to-refresh: reloads home data and settings and resets the chat listener. The spinner
     * stops after a fixed 500 ms.
     */
    @Override
    public void onRefresh() {
        if (EfixPatchProxy.proxyNoArgs(this, 931).isPatched) {
            return;
        }
        requestHomeData();
        BasicSettingManager.requestSetting();
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "HomeFragment#onRefresh", () -> stopRefreshing(), 500L);
        if (activity instanceof ChatEventListener) {
            ((ChatEventListener) activity).onReset();
        }
    }

    /**
     * tipMap must be non-null. The Lottie view is inflated on demand in A/B layouts, then each
     * "app_message" point updates the badge, so a later matching point overwrites an earlier one.
     */
    public void onTabNumRefresh(final RefreshTabNumEntity.TabNumResult.TabTipMap tipMap) {
        if (EfixPatchProxy.proxyOneArg(tipMap, this, 703).isPatched) {
            return;
        }
        if (abLayoutEnabled && lottieView == null && lottieStub != null) {
            try {
                lottieView = (LottieAnimationView) lottieStub.inflate();
                lottieStub = null;
                HomeLottieUtils.applyDensityAnimation(lottieView);
            } catch (Exception inflateErr) {
                Logger.e("HomeFragment", "inflate lottie error: " + NullSafeOps.safeExceptionMessage(inflateErr));
            }
        }
        if (tipMap.appMessage == null) {
            return;
        }
        Iterator iterator = NullSafeOps.safeIterator(tipMap.appMessage);
        while (iterator.hasNext()) {
            RefreshTabNumEntity.TabRedPoint point = (RefreshTabNumEntity.TabRedPoint) iterator.next();
            if (point == null || !TextUtils.equals(point.scene, "app_message")) {
                continue;
            }
            if (point.show) {
                unreadCount = point.redPoint;
                // Without a badge view the count is still stored for the message page, but nothing
                // is drawn.
                if (msgBadgeView == null) continue;
                // Counts above 99 collapse: 7 shows "7", 120 shows "99+"; the animation still
                // receives the real count.
                if (unreadCount <= 99) {
                    NullSafeOps.safeSetText(msgBadgeView, "" + unreadCount);
                } else {
                    NullSafeOps.safeSetText(msgBadgeView, "99+");
                }
                HomeLottieUtils.playBadgeAnimation(lottieView, msgBadgeView, unreadCount);
            } else {
                // A hidden point resets the count and hides the animation, if one exists.
                unreadCount = 0;
                if (lottieView == null) continue;
                lottieView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An A/B switch turns invite activities off entirely. Otherwise a response qualifies when its
     * invite result has a non-empty template and bundle hash; bindInviteLego still checks the size
     * afterwards.
     */
    public boolean hasInviteActivity(TargetResponse res) {
        PatchResult patchResult = EfixPatchProxy.proxyOneArg(res, this, 899);
        if (patchResult.isPatched) {
            return (Boolean) patchResult.result;
        }
        if (AbTest.isTrue("ab_pro_invite_actvity_53000", false)) {
            return false;
        }
        return res != null
                && res.villageInviteV2 != null
                && res.villageInviteV2.result != null
                && !TextUtils.isEmpty(getLegoTemplate(res.villageInviteV2.result))
                && !TextUtils.isEmpty(getLegoBundleHash(res.villageInviteV2.result));
    }
}
