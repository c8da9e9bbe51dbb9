/*
 * Hosts a lego v8 page and receives callbacks from the preload state machine: bindHolder records
 * bundle info, renderView injects a finished preload, onViewReset clears the view and onLoadError
 * reports failure. renderView binds the preloaded LegoContext to this container's Context,
 * decorates it with the tracker, loggers, bridge functions and services, applies the page_context
 * config and root node, then renders the JSON data. attachPage should run before renderView so
 * that the lifecycle listener, component factory and bridge bindings exist when the context is
 * decorated. legoContext and performanceTracker are shared by every step, and dismiss tears the
 * page down and records the back event.
 */
package com.valdanor.pinduoduo.app_lego.v8;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.app_lego.LegoAbExperiment;
import com.valdanor.pinduoduo.app_lego.LegoPageTracker;
import com.valdanor.pinduoduo.app_lego.v8.preload.LegoPreloadInfo;
import com.valdanor.pinduoduo.app_lego.v8.preload.LegoPreloadTask;
import com.valdanor.pinduoduo.app_lego.v8.preload.LegoV8LoadManager;
import com.valdanor.pinduoduo.app_lego.v8.preload.LoadStateMachine;
import com.valdanor.pinduoduo.app_lego.v8.preload.PreloadSession;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.lego.impl.LegoContextHelper;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.log.LoadProcessLog;
import com.valdanor.pinduoduo.lego.service.LegoComponentManager;
import com.valdanor.pinduoduo.lego.service.LegoCustomApi;
import com.valdanor.pinduoduo.lego.service.LegoPageListener;
import com.valdanor.pinduoduo.lego.service.LegoLoadOptions;
import com.valdanor.pinduoduo.lego.service.LegoViewProvider;
import com.valdanor.pinduoduo.lego.v8.animation.RawBridgeFunction;
import com.valdanor.pinduoduo.lego.v8.context.ErrorTrackerImpl;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.context.PayloadHelper;
import com.valdanor.pinduoduo.lego.v8.utils.LegoLogger;
import com.valdanor.pinduoduo.lego.v8.utils.TaggedLogger;
import com.valdanor.pinduoduo.lego.v8.view.InternalLegoView;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LegoViewContainer implements LoadStateMachine.PreloadCallback, LegoComponentManager {

    /**
     * Null until renderView injects a preload result; it is then replaced by the preloaded context
     * itself.
     */
    private LegoContext legoContext;
    private InternalLegoView legoView;
    private Context context;

    // Lifecycle callback for host page
    private LegoPageListener lifecycleListener;

    // Bridge trans function for host page
    private LegoCustomApi bridgeCallback;
    /**
     * Bridge functions keyed by integer id, copied into the lego view by registerComponents and
     * emptied by dismiss.
     */
    private SparseArray<RawBridgeFunction> componentBindings;

    // routerUrl
    private String routerUrl;
    // Business
    private String pageSn;
    private String pageName;

    private LegoPageTracker performanceTracker;
    private TaggedLogger viewContext;
    private LegoViewProvider componentFactory;
    private ErrorTrackerImpl legoRenderer;
    private String bundleName;
    private boolean enableFeature;
    /**
     * Set after the first successful render so first-screen timing and onFinish fire once; later
     * setDataInternal calls only re-render.
     */
    private boolean dataRendered;

    static {
        // Runs once when the class is initialized, before any container instance exists.
        LegoContextHelper.ensureLoaded();
    }

    private void notifyRenderFinished() {
        if (lifecycleListener != null) {
            lifecycleListener.onFinish();
        }
    }

    private void notifyRenderError(int code, String errorMsg) {
        if (lifecycleListener != null) {
            lifecycleListener.onFailed(code, errorMsg);
        }
    }

    /**
     * The order of steps matters: the context must be bound and decorated first, because
     * applyRootNode and setDataInternal render through legoView, which only receives the context
     * during decoration. With a null result or a null Context nothing is injected, and only the
     * trailing log runs when the result is non-null.
     */
    private void injectLoadResult(PreloadSession result, JSONObject config) {
        LegoLog.info("LegoViewContainer", "injectLoadResultB: " + this.toString());
        if (result != null && getContext() != null) {
            LegoPreloadTask task = result.type;

            // Init context
            bindLegoContext(result.view);

            if (legoContext != null) {
                legoContext.getErrorHandler().trackEvent(task.referrer, task.priority, task.pageId, task.url);
            }

            // Background task completion time points
            performanceTracker.recordMainTask(result.view.resultCallback.mainTaskTime);
            performanceTracker.recordPreTask(result.view.resultCallback.preTaskTime);
            performanceTracker.recordGetConfig(result.view.resultCallback.getConfigTime);
            performanceTracker.putMetric("le_v8_vita_read_cost", result.view.resultCallback.vitaReadCost);
            // Config cost is the response time minus the config start time; for example, 1500
            // minus 1200 records 300.
            performanceTracker.putMetric("le_v8_get_config_cost",
                result.view.resultCallback.responseTime - result.view.resultCallback.configStartTime);

            // Process page configuration
            processConfigString(task.templateKey);

            // Process nodes
            applyRootNode(result.node);

            // Inject data
            setDataInternal(config);

            // Record el-parser time consumption
            performanceTracker.recordBundleLoad(task.referrer, task.priority, task.maxRetry);
            performanceTracker.recordElParser(result.view.resultCallback.elParseCost);
        }
        if (result != null) {
            LegoLog.info("LegoViewContainer",
                " executed context setData:" + result.view.toString() + ", " + this.toString());
        }
    }

    /**
     * Only the page_context object is read. Empty input returns early, and any parse error is
     * logged and swallowed, so rendering continues without page settings.
     */
    private void processConfigString(String config) {
        PLog.i("LegoViewContainer", "processConfigString: " + config);
        if (TextUtils.isEmpty(config)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(config);
            if (jsonObject.has("page_context")) {
                applyPageContext(jsonObject.getJSONObject("page_context"));
            }
        } catch (Exception e) {
            Logger.e("LegoViewContainer", e);
        }
    }

    private void applyRootNode(Parser.Node rootNode) {
        legoView.initWithNode(rootNode);
    }

    /**
     * The Contexts are compared by reference, and the preloaded context is rebound to this
     * container's Context when the two differ.
     */
    private void bindLegoContext(LegoContext context) {
        if (context.getContext() != getContext()) {
            context.updateContext(getContext());
        }
        this.legoContext = context;

        // Decorate legoContext
        decorateLegoContext();
    }

    /**
     * legoView receives the context before bridge functions are registered and before the screen
     * location is updated. The properties, error handler, logger, cache key and page service are
     * set afterwards.
     */
    private void decorateLegoContext() {
        LegoLog.info("LegoViewContainer", "decorateLegoContext, " + this);

        // Bind performance tracker
        if (legoContext != null) {
            legoContext.setDataProvider(performanceTracker);
        }

        legoView.setLegoContext(legoContext);
        // Register the custom components here
        registerComponents();
        prepareLayout();
        // Initialize required positioning information
        legoView.updateScreenLocation();

        // Inject initialization parameters
        legoContext.setProperty("routerUrl", routerUrl);

        // Exception reporting
        legoContext.setErrorHandler(legoRenderer);
        legoContext.getErrorHandler().logDebug(performanceTracker.getPageName());
        legoContext.setCustomPageName(performanceTracker.getPageName());

        // The handler read here is the legoRenderer installed just above, so the reporter and
        // optional stack traces apply to that tracker.
        PayloadHelper errorHandler = legoContext.getErrorHandler();
        if (errorHandler instanceof ErrorTrackerImpl) {
            ErrorTrackerImpl errorTracker = (ErrorTrackerImpl) errorHandler;
            errorTracker.setReporter(new LegoTrackerReporter());

            if (LegoAbExperiment.LEGO_PMM_690.isEnabled()) {
                errorTracker.setIncludeStackTrace(true);
            }
        }

        LegoLoadOptions serviceConfig = new LegoLoadOptions();
        serviceConfig.setShowLoading(enableFeature);
        legoContext.setServiceConfig(serviceConfig);
        legoContext.setLogger(getViewContext());
        // The cache key is set only for a non-empty bundleName; setDataInternal and onLoadError
        // clear the same key on failure.
        if (!TextUtils.isEmpty(bundleName)) {
            legoContext.setCacheKey(bundleName);
        }

        // Inject renderer service
        if (componentFactory != null) {
            legoContext.setPageService(componentFactory);
        }
    }

    /**
     * Register the custom components
     */
    private void registerComponents() {
        // Entries are walked by index with keyAt because SparseArray keys are not contiguous; null
        // callbacks are skipped.
        if (componentBindings != null) {
            for (int i = 0; i < componentBindings.size(); i++) {
                int key = componentBindings.keyAt(i);
                RawBridgeFunction callback = componentBindings.get(key);
                if (callback != null) {
                    legoView.registerBridgeFunction(key, callback);
                }
            }
        }
    }

    private Context getContext() {
        return context;
    }

    /**
     * Called last in dismiss, after the page is destroyed; it records the back event before
     * tracking the page.
     */
    private void releaseResources() {
        performanceTracker.recordBackEvent();
        performanceTracker.trackPage();
    }

    private void prepareLayout() {

    }

    /**
     * Send event data through register binding
     *
     * @param data   event data
     */
    @Override
    public void sendEvent(String attach, Object data) {
        // Without a bound context the event is dropped and only an error is logged.
        if (legoContext != null) {
            legoContext.callRegisterFunctionWithArg(attach, data);
        } else {
            PLog.e("LegoViewContainer", "sendExprEvent " + attach + ": legoContext is null");
        }
    }

    /**
     * Created lazily on the first call and kept afterwards. If that first call happens before a
     * context is bound, a standalone logger named from this object's identity hash is kept even
     * after a context arrives.
     */
    public TaggedLogger getViewContext() {
        if (null == viewContext) {
            viewContext = legoContext != null ?
                legoContext.getLogger() :
                new LegoLogger("standalone-" + System.identityHashCode(this));
        }
        return viewContext;
    }

    /**
     * The skip_pv key is removed from the passed object itself. page_sn and page_name are
     * overwritten only when present, so missing keys keep the earlier values.
     */
    public void applyPageContext(JSONObject context) throws JSONException {
        if (context != null) {
            int skipPv = context.optBoolean("skip_pv", false) ? 1 : 0;
            if (skipPv == 0) {
                skipPv = context.optInt("skip_pv", 0);
            }
            context.remove("skip_pv");

            if (context.has("page_sn")) {
                pageSn = context.getString("page_sn");
            }
            if (context.has("page_name")) {
                pageName = context.getString("page_name");
            }
        }

    }

    /**
     * Inject data and render interface
     */
    public void setDataInternal(JSONObject data) {
        // The render start time is stamped only when a context is bound. The end timestamps are
        // written after both the success path and the failure path.
        PLog.i("LegoViewContainer", "call setDataInternal");

        if (legoContext != null) {
            legoContext.resultCallback.renderStartTime = TimeStamp.getRealLocalTimeV2();
        }

        try {
            legoView.renderWithData(data);
            // Only the first successful render records first screen and first paint and notifies
            // onFinish.
            if (!dataRendered) {
                performanceTracker.recordFirstScreen();
                performanceTracker.recordFirstPaint();
                dataRendered = true;
                notifyRenderFinished();
            }
        } catch (Exception e) {
            LegoLog.error("LegoViewContainer", "render failed", e);
            // On failure the user sees a toast with code 1001, the render is recorded as failed,
            // the bundle's cache entry is cleared and the listener gets code 1002.
            legoContext.getErrorHandler().showToast(legoContext, getContext(), 1001, "render failed: " + NullSafeOps.safeExceptionMessage(e));
            performanceTracker.recordRenderResult(false);
            if (!TextUtils.isEmpty(bundleName)) {
                LegoV8LoadManager.getInstance().clearCache(bundleName);
            }
            notifyRenderError(1002, "renderViewError");
        }

        legoContext.resultCallback.renderEndTime = TimeStamp.getRealLocalTimeV2();
        legoContext.resultCallback.setDataEndTime = TimeStamp.getRealLocalTimeV2();
    }

    /**
     * Event 7 is dispatched before destroyPage, so the page still exists when it handles that
     * event. Bridge bindings are cleared after the page is gone.
     */
    public void dismiss() {
        LegoLog.info("LegoViewContainer", "dismiss: " + this);
        if (legoContext != null) {
            // Trigger events
            legoContext.dispatchEvent(7);
            if (legoContext.getScriptEngine() != null) {
                ExpressionContext m1Mode = legoContext.getScriptEngine().state;
            }
        }

        // Destroy the page
        if (legoContext != null) {
            legoContext.destroyPage();
        }

        // Destroy registered functions
        if (componentBindings != null) {
            componentBindings.clear();
        }

        LegoLog.info("LegoViewContainer", "lego v8 container destroy by host");
        releaseResources();
    }

    /*============================ Preloader related interfaces ============================*/
    @Override
    public void renderView(PreloadSession result, JSONObject config, boolean allowRenderDom) {
        try {
            LoadProcessLog.logLoadProcess("start renderDom");
            LegoLog.info("LegoViewContainer", "LoadFSM, renderDOM, version=" + (result == null ? "null" : result.type.pageId));
            injectLoadResult(result, config);
            LoadProcessLog.logLoadProcess("end renderDom");
            if (lifecycleListener != null) {
                lifecycleListener.onReady();
            }
        } catch (Exception e) {
            Logger.e("LegoViewContainer", e);
            legoRenderer.showToast(legoContext,
                NewBaseApplication.getContext(),
                1001,
                "LegoViewContainer renderDOM exception: " + NullSafeOps.safeExceptionMessage(e));
        }

    }

    @Override
    public void attachPage(LegoPageListener lifecycleListener,
            SparseArray<RawBridgeFunction> bindings,
            LegoCustomApi bridgeCallback, boolean useCached) {
        // The listener and component factory are replaced only for a non-null listener, but the
        // bindings and bridge callback are always overwritten, even with null. The factory reads
        // legoContext when a component is created, not at attach time, so components built after
        // renderView get the bound context.
        if (lifecycleListener != null) {
            this.lifecycleListener = lifecycleListener;

            componentFactory = new LegoViewProvider() {
                @Override
                public com.valdanor.pinduoduo.lego.service.LegoComponent createComponent(int type, Object bindData, Integer layout, int width, int height) {
                    return new LegoComponent(legoContext, getViewContext(), getContext(), type, bindData, layout, true, width, height);
                }

                @Override
                public View findView(int id) {
                    return lifecycleListener.findView(id);
                }
            };
        }

        this.componentBindings = bindings;
        this.bridgeCallback = bridgeCallback;
    }

    @Override
    public void onViewReset() {
        try {
            LegoLog.info("LegoViewContainer", "LoadFSM, resetDOM");
            legoView.reset();
            if (legoContext != null) {
                legoContext.dispatchEvent(16);
            }
        } catch (Exception e) {
            Logger.e("LegoViewContainer", e);
            legoRenderer.showToast(legoContext,
                NewBaseApplication.getContext(),
                1001,
                "LegoViewContainer resetDOM exception: " + NullSafeOps.safeExceptionMessage(e));
        }
    }

    //--------------------------------------Create Component-----------------------------------//
    @Override
    public com.valdanor.pinduoduo.lego.service.LegoComponent createComponent(int type, Object data, Integer layout) {
        // Builds an unsized component; createSizedComponent below passes the explicit width and
        // height together with the true flag.
        return new LegoComponent(legoContext, getViewContext(), getContext(), type, data, layout);
    }

    @Override
    public com.valdanor.pinduoduo.lego.service.LegoComponent createSizedComponent(int type, Object data, Integer layout, int width, int height) {
        return new LegoComponent(legoContext, getViewContext(), getContext(), type, data, layout, true, width, height);
    }

    @Override
    public com.valdanor.pinduoduo.lego.service.LegoComponent createChildComponent(String path, int type, Object data, Integer layout, int width, int height, com.valdanor.pinduoduo.lego.service.LegoComponent component) {
        return LegoComponent.bindComponent(legoContext, getViewContext(), getContext(), type, data, layout,
            true, width, height, path, component);
    }

    /**
     * Get all binders
     */
    @Override
    public List<com.valdanor.pinduoduo.lego.service.LegoComponent> getComponents(ViewGroup parent) {
        // A null parent yields a new empty list rather than null.
        if (parent != null) {
            return LegoComponent.createAllComponents(legoContext, getViewContext(), getContext(), parent);
        }
        return new ArrayList<>();
    }

    //-------------------------------------bindHolder-----------------------------------//
    @Override
    public void bindHolder(LegoPreloadInfo result) {
        // Bundle info is always recorded when present, but the load start time reaches the context
        // only if one is already bound.
        try {
            LegoLog.info("LegoViewContainer", "LoadFSM, reportBundleInfo");
            if (result != null) {
                performanceTracker.recordSsrPreload(bundleName, result.bundleId, result.url, result.key, result.isCached, result.token);
                if (legoContext != null) {
                    legoContext.resultCallback.loadStartTime = result.startTime;
                }
            }
        } catch (Exception e) {
            Logger.e("LegoViewContainer", e);
            legoRenderer.showToast(legoContext,
                NewBaseApplication.getContext(),
                1001,
                "LegoViewContainer reportBundleInfo exception: " + NullSafeOps.safeExceptionMessage(e));
        }
    }

    @Override
    public void onLoadError() {
        try {
            LegoLog.error("LegoViewContainer", "LoadFSM, bundleError");
            performanceTracker.recordRenderResult(false);
            if (!TextUtils.isEmpty(bundleName)) {
                LegoV8LoadManager.getInstance().clearCache(bundleName);
            }

            notifyRenderError(1002, "bundleError");
        } catch (Exception e) {
            Logger.e("LegoViewContainer", e);
            legoRenderer.showToast(legoContext,
                NewBaseApplication.getContext(),
                1001,
                "LegoViewContainer bundleError exception: " + NullSafeOps.safeExceptionMessage(e));
        }
    }

}
