/*
 * Hosts a browser kernel view inside a FrameLayout and makes it usable through the HybridWebView
 * interface. Construction first tries to reuse a pooled view of the currently configured kernel
 * type and otherwise builds a new one, falling back to a placeholder view when the system WebView
 * cannot start. It then records which kernel was obtained, adds the kernel view as a full-size
 * child and binds default clients to it. Most view and WebView calls are forwarded to that child.
 * Static counters, the first created type name and a destroy-listener map are shared by every
 * instance in the process. JavaScript runs on the main thread, with a loadUrl fallback.
 */
package com.valdanor.pinduoduo.fastjs.api;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.http.SslCertificate;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import com.melvetor.android.common.cmt.CmtReporter;
import com.melvetor.android.hybrid.core.HybridWebView;
import com.melvetor.android.hybrid.core.RunningData;
import com.melvetor.android.hybrid.thread.MainThread;
import com.android.meco.core.WebViewType;
import com.android.meco.core.extension.MecoExtension;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.apollo.Apollo;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.basekit.AppContextHolder;
import com.valdanor.pinduoduo.common.error.ErrorReporter;
import com.valdanor.pinduoduo.fastjs.FastJSInitState;
import com.valdanor.pinduoduo.fastjs.api.state.WebViewState;
import com.valdanor.pinduoduo.fastjs.monitor.KernelMonitor;
import com.valdanor.pinduoduo.fastjs.pool.WebViewPool;
import com.valdanor.pinduoduo.fastjs.pool.WebViewPoolItem;
import com.valdanor.pinduoduo.fastjs.settings.WebSettingsHelper;
import com.valdanor.pinduoduo.fastjs.trace.TraceLogger;
import com.valdanor.pinduoduo.fastjs.utils.DataDirLockDetector;
import com.valdanor.pinduoduo.fastjs.utils.DestroyRecorder;
import com.valdanor.pinduoduo.fastjs.utils.WebKernelState;
import com.valdanor.pinduoduo.fastjs.utils.WebViewDestroyListener;
import com.valdanor.pinduoduo.fastjs.utils.WebViewMissingDetector;
import com.valdanor.pinduoduo.fastjs.utils.WebViewTypeRecorder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPoolManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import garnolix.kernel.KernelConfig;
import garnolix.provider.IWebView;
import garnolix.webkit.TouchEventDelegate;
import garnolix.webkit.WebSettings;
import garnolix.webkit.WebView;

public class FastJsWebView extends FrameLayout implements HybridWebView {
    /**
     * Incremented once per constructed instance in initWebView; the incremented value is what the
     * init log reports as the alive count.
     */
    public static volatile AtomicInteger aliveCount = new AtomicInteger();
    /**
     * Plain static counter bumped on each construction, so it counts every instance ever created
     * in the process, not only live ones.
     */
    private static int totalWebViewCount;
    /**
     * Stays true until the first traceCreateWebView call, so only the first view created in the
     * process is logged as a cold create.
     */
    private static boolean coldCreate = true;
    /**
     * Read once when the class loads. When it is true, onPageStarted never changes the running
     * data.
     */
    private static final boolean enablePreUpdate = Apollo.instance().isEnabled("ab_enable_pre_update_runningdata_5590", false);
    /**
     * Also fixed at class load: both the remote flag and WebKernelState must be enabled before a
     * reused MECO view is resumed.
     */
    public static final boolean enablePauseAndResume =
            SafeCalls.parseBooleanSafely(RemoteConfig.instance().getExpValue("ab_enable_webview_pause_and_resume_5580", "false"))
                    && WebKernelState.isEnabled();

    /**
     * Keyed by the hex identity hash of a kernel WebView. Values are weak references, so a
     * registered listener can still be garbage collected and the lookup then yields nothing.
     */
    private static final Map<String, WeakReference<WebViewDestroyListener>> webViewListeners = new ConcurrentHashMap<>();

