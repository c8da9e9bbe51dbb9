/*
 * Hosts a script-driven page in a support fragment: it reads launch settings from the router URL
 * and fragment arguments, builds a LegoContext and a view holder, then renders a bundle that a
 * preload step has left in LegoV8LoadManager's memory cache. Loading is split in two: onCreate
 * asks for the bundle to be prepared (requestResources), and onCreateView takes the cached
 * PreloadHolder and attaches a proxy callback (loadResources). Through that callback, bindHolder,
 * renderView, onViewReset, onErrorCode and onLoadError arrive here. renderView swaps in the
 * preloaded context, renders the node tree and binds the index data. Lifecycle changes go to the
 * context as integer event codes, and page-tracking headers are built from page_sn and page_name.
 * In debug builds the fragment also accepts liveload messages that reload the page in place.
 */
package com.valdanor.pinduoduo.app_lego.v8;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.graphics.ColorUtils;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.melvetor.android.common.entity.ForwardProps;
import com.melvetor.android.common.interfaces.RequestInfoProvider;
import com.melvetor.android.common.stat.EventTrackInfo;
import com.melvetor.android.common.stat.EventTracker;
import com.melvetor.android.common.util.BarUtils;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.el.v8.bridge.ScreenMetrics;
import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.el.v8.core.ExpressionEvaluator;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.app_lego.LegoAbExperiment;
import com.valdanor.pinduoduo.app_lego.LegoBackdoorClient;
import com.valdanor.pinduoduo.app_lego.LegoInitTask;
import com.valdanor.pinduoduo.app_lego.LegoPageTracker;
import com.valdanor.pinduoduo.app_lego.NavBarParams;
import com.valdanor.pinduoduo.app_lego.utils.UrlUtils2;
import com.valdanor.pinduoduo.app_lego.v8.preload.LegoPreloadInfo;
import com.valdanor.pinduoduo.app_lego.v8.preload.LegoPreloadListenerV8;
import com.valdanor.pinduoduo.app_lego.v8.preload.LegoPreloadTask;
import com.valdanor.pinduoduo.app_lego.v8.preload.LegoV8LoadManager;
import com.valdanor.pinduoduo.app_lego.v8.preload.LoadStateMachine;
import com.valdanor.pinduoduo.app_lego.v8.preload.PreloadHolder;
import com.valdanor.pinduoduo.app_lego.v8.preload.PreloadSession;
import com.valdanor.pinduoduo.app_lego.view.EmptyStateView;
import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.UriParamGuard;
import com.valdanor.pinduoduo.appstatus.AppStatusManager;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.lego.debug.ILegoDebugService;
import com.valdanor.pinduoduo.lego.impl.LegoContextHelper;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.log.LoadProcessLog;
import com.valdanor.pinduoduo.lego.service.ActionHandler;
import com.valdanor.pinduoduo.lego.service.ILegoPageService;
import com.valdanor.pinduoduo.lego.service.LegoComponentManager;
import com.valdanor.pinduoduo.lego.service.LegoCustomApi;
import com.valdanor.pinduoduo.lego.service.LegoPageListener;
import com.valdanor.pinduoduo.lego.service.LegoLoadOptions;
import com.valdanor.pinduoduo.lego.service.LegoViewProvider;
import com.valdanor.pinduoduo.lego.service.events.LegoLifecycleListener;
import com.valdanor.pinduoduo.lego.v8.animation.RawBridgeFunction;
import com.valdanor.pinduoduo.lego.v8.context.EmptyLegoListener;
import com.valdanor.pinduoduo.lego.v8.context.ErrorTrackerImpl;
import com.valdanor.pinduoduo.lego.v8.context.KeyboardCallbackRegistry;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.context.PayloadHelper;
import com.valdanor.pinduoduo.lego.v8.envinfo.EnvJson;
import com.valdanor.pinduoduo.lego.v8.utils.DisplayUtil;
import com.valdanor.pinduoduo.lego.v8.utils.LegoLogger;
import com.valdanor.pinduoduo.lego.v8.utils.LegoUtils;
import com.valdanor.pinduoduo.lego.v8.utils.TaggedLogger;
import com.valdanor.pinduoduo.lego.v8.list.LegoV8ListView;
import com.valdanor.pinduoduo.lego.v8.view.InternalLegoView;
import com.valdanor.pinduoduo.lego.v8.view.LegoTitleBarView;
import com.valdanor.pinduoduo.lego.v8.yoga.YogaLoaderTool;
import com.valdanor.pinduoduo.lego.view.LegoEventListener;
import com.valdanor.pinduoduo.lego.view.LegoViewMarker;
import com.valdanor.pinduoduo.m2.value.FrameHelper;
import com.valdanor.pinduoduo.m2.a.ops.ArrayBuiltins;
import com.valdanor.pinduoduo.m2.a.ops.ArrayPrototype;
import com.valdanor.pinduoduo.m2.a.ops.DateBuiltins;
import com.valdanor.pinduoduo.m2.value.GlobalBuiltins;
import com.valdanor.pinduoduo.m2.a.ops.NumberBuiltins;
import com.valdanor.pinduoduo.m2.a.ops.ObjectBuiltins;
import com.valdanor.pinduoduo.m2.a.ops.ReservedBuiltins;
import com.valdanor.pinduoduo.m2.m2function.Builtins;
import com.valdanor.pinduoduo.m2.m2function.ScrollElementFunctions;
import com.valdanor.pinduoduo.m2.m2function.LegoListBridge;
import com.valdanor.pinduoduo.m2.m2function.LegoV8DomFunctions;
import com.valdanor.pinduoduo.m2.m2function.M2Bridge;
import com.valdanor.pinduoduo.m2.m2function.M2Functions2;
import com.valdanor.pinduoduo.m2.m2function.M2JsBindings;
import com.valdanor.pinduoduo.m2.m2function.StringFunctions;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.router.Router;
import com.valdanor.station.base.fragment.PDDStationFragment;
import com.valdanor.station.biztools.dialog.StationLegoView;
import com.valdanor.station.biztools.lego.LegoActionHandler;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.web.report.PageEventTrack;
import com.valdanor.station.biz.common.PageTracker;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.uikit.util.SystemUiUtils;
import com.valdanor.station.uikit.widgets.floating.FloatingManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment implements preload callback, request-info provider, foreground listener, message
 * receiver, component factory, title bar listener and action handler, so most callbacks from the
 * script engine and the host land on this one object.
 */
