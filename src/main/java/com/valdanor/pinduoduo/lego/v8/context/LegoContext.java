/*
 * Holds one page's runtime state and is the hub the page's other parts call into. It lazily
 * creates the page's element bridge, script callback, storages, timers, logger, data binder and
 * frame manager, mostly from static factories that hosts may replace. A synchronized property map
 * stores script handlers under integer or string ids, and the event and function entry points run
 * whichever engine value, JsValue or Node, is stored there. Screen size, orientation and a width
 * ratio are computed at construction and can be copied from an older context by syncFrom.
 * releaseResources stops callbacks, timers and idle tasks but keeps the engine, while destroyPage
 * also flags and destroys the engine.
 */
package com.valdanor.pinduoduo.lego.v8.context;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.SparseArray;

import com.tencent.mars.xlog.PLog;
import com.valdanor.el.v8.core.Parser.Node;
import com.valdanor.el.v8.bridge.NumericParser;
import com.valdanor.el.v8.bridge.ScreenMetrics;
import com.valdanor.el.v8.bridge.ValueConverter;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.UriParamGuard;
import com.valdanor.pinduoduo.lego.LegoHandler;
import com.valdanor.pinduoduo.lego.dependency.RuntimeFactory;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.dependency.ExtensionProvider;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.service.LegoLoadOptions;
import com.valdanor.pinduoduo.lego.v8.component.BaseComponent;
import com.valdanor.pinduoduo.lego.v8.component.BaseCustomComponent;
import com.valdanor.pinduoduo.lego.v8.style.ClassStyleManager;
import com.valdanor.pinduoduo.lego.v8.utils.DisplayUtil;
import com.valdanor.pinduoduo.lego.v8.utils.LegoLogger;
import com.valdanor.pinduoduo.lego.v8.utils.LegoUtils;
import com.valdanor.pinduoduo.lego.v8.utils.TaggedLogger;
import com.valdanor.pinduoduo.lego.v8.view.popup.LoadingDialog;
import com.valdanor.pinduoduo.m2.value.LegoAbFlags;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.threadpool.MainIdleTask;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.utils.ThrowableUtils;

public class LegoContext {
    /**
     * Shared by callEvent, callRegisterFunction and callOnError, which look handlers up by key;
     * every access goes through the synchronized accessors below.
     */
    private Map properties = new HashMap<>();
    public PddHandler handler;
    public long lastFrameTime;
    public int screenWidth;
    public int screenHeight;
    private double dynamicRatio;
    private boolean landscape = false;
    public AnimationFrameManager nativeBridge;
    private List<MainIdleTask> idleTasks;
    private AnimatorManager scrollHelper;
    private ContextCallback lifecycleCallback;
    private boolean paused = false;
    private com.valdanor.el.v8.callback.ScriptCallback v8Vm;
    private HybridBridge elementCreator;
    Context context;
    public int renderMode;
    /**
     * Events that arrive before the context is ready, kept in arrival order until dispatchEvent
     * replays them.
     */
    List<PendingEvent> pendingEvents = new ArrayList<>();
    boolean ready;
    /**
     * Static, so the last orientation seen is shared by every context in the process; an
     * orientation check in a new page compares against whatever page ran the check last.
     */
    private static Boolean lastLandscape = null;
    private static int displayDensityDpi;
    private com.valdanor.el.v8.core.ExpressionEvaluator scriptEngine;
    /***********COMPONENTS*************************/
    private ComponentInfoProvider componentRegistry;
    /**
     * Static and shared across all contexts, unlike the per-instance component caches below.
     */
    private static Map<String, Map<String, com.valdanor.pinduoduo.lego.v8.utils.promise.Promise>> componentCacheMap = new HashMap<>();
    private boolean initialState = true;
    /**
     * Pages are held through weak references, so this cache never keeps a page alive; a collected
     * page reads back as null from getPage.
     */
    private Map<String, WeakReference<BaseComponent>> pageCache = new HashMap<>();
    /**
     * Parsed component styles keyed by component index; index 0 is the root set by
     * setRootComponent.
     */
    private SparseArray<ClassStyleManager> lazyComponents;
    private Map<String, BaseCustomComponent.CustomComponentFactory> customComponentBuilders;

    public Map<String, Object> getDataMap() {
        return dataProvider.getExtras2();
    }

    public static boolean isDebugEnabled() {
        return LegoDependency.getHost().isDebugEnabled();
    }

    /**
     * Default storage factory: both storages are EmptyStorage until a host installs its own
     * factory with setLocalStorageFactory.
     */
    private static ExtensionProvider staticFactory = new ExtensionProvider() {
        @Override
        public StringResolver createLocalStorage(LegoContext context) {
            return new EmptyStorage();
        }

        @Override
        public StringResolver createMemoryStorage() {
            return new EmptyStorage();
        }
    };
    /**
     * Replacing the factory only affects contexts whose storages have not been created yet,
     * because getLocalStorage and getDefaultStorage keep the first object they make.
     */
    public static void setLocalStorageFactory(ExtensionProvider factory) {
        staticFactory = factory;
    }

    /**
     * Default bridge factory returning NoOpCallbacks; getElementCreator asks it once per context.
     */
    private static RuntimeFactory elementFactory = new RuntimeFactory() {
        @Override
        public HybridBridge createBridge(LegoContext context) {
            return new NoOpCallbacks();
        }
    };
    public static void setElementFactory(RuntimeFactory factory) {
        elementFactory = factory;
    }
    /**
     * Default script callback factory; init calls it once in each constructor, and the result is
     * later handed to every ExpressionEvaluator this context creates.
     */
    private static com.valdanor.pinduoduo.lego.dependency.V8Provider vmFactory = new com.valdanor.pinduoduo.lego.dependency.V8Provider() {
        @Override
        public com.valdanor.el.v8.callback.ScriptCallback createV8Callback(LegoContext context) {
            return new com.valdanor.el.v8.callback.NoOpScriptCallback();
        }

    };
    private StringResolver storage;
    private StringResolver defaultStorage;
    /**
     * Creates the builder map on first use, so registering before any lookup works.
     */
    public void putComponentBuilder(String name, BaseCustomComponent.CustomComponentFactory builder) {
        if (customComponentBuilders == null) {
            customComponentBuilders = new HashMap<>();
        }
        SafeCalls.putMapSafely(customComponentBuilders, name, builder);
    }
    /**
     * Creates the map even on a lookup, so a name never registered returns whatever getMapSafely
     * yields for a missing key rather than failing on a null map.
     */
    public BaseCustomComponent.CustomComponentFactory getComponentBuilder(String name) {
        if (customComponentBuilders == null) {
            customComponentBuilders = new HashMap<>();
        }
        return (BaseCustomComponent.CustomComponentFactory) SafeCalls.getMapSafely(customComponentBuilders, name);
    }

    public List<String> componentNames;