    /**
     * Set by getWebViewInstance, either from the pooled item's status or from statusForType when a
     * new view is built.
     */
    private int webViewInitStatus;
    /**
     * 该WebView的类型
     */
    private int webViewType;
    /**
     * Static and assigned once: the type name of the first view created in the process, which
     * checkWebViewType compares against every later view.
     */
    private static String firstWebViewType;
    /**
     * Snapshot of totalWebViewCount right after this instance bumped it; for example, the third
     * view constructed gets 3.
     */
    private int engineCount;
    /**
     * Includes this instance's identity hash in hex, so log lines from different instances can be
     * told apart.
     */
    private final String tag = SafeCalls.formatSafely("%s, H:%s", "FastJsWebView", Integer.toHexString(System.identityHashCode(this)));
    private boolean needClearHistory;
    private IWebView webView;
    private ViewGroup contentView;
    private FastJsWebViewClient webViewClient;
    private FastJsWebChromeClient webChromeClient;
    /**
     * Default client created and bound during construction. The separate webViewClient field stays
     * null until setWebViewClient replaces this client.
     */
    private FastJsWebViewClient client;
    private RunningData runningData = new RunningData();
    private final HashMap<String, Object> extras = new HashMap<>();
    /**
     * Checked by evaluateJavascriptMainThread; while true, scripts are dropped without calling
     * their callback.
     */
    private boolean destroyed;

    private long initStartTime;
    private long webviewCreateStartTime;
    private long webviewCreateEndTime;
    private long initEndTime;

    /**
     * Stays NONE unless mapWebViewType recognises the kernel as MECO or SYSTEM.
     */
    private FastJSInitState.InitType kernelType = FastJSInitState.InitType.NONE;

    /**
     * WebView相关状态
     */
    private final WebViewState webViewState = new WebViewState();

    public WebViewState getIWebViewState() {
        return webViewState;
    }

    public String getWebViewName() {
        return toTypeName(webViewType);
    }

    public long getInitStartTime() {
        return initStartTime;
    }

    public long getWebviewCreateStartTime() {
        return webviewCreateStartTime;
    }

    public long getWebviewCreateEndTime() {
        return webviewCreateEndTime;
    }

    public long getInitEndTime() {
        return initEndTime;
    }

    /**
     * The key is built the same way destroyWebView builds it, from the identity hash in hex, so
     * that a later destroyWebView call on the same WebView finds this listener.
     */
    public static void putListener(garnolix.webkit.WebView webView, WebViewDestroyListener listener) {
        SafeCalls.put(webViewListeners, Integer.toHexString(System.identityHashCode(webView)), new WeakReference<>(listener));
    }