public class LegoV8ContainerFragment extends PDDStationFragment implements RequestInfoProvider,
        LoadStateMachine.PreloadCallback, AppTools.StateListener, MessageReceiver,
        LegoComponentManager, LegoTitleBarView.TitleBarListener, LegoEventListener, LegoActionHandler {

    /**
     * Posted with a delay by scheduleLoading to show the loading tip. It holds the fragment only
     * weakly, so a pending post does not keep a destroyed fragment reachable.
     */
    private static class LoadingTask implements Runnable {
        WeakReference<LegoV8ContainerFragment> fragmentRef;
        String message;

        LoadingTask(LegoV8ContainerFragment fragment, String message) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.message = message;
        }

        @Override
        public void run() {
            LegoV8ContainerFragment fragment = this.fragmentRef.get();
            if (fragment != null) {
                fragment.showSimpleTip(this.message);
                // Clearing the field lets a later scheduleLoading post again, and tells
                // hideLoading that nothing is pending.
                fragment.loadingTask = null;
            }
        }
    }

    private static final String TAG = "LegoV8.Container";
    /**
     * Static, so the warm-up in preHeat is attempted at most once per process, however many
     * containers are created.
     */
    public static boolean preheated;
    /**
     * Set from the _lego_reuse query flag. Together with firstBindData it makes onCreate and the
     * loading steps skip work, and it makes onDestroy skip the full teardown.
     */
    private boolean needReuse = false;
    private boolean showFloatView = false;
    private int legoStyle = 0;
    /**
     * Set when createContentView returns a view that was built earlier instead of building a new
     * one.
     */
    private boolean viewAlreadyInflated;
    private boolean renderedOk = false;
    /**
     * Becomes true after the first successful setDataInternal. It is reset by onLoadError and
     * onViewReset, and onRetry reads it to choose between an in-page retry event and a full
     * reload.
     */
    private boolean firstBindData = false;
    private LegoPageTracker legoReporter;
    private LegoBackdoorClient legoMonitor;
    /**
     * Both tracked fields start empty. They are overwritten by arguments, by the page_sn query
     * parameter and by the page_context data, and getHeaders copies them into pageParams.
     */
    @EventTrackInfo(key = "page_name", value = "")
    private String pageName = "";
    @EventTrackInfo(key = "page_sn", value = "")
    private String pageSn = "";
    /**
     * Package-private. injectLoadResult may replace it wholesale with the preloaded context, so
     * code must not cache it across a load.
     */
    LegoContext legoContext;
    private boolean foreground = true;
    /**
     * Int-keyed services that registerComponents pushes into legoView each time the context is
     * configured. Cleared in destroyByHost.
     */
    private SparseArray<ActionHandler> componentRegistry = new SparseArray<>();
    /**
     * Bridge functions supplied by the host through bindLaunchParams, attachPage or
     * setViewRegistry. May stay null.
     */
    private SparseArray<RawBridgeFunction> viewRegistry;
    /**
     * Once set by destroyByHost, injectLoadResult and showLegoErrorStateView do nothing, so late
     * load results cannot touch a torn-down page.
     */
    private boolean destroyedByHost = false;
    private FragmentHolder lifecycleHelper = new FragmentHolder();
    private LegoViewProvider componentFactory;
    private String unusedTag = "";
    private JSONObject initProps;
    private Map<String, Object> extraParams;
    private LegoCustomApi dataListener;
    private LegoPageListener lifecycleListener;
    private View contentView2;
    private LegoViewHolder legoViewHolder;
    private RequestInfoProvider hostCallback;
    /**
     * Created in initAppComponents. It receives every query parameter of the router URL plus "url"
     * and any preload extras, and requestBundleByPreload serializes it as template data.
     */
    Map<String, Object> templateParams;
    private String resourceKey;
    private KeyboardPopupWindow keyboardMonitor;
    private LegoViewMarker viewListener = new LegoViewMarker() {
    };
    private boolean reportPv = true;
    /**
     * Read once from an experiment in the constructor, so it cannot change during the fragment's
     * life.
     */
    private final boolean delayLoading;
    private boolean disableLoading;
    private Runnable loadingTask;
    private LegoViewBase titleCallback;
    private boolean keyboardMonitorEnabled;
    private String legoUrl;
    private String routerUrl;
    private String initTemplate;
    private JSONObject initData;
    private String ssrApi;
    private String ssrLocal;
    private String trackToken;
    private String backColor;
    private JSONObject preloadIndexData;
    private EnvJson metaInfo;
    private LegoLogger trackHelper;
    private LegoTitleBarView titleBar;
    private JSONObject shareInfo;
    private String titleText;
    private boolean yogaEnabled;
    private NavBarParams pageConfig;
    private InternalLegoView legoView;
    private JSONObject indexData;
    private int screenWidthDp;
    private LegoLifecycleListener pageListener;
    private boolean stoppedByApp;
    private EmptyStateView emptyStateView;
    /**
     * Starts at 1000. Each createPreloadCallback takes the next value, and only the proxy holding
     * the current value still forwards calls.
     */
    private AtomicInteger callbackSeq;

    static {
        // Runs once, when the class is first initialized and before any instance exists.
        LegoContextHelper.ensureLoaded();
    }

    public LegoV8ContainerFragment() {
        this.delayLoading = LegoAbExperiment.LEGO_V8_container_delay_loading.isEnabled();
        this.yogaEnabled = true;
        this.callbackSeq = new AtomicInteger(1000);
    }

    /**
     * Does nothing until a context exists. Otherwise it sends event 3 when the page becomes
     * visible and event 4 when it is hidden.
     */
    private void dispatchVisibility(boolean z) {
        LegoContext legoContext = this.legoContext;
        if (legoContext == null) {
            return;
        }
        if (z) {
            legoContext.dispatchEvent(3);
        } else {
            legoContext.dispatchEvent(4);
        }
    }

    /**
     * Each field is overwritten only when its key is present, so defaults survive. onCreate calls
     * this before setupParams, and setupParams can override legoStyle and disableLoading again
     * from the URL, using these values as its defaults.
     */
    private void readArguments(Bundle arguments) {
        if (arguments.containsKey("lego_style")) {
            this.legoStyle = arguments.getInt("lego_style", 0);
        }
        if (arguments.containsKey("disable_loading")) {
            this.disableLoading = arguments.getBoolean("disable_loading", false);
        }
        if (arguments.containsKey("page_sn")) {
            this.pageSn = arguments.getString("page_sn", null);
        }
    }

    /**
     * Removes every child fragment in one synchronous commit that tolerates state loss. An empty
     * list skips the transaction.
     */
    private void removeChildFragments() {
        FragmentManager childFragmentManager = getChildFragmentManager();
        if (childFragmentManager == null) {
            return;
        }
        List<Fragment> fragments = childFragmentManager.getFragments();
        if (fragments.isEmpty()) {
            return;
        }
        FragmentTransaction transaction = childFragmentManager.beginTransaction();
        Iterator safeListIterator = NullSafeOps.safeListIterator(fragments);
        while (safeListIterator.hasNext()) {
            transaction.remove((Fragment) safeListIterator.next());
        }
        transaction.commitNowAllowingStateLoss();
    }

    /**
     * The flag is set before the API check, so on devices below API 26 without the experiment the
     * warm-up is skipped for good rather than retried. The three warm-ups run as separate tasks on
     * the Lego compute pool and may overlap.
     */
    private void preHeat(final Context context) {
        if (preheated) {
            return;
        }
        preheated = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || LegoAbExperiment.LEGO_V8_init_7_1.isEnabled()) {

            PLog.i(TAG, "run preHeatOthers");
            ThreadPool.getInstance().computeTask(ThreadBiz.Lego, "LegoV8ContainerFragment#preHeatOther2", new Runnable() {
                @Override
                public void run() {
                    preHeatM2Object(context);
                }
            });

            ThreadPool.getInstance().computeTask(ThreadBiz.Lego, "LegoV8ContainerFragment#preHeatOther3", new Runnable() {
                @Override
                public void run() {
                    preHeatM2Functions();
                }
            });

            ThreadPool.getInstance().computeTask(ThreadBiz.Lego, "LegoV8ContainerFragment#preHeat", new Runnable() {
                @Override
                public void run() {
                    preHeatM2Expression(context);
                }
            });

        }
    }

    /**
     * Builds a throwaway context whose evaluator is told to skip execution. It evaluates one fixed
     * script 100 times, then parses a second script and evaluates its first child node. The
     * elapsed time covers both steps and is reported as the pre-init time.
     */
    private void preHeatM2Expression(Context context) {
        LegoContext tmpContext = LegoContextHelper.build(context);
        tmpContext.initExpression();
        ExpressionEvaluator evaluator = tmpContext.getScriptEngine();
        evaluator.state.setSkipExecute(true);

        long start = SystemClock.uptimeMillis();
        try {
            for (int i = 0; i < 100; i++) {
                Parser.Node node = (Parser.Node) evaluator.evaluateScript("[ C A 2 [ F [ F D E C B B \" T (F C A[Ce C C(I C B [ A [ A [ A [ F [ D O O C \" 9 [Ce L D E[Ce M G H[j M F M[Ce N J K[j N I N[j L C L M N(I L B [ A [ A [ J D Q D/9PT0 C m \" B t B q \" Bd https://t00img.yangkeduo.com/goods/images/2020-03-19/fde614a8-7861-4695-a0f3-560162861ff1.jpg");
            }

        } catch (Exception e) {
            evaluator.state.reportError("preheatM2 error", e);
        }

        try {

            String intExpression = "[ D A BE Cf [ F [ F E H C C C \" d (F D A{D C(F D B[Ce D D(I D B [ A [ A [ B Yag [ F [ D K J D \" 4 (P F B(P G D(P H D(P I F(P J E(Y H B(Q G G H(Z H C(I G B [ A [ A [ C A B [ F [ D E F C \" T [Ce D[j D C D(I D B [ A [ A [ B D";
            Parser.Node parseResult = (Parser.Node) evaluator.evaluateScript(intExpression);
            // Takes the first child of the parsed root. If the root has no children, the exception
            // goes to the catch below.
            Parser.Node intNode = parseResult.children.get(0);
            evaluator.evaluateNodeWithList(intNode, null);
        } catch (Exception e) {
            evaluator.state.reportError("preheatM2 sum error", e);
        } finally {
            // Measured in finally, so the cost is logged and reported even when the second step
            // throws.
            long time = SystemClock.uptimeMillis() - start;
            LegoLog.info(TAG, "initM2Expression cost:" + time);

            LegoPageTracker.reportPreInitTime(time);
        }

    }

    /**
     * Same throwaway setup as preHeatM2Expression, but it evaluates a single object script and
     * reports under load_legovm_preinit_time2.
     */
    private void preHeatM2Object(Context context) {
        LegoContext tmpContext = LegoContextHelper.build(context);
        tmpContext.initExpression();
        ExpressionEvaluator evaluator = tmpContext.getScriptEngine();
        evaluator.state.setSkipExecute(true);

        long start = SystemClock.uptimeMillis();
        try {
            String objStr = "[ B A [ F [ F i i C A E ' Dl (D C A[L h D E F G H I J J K K L L M M N N O O P P Q Q R R S S T T U U V V W W X X Y Y Z Z a a b b c c d d e e(D h B(D f C(E h C(T h h g(K h B(M N(E h B(u h h J(D h D(E h B(t h J G(E h C(m h h(D h A(E h A(Q h h I(D h C(E h A(M -R [ A [ A [ f $D ' B a M ' B b ' D 123 ' B d B ' B e ' B f ' B g ' B h ' B i ' B j ' B k ' B l ' B m ' B n ' B o ' B p ' B q ' B r ' B s ' B t ' B u ' B v ' B w ' B x ' B y ' B z A Po";
            evaluator.evaluateScript(objStr);
        } catch (Exception e) {
            evaluator.state.reportError("preheatM2 object read/write error", e);
        }
        long time = SystemClock.uptimeMillis() - start;
        LegoLog.info(TAG, "initM2Expression2 cost:" + time);

        LegoPageTracker.reportPreInitMetric("load_legovm_preinit_time2", time);
    }

    /**
     * Parses and executes one fixed frame 1000 times, then runs the static init of each builtin
     * table. Exceptions in either block are swallowed, so the combined time is still reported as
     * load_legovm_preinit_time3.
     */
    private void preHeatM2Functions() {
        long start = SystemClock.uptimeMillis();
        try {
            for (int i = 0; i < 1000; i++) {
                Object frame = FrameHelper.parseFrameData("[ C A 2 [ F [ F D E C B B \" T (F C A[Ce C C(I C B [ A [ A [ A [ F [ D O O C \" 9 [Ce L D E[Ce M G H[j M F M[Ce N J K[j N I N[j L C L M N(I L B [ A [ A [ J D Q D/9PT0 C m \" B t B q \" Bd https://t00img.yangkeduo.com/goods/images/2020-03-19/fde614a8-7861-4695-a0f3-560162861ff1.jpg", 0, "0");
                FrameHelper.executeFrame(frame, 0, true, false);
            }
        } catch (Exception e) {
        }

        try {
            ArrayBuiltins.init();

            DateBuiltins.init();

            ArrayPrototype.init();
            ReservedBuiltins.init();

            NumberBuiltins.initialize();
            ObjectBuiltins.initialize();
            GlobalBuiltins.init();

            Builtins.noOp();

            M2Bridge.init();
            LegoV8DomFunctions.init();

            ScrollElementFunctions.init();
            LegoListBridge.init();
            M2Functions2.init();

            StringFunctions.init();

            M2JsBindings.init();
        } catch (Exception e) {
        }

        long time = SystemClock.uptimeMillis() - start;
        LegoLog.info(TAG, "initM2Expression3 cost:" + time);

        LegoPageTracker.reportPreInitMetric("load_legovm_preinit_time3", time);
    }

    /**
     * Returns the existing root when the holder already exists, so repeated view creation reuses
     * one view tree. The holder is told whether the page is full screen, whether legoStyle is 0,
     * and whether the yoga layout library failed to load.
     */
    private View initView(Context context, ViewGroup container) {
        View rootView;
        if (legoViewHolder != null) {
            return legoViewHolder.getRootLayout();
        }

        yogaEnabled = YogaLoaderTool.load();

        legoViewHolder = new LegoViewHolder(context, pageConfig != null && pageConfig.isFullScreen(), legoStyle == 0, !yogaEnabled);
        rootView = legoViewHolder.getRootLayout();
        legoView = legoViewHolder.getLegoView();

        if (!TextUtils.isEmpty(backColor)) {
            try {
                // backColor comes without the leading '#'. For example "ff8800" is parsed as
                // "#ff8800". A value Color cannot parse is logged, and the default background
                // stays.
                int color = Color.parseColor("#" + backColor);
                legoView.setBackgroundColor(color);
            } catch (Exception e) {
                PLog.i(TAG, "路由传递的backcolor参数不合法, 值为:" + backColor);
            }

        }
        contentView2 = legoViewHolder.getTitleBarContainer();

        titleBar = legoViewHolder.getTitleBar();
        boolean fullScreen = pageConfig != null && pageConfig.isFullScreen();
        // The immersive status bar is skipped when the fragment sits in a StationLegoView with its
        // immersive guard on, leaving status bar control to that host.
        if (fullScreen && !isInStationLegoView(container)) {
            SystemUiUtils.setImmersiveStatusBar(getActivity());
        }

        // The native navigation bar is set up only for style 0 pages that are not full screen.
        if (legoStyle == 0 && !fullScreen) {
            initNavBar();
        }

        // Routes script title changes to onActionStart and exposes templateParams to the view
        // base. setUserVisibleHint also treats a non-null titleCallback as the sign that the view
        // is ready.
        titleCallback = new LegoViewBase(context, this) {
            public void setTitle(String s) {
                onActionStart(s);
            }

            @Override
            public Map<String, Object> getParams() {
                return templateParams;
            }
        };

        // Must come last: configureLegoContext uses legoView and titleCallback, which are assigned
        // above.
        initLegoContext();
        PLog.i(TAG, "initView done");

        return rootView;
    }

    /**
     * Builds the context lazily, once. Expression setup is skipped when the no_init_expression
     * experiment is on.
     */
    private void ensureLegoContext() {
        if (legoContext == null) {
            Context context = getContext();
            legoContext = LegoContextHelper.build(context, this);
            if (!LegoAbExperiment.LEGO_V8_container_no_init_expression.isEnabled()) {
                legoContext.initExpression();
            }
        }
    }

    private void initLegoContext() {
        ensureLegoContext();
        configureLegoContext();
    }

    /**
     * Runs once from initView and again after replaceLegoContext, so each step must be safe to
     * repeat against whichever context is current.
     */
    private void configureLegoContext() {

        LegoLog.info(TAG, "decorateLegoContext, " + this);
        legoContext.setExtraData(titleCallback);
        // If the context still holds the placeholder EmptyLegoListener, the JSON it buffered is
        // replayed into onJsonReceived before this fragment becomes the storage handle, so page
        // info sent earlier is applied.
        if (legoContext.getStorageHandle() instanceof EmptyLegoListener) {
            onJsonReceived(((EmptyLegoListener) legoContext.getStorageHandle()).json);
        }

        legoContext.setStorageHandle(this);
        legoContext.setDataProvider(legoReporter);

        // The view must hold the context before registerComponents, because registration goes
        // through legoView.
        legoView.setLegoContext(legoContext);

        // 注册context组件
        registerComponents();

        applyInitProps();

        legoView.updateScreenLocation();

        // 页面路由
        legoContext.setProperty("routerUrl", routerUrl);

        legoContext.getErrorHandler().logDebug(legoReporter.getPageName());

        legoContext.setCustomPageName(legoReporter.getPageName());


        {
            // 错误上报策略
            final PayloadHelper errorHandler = legoContext.getErrorHandler();
            // Only an ErrorTrackerImpl gets configured. Stack traces and call stacks follow their
            // experiments, and the error dialog is enabled only in debug builds.
            if (errorHandler instanceof ErrorTrackerImpl) {
                ErrorTrackerImpl tracker = (ErrorTrackerImpl) errorHandler;
                tracker.setReporter(new LegoTrackerReporter());
                if (LegoAbExperiment.LEGO_PMM_690.isEnabled()) {
                    tracker.setIncludeStackTrace(true);
                }
                if (LegoAbExperiment.LEGO_ADD_STACK_PMM_6150.isEnabled()) {
                    tracker.setIncludeCallStack(true);
                }
                if (isLiveloadEnabled() && LegoAbExperiment.LEGO_ON_ERROR_6170.isEnabled()) {
                    tracker.setShowDialog(true);
                }
            }

        }


        legoContext.getErrorHandler().logWarning(routerUrl);

        legoContext.onElementData(this);

        legoContext.setFragment(this);

        // 页面给组件的配置参数
        LegoLoadOptions loadOptions = new LegoLoadOptions();
        // The showLoading option mirrors reportPv, which comes from the "rp" query parameter and
        // defaults to true.
        loadOptions.setShowLoading(reportPv);
        legoContext.setServiceConfig(loadOptions);

        // The logger is keyed by the track token, so logs from this page share one id.
        legoContext.setLogger(getTrackHelper());

        // The cache key is set only when a server-side render API was found, and keeps its
        // previous value otherwise.
        if (!TextUtils.isEmpty(ssrApi)) {
            legoContext.setCacheKey(ssrApi);
        }

        if (componentFactory != null) {
            legoContext.setPageService(componentFactory);
        }
    }

    /**
     * Walks each SparseArray by index with keyAt, so every registered key is visited once. Null
     * entries are skipped, and a null viewRegistry means no bridge functions.
     */
    private void registerComponents() {
        for (int i = 0; i < componentRegistry.size(); i++) {
            int k = componentRegistry.keyAt(i);
            ActionHandler executor = componentRegistry.get(k);
            if (executor != null) {
                legoView.registerService(k, executor);
            }
        }
        if (viewRegistry != null) {

            for (int i = 0; i < viewRegistry.size(); i++) {

                int k = viewRegistry.keyAt(i);
                RawBridgeFunction function = viewRegistry.get(k);

                if (function != null) {
                    legoView.registerBridgeFunction(k, function);
                }
            }


        }
    }


    /**
     * Returns early when the holder has no title bar. The first title comes from the "title" query
     * parameter, and without pageConfig the bar keeps its default styling.
     */
    private void initNavBar() {

        if (titleBar == null) {
            PLog.e(TAG, "mCommonTitleBar is null");
            return;
        }
        PLog.i(TAG, "initNavBar");

        titleBar.setVisibility(View.VISIBLE);
        titleBar.setOnTitleBarListener(this);
        titleBar.setShareVisibility(shareInfo != null);

        onActionStart(titleText);

        if (pageConfig == null) {
            return;
        }
        if (pageConfig.getStatusBarSwitch() != null) {
            // Dark mode is set only when the URL gave an explicit switch; a null switch leaves the
            // bar as it is.
            titleBar.setStatusBarDarkMode(UnboxGuard.unboxBoolean(pageConfig.getStatusBarSwitch()));
        }

        //设置字体颜色
        titleBar.setIconColor(UnboxGuard.unboxInteger(pageConfig.getTitleColor()));
        // On API 23 and above a full-screen page pushes the content below the status bar by its
        // height, hides the divider, and clears the alpha of the title and nav colors. For
        // example, a nav color of 0xFFFFFFFF becomes 0x00FFFFFF, so the bar is fully transparent.
        if (pageConfig.isFullScreen() && supportsStatusBarDark()) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentView2.getLayoutParams();
            //全透明navBar
            params.topMargin = BarUtils.getStatusBarHeight(getContext());
            titleBar.hideDivider();

            titleBar.setTitleColor(ColorUtils.setAlphaComponent(UnboxGuard.unboxInteger(pageConfig.getTitleColor()), 0));
            titleBar.setBackgroundColor(ColorUtils.setAlphaComponent(UnboxGuard.unboxInteger(pageConfig.getNavColor()), 0));
        } else {
            // In the opaque case the divider, title and background colors come straight from
            // pageConfig.
            titleBar.showDivider();
            //设置分界线
            titleBar.setDividerColor(pageConfig.getLineColor());
            //设置字体颜色
            titleBar.setTitleColor(UnboxGuard.unboxInteger(pageConfig.getTitleColor()));
            //设置背景色
            titleBar.setBackgroundColor(UnboxGuard.unboxInteger(pageConfig.getNavColor()));
        }

    }

    private boolean supportsStatusBarDark() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Checks the container passed in at inflation first, then the parent of the already created
     * view, and returns null if neither is a StationLegoView.
     */
    private StationLegoView findStationLegoView(ViewGroup container) {
        if ((container instanceof StationLegoView)) {
            return (StationLegoView) container;
        }
        View view = getView();
        if (view != null && ((view.getParent()) instanceof StationLegoView)) {
            return (StationLegoView) view.getParent();
        }
        return null;
    }

    private boolean isInStationLegoView(ViewGroup container) {
        StationLegoView stationLegoView = findStationLegoView(container);
        return stationLegoView != null && stationLegoView.getImmersiveGuardEnabled();
    }


    private void requestResources() {
        requestLegoResourcesInternal(false);
    }

    /**
     * First loading step, called from onCreate: it only asks for the bundle to be prepared.
     * Sources are tried in this order: initTemplate, ssrApi, legoUrl, then an ssrApi derived from
     * routerUrl. A reused page that already bound data does nothing. When no source exists, only a
     * diagnostic toast is raised.
     */
    private void requestLegoResourcesInternal(boolean refresh) {
        LegoLog.info(TAG, "requestLegoResources: needReuse=" + needReuse + ", firstBindData=" + firstBindData);
        if (needReuse && firstBindData) {
            return;
        }

        if (!TextUtils.isEmpty(initTemplate)) {
            loadLegoBundleByUrlWithData(legoUrl, initTemplate, initData);
            return;
        }
        if (!TextUtils.isEmpty(ssrApi)) {

            requestBundleByPreload();
            return;
        }
        if (!TextUtils.isEmpty(legoUrl)) {
            requestBundleByUrl(legoUrl);
            return;
        }
        if (!TextUtils.isEmpty(routerUrl)) {
            // Derives ssrApi from the router URL and stores it. When loadLegoResourcesInternal
            // runs later, it finds ssrApi set and takes its loadByLds branch directly.
            ssrApi = LegoV8LoadManager.resolveSsrApi(routerUrl, "");
            if (legoReporter != null) {
                legoReporter.setSsrApi(ssrApi);
            }
            requestBundleByPreload();
            return;
        }
        if (legoContext != null) {
            legoContext.getErrorHandler().showToast(legoContext, getContext(), 1001, "requestLegoResources, miss all branch: " +
                    "   needReuse=" + needReuse + ", " +
                    "firstBindData=" + firstBindData
                    + ", routerUrl=" + routerUrl + ", props=" + getPropsString());
        }


    }

    private void loadResources() {
        loadLegoResourcesInternal(false);
    }

    /**
     * Second loading step, called from onCreateView: it consumes the holder prepared in the first
     * step, using the same source order. A reused page that already bound data just hides the
     * loading tip. Liveload is connected and the loading tip is scheduled before branching.
     */
    private void loadLegoResourcesInternal(boolean refresh) {
        LegoLog.info(TAG, "loadLegoResources: needReuse=" + needReuse + ", firstBindData=" + firstBindData);
        if (needReuse && firstBindData) {
            hideLoading();
            return;
        }


        LiveloadHelper.connectLiveload(getContext(), resourceKey);

        scheduleLoading("");

        if (!TextUtils.isEmpty(initTemplate)) {
            loadBundleByUrlWithData();
            return;
        }
        if (!TextUtils.isEmpty(ssrApi)) {
            loadByLds();
            return;
        }
        if (!TextUtils.isEmpty(legoUrl)) {

            loadBundleByUrl();
            return;
        }
        if (!TextUtils.isEmpty(routerUrl)) {
            ssrApi = LegoV8LoadManager.resolveSsrApi(routerUrl, "");
            if (legoReporter != null) {
                legoReporter.setSsrApi(ssrApi);
            }
            loadByLds();
            return;
        }

        // With no source at all, the page both toasts the diagnostic and shows the error view,
        // unlike the request step, which only toasts.
        legoContext.getErrorHandler().showToast(legoContext, getContext(), 1001, "requestLegoResources, miss all branch: " +
                "   needReuse=" + needReuse + ", " +
                "firstBindData=" + firstBindData
                + ", routerUrl=" + routerUrl + ", props=" + getPropsString());
        showRenderError(1002, "renderViewError");

    }

    /**
     * Used only in diagnostic messages. Returns the text "null" when the arguments hold no props.
     */
    private String getPropsString() {

        if (getArguments() != null && getArguments().containsKey("props")) {
            ForwardProps props = (ForwardProps) getArguments().getSerializable("props");
            return props.toString();
        }

        return "null";
    }

    /**
     * The arguments win over the activity intent. With no activity the key is an empty string,
     * which every caller treats as having no cached holder.
     */
    private String getPreloadKey() {
        if (getArguments() != null && getArguments().containsKey("lego_preload_key")) {
            return getArguments().getString("lego_preload_key");
        }
        return getActivity() != null ? getActivity().getIntent().getStringExtra("lego_preload_key") : "";
    }

    /**
     * Called from onCreate and tells both listeners that loading has started.
     */
    private void notifyResumed() {
        if (pageListener != null) {
            pageListener.onStart();
        }
        if (lifecycleListener != null) {
            lifecycleListener.onStart();
        }
    }

    /**
     * Called when data is bound for the first time. It tells both listeners loading has finished
     * and hides any error view left from an earlier failure.
     */
    private void notifyStopped() {
        if (pageListener != null) {
            pageListener.onFinish();
        }
        if (lifecycleListener != null) {
            lifecycleListener.onFinish();
        }

        hideEmptyState();
    }

    /**
     * Reports the error code to both listeners before showing the error view.
     */
    private void showRenderError(int error, String msg) {
        if (pageListener != null) {
            pageListener.onError(error, msg);
        }

        if (lifecycleListener != null) {
            lifecycleListener.onFailed(error, msg);
        }

        showErrorStateView();
    }

    /**
     * Needs contentView to be a ViewGroup and the fragment to be attached. The EmptyStateView is
     * created once, added full size on top of the content, and afterwards only shown or hidden.
     * Its refresh button calls onRetry.
     */
    private void showErrorStateView() {
        if (contentView == null || !(contentView instanceof ViewGroup)) {
            PLog.i(TAG, "showErrorStateView: rootView is null or not a ViewGroup, skip");
            return;
        }

        if (!isAdded() || getContext() == null) {
            PLog.i(TAG, "showErrorStateView: fragment detached, skip");
            return;
        }

        if (emptyStateView == null) {
            emptyStateView = new EmptyStateView(getContext());
            emptyStateView.setOnRefreshClickListener(new EmptyStateView.RefreshListener() {
                @Override
                public void onRefresh() {
                    onRetry();
                }
            });
            ((ViewGroup) contentView).addView(emptyStateView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        emptyStateView.setVisibility(View.VISIBLE);
    }

    private void hideEmptyState() {
        if (emptyStateView != null) {
            emptyStateView.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves the token once and caches it. It looks in the arguments first, then in the activity
     * intent, where the extra is removed after reading, then generates one from a fresh token plus
     * this instance's identity hash. The result is written back into the arguments, so later calls
     * on the same arguments see the same value.
     */
    private String getTrackToken() {
        if (!TextUtils.isEmpty(trackToken)) {
            return trackToken;
        }
        String token = null;
        if (getArguments() != null) {
            token = getArguments().getString("lego_track_token");
        }
        if (TextUtils.isEmpty(token) && getActivity() != null && getActivity().getIntent() != null) {

            token = getActivity().getIntent().getStringExtra("lego_track_token");
            if (token != null) {
                getActivity().getIntent().removeExtra("lego_track_token");
            }
        }
        if (TextUtils.isEmpty(token)) {
            token = LegoPreloadListenerV8.generateSomeToken() + "-" + System.identityHashCode(this);
        }

        if (getArguments() != null) {
            getArguments().putString("lego_track_token", token);
        }


        trackToken = token;
        return token;
    }


    /**
     * Created lazily, because the track token may depend on arguments that are only set after
     * construction.
     */
    private TaggedLogger getTrackHelper() {
        if (trackHelper == null) {
            trackHelper = new LegoLogger(getTrackToken());
        }
        return trackHelper;
    }

    private void applyInitProps() {
        if (this.initProps != null) {
            legoContext.setRouterParams(this.initProps);
        }
    }

    // 如果回调已经失效，则忽略方法调用
    private Object invokeIfCurrent(int callbackId, Object proxy, Method method, Object[] args) {
        // Example: the first proxy gets id 1001. If a second load creates proxy 1002, calls
        // through 1001 return null without reaching the fragment. A forwarded call that throws is
        // printed and shown as a toast instead of reaching the caller.
        if (callbackId != callbackSeq.get()) {
            return null;
        }
        try {
            method.invoke(this, args);
        } catch (Exception e) {
            e.printStackTrace();
            legoContext.getErrorHandler().showToast(legoContext, NewBaseApplication.getContext(), 1001, method.getName() + " exception: " + e.getMessage());
        }
        return null;
    }

    /**
     * Code -2 is ignored. Any other code hides the loading tip and shows the error view, unless
     * the host has already destroyed the page.
     */
    @Override
    public void onErrorCode(int code) {

        if (code != -2) {
            hideLoading();
            showLegoErrorStateView(code);
        }

    }

    /**
     * onStart reads this flag to decide whether a start means the page came into view or the whole
     * app came back from the background.
     */
    @Override
    public void onStateChanged(boolean isForeground) {
        foreground = isForeground;
        if (legoReporter != null) {
            legoReporter.setForeground(isForeground);
        }

        PLog.i(TAG, "isForeground: " + isForeground);
    }

    /**
     * Only logs the notification name; the payload is not used here.
     */
    public void sendNotification(String name, Object opt) {
        PLog.i(TAG, "sendNotification: " + name);
    }

    public void setPageListener(LegoLifecycleListener pageListener) {
        this.pageListener = pageListener;
    }

    /**
     * If data was already bound, the retry is left to the page script through event 8. Otherwise
     * both loading steps run again from scratch.
     */
    public void onRetry() {
        hideEmptyState();
        if (firstBindData) {
            if (legoContext != null) {
                legoContext.dispatchEvent(8);
            }
        } else {
            firstBindData = false;
            requestResources();
            loadResources();
        }
    }

    public LegoContext getLegoContext() {
        return legoContext;
    }

    /**
     * Calls a function the script registered under eventName. With no context yet, the call is
     * only logged.
     */
    @Override
    public void sendEvent(String eventName, Object param) {
        if (legoContext != null) {

            legoContext.callRegisterFunctionWithArg(eventName, param);
        } else {

            PLog.e(TAG, "sendExprEvent " + eventName + ": legoContext is null");
        }
    }

    @Override
    public String getActionName() {
        return routerUrl;
    }

    /**
     * Event names get a "native/" prefix, so "share" reaches the script as "native/share". A null
     * event is dropped.
     */
    @Override
    public void onActionResult(String event, Object result) {
        if (event != null) {
            sendEvent("native/" + event, result);
        }
    }

    /**
     * The value goes straight to Window.setSoftInputMode, so callers must pass soft-input mode
     * flags, not a percentage.
     */
    @Override
    public void onProgress(int progress) {
        Activity activity = getActivity();
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null) {
                window.setSoftInputMode(progress);
            }
        }
    }

    public void setViewRegistry(SparseArray<RawBridgeFunction> viewRegistry) {
        this.viewRegistry = viewRegistry;
    }

    /**
     * Lets the host hand over props, callbacks and bridge functions before the fragment is
     * created. A null pageListener keeps any listener already set.
     */
    void bindLaunchParams(
            JSONObject initProps,
            RequestInfoProvider cb,
            Map<String, Object> extraData,
            LegoCustomApi listener,
            LegoLifecycleListener pageListener,
            SparseArray<RawBridgeFunction> viewRegistry

    ) {
        this.initProps = initProps;
        this.hostCallback = cb;
        this.extraParams = extraData;
        this.viewRegistry = viewRegistry;
        this.dataListener = listener;
        if (pageListener != null) {
            setPageListener(pageListener);
        }
    }

    @Override
    public void onBackClick(View v) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onActionClick(View v) {

    }

    /**
     * Copies page_name and page_sn into the inherited pageParams. The first time one of them is
     * set, it adds a page_id from page_sn, falling back to page_name, followed by a generated
     * track id. For example sn "10086" gives "10086" plus the new id. Exceptions are logged, and
     * the same map is returned.
     */
    @Override
    public Map<String, String> getHeaders() {
        try {
            if (!TextUtils.isEmpty(pageName)) {
                pageParams.put("page_name", pageName);
            }
            if (!TextUtils.isEmpty(pageSn)) {
                pageParams.put("page_sn", pageSn);
            }


            if (!pageParams.containsKey("page_id") && (!TextUtils.isEmpty(pageName) || !TextUtils.isEmpty(pageSn))) {
                String page_sn = (String) NullSafeOps.safeMapGet(pageParams, "page_sn");
                String page_name = (String) NullSafeOps.safeMapGet(pageParams, "page_name");
                if (!TextUtils.isEmpty(page_sn)) {
                    pageId = page_sn + EventTracker.generateTrackId();
                } else if (!TextUtils.isEmpty(page_name)) {
                    pageId = page_name + EventTracker.generateTrackId();
                }

                if (!TextUtils.isEmpty(pageId)) {
                    pageParams.put("page_id", pageId);
                }
            }

        } catch (Exception e) {
            PLog.i(TAG, Log.getStackTraceString(e));
        }
        return pageParams;
    }

    @Override
    public Map<String, String> getQueryParams() {
        return Collections.emptyMap();
    }

    @Override
    public Map<String, String> getCookies() {
        return Collections.emptyMap();
    }

    /**
     * Acts only on real changes of the visible flag. On showing, it records the enter time and
     * sends a "back" event only when applyPageContext has already counted a first view. On hiding,
     * it sends "leave" with the recorded enter time.
     */
    @Override
    public void updateVisibility(boolean becomeVisible) {
        Logger.i(TAG, toString() + " onBecomeVisible： " + becomeVisible);
        if (becomeVisible && !this.visible) {
            if (!isHidden() && this.isAdded()) {
                enterTime = TimeStamp.getRealLocalTimeV2();
                if (showCount > 0) {
                    showCount++;
                    PageTracker.trackPageEvent(getHeaders(), null, "back");
                }
            }
        } else if (!becomeVisible && this.visible) {
            HashMap<String, String> enterTimeTags = new HashMap<>();
            NullSafeOps.safeHashMapPut(enterTimeTags, "enter_time", String.valueOf(enterTime));
            PageTracker.trackPageEvent(getHeaders(), enterTimeTags, "leave");
        }
        this.visible = becomeVisible;
        // The floating entry is shown or hidden only while becoming visible, and only when a super
        // search exists.
        if (becomeVisible && FloatingManager.getInstance().hasSuperSearch()) {
            if (isFloatingEnabled()) {
                FloatingManager.getInstance().showFloating();
            } else {
                FloatingManager.getInstance().hideFloating();
            }
        }
    }

    /**
     * Returns the cached view when one exists, so a fragment re-entering onCreateView keeps its
     * rendered tree. A new view gets a keyboard monitor when the experiment or the
     * lego_open_kb_monitor query flag asks for one.
     */
    @Override
    public View createContentView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        if (contentView != null) {
            this.viewAlreadyInflated = true;
            return this.contentView;
        }
        contentView = initView(getContext(), paramViewGroup);

        this.legoMonitor.reportTimeCost("end_initView", SystemClock.elapsedRealtime());
        if ((LegoUtils.isAbEnabledForComponent("ab_lego_show_popupWindow_5460", true, legoContext)
                || keyboardMonitorEnabled)) {

            if (legoContext != null) {

                PLog.i(TAG, "open keyboardMonitor, pageName:" + legoContext.getCustomPageName()
                        + ", instanceId:" + legoContext.getCacheKey());
            }
            FragmentActivity activity = getActivity();
            if (activity != null) {
                keyboardMonitor = new KeyboardPopupWindow(activity);
                keyboardMonitor.show();
                keyboardMonitor.setListener(new KeyboardPopupWindow.KeyboardVisibilityListener() {
                    @Override
                    public void onVisibilityChanged(boolean visible) {
                        // Keyboard changes are forwarded as code 2 with the keyboard height when
                        // it opens, and code 4 with height 0 when it closes. They are dropped if
                        // the context, its registry or the monitor is missing.
                        if (visible) {
                            if (legoContext != null) {

                                KeyboardCallbackRegistry callbackRegistry = legoContext.getDataRegistry();
                                if (callbackRegistry != null && keyboardMonitor != null) {
                                    callbackRegistry.notifyKeyboardChanged(2, keyboardMonitor.getKeyboardHeight());
                                }
                            }
                        } else {
                            if (legoContext != null) {

                                KeyboardCallbackRegistry callbackRegistry = legoContext.getDataRegistry();
                                if (callbackRegistry != null && keyboardMonitor != null) {
                                    callbackRegistry.notifyKeyboardChanged(4, 0);
                                }
                            }
                        }
                    }
                });
            }
        } else {
            if (legoContext != null) {
                PLog.i(TAG, "not need to open keyboardMonitor, pageName:" + legoContext.getCustomPageName()
                        + ", instanceId:" + legoContext.getCacheKey());
            }
        }
        return this.contentView;

    }

    /**
     * Hides the native title bar and switches to an immersive status bar. Failures, such as a
     * missing title bar, are only logged.
     */
    @Override
    public void onJsonReceivedHide() {
        try {
            titleBar.setVisibility(View.GONE);
            SystemUiUtils.setImmersiveStatusBar(getActivity());
        } catch (Exception e) {
            PLog.e(TAG, e);
        }
    }

    /**
     * Called by the load state machine through the proxy when the bundle and data are ready.
     * onReady fires after injectLoadResult returns, including when the page was destroyed and
     * injection was skipped.
     */
    @Override
    public void renderView(PreloadSession info, JSONObject paramJSONObject, boolean paramBoolean) {

        LoadProcessLog.logLoadProcess("start renderDom");
        LegoLog.info(TAG, "LoadFSM, renderDOM, version=" + (info == null ? "null" : info.type.pageId));
        injectLoadResult(info, paramJSONObject);

        LoadProcessLog.logLoadProcess("end renderDom");

        if (lifecycleListener != null) {
            lifecycleListener.onReady();
        }
    }

    /**
     * With a non-null listener, it also installs a view provider that builds sized components and
     * delegates findView to that listener. The registry and data listener are replaced even when
     * null.
     */
    @Override
    public void attachPage(LegoPageListener cb, SparseArray<RawBridgeFunction> viewRegistry, LegoCustomApi listener, boolean paramBoolean2) {
        if (cb != null) {
            this.lifecycleListener = cb;
            this.componentFactory = new LegoViewProvider() {
                @Override
                public com.valdanor.pinduoduo.lego.service.LegoComponent createComponent(int type, Object data, Integer id, int width, int height) {
                    return new LegoComponent(legoContext, getTrackHelper(), getContext(),
                            type,
                            data,
                            id, true, width, height);
                }

                @Override
                public View findView(int id) {
                    return cb.findView(id);
                }
            };
        }
        this.viewRegistry = viewRegistry;
        this.dataListener = listener;
    }

    /**
     * The factory methods build components against the context current at call time, so components
     * made after a context swap use the preloaded context.
     */
    @Override
    public com.valdanor.pinduoduo.lego.service.LegoComponent createComponent(int countChildren, Object childAt, Integer id) {
        return new LegoComponent(legoContext, getTrackHelper(), getContext(),
                countChildren,
                childAt,
                id);
    }

    @Override
    public com.valdanor.pinduoduo.lego.service.LegoComponent createSizedComponent(int type, Object data, Integer id, int width, int height) {
        return new LegoComponent(legoContext, getTrackHelper(), getContext(),
                type,
                data,
                id, true, width, height);
    }

    @Override
    public com.valdanor.pinduoduo.lego.service.LegoComponent createChildComponent(String tag, int type, Object data, Integer id, int width, int height, com.valdanor.pinduoduo.lego.service.LegoComponent parseComponent) {
        // Unlike the other factory methods, this one binds the new component to a parent component
        // under a tag.
        return LegoComponent.bindComponent(legoContext, getTrackHelper(), getContext(), type,
                data,
                id, true, width, height,
                tag,
                parseComponent

        );
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (viewAlreadyInflated) {

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Saves the screen width in dp as the baseline that onConfigurationChanged compares against.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        lifecycleHelper.setFragment(this);
        screenWidthDp = context.getResources().getConfiguration().screenWidthDp;
    }

    /**
     * The landscape flag is updated on every change, but rescaling happens only when the width in
     * dp changes. For example, 360 to 720 gives a ratio of 2.0. The cached ratio and metrics are
     * cleared first so they are computed again, and a failed re-render is logged and toasted.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        legoContext.setLandscape(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        final int nowScreenWidthDp = getResources().getConfiguration().screenWidthDp;
        final int oldScreenWidthDp = screenWidthDp;

        if (nowScreenWidthDp == oldScreenWidthDp) {
            return;
        }
        float ratio = (float) nowScreenWidthDp / oldScreenWidthDp;
        PLog.d(TAG, "onConfigurationChanged: " + ratio);
        DisplayUtil.dynamicRatio = 0.0;
        ScreenMetrics.setCachedMetrics(null);

        screenWidthDp = nowScreenWidthDp;
        try {
            legoView.renewRp(ratio);
        } catch (Exception e) {
            e.printStackTrace();
            getTrackHelper().error(TAG, "onConfigurationChanged render failed", e);
            legoContext.getErrorHandler().showToast(legoContext, getContext(), 1001, "onConfigurationChanged render failed: " + NullSafeOps.safeExceptionMessage(e));
        }


        sendNotification("onConfigurationChanged", "");
    }

    /**
     * When the fragment is being restored from saved state and the experiment is on, it removes
     * itself instead of restoring a half-initialized page. super.onCreate still runs first, as the
     * framework requires.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (savedInstanceState != null && AbTest.isTrue("ab_station_lego_dialog_close_51300", true)) {
            super.onCreate(savedInstanceState);
            try {
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
                }
            } catch (Exception e) {
                Logger.e(TAG, e);
            }

            return;
        }

        LoadProcessLog.logLoadProcess("onCreate");

        // Child fragments left from an earlier instance are removed before anything new is set up.
        if (LegoAbExperiment.LEGO_V8_remove_child_fragment.isEnabled()) {
            removeChildFragments();
        }

        preHeat(getContext());


        registerLiveloadMessages();

        Foundation.getInstance().getAppTools().addListener(this);
        notifyResumed();
        // initAppComponents creates templateParams, the reporter, the monitor and the context. It
        // must run before setupParams, which writes into templateParams and the reporter.
        initAppComponents();

        metaInfo = new EnvJson();

        if (legoContext != null) {
            legoContext.dispatchEvent(11);
        }

        // Despite its name, this runs LegoInitTask with the current context.
        releaseResources();


        // A reused page that already has data skips argument parsing and the resource request, but
        // still calls super.onCreate.
        if (needReuse && firstBindData) {
            LegoLog.debug(TAG, "onCreate needReuse && firstBindData, fragment hash: " + hashCode());
            super.onCreate(savedInstanceState);
            return;
        }


        Bundle arguments = getArguments();
        if ((arguments != null) && arguments.containsKey("props")) {
            ForwardProps props = (ForwardProps) arguments.getSerializable("props");
            readArguments(arguments);
            setupParams(props.getUrl());
        }

        // getLaunchParam returns values only in debug builds. The index data is used only when its
        // lego_ssr_api matches the parsed ssrApi. A missing or malformed JSON string is caught,
        // and preloadIndexData keeps its earlier value.
        String indexDataJson = getLaunchParam("lego_index_data");
        String lds = getLaunchParam("lego_ssr_api");
        try {
            preloadIndexData = !TextUtils.isEmpty(ssrApi) && ssrApi.equals(lds) ? new JSONObject(indexDataJson) : null;
        } catch (Exception e) {

            e.printStackTrace();
        }


        LoadProcessLog.logLoadProcess("requestResources");

        // Liveload overrides are merged before the request, so the request sees the merged router
        // URL, ssrLocal and index data.
        applyLiveloadInfo();

        requestResources();


        // The base onCreate runs after the preload request, so preparation overlaps with the rest
        // of creation.
        super.onCreate(savedInstanceState);

        if (metaInfo != null) {
            legoContext.getLogger().infoFormat("metaInfo", 111158, metaInfo.toJsonString());
        }

        ScreenMetrics.setCachedMetrics(null);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = super.onCreateView(inflater, container, savedInstanceState);

        LoadProcessLog.logLoadProcess("loadLegoResources");
        // Runs each time onCreateView does. For a reused page that already bound data,
        // loadLegoResourcesInternal only hides the loading tip.
        loadResources();

        return view;
    }

    /**
     * A normal page is fully torn down. A reused page only flushes its reporter, so its context
     * and registries stay for the next attach. The app listener, the page-service entry, the
     * liveload receivers and the keyboard monitor are released in both cases.
     */
    @Override
    public void onDestroy() {
        if (!needReuse) {
            destroyByHost();
        } else {
            releaseReporter();
        }
        Foundation.getInstance().getAppTools().removeListener(this);
        super.onDestroy();
        LegoLog.info(TAG, "onDestroy: " + this);

        LegoPageServiceRegistry.removePageService(this);

        unregisterLiveloadMessages();
        if (keyboardMonitor != null) {
            // The listener is cleared before dismissing, so the dismiss cannot call back into a
            // destroyed page.
            keyboardMonitor.setListener(null);
            try {
                keyboardMonitor.dismiss();

            } catch (Exception e) {
                PLog.i(TAG, "dismiss keyboardMonitor error");
            }
        }

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        dispatchVisibility(!hidden);
    }

    /**
     * The page-will-hide notice is skipped while the activity is finishing. Event 13 is sent in
     * either case.
     */
    @Override
    public void onPause() {
        super.onPause();
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            sendNotification("onPageWillHide", "");

        }
        if (activity != null && activity.isFinishing()) {
            PLog.i(TAG, "LegoV8ContainerFragment is Finishing");
        }

        if (legoContext != null) {
            legoContext.dispatchEvent(13);
        }
    }

    /**
     * A _container_liveload message reloads the page only when its lego_ssr_api matches this
     * page's ssrApi. Pending context messages are dropped, the expression engine is set up again,
     * and both loading steps run. A _liveload_status message only refreshes the debug entry.
     */
    @Override
    public void onReceive(JsonMessage message) {
        if (!isLiveloadEnabled()) {
            super.onReceive(message);
        }
        if (message == null) {
            return;
        }
        LegoLog.debug(TAG, "message=" + message.name);
        if (NullSafeOps.safeStringEquals("_container_liveload", message.name)) {
            LegoLog.debug(TAG, "message=" + message.name + " requestLegoResources");

            String ssrApi = message.data.optString("lego_ssr_api");
            if (!TextUtils.isEmpty(this.ssrApi) && NullSafeOps.safeStringEquals(this.ssrApi, ssrApi)) {
                JSONObject indexData = message.data.optJSONObject("lego_index_data");
                ssrLocal = message.data.optString("lego_ssr_local");
                // The message's index data is used only when it carries some and the page has not
                // bound any yet; otherwise the current indexData is kept.
                preloadIndexData = indexData == null || (this.indexData != null) ? this.indexData : indexData;
                if (legoContext.handler != null) {
                    legoContext.handler.removeMessages(0);
                }

                legoContext.initExpression();

                requestBundleByPreload();
                loadByLds();
            }
        }

        if (NullSafeOps.safeStringEquals("_liveload_status", message.name)) {
            LegoLog.debug(TAG, "message=" + message.name);
            legoMonitor.refreshEntryState();
        }

    }

    /**
     * Clears the app-stopped mark set in onStop and sends event 14 to the context.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (stoppedByApp) {
            stoppedByApp = false;
        }

        sendNotification("onSceneResume", "");
        PLog.i(TAG, "onResume: " + this);

        if (legoContext != null) {
            legoContext.dispatchEvent(14);
        }

    }

    /**
     * In the foreground a visible, non-hidden page gets the show event. After the app returns from
     * the background, event 5 and an app-show notice are sent instead. FPS monitoring runs only
     * between onStart and onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (this.foreground) {
            if (!this.isHidden()) {
                dispatchVisibility(true);
                sendNotification("onPageShow", newEmptyJson());
            }
        } else {

            legoContext.dispatchEvent(5);

            sendNotification("onAppShow", "");

        }
        LegoBackdoorClient fpsMonitor = legoMonitor;
        if (fpsMonitor != null) {
            fpsMonitor.startFpsMonitor();
        }

    }

    /**
     * All context activity is paused first. A stop caused by the app going to the background marks
     * stoppedByApp and sends event 15; otherwise the page is treated as hidden and event 4 is
     * sent.
     */
    @Override
    public void onStop() {

        super.onStop();
        LegoLog.info(TAG, "onStop: " + this);

        if (legoContext != null) {
            legoContext.pauseAll();
        }

        if (!AppStatusManager.isAppForeground()) {

            this.stoppedByApp = true;
            sendNotification("onAppHide", "");

            if (legoContext != null) {

                legoContext.dispatchEvent(15);
            }

        } else {
            sendNotification("onPageHide", "");
            dispatchVisibility(false);
        }

        LegoBackdoorClient fpsMonitor = legoMonitor;
        if (fpsMonitor != null) {
            fpsMonitor.stopFpsMonitor();
        }
    }

    /**
     * Sends event 12 once the base class has finished its view setup.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        if (legoContext != null) {
            legoContext.dispatchEvent(12);
        }

    }

    /**
     * A null root yields an empty list instead of scanning.
     */
    @Override
    public List<com.valdanor.pinduoduo.lego.service.LegoComponent> getComponents(ViewGroup rootView) {
        if (rootView != null) {
            return LegoComponent.createAllComponents(legoContext, getTrackHelper(), getContext(), rootView);
        }
        return new ArrayList<>();
    }

    /**
     * Shows the loading tip again and clears the view. firstBindData is reset, so the next
     * setDataInternal counts as a first screen again.
     */
    @Override
    public void onViewReset() {
        LegoLog.info(TAG, "LoadFSM, resetDOM");
        scheduleLoading("");
        legoView.reset();
        firstBindData = false;
        if (legoContext != null) {
            legoContext.dispatchEvent(16);
        }
    }

    /**
     * Looks in the arguments first, then the activity intent's extras. Outside debug builds it
     * returns null.
     */
    private String getLaunchParam(String key) {

        String namespace = getBundleStringIfLiveload(key, getArguments());
        if (!TextUtils.isEmpty(namespace)) {
            return namespace;
        }
        if (getActivity() != null && getActivity().getIntent() != null) {
            namespace = getBundleStringIfLiveload(key, getActivity().getIntent().getExtras());
            if (!TextUtils.isEmpty(namespace)) {
                return namespace;
            }
        }
        return null;
    }

    /**
     * Liveload follows the app's debug flag.
     */
    private boolean isLiveloadEnabled() {
        return AppInfo.isDebugEnabled();
    }

    /**
     * An empty string counts as absent, so callers can test the result with TextUtils.isEmpty
     * alone.
     */
    private String getBundleStringIfLiveload(String key, Bundle bundle) {
        // 线上环境不接收liveload
        if (!isLiveloadEnabled() || bundle == null || TextUtils.isEmpty(bundle.getString(key))) {
            return null;
        }
        return bundle.getString(key);
    }

    /**
     * Registration and unregistration use the same debug check, so onDestroy removes exactly what
     * onCreate added.
     */
    private void registerLiveloadMessages() {
        if (isLiveloadEnabled()) {
            MessageCenter2.getInstance().registerReceiver(this, "_container_liveload");
            MessageCenter2.getInstance().registerReceiver(this, "_liveload_status");
        }
    }

    private void unregisterLiveloadMessages() {
        if (isLiveloadEnabled()) {
            MessageCenter2.getInstance().unregisterReceiver(this, "_container_liveload");
            MessageCenter2.getInstance().unregisterReceiver(this, "_liveload_status");
        }
    }

    /**
     * Takes the page-service entry registered for this fragment. The page key becomes
     * initTemplate, extras merge into templateParams, preload data is copied as a new JSONObject,
     * and lego_style is taken only when it is an Integer. The entry is removed whether or not it
     * existed or parsed, so a later call cannot apply it twice.
     */
    private void parseDataModel() {

        ILegoPageService.PreloadInfo preloadInfo = LegoPageServiceRegistry.getPageService(this);

        if (preloadInfo != null) {
            PLog.i(TAG, "has dataModel");
            try {
                initTemplate = preloadInfo.getPageKey();
                if (!TextUtils.isEmpty(initTemplate)) {
                    PLog.i(TAG, "has initTemplateData");
                }
                templateParams.putAll(preloadInfo.getExtras());

                initData = null;


                if (preloadInfo.getPreloadData() != null) {
                    // The data is copied through its string form, so later changes to the
                    // page-service object do not reach initData.
                    JSONObject jsonObject = new JSONObject(preloadInfo.getPreloadData().toString());
                    initData = jsonObject;
                }

                Object legoStyleObject = NullSafeOps.safeMapGet(preloadInfo.getExtras(), "lego_style");
                if (legoStyleObject instanceof Integer) {
                    legoStyle = (Integer) legoStyleObject;
                }
            } catch (Exception e) {
                LegoLog.error(TAG, "parse LegoDataModel error", e);
            }
        }

        LegoPageServiceRegistry.removePageService(this);
    }

    /**
     * Sends the visibility as 1 or 0 under "visible". The JSON put cannot normally fail; a failure
     * is only printed.
     */
    private void sendVisibilityNotification(boolean visible) {

        LegoLog.debug(TAG, "sendWebVisibilityChangeNotification " + visible + " fragment=" + this);
        JSONObject object = new JSONObject();
        try {
            object.put("visible", visible ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();

        }
        sendNotification("onPageVisibilityChange", object);
    }

    /**
     * Pages without a sn report "-1".
     */
    @Override
    public String getDefaultPageSn() {
        return !TextUtils.isEmpty(pageSn) ? pageSn : "-1";
    }

    /**
     * 是否透明导航栏
     */
    public boolean isTransparentTitleBar() {
        return this.pageConfig != null && this.pageConfig.isFullScreen();
    }

    /**
     * Checks textColor and backgroundColor by parsing them; a missing value parses as an empty
     * string and fails the same way. Invalid colors are reported through the track helper, and the
     * bar is left unchanged.
     */
    public void applyNavBarStyle(JSONObject s) {
        if (titleBar == null) {
            return;
        }
        try {
            Color.parseColor(s.optString("textColor"));
            Color.parseColor(s.optString("backgroundColor"));

        } catch (Exception exception) {
            getTrackHelper().error("LegoV3", NullSafeOps.safeExceptionMessage(exception));
        }
    }

    /**
     * Titles that arrive before the title bar exists are dropped.
     */
    @Override
    public void onActionStart(String title) {
        if (titleBar == null) {
            return;
        }
        titleBar.setTitle(title);
    }

    /**
     * A null shareInfo is ignored, so this call can only show the share button, never hide it.
     */
    public void setShareInfo(JSONObject shareInfo) {
        if (titleBar == null) {
            return;
        }
        if (shareInfo != null) {
            this.shareInfo = shareInfo;
            titleBar.setShareVisibility(true);
        }
    }

    /**
     * skip_pv accepts true or 1 and is removed before copying, so it never becomes a tracking
     * parameter. page_sn and page_name go to fields, and every other key goes into pageParams as a
     * string. The page-view event is sent only on the first non-skipped call, when showCount goes
     * from 0 to 1.
     */
    public void applyPageContext(JSONObject pageContext) throws JSONException {
        boolean skipPV = false;
        if (pageContext != null) {
            skipPV = pageContext.optBoolean("skip_pv", false) || pageContext.optInt("skip_pv", 0) == 1;
            pageContext.remove("skip_pv");
            if (pageContext.has("page_sn")) {
                pageSn = pageContext.getString("page_sn");
            }

            if (pageContext.has("page_name")) {

                pageName = pageContext.getString("page_name");
            }

            Iterator<String> it = pageContext.keys();
            while (it.hasNext()) {
                String k = it.next();
                if (TextUtils.equals("page_sn", k) || TextUtils.equals("page_name", k)) {
                    continue;
                }
                if (pageParams != null) {

                    NullSafeOps.safeMapPut(pageParams, k, String.valueOf(pageContext.get(k)));
                }
            }
            // Adds the script engine's expression type to the tracking parameters when an engine
            // exists.
            if (legoContext != null && pageParams != null && legoContext.getScriptEngine() != null) {
                NullSafeOps.safeMapPut(pageParams, "expr_type", legoContext.getScriptEngine().state.getExprType());
            }
            if (skipPV) {
                return;
            }

            if (showCount++ == 0) {

                PageTracker.trackPageEnter(getHeaders(), null);
            }
            PLog.i(TAG, "statPV: " + pageParams);
        }
    }

    /**
     * Forwarded only after the view is built (titleCallback set) and a context exists; earlier
     * hints are not replayed.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (titleCallback != null && legoContext != null) {
            dispatchVisibility(isVisibleToUser);
            sendVisibilityNotification(isVisibleToUser);
            if (legoContext.getVisibilityController() != null) {
                legoContext.getVisibilityController().setVisible(isVisibleToUser);
            }
        }
    }

    /**
     * parseDataModel runs on every call. The URL-derived settings are rebuilt only when routerUrl
     * is non-empty and differs from the current one, so repeating the same URL leaves them
     * untouched.
     */
    public void setupParams(String routerUrl) {
        LegoLog.info(TAG, "setupParams, routerUrl: " + routerUrl);
        parseDataModel();
        if (!TextUtils.isEmpty(routerUrl) && !NullSafeOps.safeStringEquals(routerUrl, this.routerUrl)) {
            this.routerUrl = routerUrl;
            Uri uri = Uri.parse(routerUrl);
            String url;
            // A direct lego_url is ignored when it is switched off. When one is used, its presence
            // is reported as an exception event.
            if (AbUtils.isLegoUrlDisabled()) {
                url = null;
            } else {
                url = UriParamGuard.getQueryParameter(uri, "lego_url");
            }
            legoUrl = url;
            if (!TextUtils.isEmpty(url)) {
                PageEventTrack.reportEvent("lego_url_exception", legoUrl);
            }
            ssrApi = UriParamGuard.getQueryParameter(uri, "lego_ssr_api");
            if (legoReporter != null) {
                legoReporter.setSsrApi(ssrApi);
            }
            if (!TextUtils.isEmpty(legoUrl)) {
                // The URL is decoded and trimmed, so "%20a%2Fb%20" becomes "a/b".
                legoUrl = NullSafeOps.safeTrim(Uri.decode(legoUrl));
            }
            resourceKey = LiveloadHelper.appendDeviceUuid(uri);
            if (legoReporter != null) {
                legoReporter.parsePageName(routerUrl, legoUrl);
                if (legoContext != null) {
                    legoReporter.setExprType(legoContext.getEngineName());
                }
            }
            String extraAction = UriParamGuard.getQueryParameter(uri, "extra_action");
            // A matching extra_action turns on the debug entry process-wide through a static flag.
            if (!TextUtils.isEmpty(extraAction) && TextUtils.equals(extraAction, LegoBackdoorClient.getReleaseFloatWindowConfig())) {
                LegoBackdoorClient.forceDebugEntry = true;
            }
            needReuse = UrlUtils2.getQueryBoolean(uri, "_lego_reuse");
            showFloatView = UrlUtils2.getQueryBoolean(uri, "show_float_view");
            legoStyle = UrlUtils2.getQueryInt(uri, "lego_style", legoStyle);
            titleText = UriParamGuard.getQueryParameter(uri, "title");
            reportPv = uri.getBooleanQueryParameter("rp", true);
            disableLoading = uri.getBooleanQueryParameter("disable_loading", disableLoading);
            keyboardMonitorEnabled = uri.getBooleanQueryParameter("lego_open_kb_monitor", false);
            ssrLocal = UriParamGuard.getQueryParameter(uri, "lego_ssr_local");
            String pageSnParam = UriParamGuard.getQueryParameter(uri, "page_sn");
            PLog.i(TAG, "style: " + legoStyle + ", title" + titleText);
            if (!TextUtils.isEmpty(pageSnParam)) {
                pageSn = pageSnParam;
            }
            pageConfig = new NavBarParams(routerUrl);
            // Every query parameter is copied into templateParams. The "url" entry is written
            // after the loop, so the full router URL replaces any query parameter named url.
            for (String key : uri.getQueryParameterNames()) {
                NullSafeOps.safeMapPut(templateParams, key, UriParamGuard.getQueryParameter(uri, key));
            }
            NullSafeOps.safeMapPut(templateParams, "url", routerUrl);
            if (metaInfo != null) {
                metaInfo.put("router", routerUrl);
            }
            backColor = UriParamGuard.getQueryParameter(uri, "backcolor");
        }
        // Runs even when the URL did not change, so the monitor always carries the latest ssrApi.
        legoMonitor.setPageTag(ssrApi);
    }

    /**
     * The page counts as scrolled to its bottom unless its key list can still scroll down.
     */
    public boolean isScrolledToBottom() {
        LegoV8ListView keyList = legoView != null ? legoView.getKeyList() : null;
        return keyList == null || !keyList.getListView().canScrollVertically(1);
    }

    public boolean isLegoContainer() {
        return true;
    }

    /**
     * Starts a URL-with-data request only when no holder is cached under the preload key, so an
     * earlier preload is not repeated. Without arguments nothing is requested.
     */
    private void loadLegoBundleByUrlWithData(String url, String bundleKey, JSONObject data) {
        PLog.i(TAG, "requestLegoBundleByUrlWithData");
        String preloadKey = getPreloadKey();
        if (TextUtils.isEmpty(preloadKey) || LegoV8LoadManager.getInstance().getMemoryCache(preloadKey) == null) {
            Bundle b = getArguments();
            if (b != null) {
                LegoPreloadListenerV8.handleLegoUrlWithData(b, bundleKey, data, url, routerUrl
                );
            }
        }
    }

    /**
     * A cached holder is removed as it is taken, so only one container can consume it. It is then
     * bound through a fresh proxy, which also invalidates any earlier callback. A missing holder
     * ends in a toast and the error view.
     */
    private void loadBundleByUrlWithData() {
        String preloadKey = getPreloadKey();
        if (TextUtils.isEmpty(preloadKey) || LegoV8LoadManager.getInstance().getMemoryCache(preloadKey) == null) {
            {
                String errorMsg = "loadLegoBundleByUrlWithData, 未找到Lego资源，请检查路由，非独立页面请检查Fragment声明周期， url=" + routerUrl;
                legoContext.getErrorHandler().showToast(legoContext, getContext(), 1001, errorMsg);
                showRenderError(1002, "renderViewError " + errorMsg);
            }
        } else {

            PreloadHolder preloadHolder = LegoV8LoadManager.getInstance().getMemoryCache(preloadKey);
            LegoV8LoadManager.getInstance().removeMemoryCache(preloadKey);
            preloadHolder.attachView(createPreloadCallback());
        }
    }

    /**
     * Same rule as the with-data request: it asks for the bundle only when nothing is cached under
     * the preload key.
     */
    private void requestBundleByUrl(String url) {
        String preloadKey = getPreloadKey();
        if (TextUtils.isEmpty(preloadKey) || LegoV8LoadManager.getInstance().getMemoryCache(preloadKey) == null) {

            Bundle b = getArguments();
            if (b != null) {

                LegoPreloadListenerV8.handleLegoUrl(b, url, routerUrl);
            }
        }
    }

    /**
     * Same consume-once pattern as loadBundleByUrlWithData. The toast is guarded here because the
     * context may not exist yet.
     */
    private void loadBundleByUrl() {
        String preloadKey = getPreloadKey();
        if (TextUtils.isEmpty(preloadKey) || LegoV8LoadManager.getInstance().getMemoryCache(preloadKey) == null) {
            {
                String errorMsg = "loadLegoBundleByUrl, 未找到Lego资源，请检查路由，非独立页面请检查Fragment声明周期， url=" + routerUrl;
                if (legoContext != null) {
                    legoContext.getErrorHandler().showToast(legoContext, getContext(), 1001, errorMsg);
                }
                showRenderError(1002, "renderViewError " + errorMsg);
            }
        } else {

            PreloadHolder preloadHolder = LegoV8LoadManager.getInstance().getMemoryCache(preloadKey);
            LegoV8LoadManager.getInstance().removeMemoryCache(preloadKey);
            preloadHolder.attachView(createPreloadCallback());
        }
    }

    /**
     * Sends templateParams plus preload flags as template data. putOpt skips null values, so a
     * missing ssrLocal or index data is left out instead of written as null.
     */
    private void requestBundleByPreload() {
        PLog.i(TAG, "requestLegoBundleByPreload");
        String preloadKey = getPreloadKey();
        if (TextUtils.isEmpty(preloadKey) || LegoV8LoadManager.getInstance().getMemoryCache(preloadKey) == null) {
            JSONObject templateData = new JSONObject(templateParams);
            try {
                templateData.putOpt("lego_v8_preload_in_container", 1);
                templateData.putOpt("lego_ssr_local", ssrLocal);
                templateData.putOpt("lego_index_data", preloadIndexData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LegoPreloadListenerV8.invokeSSRPreload(getArguments(), templateData);
        }
    }

    /**
     * The dynamic proxy implements PreloadCallback and forwards every call through invokeIfCurrent
     * with the id taken here. Taking a new id invalidates all earlier proxies at once.
     */
    private LoadStateMachine.PreloadCallback createPreloadCallback() {
        int callbackId = callbackSeq.incrementAndGet();
        // 封装类型 免去类型转换 加上序列 当后面不需要这个回调时 调用 callbackSeq.incrementAndGet()
        // 使之前的回调无效化
        LegoV8ContainerFragment fragment = this;
        return (LoadStateMachine.PreloadCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{LoadStateMachine.PreloadCallback.class},
                (proxy, method, args) -> fragment.invokeIfCurrent(callbackId, proxy, method, args));
    }

    /**
     * The server-side render path: it uses the same consume-once pattern, with a longer error
     * message covering reuse and recreation cases.
     */
    private void loadByLds() {
        String preloadKey = getPreloadKey();
        if (TextUtils.isEmpty(preloadKey) || LegoV8LoadManager.getInstance().getMemoryCache(preloadKey) == null) {
            String errorMsg = "lds加载模式, 容器未找到Lego资源，lds加载流程未执行或失败，1.请检查路由 2.非独立页面请检查Fragment onCreate、onCreateView生命周期函数，如复用导致的onCreateView多次执行、重建导致的onCreate未执行。 url=" + routerUrl;
            legoContext.getErrorHandler().showToast(legoContext, getContext(), 1001, errorMsg);
            showRenderError(1002, "renderViewError " + errorMsg);

        } else {

            PreloadHolder preloadHolder = LegoV8LoadManager.getInstance().getMemoryCache(preloadKey);
            LegoV8LoadManager.getInstance().removeMemoryCache(preloadKey);
            preloadHolder.attachView(createPreloadCallback());
        }
    }

    /**
     * Skipped after destroyByHost, and needs both a result and an attached Android context. Load
     * timings are recorded first; the get-config cost is responseTime minus configStartTime. The
     * preloaded context is then swapped in before rendering, so the node tree and data bind
     * against it.
     */
    private void injectLoadResult(PreloadSession info, JSONObject indexData
    ) {

        if (destroyedByHost) {
            LegoLog.info(TAG, this.toString() + " is destroyed by host or NOT added: " + destroyedByHost + ", isAdded: " + this.isAdded());
            return;
        }
        LegoLog.info(TAG, "injectLoadResultB: " + this.toString());
        if (info != null && getContext() != null) {

            LegoPreloadTask task = info.type;

            legoContext.getErrorHandler().trackEvent(task.referrer, task.priority, task.pageId, task.url);

            legoMonitor.reportTimeCost("inject_preload_result", SystemClock.elapsedRealtime());

            legoReporter.recordMainTask(info.view.resultCallback.mainTaskTime);
            legoReporter.recordPreTask(info.view.resultCallback.preTaskTime);
            legoReporter.recordGetConfig(info.view.resultCallback.getConfigTime);
            legoReporter.putMetric("le_v8_vita_read_cost", info.view.resultCallback.vitaReadCost);
            legoReporter.putMetric("le_v8_get_config_cost", info.view.resultCallback.responseTime - info.view.resultCallback.configStartTime);

            replaceLegoContext(info.view);

            renderNode(info.node);

            setDataInternal(indexData);

            legoMonitor.reportBundleCache(task);
            legoMonitor.onEvent(info.view);



            {
                boolean b = AbTest.isTrue("ab_add_lego_exp_type_52000", true);
                if (b && legoContext != null) {
                    legoReporter.setExprType(legoContext.getEngineName());
                }


            }

            legoReporter.recordBundleLoad(task.referrer, task.priority, task.maxRetry);
            legoReporter.recordElParser(info.view.resultCallback.elParseCost);
        }

        if (info != null) {
            LegoLog.info(TAG, " executed context setData:" + info.view.toString() + ", " + this.toString());
        }
    }

    /**
     * The preloaded context is moved onto this fragment's Android context when they differ. It
     * copies state from the current context before replacing it, then is configured again, which
     * reattaches it to legoView and re-registers the components.
     */
    private void replaceLegoContext(LegoContext lego) {

        if (lego.getContext() != getContext()) {
            lego.updateContext(getContext());
        }

        lego.syncFrom(this.legoContext);

        this.legoContext = lego;
        this.configureLegoContext();
    }

    private void renderNode(Parser.Node node) {
        legoView.initWithNode(node);
    }

    /**
     * Does nothing while the fragment has no context.
     */
    private void releaseResources() {
        Context context = getContext();
        if (context != null) {
            LegoInitTask.runInitTask(context);
        }
    }

    /**
     * The non-null reporter check makes this run only once. templateParams is created here, so
     * anything writing to it must run after this method.
     */
    private void initAppComponents() {
        if (legoReporter != null) {
            return;
        }
        templateParams = new HashMap<>();

        legoReporter = LegoPageTracker.create(getContext(), this);
        legoReporter.recordPageStart();
        legoReporter.recordProcessLifetime();
        legoMonitor = LegoBackdoorClient.create(getContext(), legoReporter, this);

        // 初始化Lego组件
        ensureLegoContext();
    }

    private JSONObject newEmptyJson() {
        return new JSONObject();
    }

    /**
     * Records which bundle the preload used and when loading started. The same cache, vita,
     * current and ssr version fields go into metaInfo, which onCreate logs.
     */
    @Override
    public void bindHolder(LegoPreloadInfo cacheInfo) {
        LegoLog.info(TAG, "LoadFSM, reportBundleInfo");

        if (cacheInfo != null) {

            legoReporter.recordSsrPreload(ssrApi, cacheInfo.bundleId, cacheInfo.url, cacheInfo.key, cacheInfo.isCached, cacheInfo.token);

            legoContext.resultCallback.loadStartTime = cacheInfo.startTime;
        }
        if (legoMonitor != null) {
            legoMonitor.reportPreloadInfo(ssrApi, cacheInfo);
        }
        if (metaInfo != null && cacheInfo != null) {
            metaInfo.put("cache_version", cacheInfo.url);
            metaInfo.put("vita_version", cacheInfo.key);
            metaInfo.put("current_version", cacheInfo.token);
            metaInfo.put("ssr_version", cacheInfo.bundleId);
        }
    }

    /**
     * Drops the cached bundle for ssrApi after a failed load and resets firstBindData, so onRetry
     * reloads from scratch instead of sending the in-page retry event.
     */
    @Override
    public void onLoadError() {
        getTrackHelper().error(TAG, "LoadFSM, bundleError");
        hideLoading();
        firstBindData = false;

        legoReporter.recordRenderResult(false);
        if (!TextUtils.isEmpty(ssrApi)) {
            LegoV8LoadManager.getInstance().clearCache(ssrApi);
        }
        showRenderError(1002, "renderViewError");
    }

    /**
     * Records the back event and flushes page tracking. It runs from onDestroy for reused pages
     * and from destroyByHost otherwise.
     */
    private void releaseReporter() {
        if (legoReporter != null) {
            legoReporter.recordBackEvent();
            legoReporter.trackPage();
        }
    }

    /**
     * When loading is disabled, nothing is shown. With the delay on, only one task is pending at a
     * time, and the tip appears after 300 ms unless hideLoading cancels it first; a render that
     * finishes in 200 ms never shows it. Without the delay, the tip shows at once.
     */
    private void scheduleLoading(String message) {
        if (disableLoading) {
            PLog.i(TAG, "scheduleOrShowLoading: disableLoading=true");
            return;
        }
        if (this.delayLoading) {
            if (this.loadingTask != null) {
                return;
            }
            loadingTask = new LoadingTask(this, message);
            // 延迟 300 毫秒
            HandlerBuilder.getMainHandler(ThreadBiz.Lego).postDelayed("LegoV8ContainerFragment#scheduleOrShowLoading", loadingTask, 300L);
        } else {
            showSimpleTip(message);
        }
    }

    /**
     * Cancels a pending delayed tip, if any, and hides any tip already shown, in both modes.
     */
    private void hideLoading() {
        if (delayLoading) {
            if (loadingTask != null) {
                HandlerBuilder.getMainHandler(ThreadBiz.Lego).removeCallbacks(loadingTask);
                loadingTask = null;
            }
            hideTip();
        } else {
            hideTip();
        }
    }

    /**
     * A successful completion shows msg as a tip, and a failed one hides the tip.
     */
    @Override
    public void onComplete(boolean success, String msg) {
        if (success) {
            super.showSimpleTip(msg);
        } else {
            super.hideTip();
        }

    }

    @Override
    public void showSimpleTip(String message, String... pathToIcon) {
        super.showSimpleTip(message, pathToIcon);
    }

    /**
     * Skipped after the host destroyed the page, so late errors do not add a view to a dead page.
     */
    private void showLegoErrorStateView(int errorCode) {
        PLog.i(TAG, "showLegoErrorStateView: " + errorCode + ", destroyedByHost=" + destroyedByHost);
        if (destroyedByHost) {
            return;
        }
        showErrorStateView();
    }

    /**
     * Runs only in debug builds, when the debug service route exists and liveload is on. It merges
     * the liveload URL's query into routerUrl and takes ssrLocal, using the liveload info stored
     * for the current ssrApi.
     */
    private void applyLiveloadInfo() {
        if (!isLiveloadEnabled()) {
            return;
        }


        if (!Router.hasRoute("LegoDebugService")) {
            return;
        }

        ILegoDebugService debugService = Router.build("LegoDebugService").getModuleService(ILegoDebugService.class);

        if (!debugService.isLiveloadOn()) {
            return;
        }
        JSONObject liveloadInfo = debugService.getLiveloadInfo(ssrApi);
        if (liveloadInfo == null) {
            return;
        }

        routerUrl = UrlUtils2.mergeQuery(routerUrl, liveloadInfo.optString("url"));
        ssrLocal = liveloadInfo.optString("lego_ssr_local");

        JSONObject json = liveloadInfo.optJSONObject("lego_index_data");
        // Same rule as in onReceive: the liveload index data is used only when present and no data
        // has been bound yet.
        preloadIndexData = json == null || (indexData != null) ? indexData : json;
    }

    /**
     * Applies the page info the script sends: title, share info, page context, nav style, page
     * name and error-tracker ids. Any exception is printed and stops the remaining keys; for
     * example, a shareInfo that is not an object prevents page_context from being applied.
     */
    @Override
    public void onJsonReceived(JSONObject data) {
        if (data != null) {
            try {
                if (data.has("title")) {
                    String title = data.optString("title", null);
                    if (!TextUtils.isEmpty(title)) {
                        onActionStart(title);
                    }
                }
                if (data.has("shareInfo")) {
                    JSONObject shareInfo = data.getJSONObject("shareInfo");
                    setShareInfo(shareInfo);
                }
                if (data.has("page_context")) {
                    JSONObject pageContext = data.getJSONObject("page_context");
                    applyPageContext(pageContext);
                }
                if (data.has("navBarStyle")) {
                    applyNavBarStyle(data.getJSONObject("navBarStyle"));
                }

                if (data.has("pageName")) {
                    String pageName = data.optString("pageName");
                    legoReporter.setPageName(pageName);

                    if (legoContext != null) {
                        legoReporter.setExprType(legoContext.getEngineName());
                        legoContext.getErrorHandler().logDebug(pageName);

                        legoContext.setCustomPageName(legoReporter.getPageName());
                    }
                }

                {
                    PayloadHelper h = legoContext.getErrorHandler();
                    if (h instanceof ErrorTrackerImpl) {

                        ErrorTrackerImpl tr = (ErrorTrackerImpl) h;

                        if (data.has("pmm_app_id")) {
                            String appId = data.optString("pmm_app_id");
                            if (!TextUtils.isEmpty(appId)) {
                                tr.setAppId(appId);
                            }
                        }
                        if (data.has("pmm_biz_side")) {
                            String bizSide = data.optString("pmm_biz_side");
                            if (!TextUtils.isEmpty(bizSide)) {
                                tr.setBizSide(bizSide);
                            }
                        }

                        // A non-numeric module id reads as 0 through optInt.
                        if (data.has("pmm_module_id")) {
                            int moduleId = data.optInt("pmm_module_id");
                            tr.setModuleId(moduleId);
                        }

                        if (LegoAbExperiment.LEGO_PMM_690.isEnabled()) {
                            tr.setIncludeStackTrace(true);
                        }
                        if (LegoAbExperiment.LEGO_ADD_STACK_PMM_6150.isEnabled()) {
                            tr.setIncludeCallStack(true);
                        }
                        if (isLiveloadEnabled() && LegoAbExperiment.LEGO_ON_ERROR_6170.isEnabled()) {
                            tr.setShowDialog(true);
                        }

                    }

                }
                // A host LegoV8ContainerActivity is told that the page info changed, so it can
                // refresh.
                if (getActivity() instanceof LegoV8ContainerActivity) {
                    ((LegoV8ContainerActivity) getActivity()).onPageInfoChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The flag is set first, so load results still in flight are ignored. Event 7 goes out before
     * the monitor and the page are destroyed. Registries are cleared so a reused fragment cannot
     * register stale services.
     */
    public void destroyByHost() {
        destroyedByHost = true;

        hideEmptyState();
        emptyStateView = null;

        if (legoContext != null) {
            legoContext.dispatchEvent(7);
            if (legoContext.getScriptEngine() != null) {

                ExpressionContext state = legoContext.getScriptEngine().state;

            }
        }
        if (legoMonitor != null) {
            legoMonitor.destroy();
        }
        if (legoContext != null) {

            legoContext.destroyPage();
        }
        componentRegistry.clear();
        if (viewRegistry != null) {
            viewRegistry.clear();
        }
        LegoLog.info(TAG, "lego v8 container destroy by host");
        releaseReporter();
    }

    /**
     * Binds indexData to the view and times it. On the first success it records first screen and
     * first paint and notifies the listeners. On failure it toasts, records the failure, drops the
     * cached bundle and shows the error view. The end timestamps and the monitor view are written
     * in both cases.
     */
    public void setDataInternal(JSONObject indexData) {

        PLog.i(TAG, "call setDataInternal");

        this.indexData = indexData;
        legoContext.resultCallback.setDataStartTime = TimeStamp.getRealLocalTimeV2();
        try {

            legoView.renderWithData(indexData);

            if (legoMonitor != null && legoContext.getScriptEngine() != null && legoContext.getScriptEngine().state != null) {
                // The isM2 report reads "true-c" when the engine owns its VM, "true-java"
                // otherwise, and "false" when M2 mode is off.
                legoMonitor.putReport("isM2", legoContext.getScriptEngine().state.m2Mode ? "true-" + (legoContext.getScriptEngine().ownsVm ? "c" : "java") : "false");
            }

            if (!firstBindData) {
                legoReporter.recordFirstScreen();
                legoReporter.recordFirstPaint();
                firstBindData = true;
                notifyStopped();
            }
            hideLoading();
            renderedOk = true;
        } catch (Exception e) {
            getTrackHelper().error(TAG, "render failed", e);
            legoContext.getErrorHandler().showToast(legoContext, getContext(), 1001, "render failed: " + NullSafeOps.safeExceptionMessage(e));
            legoReporter.recordRenderResult(false);
            if (!TextUtils.isEmpty(ssrApi)) {
                LegoV8LoadManager.getInstance().clearCache(ssrApi);
            }
            showRenderError(1002, "renderViewError");
        }

        legoContext.resultCallback.setDataEndTime = TimeStamp.getRealLocalTimeV2();
        legoContext.resultCallback.commitTime = TimeStamp.getRealLocalTimeV2();


        attachMonitorView();
    }

    /**
     * Hands the content root to the monitor; with no monitor it does nothing.
     */
    private void attachMonitorView() {

        if (legoMonitor != null) {
            legoMonitor.attachRootView(contentView);
        }
    }

}