    /**
     * Returns a stable small index for a custom component class, registering it on first sight.
     * For example, the first new class gets 0 and a second new class gets 1, while a class already
     * listed returns its old index without touching reflection again. Registration calls the
     * class's static createComponentBuilder by reflection and stores the builder under the class
     * name. Any failure logs, shows a toast with code 1002 and returns -1 without adding the name,
     * so the next call retries.
     */
    public int registerComponentIndex(String className) {
        if (componentNames == null) {
            componentNames = new ArrayList<>(3);
        }

        int index = componentNames.indexOf(className);
        if (index >= 0)
            return index;
        try {
            Class clazz = Class.forName(className);
            Method m = clazz.getDeclaredMethod("createComponentBuilder");
            // For a static method the receiver passed to invoke is ignored, so passing the Class
            // object works.
            BaseCustomComponent.CustomComponentFactory builder = (BaseCustomComponent.CustomComponentFactory) m.invoke(clazz);
            putComponentBuilder(className, builder);
        } catch (Exception e) {
            LegoLog.error(TAG, "registerComponentIndex createCustomElement %s, register fail, please check the class exist and proguard-keeped", className);
            getErrorHandler().showToast(this, getContext(), 1002, SafeCalls.formatSafely("registerComponentIndex createCustomElement %s, register fail, please check the class exist and proguard-keeped", className));
            return -1;
        }

        // The name is appended only after the builder was stored, so an index handed out always
        // has a builder behind it; the new index is the last position.
        componentNames.add(className);
        return SafeCalls.sizeOfList(componentNames) - 1;
    }

    /**
     * Reverse of registerComponentIndex: null for an index outside the list or before any
     * registration.
     */
    public String getComponentNameByIndex(int index) {
        if (componentNames == null) {
            return null;
        }

        if (index >= 0 && index < SafeCalls.sizeOfList(componentNames)) {
            return SafeCalls.getListSafely(componentNames, index);
        }
        return null;
    }

    /**
     * Built lazily from the current elementFactory the first time anything needs it, then reused
     * for the life of the context.
     */
    public HybridBridge getElementCreator() {
        if (elementCreator == null)
            elementCreator = elementFactory.createBridge(this);

        return elementCreator;
    }

    public KeyboardCallbackRegistry getDataRegistry() {
        return dataRegistry;
    }

    public void setComponentRegistry(ComponentInfoProvider componentRegistry) {
        this.componentRegistry = componentRegistry;
    }

    public ComponentInfoProvider getComponentRegistry() {
        return componentRegistry;
    }

    /**
     * Both lookups return null when no registry has been set.
     */
    public String getComponentName(int index) {
        if (componentRegistry != null)
            return componentRegistry.getComponentName(index);
        return null;
    }

    public com.valdanor.pinduoduo.lego.v8.utils.promise.Promise getComponentBuilderAt(int index) {
        if (componentRegistry != null) {
            return componentRegistry.getComponentStyle(index);
        }
        return null;
    }

    /**
     * Reads the lego_ssr_api query parameter from the routerUrl property; a non-string or absent
     * property yields null.
     */
    private String getSsrApi() {
        Object uri = getProperty("routerUrl");
        if (uri instanceof String) {
            return UriParamGuard.getQueryParameter(Uri.parse((String) uri), "lego_ssr_api");
        }
        return null;
    }

    /**
     * Same source as getSsrApi but reads the pageName query parameter; getCustomPageName falls
     * back to it.
     */
    private String getRouterPageName() {
        Object uri = getProperty("routerUrl");
        if (uri instanceof String) {
            return UriParamGuard.getQueryParameter(Uri.parse((String) uri), "pageName");
        }
        return null;
    }

    /**
     * Builder that creates the context through the public constructor and then applies the
     * optional fragment, so init runs before the fragment is set.
     */
    public static class LegoContextBuilder {
        private LegoContextBuilder(Context context) {
            this.context = context;
        }

        private Context context;
        private Fragment fragment;

        public LegoContextBuilder withFragment(Fragment fragment) {
            this.fragment = fragment;
            return this;
        }

        public LegoContext build() {
            LegoContext result = new LegoContext(context);
            result.setFragment(fragment);
            return result;
        }
    }

    public static LegoContextBuilder createBuilder(Context context) {
        return new LegoContextBuilder(context);
    }


    /**
     * Forwards element data to the bridge, creating the bridge first if needed.
     */
    public void onElementData(Object data) {
        getElementCreator().attachFragment(data);
    }

    /**
     * One queued event: its id and the wall-clock time it arrived, which is later sent to the
     * handler as "time".
     */
    public static class PendingEvent {
        int eventId;
        long eventTime;

        PendingEvent(int eventId, long eventTime) {
            this.eventId = eventId;
            this.eventTime = eventTime;
        }
    }

    /**
     * Parses a component style string and keeps it under the index; empty data or a failed parse
     * stores nothing, so a later loadComponentIfAbsent call for that index tries again.
     */
    private void loadComponent(int index, String data) {
        if (TextUtils.isEmpty(data))
            return;
        ClassStyleManager component = ClassStyleManager.create(data, this);
        if (component == null) {
            return;
        }

        if (lazyComponents == null) {
            lazyComponents = new SparseArray<>();
        }

        lazyComponents.put(index, component);
    }

    public ClassStyleManager getLazyComponent(int index) {
        return lazyComponents != null ? lazyComponents.get(index) : null;
    }

    public void setRootComponent(String data) {
        loadComponent(0, data);
    }

    /**
     * Loads on demand: skips when the index already has a parsed component, and does nothing when
     * no registry is set, otherwise asks the registry for the component's type string and parses
     * it.
     */
    public void loadComponentIfAbsent(int index) {
        if (lazyComponents != null && lazyComponents.get(index) != null)
            return;
        ComponentInfoProvider providers = this.componentRegistry;
        if (providers == null) {
            return;
        }
        String data = providers.getComponentType(index);
        loadComponent(index, data);
    }

    /**
     * Pushes the loading flag and the debug flag into an engine that already exists; an engine
     * created later by initExpression does not get them from this method.
     */
    public void setServiceConfig(LegoLoadOptions serviceConfig) {
        this.serviceConfig = serviceConfig;
        if (this.scriptEngine != null) {
            this.scriptEngine.setSkipExecute(getServiceConfig().isShowLoading());
            this.scriptEngine.setDevToolsEnabled(LegoContext.isDebugEnabled());
        }
    }

    private String routerPageUrl;

    public String pageName;
    public String pageUrl;

    /**
     * setLogger and setPageUrl both call syncPageUrl, so the logger ends up tagged with the router
     * url whichever of the two is set first.
     */
    public void setLogger(TaggedLogger logger) {
        this.logger = logger;
        syncPageUrl();
    }

    public void setPageUrl(String routerPageUrl) {
        this.routerPageUrl = routerPageUrl;
        syncPageUrl();
    }

    private void syncPageUrl() {
        if (!TextUtils.isEmpty(routerPageUrl) && logger != null) {
            logger.setTag(routerPageUrl);
        }
    }

    /**
     * Creates a logger tagged with a fresh instance id on first use and then retags it with the
     * router url if one is known.
     */
    public TaggedLogger getLogger() {
        if (logger == null) {
            logger = new LegoLogger(LegoUtils.generateInstanceId());
            syncPageUrl();
        }
        return logger;
    }

    private volatile TaggedLogger logger;

    /**
     * Replaces the tracker only while the current one is still a PerfStatsCollector and the new
     * one is non-null; the new tracker first merges what the old one collected. Once it has been
     * replaced by a tracker of another type, later calls change nothing.
     */
    public void setDataProvider(PerfTracker2 dataProvider) {
        if (this.dataProvider instanceof PerfStatsCollector && dataProvider != null) {
            dataProvider.merge(this.dataProvider);
            this.dataProvider = dataProvider;
        }
    }