    public FastJsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView();
    }

    public FastJsWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWebView();
    }

    /**
     * Shared by both constructors. The kernel view must exist before any forwarding method is
     * used, because most of them call webView without a null check.
     */
    private void initWebView() {
        initStartTime = SystemClock.elapsedRealtime();
        // Kernel initialisation state is set up with the application context before a view is
        // obtained or created.
        FastJSInitState.init(AppContextHolder.getContext());
        final int alive = aliveCount.incrementAndGet();
        totalWebViewCount++;
        engineCount = totalWebViewCount;
        Logger.debug("FastJsWebView", "init: webview counter, allCount %d, currentCount %d, aliveCount %d", totalWebViewCount, engineCount, alive);

        client = new FastJsWebViewClient();
        // The two create timestamps bracket obtainWebView only; their difference is the create
        // time passed to traceCreateWebView.
        webviewCreateStartTime = SystemClock.elapsedRealtime();
        this.webView = obtainWebView();
        webviewCreateEndTime = SystemClock.elapsedRealtime();

        // From here on the kernel view is treated as a ViewGroup, and every scroll, background and
        // visibility override forwards to this reference.
        contentView = (ViewGroup) this.webView;
        // The type must be recorded before checkWebViewType, which compares this view's type name
        // with the process-wide first one.
        setWebViewType(this.webView);
        checkWebViewType();

        if (Build.VERSION.SDK_INT >= 16 && contentView != null) {
            // Copies any background this frame already has onto the kernel view.
            contentView.setBackground(getBackground());
        }
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        // Calls super.addView on purpose: this class overrides addView to put children inside the
        // kernel WebView, which would otherwise try to add the kernel view into itself.
        super.addView(contentView, layoutParams);

        // The default client is bound to this wrapper before it is installed on the kernel view.
        client.bindWebView(this);
        webView.setWebViewClient(client);
        webView.setWebChromeClient(new FastJsWebChromeClient());
        traceCreateWebView(webviewCreateEndTime - webviewCreateStartTime, this.webView);
        WebViewTypeRecorder.recordType(describeType(getWebViewType()));
        WebViewTypeRecorder.recordName(toTypeName(webViewType));
        initEndTime = SystemClock.elapsedRealtime();
    }

    /**
     * Decrements the live instance counter that obtainWebView increments, so the two must stay
     * paired.
     */
    private static void releaseWebView(IWebView webView) {
        webView.destroy();
        WebViewState.instanceCount--;
    }

    /**
     * Logs the kernel type name, the create duration under a cold or hot key, and the user agent
     * when settings are available. The first call in the process uses the cold key and clears
     * coldCreate, so every later call uses the hot key.
     */
    private void traceCreateWebView(long useTime, IWebView webView) {
        String typeName = toTypeName(getWebViewType());
        Logger.info("FastJsWebView", "[pdd_verify---]:traceCreateWebView: web view name: %s", typeName);
        TraceLogger.log("FastJsWebView", "[pdd_verify---]:traceCreateWebView: web view name: %s", typeName);
        Logger.info("FastJsWebView", "[pdd_verify---]:traceCreateWebView: %s: %d", coldCreate ? "cold_create_time_" + typeName : "hot_create_time_" + typeName, useTime);
        TraceLogger.log("FastJsWebView", "[pdd_verify---]:traceCreateWebView: %s: %d", coldCreate ? "cold_create_time_" + typeName : "hot_create_time_" + typeName, useTime);

        garnolix.webkit.WebSettings webSettings = webView.getSettings();
        if (webSettings != null) {
            Logger.info("FastJsWebView", "[pdd_verify---]:traceCreateWebView: userAgent: %s", webSettings.getUserAgentString());
            TraceLogger.log("FastJsWebView", "[pdd_verify---]:traceCreateWebView: userAgent: %s", webSettings.getUserAgentString());
        }
        coldCreate = false;
    }

    /**
     * A missing type falls into the non-MECO branch.
     */
    private int statusForType(WebViewType type) {
        return type != null && type == WebViewType.MECO ? 12 : 6;
    }


    /**
     * Prefers a pooled view, but only if its kernel type matches KernelConfig's current type. A
     * mismatched pooled view is destroyed, and so is a reused one whose setup throws; in both
     * cases, and when the pool is empty, a new view is built. Only the new-view paths use
     * statusForType; a reused view keeps its item's initStatus.
     */
    private IWebView getWebViewInstance() {
        WebView webView = null;
        Context context = this.getContext();

        WebViewPoolItem item = WebViewPool.poll();
        boolean success = false;
        WebViewType type = KernelConfig.currentWebViewType();
        Logger.info("FastJsWebView", "getWebViewInstance, type: %s", type);
        // An empty pool and an item without a view are handled the same way.
        if (null == item || null == item.webView) {
            Logger.info("FastJsWebView", "getWebViewInstance, there's no available webView in poolItem");
            setWebViewInitStatus(statusForType(type));
            return createWebViewSafe();
        }
        try {
            WebViewType itemType = item.webView.getWebViewType();
            // A pooled view built for a different kernel than the one currently configured is
            // destroyed, and the method falls through to create a new view of the current type.
            if (itemType != type) {
                Logger.info("FastJsWebView", "getWebViewInstance, item type:%s is not match.", itemType);
                item.webView.destroy();
            } else {
                webView = (WebView) item.webView;
            }
            if (webView != null) {
                setWebViewInitStatus(item.initStatus);
                // A reused view may still hold history from its previous use, so it is flagged for
                // clearing.
                setNeedClearHistory(true);
                ((MutableContextWrapper) webView.getContext()).setBaseContext(context);

                // Resumes a reused MECO view only when the pause and resume flag is on.
                if (type == WebViewType.MECO && enablePauseAndResume) {
                    Logger.info("FastJsWebView", "getWebViewInstance, resume meco WebView");
                    webView.onResume();
                }

                success = true;
            }
        } catch (Throwable t) {
            Logger.error("FastJsWebView", "getWebViewInstance", t);
            success = false;
            if (webView != null) {
                webView.destroy();
            }

            reportCreateException(t, "process_pre_instance");
        }
        if (!success) {
            setWebViewInitStatus(statusForType(type));
            return createWebViewSafe();
        }
        return webView;
    }

    /**
     * Reports only when the throwable has a cause, sending the cause text under the given tag; a
     * throwable without a cause is never reported.
     */
    private void reportCreateException(Throwable t, String tag) {
        Throwable cause = t.getCause();

        if (cause == null) {
            return;
        }

        Map<String, String> requiredTags = new HashMap<>();
        SafeCalls.put(requiredTags, "exp_type", tag);

        Map<String, String> categories = new HashMap<>();
        SafeCalls.put(categories, "exp_cause", cause.toString());

        ITracker.PMMReport().reportCustom(
                new CustomReport.CustomReportBuilder().setReportId(90331L).setTags(requiredTags)
                        .setExtras(categories)
                        .setFloatFields(null).setLongFields(null).build()
        );
    }

    /**
     * Marks the kernel monitor state false before obtaining a view. A successful result gets the
     * shared settings and two counters: instanceCount follows live views and is lowered again by
     * releaseWebView, while createdCount only grows and gives this view its index, so the third
     * view obtained gets index 3.
     */
    private IWebView obtainWebView() {
        KernelMonitor.instance().setState(false);
        IWebView webView = getWebViewInstance();
        if (webView == null) {
            return null;
        }

        WebSettingsHelper.apply(webView.getSettings());
        WebViewState.instanceCount++;
        WebViewState.createdCount++;
        webViewState.setIndex(WebViewState.createdCount);
        return webView;
    }

    /**
     * Builds a new kernel WebView. If the constructor throws because the data directory is locked
     * (error code 2) or the system WebView is missing (error code 1), a SysWebViewMissingView
     * placeholder is returned and the error is reported. Any other throwable is reported and
     * rethrown, so the whole construction fails.
     */
    private IWebView createWebViewSafe() {
        IWebView webView;
        try {
            webView = new WebView(this.getContext());
        } catch (Throwable t) {
            Logger.warn("FastJsWebView", "createWebViewSafe, create system webview failed", t);
            if (DataDirLockDetector.isDataDirLockError(t)) {
                Logger.error("FastJsWebView", "createWebViewSafe, AwDataDirLock Crash, permission denied");
                webView = new SysWebViewMissingView(this.getContext());

                reportSysWebViewError(t, 2);
            } else if (WebViewMissingDetector.isWebViewMissing(t)) {
                Logger.error("FastJsWebView", "createWebViewSafe, system webview missing");
                webView = new SysWebViewMissingView(this.getContext());

                reportSysWebViewError(t, 1);
            } else {
                Logger.info("FastJsWebView", "createWebViewSafe, throw unknown exception");
                reportCreateException(t, "process_create_instance");
                throw t;
            }
        }
        return webView;
    }

    /**
     * The error is posted to a thread pool handler instead of being reported inline. The type
     * argument becomes the error code.
     */
    private void reportSysWebViewError(final Throwable t, final int type) {

        ThreadPoolManager.instance().handler(
                ThreadBiz.Uno
        ).post("FastJsWebView#reportSysWebViewError",
                new Runnable() {
                    @Override
                    public void run() {
                        ErrorReporter.create().context(getContext()).module(30517)
                                .errorCode(type)
                                .message(Log.getStackTraceString(t))
                                .report();
                    }
                }
        );
    }


    /**
     * Returns 7 for MECO, 1 for SYSTEM and 8 for any other kernel type; only the first two also
     * set kernelType.
     */
    private int mapWebViewType(IWebView webView) {
        WebViewType type = webView.getWebViewType();
        switch (type) {
            case MECO:
                kernelType = FastJSInitState.InitType.MECO;
                return 7;
            case SYSTEM:
                kernelType = FastJSInitState.InitType.SYSTEM;
                return 1;
            default:
                return 8;
        }
    }

    public FastJSInitState.InitType getWebViewKernelSpecificType() {
        return kernelType;
    }

    public String getWebViewKernelSpecificTypeName() {
        // Gives the description of NONE when the kernel type is neither MECO nor SYSTEM.
        return kernelType.description;
    }

    private void setWebViewType(IWebView webView) {
        webViewType = mapWebViewType(webView);
        if (firstWebViewType == null) {
            firstWebViewType = toTypeName(webViewType);
            Logger.info(tag, "setWebViewType, firstCreatedWebViewType: " + firstWebViewType);
        }
        Logger.info(tag, "setWebViewType : " + toTypeName(webViewType));
    }

    /**
     * 检测WebViewType是否有改变
     */
    private void checkWebViewType() {
        String currentWebViewType = toTypeName(webViewType);
        // TextUtils.equals is null-tolerant. The process's first view always matches itself,
        // because setWebViewType has just stored its name.
        if (!TextUtils.equals(firstWebViewType, currentWebViewType)) {
            Logger.info("FastJsWebView", "checkCurrentWebViewType, firstCreatedWebViewType: %s, currentWebViewType: %s", firstWebViewType, currentWebViewType);
            Map<String, String> vitalTags = new HashMap<>();
            SafeCalls.put(vitalTags, "firstType", firstWebViewType);
            SafeCalls.put(vitalTags, "currentType", currentWebViewType);
            Map<String, String> vitalInfos = new HashMap<>();
            SafeCalls.put(vitalInfos, "stack", Log.getStackTraceString(new Throwable()));
            // For example, if the first view was MECO and a later one fell back to SYSTEM, this
            // report carries firstType MECO, currentType SYSTEM and the current stack.
            CmtReporter.instance().report(10983L, vitalTags, vitalInfos, null);
        }
    }

    public int getWebViewType() {
        return webViewType;
    }

    boolean isNeedClearHistory() {
        return needClearHistory;
    }

    void setNeedClearHistory(boolean needClearHistory) {
        Logger.info(tag, "setNeedClearHistory : " + needClearHistory);
        this.needClearHistory = needClearHistory;

    }

    /**
     * Notifies a listener registered through putListener, provided it has not been collected, and
     * then destroys the view. Listener lookup happens only for garnolix WebView instances. The
     * view is released after the listener runs, and the destroy is recorded by hash code.
     */
    public static void destroyWebView(IWebView webView) {
        if (null == webView) {
            return;
        }
        WebViewDestroyListener listener = null;
        if (webView instanceof garnolix.webkit.WebView) {
            final String key = Integer.toHexString(System.identityHashCode(webView));
            WeakReference<WebViewDestroyListener> wr = (WeakReference<WebViewDestroyListener>) SafeCalls.get(webViewListeners, key);
            if (null != wr) {
                listener = wr.get();
            }
        }
        if (null != listener) {
            listener.onDestroy();
        }
        Logger.info("FastJsWebView", "destroyWebView: destroyWebView " + webView);
        releaseWebView(webView);
        DestroyRecorder.record(SafeCalls.hashCode(webView));
    }

    public int getWebViewInitStatus() {
        return webViewInitStatus;
    }

    public void setWebViewInitStatus(int status) {
        this.webViewInitStatus = status;
    }

    /**
     * 自定义,setWebViewClient方法
     */
    public void setWebViewClient(FastJsWebViewClient webViewClient) {
        this.webViewClient = webViewClient;
        webViewClient.bindWebView(this);
        webView.setWebViewClient(this.webViewClient);
    }

    /**
     * 自定义,setWebChromeClient方法
     */
    public void setWebChromeClient(FastJsWebChromeClient chromeClient) {
        webChromeClient = chromeClient;
        webChromeClient.bindWebView(this);
        webView.setWebChromeClient(chromeClient);
    }

    /**
     * 此方法后续会隐藏
     */
    @Deprecated
    public FastJsWebViewClient getWebViewClient() {
        // Returns null until setWebViewClient has been called; the default client from
        // construction is not returned here.
        return webViewClient;
    }

    /**
     * 此方法后续会隐藏
     */
    @Deprecated
    public FastJsWebChromeClient getWebChromeClient() {
        return webChromeClient;
    }

    /**
     * When preUpdated is set, the page start consumes the flag once and keeps the current id;
     * otherwise the id is bumped. With enablePreUpdate on, this method returns before doing
     * either.
     */
    public void onPageStarted(String url) {
        if (enablePreUpdate) {
            Logger.info("FastJsWebView", "onPageStarted: enable preupdate, do not update in onPageStarted");
            return;
        }
        if (getRunningData().preUpdated) {
            Logger.info("FastJsWebView", "onPageStarted: url %s, do not update running data id %d", url, getRunningData().id);
            getRunningData().preUpdated = false;
        } else {
            updateRunningId(url);
        }
    }

    /**
     * Creates a new RunningData object instead of changing the current one, so anyone holding the
     * old object keeps the old id and url. For example, id 4 becomes 5 with the new url.
     */
    public void updateRunningId(String url) {
        RunningData runningData = new RunningData();
        runningData.id = getRunningData().id + 1;
        runningData.setUrl(url);
        Logger.info("FastJsWebView", "updateRunningId: url %s, update running data from %d to %d", url, getRunningData().id, runningData.id);
        setRunningData(runningData);
    }

    public RunningData getRunningData() {
        return runningData;
    }

    public void setRunningData(RunningData runningData) {
        this.runningData = runningData;
    }

    @Override
    public void addView(View child) {
        // Children go into the kernel WebView, not this frame. If the kernel view is not a
        // garnolix WebView, the child is silently dropped; removeView behaves the same way.
        if (webView instanceof WebView) {
            ((WebView) webView).addView(child);
        }
    }

    @Override
    public void removeView(View child) {
        if (webView instanceof WebView) {
            ((WebView) webView).removeView(child);
        }
    }

    public void setTouchEventDelegate(garnolix.webkit.TouchEventDelegate delegate) {
        // Forwarded without a null check, like the other direct webView calls below.
        webView.setTouchEventDelegate(delegate);
    }


    @Override
    public void setScrollBarStyle(int style) {
        // The contentView null checks in these overrides cover any call that arrives before
        // initWebView has assigned it.
        if (contentView != null) {
            contentView.setScrollBarStyle(style);
        }
    }

    public void setHorizontalScrollbarOverlay(boolean overlay) {
        webView.setHorizontalScrollbarOverlay(overlay);
    }

    public void setVerticalScrollbarOverlay(boolean overlay) {
        webView.setVerticalScrollbarOverlay(overlay);
    }

    @Override
    public void computeScroll() {
        if (contentView != null) {
            contentView.computeScroll();
        }
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rect, boolean immediate) {
        if (contentView != null) {
            return contentView.requestChildRectangleOnScreen(child, rect, immediate);
        }
        return false;
    }

    @Override
    public void setBackground(Drawable background) {
        // Sets the frame's own background as well as the kernel view's, unlike setBackgroundColor
        // and setBackgroundResource, which change only the kernel view.
        super.setBackground(background);
        if (contentView != null && Build.VERSION.SDK_INT >= 16) {
            contentView.setBackground(background);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        if (contentView != null) {
            contentView.setBackgroundColor(color);
        }
    }

    @Override
    public void setBackgroundResource(int resid) {
        if (contentView != null) {
            contentView.setBackgroundResource(resid);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Keeps the frame and the kernel view at the same visibility.
        super.setVisibility(visibility);
        if (contentView != null) {
            contentView.setVisibility(visibility);
        }
    }

    @Override
    public int getScrollBarDefaultDelayBeforeFade() {
        // The three scroll bar getters return 0 when the SDK is below 16 or there is no content
        // view.
        return Build.VERSION.SDK_INT >= 16 && contentView != null
                ? contentView.getScrollBarDefaultDelayBeforeFade() : 0;
    }

    @Override
    public int getScrollBarFadeDuration() {
        return Build.VERSION.SDK_INT >= 16 && contentView != null
                ? contentView.getScrollBarFadeDuration() : 0;
    }

    @Override
    public int getScrollBarSize() {
        return Build.VERSION.SDK_INT >= 16 && contentView != null ? contentView.getScrollBarSize() : 0;
    }

    @Override
    public int getScrollBarStyle() {
        return contentView != null ? contentView.getScrollBarStyle() : 0;
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        if (contentView != null) {
            return contentView.requestFocus(direction, previouslyFocusedRect);
        }
        return false;
    }


    public SslCertificate getCertificate() {
        return webView.getCertificate();
    }

    public void setNetworkAvailable(boolean networkUp) {
        webView.setNetworkAvailable(networkUp);
    }

    public garnolix.webkit.WebSettings getSettings() {
        return webView.getSettings();
    }

    public void setInitialScale(int scaleInPercent) {
        webView.setInitialScale(scaleInPercent);
    }

    public String getUrl() {
        return webView.getUrl();
    }

    public String getOriginalUrl() {
        return webView.getOriginalUrl();
    }

    public String getTitle() {
        return webView.getTitle();
    }

    public Bitmap getFavicon() {
        return webView.getFavicon();
    }

    public int getProgress() {
        return webView.getProgress();
    }

    public int getContentHeight() {
        return webView.getContentHeight();
    }

    public float getScale() {
        return webView.getScale();
    }

    public void clearHistory() {
        webView.clearHistory();
    }

    public void setDownloadListener(DownloadListener listener) {
        webView.setDownloadListener(listener);
    }

    @Override
    public int computeHorizontalScrollRange() {
        return webView.computeHorizontalScrollRange();
    }

    @Override
    public int computeHorizontalScrollOffset() {
        return webView.computeHorizontalScrollOffset();
    }

    @Override
    public int computeVerticalScrollRange() {
        return webView.computeVerticalScrollRange();
    }

    @Override
    public int computeVerticalScrollOffset() {
        return webView.computeVerticalScrollOffset();
    }

    @Override
    public int computeVerticalScrollExtent() {
        return webView.computeVerticalScrollExtent();
    }

    @Override
    public int computeHorizontalScrollExtent() {
        return webView.computeHorizontalScrollExtent();
    }

    @Override
    public void scrollBy(int x, int y) {
        if (contentView != null) {
            contentView.scrollBy(x, y);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        if (contentView != null) {
            contentView.scrollTo(x, y);
        }
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        if (contentView != null) {
            contentView.setOnTouchListener(l);
        }
    }

    public int getWebScrollX() {
        return webView.getWebScrollX();
    }

    public int getWebScrollY() {
        return webView.getWebScrollY();
    }


    @Override
    public void evaluateJavascript(final String js, final ValueCallback callback) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascriptMainThread(js, callback);
        } else {
            MainThread.handler.post("FastJsWebView#evaluateJavascript",
                    new Runnable() {
                        @Override
                        public void run() {
                            evaluateJavascriptMainThread(js, callback);
                        }
                    }
            );
        }
    }

    /**
     * On KITKAT and later, the script goes through evaluateJavascript unless the view is
     * destroyed, in which case it is dropped and the callback never runs. Older SDKs, or a throw
     * from evaluateJavascript, fall through to the loadUrl path.
     */
    private void evaluateJavascriptMainThread(String error, ValueCallback callback) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (destroyed) {
                    Logger.info("FastJsWebView", "evaluateJavascriptMainThread: webview is destroyed");
                    return;
                }
                webView.evaluateJavascript(error, callback);
                return;
            }
        } catch (Throwable e) {
            Logger.error("FastJsWebView", "evaluateJavascript exception %s", Log.getStackTraceString(e));
        }
        callJsWithLoadUrl(error, callback);

    }

    private void callJsWithLoadUrl(String error, ValueCallback callback) {
        Logger.debug(tag, "callJsWithLoadUrl: " + error);
        try {
            // The script is wrapped in a javascript: url, so "a()" is loaded as "javascript:a()".
            webView.loadUrl(String.format("javascript:%s", error));
            if (callback != null) {
                // loadUrl gives no result back, so the callback always receives null on this path.
                callback.onReceiveValue(null);
            }
        } catch (Throwable e) {
            Logger.error("FastJsWebView", "callJsWithLoadUrl exception %s", Log.getStackTraceString(e));
        }
    }

    /**
     * Returns the kernel view that was added as this frame's child, not the frame itself.
     */
    public View getView() {
        return this.contentView;
    }

    public int getEngineCount() {
        return engineCount;
    }


    public IWebView getIWebView() {
        return webView;
    }

    public MecoExtension getMecoExtension() {
        // Only a garnolix WebView has a MECO extension; for any other view, such as the
        // placeholder, this returns null.
        if (webView instanceof WebView) {
            return ((WebView) webView).getMecoExtension();
        }
        return null;
    }

    /**
     * WebView类型的名称
     */
    private static String toTypeName(int type) {
        String description = "UNKNOWN";
        switch (type) {
            case 8:
                description = "WEBVIEW_NOT_AVAILABLE";
                break;
            case 7:
                description = "MECO";
                break;
            case 1:
                description = "SYSTEM";
                break;
            default:
                break;
        }
        return description;
    }

    /**
     * Uses the same mapping as toTypeName; its result is what WebViewTypeRecorder stores as the
     * type.
     */
    private String describeType(int type) {
        String description = "UNKNOWN";
        switch (type) {
            case 8:
                description = "WEBVIEW_NOT_AVAILABLE";
                break;
            case 7:
                description = "MECO";
                break;
            case 1:
                description = "SYSTEM";
                break;
            default:
                break;
        }
        return description;
    }

}