    public PerfTracker2 getDataProvider() {
        return dataProvider;
    }

    /**
     * Returns the current sequence then advances it: the first call gives "29504.100", the next
     * "29504.101".
     */
    public String nextPageSeqId() {
        String id = "29504." + pageSeq;
        pageSeq++;
        return id;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTrace(String traceId, String traceSource) {
        this.traceId = traceId;
        this.traceSource = traceSource;
    }

    /**
     * This and the other AB switches below all go through getAbValue, so each key is read once per
     * context and the second argument is only the fallback for that first read.
     */
    public boolean isFixOnScroll() {
        return getAbBoolean("ab_lego_fix_onScroll_6180", false);
    }

    private PerfTracker2 dataProvider = new PerfStatsCollector();
    private static final String TAG = "LegoV8.LegoContext";
    private volatile String cacheKey;

    /**
     * "unknown" when no engine exists yet; otherwise the engine state's own type name, which
     * NextTrackTask compares with "cm2".
     */
    public String getEngineName() {
        return scriptEngine == null ? "unknown" : scriptEngine.state.getExprType();
    }

    private WeakReference<BaseComponent> pageRef;

    public void setLoadingDialog(LoadingDialog loadingDialog) {
        this.loadingDialog = loadingDialog;
    }

    public LoadingDialog getLoadingDialog() {
        return loadingDialog;
    }

    public WeakReference<BaseComponent> getPageRef() {
        return this.pageRef;
    }
    private LoadingDialog loadingDialog;

    public com.valdanor.pinduoduo.lego.service.LegoLoadOptions getServiceConfig() {
        return serviceConfig;
    }

    public com.valdanor.pinduoduo.lego.service.LegoLoadOptions serviceConfig;

    public boolean isLandscape() {
        return landscape;
    }

    public void setLandscape(boolean b) {
        landscape = b;
    }

    public boolean isPaused() {
        return paused;
    }

    Fragment fragment;
    private Set<Releasable> destroyListeners;

    public Object getUserData() {
        return attachment;
    }

    public void setUserData(Object data) {
        this.attachment = data;
    }

    private Object attachment;

    public boolean isInitialState() {
        return initialState;
    }

    public void clearInitialState() {
        this.initialState = false;
    }

    /**
     * Public entry point; the fragment can be set afterwards with setFragment or through the
     * builder.
     */
    public LegoContext(Context context) {
        this(context, null);
    }

    private LegoContext(Context context, Fragment fragment) {
        this.context = context;
        this.fragment = fragment;
        init();
    }

    /**
     * Runs after all field initializers, so the tracker, error handler and storage handle already
     * exist here.
     */
    private void init() {
        // The script callback is created before anything else so initExpression can hand it to the
        // evaluator later.
        v8Vm = vmFactory.createV8Callback(this);
        // Orientation value 2 is Configuration.ORIENTATION_LANDSCAPE.
        landscape = context.getResources().getConfiguration().orientation == 2;
        // With the flag off, the ratio fields stay 0 here and are filled on first use by
        // getDynamicRatio, getScreenWidth or getScreenHeight.
        if (LegoAbFlags.isUpdateDynamicRatio()) {
            recomputeScreenRatio();
        } else {
            DisplayUtil.recomputeDynamicRatio(context);
        }
        dataRegistry = new KeyboardCallbackRegistry(this);
    }

    public boolean isGraymode() {
        return getAbBoolean("ab_lego_android_graymode_6750", false);
    }

    public boolean isFixTouchPage() {
        return getAbBoolean("ab_lego_android_fixtouchpage_6570", false);
    }

    public boolean isDisableMeasureFix() {
        return getAbBoolean("ab_lego_android_disable_measure_fix_6620", true);
    }

    /**
     * The fallback depends on whether pageUrl is set at the first call; the value is cached after
     * that, so setting pageUrl later does not change it.
     */
    public boolean isReportM1Deprecated() {
        return getAbBoolean("ab_lego_report_m1_deprecated_6900", !TextUtils.isEmpty(pageUrl));
    }

    public boolean isFetchCallbackWithExtra() {
        return getAbBoolean("ab_lego_android_use_fetch_callback_with_extra_6690", true);
    }

    public boolean isImageSetEnabled() {
        return getAbBoolean("ab_lego_enable_image_set_6830", false);
    }

    /**
     * Falls back to the host's debug flag through isLegoEnabled when no override or page AB
     * answers.
     */
    public boolean isNewCreateElement() {
        return getAbBoolean("ab_lego_android_use_new_create_element_6880", isLegoEnabled());
    }

    public boolean isDeprecatedMergeAttr() {
        return getAbBoolean("ab_lego_android_depre_merge_attri_6920", false);
    }

    public boolean isAddOnloadCallback() {
        return getAbBoolean("ab_lego_android_add_onload_callback_Base64_6690", false);
    }

    public boolean isFixMemoAttach() {
        return getAbBoolean("ab_lego_fix_memo_attach_6900", false);
    }

    /** The VM option bit 2 (index ok) for this page (AB key in LegoAbFlags' se_flag_bit scheme). */
    public boolean enableIndexOk() {
        return getAbBoolean("ab_lego_android_se_flag_bit_2", false);
    }

    /** The VM option bit 30 for this page. */
    public boolean isSeFlagBit30Enabled() {
        return getAbBoolean("ab_lego_android_se_flag_bit_30", false);
    }

    /** The VM option bit 31 for this page. */
    public boolean isSeFlagBit31Enabled() {
        return getAbBoolean("ab_lego_android_se_flag_bit_31", false);
    }

    public boolean isAsyncFetch() {
        return getAbBoolean("ab_lego_android_use_async_fetch_6750", false);
    }

    /**
     * Reads a host config string; an empty value gives 10000, otherwise the string is parsed with
     * 10000 passed as the fallback.
     */
    public long getDelayVmReleaseTime() {
        String str = LegoDependency.getHost().getConfigString("lego_delay_vm_release_time", "");
        return !TextUtils.isEmpty(str) ? NumericParser.parseLong(str, 10000L) : 10000L;
    }

    /**
     * Creates the expression evaluator for this page. A second call is reported and, in debug
     * builds, throws when the fix flag is on. Without that flag, the old engine is destroyed,
     * after releasing page resources when the destroy flag is on, and then replaced.
     */
    public void initExpression() {
        if (scriptEngine != null && com.valdanor.pinduoduo.m2.value.LegoAbFlags.isFixInitVmMultiple()) {
            LegoLog.error(TAG, "cannot initExpression more than once");
            if (errorHandler != null) {
                errorHandler.reportErrorWithExtras(this, getContext(), 130007, "cannot initExpression more than once", ThrowableUtils.getStackTraceMap(this));
            }
            if (LegoContext.isDebugEnabled()) {
                throw new IllegalStateException("cannot initExpression more than once");
            }
        }
        if (scriptEngine != null) {
            if (com.valdanor.pinduoduo.m2.value.LegoAbFlags.isFixExpressionDestroy())
                releaseResources();
            scriptEngine.destroy();
        }
        // The new evaluator is bound to this context and to the script callback made in init.
        scriptEngine = new com.valdanor.el.v8.core.ExpressionEvaluator(this, getExpressionVm());
    }

    public com.valdanor.el.v8.core.ExpressionEvaluator getScriptEngine() {
        return scriptEngine;
    }

    public VMState getVmState() {
        return scriptEngine != null ? scriptEngine.vmState : null;
    }

    /**
     * Registers a frame callback and returns its token. The frame manager is created on first use,
     * keyed by the cache key and the initial-state flag; only in the initial state is the context
     * also registered for app foreground changes. Below API 16 the callback is cancelled at once
     * and 0 is returned.
     */
    public int invokeNative(FrameListener cb) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (nativeBridge == null) {
                String pageUrl = this.getCacheKey();
                nativeBridge = new AnimationFrameManager(pageUrl, this.isInitialState());
                if (isInitialState()) {
                    LegoDependency.getHost().registerAppStateListener(this);
                }
            }
            return nativeBridge.addCallback(cb);
        }
        cb.cancel();
        return 0;
    }

    /**
     * Removes the callback registered under the token and returns the manager's result; with no
     * manager yet, or below API 16, the token comes back unchanged.
     */
    public int mapNativeIndex(int token) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return nativeBridge == null ? token : nativeBridge.removeCallback(token);
        }
        return token;
    }

    public AnimatorManager getScrollHelper() {
        if (scrollHelper == null) {
            scrollHelper = new AnimatorManager();
        }
        return scrollHelper;
    }

    /**
     * Hands the object to the element bridge and returns the index the bridge assigns.
     */
    public int getElementIndex(Object obj) {
        return getElementCreator().addPendingCallback(obj);
    }

    /**
     * Keys are compared with equals, so an Integer key 5 and a String key "5" are separate
     * entries; callEvent boxes an int id while callRegisterFunctionWithArg uses a String.
     */
    public synchronized Object getProperty(Object key) {
        return SafeCalls.getMapSafely(properties, key);
    }

    public synchronized void removeProperty(Object key) {
        properties.remove(key);
    }

    public synchronized void setProperty(Object key, Object value) {
        SafeCalls.putMapSafely(properties, key, value);
    }

    /**
     * Null tasks are ignored; the list only records tasks so cancelIdleTasks can remove them from
     * the thread pool later.
     */
    public void addIdleTask(MainIdleTask task) {
        if (task == null)
            return;

        if (idleTasks == null) {
            idleTasks = new ArrayList<>();
        }

        idleTasks.add(task);
    }

    public void removeIdleTask(MainIdleTask task) {
        if (task == null || idleTasks == null)
            return;

        idleTasks.remove(task);
    }

    /** Drops the page's idle tasks whose hashCode() is the given id. */
    public void removeIdleTaskById(int id) {
        if (idleTasks == null)
            return;

        Iterator<MainIdleTask> iterator = idleTasks.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().hashCode() == id) {
                iterator.remove();
            }
        }
    }

    /** Hears that a list of the page showed its loading footer/header. */
    public interface LoadingObserver {
        void onLoadingShown();
    }

    /**
     * A no-op default, so callers of getLoadingObserver never get null unless setLoadingObserver
     * is given null.
     */
    private LoadingObserver loadingObserver = () -> {
    };

    /** The page's loading observer; none set means nobody listens. */
    public LoadingObserver getLoadingObserver() {
        return loadingObserver;
    }

    public void setLoadingObserver(LoadingObserver loadingObserver) {
        this.loadingObserver = loadingObserver;
    }

    private TimerManager timerManager;

    /** The page script's timers. */
    public TimerManager getTimerManager() {
        // One TimerManager per context, created on first request.
        if (timerManager == null) {
            timerManager = new TimerManager(this);
        }
        return timerManager;
    }

    private boolean keyboardListening;

    /** Marks that the page's script listens to keyboard changes. */
    public void setKeyboardListening(boolean keyboardListening) {
        this.keyboardListening = keyboardListening;
    }

    /**
     * Takes each recorded task out of the main thread's idle handlers but keeps the list itself,
     * so calling it again repeats the removals.
     */
    public void cancelIdleTasks() {
        if (idleTasks != null) {
            Iterator iterator = SafeCalls.iteratorOfList(idleTasks);
            while (iterator.hasNext()) {
                MainIdleTask task = (MainIdleTask) iterator.next();
                ThreadPool.getInstance().removeMainIdleHandler(task);
            }
        }
    }

    /**
     * Resolves an AB switch once per context and caches it. An explicit value in abOverrides wins;
     * otherwise the page-level AB for the resolved biz name is read with the given default. The
     * cached value stays even if setAbOverrides is called afterwards, so overrides must be set
     * before the first read of a key.
     */
    private boolean getAbValue(String abKey, boolean defaultVal) {
        if (abCache.containsKey(abKey))
            return UnboxGuard.booleanValue((Boolean) SafeCalls.getMapSafely(abCache, abKey));
        boolean value;
        if (abOverrides.has(abKey)) {
            value = abOverrides.optBoolean(abKey);
        } else {
            value = LegoUtils.isPageAbEnabled(abKey, defaultVal, resolveBizName());
        }
        SafeCalls.putMapSafely(abCache, abKey, value);

        return value;
    }

    /**
     * Swaps the Android context and tells the bridge and, when present, the engine, so both use
     * the new one.
     */
    public void updateContext(Context context) {
        this.context = context;
        getElementCreator().onAttach(context);
        if (scriptEngine != null) {
            scriptEngine.setAndroidContext(context);
        }
    }

    /**
     * Moves screen state from an older context of the same page into this one and then destroys
     * the old page. Under the flag, orientation, ratio and size are copied; when they differed and
     * the VM is active with the new element path on, the VM is told to refresh its screen ratio.
     * The old page is destroyed whether or not the flag is on.
     */
    public void syncFrom(LegoContext old) {
        if (com.valdanor.pinduoduo.m2.value.LegoAbFlags.isUpdateDynamicRatio()) {
            boolean different = old.dynamicRatio != this.dynamicRatio || old.landscape != this.landscape;
            if (different) {
                getLogger().info(TAG, "update dynamic ratio before is " + dynamicRatio + ", new is " + old.dynamicRatio);
            }
            this.landscape = old.landscape;
            this.dynamicRatio = old.dynamicRatio;
            this.screenWidth = old.screenWidth;
            this.screenHeight = old.screenHeight;
            if (different && isVmActive() && isNewCreateElement()) {
                VMState.updateDynamicScreenRatio(getVmState());
            }
        }

        // 释放旧Context的资源
        old.destroyPage();
    }


    /**
     * 默认的存储对象
     */
    public StringResolver getDefaultStorage() {
        // Created on first request from the static factory and kept for the life of the context.
        if (defaultStorage == null) {
            defaultStorage = staticFactory.createMemoryStorage();
        }
        return defaultStorage;
    }


    /**
     * 自定义的存储对象
     */
    public StringResolver getLocalStorage() {
        if (storage == null) {
            storage = LegoContext.staticFactory.createLocalStorage(this);
        }
        // Logs the storage on every call, not only when it is created.
        PLog.i("LegoV8", "getLocalStorage: " + storage);
        return storage;
    }


    /**
     * Public form with no payload; the payload only gets the "time" field added in
     * dispatchEventData.
     */
    public Object dispatchEvent(int fid) {
        return dispatchEvent(fid, null);
    }

    /***********PENDING EVENTS*************************/

    private Object dispatchEvent(int fid, JSONObject obj) {
        // Until event id 1 arrives, events are queued and undefined is returned. When id 1 comes,
        // the queue, including id 1 itself just appended, is replayed in arrival order, each with
        // its original arrival time, and then cleared. After that every event is dispatched
        // immediately. Id 16 clears ready only on this queuing path, so once ready is true within
        // this class it stays true.
        long now = System.currentTimeMillis();
        PendingEvent event = new PendingEvent(fid, now);
        if (ready) {
            return dispatchEventData(event, obj);
        }

        pendingEvents.add(event);
        if (fid == 1) {
            ready = true;
            if (SafeCalls.sizeOfList(pendingEvents) > 0) {
                Iterator it = SafeCalls.iteratorOfList(pendingEvents);
                while (it.hasNext()) {
                    dispatchEventData((PendingEvent) it.next(), null);
                }
                pendingEvents.clear();
            }
        } else if (fid == 16) {
            ready = false;
        }
        return Node.undefinedNode();
    }

    private Object dispatchEventData(PendingEvent event, JSONObject obj) {
        if (event == null) {
            return Node.undefinedNode();
        }
        // A null payload is replaced so every handler gets an object carrying the "time" field.
        if (obj == null) {
            obj = new JSONObject();
        }
        try {
            obj.put("time", event.eventTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The result of the handler, or undefined when nothing is registered under the id.
        return callEvent(event.eventId, obj);
    }

    public Object callEvent(int eventId, JSONObject obj) {
        // Handlers are stored in the property map under their integer id. A JsValue is run by the
        // M2 engine, a Node by the expression evaluator, and anything else gives undefined.
        Object value = getProperty(eventId);
        // Handler errors are logged under the event id and swallowed, so the caller then gets
        // undefined instead of an exception.
        JsValue fun = null;
        Node node = null;
        if (value instanceof JsValue) {
            fun = (JsValue) value;
            try {
                return getScriptEngine().applyJsonToValue(fun, obj != null ? obj : new JSONObject());
            } catch (Exception e) {
                getLogger().error("LegoVMBasicEvent:" + eventId, SafeCalls.throwableToString(e));
            }

        } else {

            if(value instanceof Node) {
                node = (Node) value;
            }
            if (node != null) {
                try {
                    return getScriptEngine().evaluateNodeWithJson(node, obj != null ? obj : new JSONObject());
                } catch (Exception e) {
                    getLogger().error("LegoVMBasicEvent:" + eventId, SafeCalls.throwableToString(e));
                }

            }
        }
        return Node.undefinedNode();
    }

    /**
     * Same lookup as callEvent, but the JSON arguments are passed through as a varargs array to
     * the engine that matches the stored handler.
     */
    public Object callRegisterFunction(int functionId, JSONObject... obj) {
        LegoLog.info("LegoV8.exp", "executeRegisterFunction: " + functionId);
        Object value = getProperty(functionId);
        JsValue fun = null;
        Node node = null;
        if (value instanceof JsValue) {
            fun = (JsValue) value;
            try {
                return getScriptEngine().state.executeWithJsonArgs(fun, obj);
            } catch (Exception e) {
                getLogger().error("LegoVMBasicEvent:" + functionId, SafeCalls.throwableToString(e));
            }

        } else {

            if (value instanceof Node) {
                node = (Node) value;
            }

            if (node != null) {
                try {
                    return getScriptEngine().evaluateNodeWithJsons(node, obj);
                } catch (Exception e) {
                    getLogger().error("LegoVMBasicEvent:" + functionId, SafeCalls.throwableToString(e));
                }
            }
        }
        return Node.undefinedNode();
    }

    /**
     * Looks the handler up by a String key and converts the argument to the matching engine's
     * value type before calling it; errors are logged and give undefined.
     */
    public Object callRegisterFunctionWithArg(String functionId, Object obj) {
        LegoLog.info("LegoV8.exp", "executeRegisterFunction: " + functionId);
        Object value = getProperty(functionId);
        JsValue fun = null;
        Node node = null;
        if (value instanceof JsValue) {
            fun = (JsValue) value;
            try {
                return getScriptEngine().combineValues(fun, ValueConverter.jsonToValue(obj));
            } catch (Exception e) {
                getLogger().error("LegoVMBasicEvent:" + functionId, SafeCalls.throwableToString(e));
            }

        } else {

            if (value instanceof Node){
                node = (Node) value;
            }

            if (node != null) {
                try {
                    return getScriptEngine().evaluateNodeWithArg(node, ValueConverter.jsonToNode(obj));
                } catch (Exception e) {
                    getLogger().error("LegoVMBasicEvent:" + functionId, SafeCalls.throwableToString(e));
                }
            }
        }
        return Node.undefinedNode();
    }

    /**
     * Runs the error handler stored under property 10 with the given argument. It returns null
     * when there is no engine, when the engine is being destroyed, or when an error handler call
     * is already under way, which keeps an error raised inside the handler from re-entering it.
     * The handler only runs when the argument's type matches its engine; a mismatch gives
     * undefined.
     */
    public synchronized Object callOnError(Object arg) {
        if (getScriptEngine() == null)
            return null;

        if (getScriptEngine().state.destroying)
            return null;

        if (callingError)
            return null;

        LegoLog.info("LegoContext", "execute onError function");

        Object value = getProperty(10);
        JsValue fun = null;
        Node node = null;
        if (value instanceof JsValue) {
            fun = (JsValue) value;
            try {
                // Set before the call and cleared in finally, so the guard is released even when
                // the handler throws.
                callingError = true;
                if (arg instanceof JsValue) {
                    return getScriptEngine().combineValues(fun, (JsValue) arg);
                }
            } catch (Exception e) {
                LegoLog.error("LegoContext", "execute onError function error M2", e);
            } finally {
                callingError = false;
            }
        } else {

            if (value instanceof Node)
                node = (Node) value;

            if (node != null) {
                try {
                    callingError = true;
                    if (arg instanceof Node)
                        return getScriptEngine().evaluateNodeWithArg(node, (Node) arg);
                } catch (Exception e) {
                    LegoLog.error("LegoContext", "execute onError function error M1", e);
                } finally {
                    callingError = false;
                }

            }
        }
        return Node.undefinedNode();
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }


    /**
     * Fills screenWidth, screenHeight and dynamicRatio from the current display metrics, reloading
     * real metrics first only when the orientation or window check reports a change. The ratio is
     * the width divided by 375: a 1080-pixel width gives 2.88. A null context leaves all three
     * fields as they were.
     */
    private void recomputeScreenRatio() {
        Context context = getContext();
        if (context == null) {
            PLog.i(TAG, "reComputeDynamicRatioNew context is null please check");
            return;
        }
        boolean needInitDisplayMetrics = false;
        if (LegoAbFlags.isSkipDisplayMetrics()) {
            if (checkSplitWindowChanged()) {
                ScreenMetrics.loadRealMetrics(context);
                needInitDisplayMetrics = true;
            }
        } else if (checkOrientationChanged()) {
            ScreenMetrics.loadRealMetrics(context);
            needInitDisplayMetrics = true;
        }
        screenWidth = DisplayUtil.getDisplayMetrics3(getContext()).widthPixels;
        screenHeight = DisplayUtil.getDisplayMetrics3(getContext()).heightPixels;
        dynamicRatio = screenWidth / 375d;
        getLogger().info(TAG, "reComputeDynamicRatioNew: realInit is " + needInitDisplayMetrics + " dynamicRatio is , " + dynamicRatio + ", screenWidth is " + screenWidth);
    }

    /**
     * Compares against the process-wide last orientation; the very first call anywhere reports a
     * change, so real metrics are always loaded once.
     */
    private boolean checkOrientationChanged() {
        if (lastLandscape == null) {
            // 首次初始化
            lastLandscape = landscape;
            return true;
        }

        if (UnboxGuard.booleanValue(lastLandscape) == landscape) {
            return false;
        }

        lastLandscape = landscape;
        return true;
    }

    /**
     * Reports a change when the orientation, the split-window state or the density differs from
     * the values last seen by any context, and records the new values. The split-window state is
     * taken as the smallest width being below the current width; density is read as 0 below API
     * 17.
     */
    private boolean checkSplitWindowChanged() {
        Configuration configuration = context.getResources().getConfiguration();
        boolean spiltWindow = configuration.smallestScreenWidthDp < configuration.screenWidthDp;
        int densityDpi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? configuration.densityDpi : 0;
        if (lastLandscape == null
                || UnboxGuard.booleanValue(lastLandscape) != landscape
                || spiltWindow != inSplitWindow
                || densityDpi != displayDensityDpi) {
            PLog.i(TAG, "needInitDisplayMetrics spiltWindow " + spiltWindow + ", inSplitWindow is " + inSplitWindow + ", densityDpi is " + densityDpi + ", displayDensityDpi is " + displayDensityDpi + ", preLandScape is " + lastLandscape);
            lastLandscape = landscape;
            inSplitWindow = spiltWindow;
            displayDensityDpi = densityDpi;
            return true;
        }
        return false;
    }

    private static boolean inSplitWindow;

    /**
     * Obtained from the host while the object is being built, before init runs.
     */
    private Object storageHandleSource = LegoDependency.getHost().createEmptyListener();

    private JSONObject routerParams;
    private String customPageName;
    private KeyboardCallbackRegistry dataRegistry;
    private int updateCount;
    private int renderCount;
    /**
     * Per-type counters with four slots, so the type passed to markNodeRender and markNodeUpdate
     * must be 0 to 3; the array store throws for anything else.
     */
    private int[] renderCounts = new int[4];
    private int[] updateCounts = new int[4];
    private String traceSource;
    private boolean callingError = false;
    private PayloadHelper errorHandler = new ErrorTrackerImpl();
    /**
     * Starts the sequence that nextPageSeqId hands out.
     */
    private int pageSeq = 100;
    private Object registration;
    private String lastRouteUrl;

    public long initStartTime;
    public long slotMarkCost;
    public long parseEndTime;
    public long serviceRegisterStartTime;
    public long serviceRegisterCost;
    public long renderedElapsedTime;
    public long componentCount;
    public long binderCost;
    public long poolCost;
    public long abCost;
    public long flagsCost;
    public long optionCost;
    public long createCost;
    public long postCost;
    public long evalCost;
    public long postEvalCost;
    public long nativeLoadCost;
    public long loadCheckCost;
    public long createVmCost;
    public long releaseHookCost;
    public float frameScale;
    public long logCost;
    public long vmStateAcquireCost;
    public long vmStatePreloadCost;
    public long releaseTimeMs;
    public long dispatchTimeMs;
    public long queueTimeMs;
    public long waitTimeMs;
    public long flushTimeMs;
    public long startTimeMs;
    public long endTimeMs;
    public IntPair screenLocation = new IntPair();
    public boolean disposed;
    /**
     * Weakly held, so a releasable that has been collected is skipped by releaseResources,
     * destroyPage and pauseAll.
     */
    private Set<WeakReference<com.valdanor.pinduoduo.lego.v8.component.Releasable>> releasables = new java.util.HashSet<>();

    /**
     * Checked by getAbValue before the page AB lookup; starts empty, so by default no switch is
     * overridden.
     */
    private JSONObject abOverrides = new JSONObject();
    /**
     * Per-context cache of resolved AB switches, filled by getAbValue.
     */
    private Map<String, Boolean> abCache = new HashMap<>(32);
    private Object extraData;


    /**
     * A render counts as an update too, so updateCount is never below renderCount.
     */
    public void markRender() {
        updateCount++;
        renderCount++;
    }

    public void markUpdate() {
        updateCount++;
    }

    //按类型统计
    public void markNodeRender(int type) {
        updateCount++;
        renderCount++;
        renderCounts[type] = SafeCalls.getArraySafely(renderCounts, type) + 1;
        updateCounts[type] = SafeCalls.getArraySafely(updateCounts, type) + 1;
    }

    /**
     * Unlike markNodeRender, this bumps the per-type render slot rather than the per-type update
     * slot.
     */
    public void markNodeUpdate(int type) {
        updateCount++;
        renderCounts[type] = SafeCalls.getArraySafely(renderCounts, type) + 1;
    }


    public int getPageType() {
        return pageType;
    }

    public void setPageType(int pageType) {
        this.pageType = pageType;
    }

    /** The page type for the script: 1 the bundle started early from the cache, 0 a fresh one, -1 not loaded. */
    public int getContextInfo() {
        return pageType;
    }

    /** The page started from the cached bundle (LdsHolder's early start) rather than the server's answer. */
    public boolean isRestored() {
        return pageType == 1;
    }

    /** When the page's tracker started. */
    public long getPageInfo() {
        return dataProvider.getStartTime();
    }

    private int pageType = -1;

    private volatile boolean destroyed = false;

    public int callDepth = 0;

    public LegoResultCallback resultCallback = new LegoResultCallback();
    private volatile String traceId;

    /**
     * A ratio of 0 means it has not been computed yet, so the first read triggers
     * recomputeScreenRatio.
     */
    public double getDynamicRatio() {
        if (dynamicRatio == 0) {
            recomputeScreenRatio();
        }

        return dynamicRatio;
    }

    /**
     * In landscape the larger stored dimension is returned: with 1080 by 2340 stored, width reads
     * 2340 and getScreenHeight reads 1080.
     */
    public int getScreenWidth() {
        if (dynamicRatio == 0) {
            recomputeScreenRatio();
        }


        return landscape ? Math.max(screenWidth, screenHeight) : screenWidth;
    }

    public int getScreenHeight() {
        if (dynamicRatio == 0) {
            recomputeScreenRatio();
        }

        return landscape ? Math.min(screenWidth, screenHeight) : screenHeight;

    }

    private static boolean isActivityFinishing(Context context) {
        return (context instanceof Activity) && ((Activity) context).isFinishing();
    }

    /**
     * Skips the dismiss while the owning activity is finishing, and does nothing when no dialog is
     * showing.
     */
    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing() && !isActivityFinishing(context)) {
            loadingDialog.dismiss();
        }
    }

    private boolean getAbBoolean(String key, boolean defaultVal) {
        return getAbValue(key, defaultVal);
    }

    public String getPageScheme() {
        return LegoDependency.getHost().getPageSn(this);
    }

    /**
     * Uses pageName when set, else the service config's page url, else null.
     */
    public String getBizName() {
        if (!TextUtils.isEmpty(pageName))
            return pageName;

        return serviceConfig != null ? serviceConfig.getPageUrl() : null;
    }

    /**
     * Uses pageUrl when set, else the service config's template url, else null.
     */
    String getPageNameFallback() {
        if (!TextUtils.isEmpty(pageUrl))
            return pageUrl;

        return serviceConfig != null ? serviceConfig.getTemplateUrl() : null;
    }

    /**
     * The router page url, if set, is returned as is. Otherwise the lego_ssr_api parameter of the
     * routerUrl property is tried; when found it is remembered and the logger is retagged. An
     * empty result leaves the field as it was.
     */
    public String getPageUrl() {
        if (!TextUtils.isEmpty(routerPageUrl))
            return routerPageUrl;

        String url = getSsrApi();
        if (!TextUtils.isEmpty(url)) {
            routerPageUrl = url;
            syncPageUrl();
        }
        return this.routerPageUrl;
    }

    /**
     * Name used for page-level AB lookups: pageName first, then the service config's page url when
     * caching is enabled, then the custom or router page name, then the page url.
     */
    private String resolveBizName() {
        if (!TextUtils.isEmpty(pageName)) {
            return this.pageName;
        }

        if (serviceConfig != null && serviceConfig.cacheEnabled) {
            return serviceConfig.getPageUrl();
        }

        return resolvePageName();
    }

    private com.valdanor.pinduoduo.lego.v8.view.ViewController visibilityController;

    /** The page's visibility controller, when one is set; null otherwise. */
    public com.valdanor.pinduoduo.lego.v8.view.ViewController getVisibilityController() {
        return visibilityController;
    }

    /** Sets the page's cache key; an empty key is computed again by getCacheKey. */
    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    /**
     * Computed once from the page url, falling back to the raw routerUrl property, and the biz
     * name: "a" and "b" give "a#b". Null parts are concatenated as "null". The key stays fixed
     * until setCacheKey resets it to empty.
     */
    public String getCacheKey() {
        if (TextUtils.isEmpty(cacheKey)) {
            String routerUrl = getPageUrl();
            if (TextUtils.isEmpty(routerUrl) && getProperty("routerUrl") instanceof String)
                routerUrl = (String) getProperty("routerUrl");

            this.cacheKey = routerUrl + "#" + getBizName();
        }
        return cacheKey;
    }

    private String resolvePageName() {
        String pageName = getCustomPageName();
        if (!TextUtils.isEmpty(pageName)) {
            return pageName;
        }

        return getPageUrl();
    }

    private boolean skipRender;

    /**
     * Any exception, including a missing engine, gives null instead of a trace.
     */
    public String getEngineStack() {
        try {
            return scriptEngine.state.getM2Backtrace();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Keeps the deepest value ever reported; smaller values never lower it.
     */
    public void updateMaxDepth(int maxDepth) {
        this.maxDepth = Math.max(this.maxDepth, maxDepth);
    }

    /**
     * When the engine owns a VM, the full stack is read only on the main thread. Off the main
     * thread, with root recording on and a nonzero root, the packed root function is shown as two
     * signed 16-bit halves: 0x00030005 gives "[3,5,0]". Without a VM, the M1 stack is used. A
     * missing engine raises an exception that is caught, so null comes back.
     */
    public String getCallStack() {
        try {
            if (scriptEngine.ownsVm && scriptEngine.vmState != null) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    return scriptEngine.vmState.getCallStack();
                }
                if (LegoAbFlags.isRecordRootFunc()) {
                    int rootFunc = scriptEngine.vmState.callingRootFunction;
                    if (rootFunc != 0) {
                        return "[" + (short) (rootFunc >>> 16) + "," + (short) (rootFunc & 0xFFFF) + ",0]";
                    }
                }
            } else if (scriptEngine != null && scriptEngine.state != null) {
                return scriptEngine.state.getM1Stack();
            }
        } catch (Exception ignore) {

        }
        return null;
    }

    public int getPageTypeOrDefault() {
        return pageType;
    }

    public void setRouterParams(JSONObject routerParams) {
        this.routerParams = routerParams;
    }

    public JSONObject getRouterParams() {
        return routerParams;
    }

    /**
     * Listener released by destroyPage and pauseAll through destroyListeners; distinct from the
     * component Releasable kept in releasables.
     */
    public interface Releasable {
        public void release();
    }

    /**
     * Repeating main-thread task that notifies the page while the engine reports "cm2". It holds
     * the context weakly so a pending post does not keep the page alive.
     */
    private static class NextTrackTask implements Runnable {
        WeakReference<LegoContext> owner;
        volatile boolean active;
        volatile boolean scheduled;

        /**
         * The scheduled flag keeps at most one post pending; the delay comes from the
         * successive-track gap flag.
         */
        private void schedule() {

            if (scheduled) {
                return;
            }

            LegoHandler.postDelayOnMain("LegoContext.NextTrack", this, LegoAbFlags.getSuccessiveTrackGap());

            scheduled = true;
        }

        /**
         * Only stops future runs; a post already queued still fires and then returns early.
         */
        void cancel() {
            active = false;
        }

        @Override
        public void run() {
            // Cleared first so the task can post itself again below.
            scheduled = false;
            if (!active)
                return;
            LegoContext ctx = owner.get();
            if (ctx == null)
                return;

            // Keeps rescheduling for as long as the engine name stays "cm2"; any other engine
            // stops the chain after this run.
            if (SafeCalls.stringEquals("cm2", ctx.getEngineName())) {
                ctx.notifyPageLoad();
                schedule();
            }
        }
    }

    private int maxDepth;

    /**
     * A lifecycle callback takes precedence; the tracker is only attached when none is set.
     */
    private void notifyPageLoad() {
        if (lifecycleCallback != null) {
            lifecycleCallback.apply(this);

        } else if (dataProvider != null) {
            dataProvider.attach(this);
        }
    }

    public void setAbOverrides(JSONObject abOverrides) {
        this.abOverrides = abOverrides;
    }

    public com.valdanor.el.v8.callback.ScriptCallback getExpressionVm() {
        return v8Vm;
    }

    private NextTrackTask nextTrackTask;


    public void setSkipRender(boolean skipRender) {
        this.skipRender = skipRender;
    }

    public void setPageRef(BaseComponent page) {
        pageRef = new WeakReference<>(page);
    }

    public void clearPageRef() {
        pageRef = null;
    }

    /**
     * Empty keys are rejected; the page is stored weakly, and the result is whether putMapSafely
     * returned null.
     */
    public boolean cachePage(String key, BaseComponent page) {
        if (TextUtils.isEmpty(key))
            return false;

        return SafeCalls.putMapSafely(pageCache, key, new WeakReference<>(page)) == null;
    }

    /**
     * Removes only when the key currently maps to the same page instance; a page already collected
     * reads as null, so passing null removes such an entry.
     */
    public WeakReference<BaseComponent> removePage(String key, BaseComponent page) {
        if (TextUtils.isEmpty(key) || getPage(key) != page)
            return null;

        return pageCache.remove(key);
    }

    /**
     * Null both when the key is missing and when the cached page has been collected.
     */
    public BaseComponent getPage(String key) {
        return SafeCalls.getMapSafely(pageCache, key) == null ? null : (BaseComponent) ((WeakReference) SafeCalls.getMapSafely(pageCache, key)).get();
    }

    public Context getContext() {
        return context;
    }
    
    public boolean isLegoEnabled() {
        return LegoDependency.getHost().isDebugEnabled();
    }

    public Fragment getFragment() {
        return fragment;
    }

    public Fragment getElementFragment() {
        return getElementCreator().getFragment();
    }

    public long getDataVersion() {
        return dataProvider.getDuration();
    }

    public PayloadHelper getErrorHandler() {
        return errorHandler;
    }

    public void setErrorHandler(PayloadHelper helper) {
        this.errorHandler = helper;
    }

    public void setCustomPageName(String customPageName) {
        this.customPageName = customPageName;
    }

    /**
     * An empty custom name falls back to the router's pageName query parameter.
     */
    public String getCustomPageName() {
        if (TextUtils.isEmpty(customPageName)) {
            return getRouterPageName();
        } else {
            return customPageName;
        }
    }

    private com.valdanor.pinduoduo.lego.v8.binding.DataBinder dataBinder;

    /**
     * One binder per context, created on first request.
     */
    public com.valdanor.pinduoduo.lego.v8.binding.DataBinder getDataBinder() {
        if (dataBinder == null) {
            dataBinder = new com.valdanor.pinduoduo.lego.v8.binding.DataBinder(this);
        }
        return dataBinder;
    }

    public void setExtraData(Object extraData) {
        this.extraData = extraData;
    }

    public Object getExtraData() {
        return extraData;
    }


    public Object getStorageHandle() {
        return storageHandleSource;
    }

    public void setStorageHandle(Object handle) {
        this.storageHandleSource = handle;
    }


    /**
     * Stops everything that could call back into the page: live releasables, frame callbacks,
     * handler message 0, idle tasks, animators and the next-track task. The engine and the element
     * bridge are left intact, which is why initExpression can call this before replacing the
     * engine.
     */
    public void releaseResources() {
        for (WeakReference<com.valdanor.pinduoduo.lego.v8.component.Releasable> c : releasables) {
            com.valdanor.pinduoduo.lego.v8.component.Releasable releasable = c.get();
            if (releasable != null) {
                releasable.release();
            }
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (nativeBridge != null) {
                nativeBridge.clear();
            }
        }

        if (handler != null) {
            handler.removeMessages(0);
        }

        cancelIdleTasks();

        if (scrollHelper != null) {
            scrollHelper.cancelAll();
        }

        if (nextTrackTask != null) {
            nextTrackTask.cancel();
        }
    }

    /**
     * Full teardown. It does what releaseResources does, also destroys the element bridge,
     * releases and clears destroy listeners, and unregisters from app state changes when a
     * registration is held. Both destroying flags are set before the engine is destroyed, so
     * callOnError and isAlive already see the page as going away.
     */
    public void destroyPage() {

        for (WeakReference<com.valdanor.pinduoduo.lego.v8.component.Releasable> c : releasables) {
            com.valdanor.pinduoduo.lego.v8.component.Releasable releasable = c.get();
            if (releasable != null) {
                releasable.release();
            }
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (nativeBridge != null) {
                nativeBridge.clear();
            }
        }

        if (handler != null) {
            handler.removeMessages(0);
        }

        cancelIdleTasks();

        getElementCreator().onDestroy();

        if (scrollHelper != null) {
            scrollHelper.cancelAll();
        }

        if (destroyListeners != null) {
            for (Releasable releasable : destroyListeners) {
                releasable.release();
            }
            destroyListeners.clear();
        }

        if (registration != null) {
            LegoDependency.getHost().unregisterAppStateListener(this);
        }

        if (scriptEngine != null) {
            scriptEngine.destroying = true;
            if (scriptEngine.state != null) {
                scriptEngine.state.destroying = true;
            }
        }

        if (nextTrackTask != null) {
            nextTrackTask.cancel();
        }

        if (scriptEngine != null) {
            scriptEngine.destroy();
        }
        PLog.i("LegoV8", "call onLegoPageDestroy: " + this);
    }


    /**
     * Pauses live releasables not already paused and releases destroy listeners without clearing
     * them, so destroyPage will release them again.
     */
    public void pauseAll() {
        com.valdanor.pinduoduo.lego.v8.component.Releasable releasable;
        for (WeakReference<com.valdanor.pinduoduo.lego.v8.component.Releasable> c : releasables) {
            releasable = c.get();
            if (releasable != null && !releasable.isPaused()) {
                releasable.pause();
            }
        }
        if (destroyListeners != null) {
            for (Releasable r : destroyListeners) {
                r.release();
            }
        }
    }

    public boolean hasReleasables() {
        return releasables.size() > 0;
    }

    public com.valdanor.pinduoduo.lego.service.LegoViewProvider getPageService() {
        return pageService;
    }

    private com.valdanor.pinduoduo.lego.service.LegoViewProvider pageService;

    public void setPageService(com.valdanor.pinduoduo.lego.service.LegoViewProvider pageService) {
        this.pageService = pageService;
    }

    public void markDestroyed() {
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public Object getRegistration() {
        return registration;
    }

    public void setRegistration(Object registration) {
        this.registration = registration;
    }

    /**
     * Forwarded to the frame manager only in the initial state, matching invokeNative, which
     * registers for these changes only then.
     */
    public void onAppForeground(boolean value) {
        LegoLog.info(TAG, value ? "app进入前台" : "app进入后台");

        if (nativeBridge != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && isInitialState()) {
            nativeBridge.onForegroundChanged(value);
        }
    }

    /**
     * False when either the engine or its state is missing; otherwise the state's own enabled flag
     * decides.
     */
    public boolean isEngineReady() {
        if (scriptEngine == null || scriptEngine.state == null) {
            return false;
        }
        return scriptEngine.state.isEnabled();
    }

    public boolean isVmActive() {
        return scriptEngine != null ? scriptEngine.ownsVm : false;
    }

    /**
     * Counts as alive when no engine or state exists yet; only a destroying engine state makes it
     * false.
     */
    public boolean isAlive() {
        if (scriptEngine != null && scriptEngine.state != null) {
            return !scriptEngine.state.destroying;
        }
        return true;
    }

    public void setLastRouteUrl(String lastRouteUrl) {
        this.lastRouteUrl = lastRouteUrl;
    }

    /**
     * Reports the call as an error with code 100032 under the router page url, logs it, and then
     * tags the storage handle with the new url when a handle exists.
     */
    public void onLocationReplace(String url) {
        LegoDependency.getHost().reportErrorDetail(null, 100032, null, 111122, routerPageUrl, null, "不支持location.replace，请使用jsapi JSNavigation.replace", null, null, null, null);
        getLogger().error(TAG, "不支持location.replace，请使用jsapi JSNavigation.replace");
        if (storageHandleSource != null) {
            LegoDependency.getHost().setTag(storageHandleSource, url);
        }
    }
}
