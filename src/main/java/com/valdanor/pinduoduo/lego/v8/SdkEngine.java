/*
 * Drives one lego slot render. Each setData call reuses or lazily builds one LegoContext, retries
 * the Yoga native load if it failed before, creates a fresh InternalLegoView, registers bridge
 * actions, parses the stored template and then renders the JSON data into the view. The engine
 * listens to its own view for stage timings, keeps them in fields and hands them to SlotTracker
 * when the render succeeds or fails. Failures go to the tracker and to the LegoRenderCallback with
 * codes 1000 (template parse), 1001 (extras), 1002 (view or render) and 1003 (Yoga). Options and
 * template are read by startRender, so they must be set before setData.
 */
package com.valdanor.pinduoduo.lego.v8;

import android.content.Context;
import android.os.SystemClock;

import com.tencent.mars.xlog.PLog;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.lego.impl.LegoContextHelper;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.service.ActionHandler;
import com.valdanor.pinduoduo.lego.service.ILegoModuleService;
import com.valdanor.pinduoduo.lego.service.LegoDataListener;
import com.valdanor.pinduoduo.lego.service.LegoInstance;
import com.valdanor.pinduoduo.lego.service.LegoLoadOptions;
import com.valdanor.pinduoduo.lego.service.LegoRenderCallback;
import com.valdanor.pinduoduo.lego.v8.animation.RawBridgeFunction;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.view.InternalLegoView;
import com.valdanor.pinduoduo.lego.v8.yoga.YogaLoaderTool;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import xmg.mobilebase.lego.c_m2.CallJSException;

public class SdkEngine implements LegoInstance, InternalLegoView.RenderListener {
    private static final String TAG = "LegoV8.sdkEng";

    private LegoContext legoContext;
    private Context context;
    private Map<Integer, ActionHandler> functions;
    private Map<Integer, RawBridgeFunction> observers;
    private LegoRenderCallback listener;
    private String template;
    private InternalLegoView view;
    private LegoDataListener trackListener;
    private LegoLoadOptions slotInfo;
    /**
     * Result of the constructor's Yoga load; it is never updated afterwards, so while it is false
     * every render retries the load.
     */
    private boolean yogaLoaded = true;

    /**
     * Stage timings in ms, written by the view's RenderListener callbacks; each stays -1 until its
     * callback first fires, and a value from an earlier render remains until overwritten.
     */
    private float resLoadCost = -1;
    private float indexCost = -1;
    private float renderCost = -1;
    private float domReadyCost = -1;
    private final SlotTracker slotTracker;

    /**
     * Gates the checks in setTemplateUrl; while false, any template, including null, is stored and
     * may replace an earlier one.
     */
    private boolean checkTemplate = false;

    static {
        LegoContextHelper.ensureLoaded();
    }


    /**
     * Builds the tracker that names the slot and tries the Yoga load once up front; the result
     * only decides whether startRender must retry.
     */
    public SdkEngine(Context context, ILegoModuleService.BusinessType slotConfig, String slotName) {
        this.context = context;
        slotTracker = new SlotTracker(context, slotConfig, slotName);
        yogaLoaded = YogaLoaderTool.load();
        LegoLog.info(TAG, "loadYogaSo: " + yogaLoaded);
    }


    @Override
    public void setOptions(LegoLoadOptions slotInfo) {
        // The tracker is renamed right away, but the options reach the LegoContext only when that
        // context is first built, so a later call does not change an existing context.
        this.slotInfo = slotInfo;
        slotTracker.updateSlotName(slotInfo);
    }

    @Override
    public void setTemplateUrl(String template) {
        // With checks on, a second template or a null one is recorded as a parser failure whose
        // cost is near zero, because the start time is taken at this moment, and is then thrown.
        if (checkTemplate) {
            if (this.template != null) {
                String msg = "cannot setTemplate more than once";
                LegoLog.error(TAG, msg);
                slotTracker.markParserFailed(new RuntimeException(msg), SystemClock.elapsedRealtime());
                throw new IllegalStateException(msg);
            }
            if (template == null) {
                String msg = "setTemplate with null";
                LegoLog.error(TAG, msg);
                slotTracker.markParserFailed(new RuntimeException(msg), SystemClock.elapsedRealtime());
                throw new IllegalArgumentException(msg);
            }
        }
        this.template = template;
    }


    @Override
    public void setData(JSONObject jsonObject) {
        startRender();
        // view is null here when no view has been created yet or creation threw; a Yoga or parse
        // failure inside startRender does not by itself stop this method.
        if (view == null) {
            callOnRenderError(1002, "render view error", new RuntimeException("LegoView create error"));
            return;
        }
        try {
            view.renderWithData(jsonObject);
        } catch (Exception e) {
            String dataString = (jsonObject == null ? "data is null" : jsonObject.toString());
            // The call stack is read only when the context has a script engine; otherwise an empty
            // string is reported.
            String callStack = legoContext != null && legoContext.getScriptEngine() != null
                    ? legoContext.getCallStack() : "";
            slotTracker.markRenderFailed(
                    legoContext,
                    1002,
                    "render view error",
                    e,
                    indexCost,
                    renderCost,
                    domReadyCost,
                    template,
                    dataString,
                    callStack
            );
            PLog.e(TAG, e);
            callOnRenderError(1002, "render view error", e);
            return;
        }
        // The timing fields hold what the view reported during this render, or -1 or older values
        // for stages that did not report.
        slotTracker.markRenderSuccess(indexCost, renderCost, domReadyCost);
        if (listener != null) {
            listener.onViewReady(view);
        }
        // Trackables are pushed after a successful render and after each extras update.
        reportTrackables();
    }


    @Override
    public void setExtras(JSONObject jsonObject) {
        // Re-renders the existing view without startRender, so no new view, context or template
        // parse happens and the tracker is not updated; with no view it only reports trackables.
        try {
            if (view != null) {
                view.renderWithData(jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callOnRenderError(1001, "loader data error", e);
        }
        reportTrackables();
    }

    @Override
    public void setRenderCallback(LegoRenderCallback listener) {
        this.listener = listener;
    }

    @Override
    public void addAction(int id, RawBridgeFunction runnable) {
        // Actions are handed to the view in registerBindings during startRender, so an action
        // added after setData applies from the next setData.
        if (observers == null) {
            observers = new HashMap<>();
        }
        NullSafeOps.safeMapPut(observers, id, runnable);
    }

    @Override
    public void start() {
        // Destroys and drops the current view; the next setData builds a new one and reuses the
        // existing LegoContext.
        if (view != null) {
            view.destroy();
            view = null;
        }
    }


    @Override
    public void callFunction(Object funcObj, JSONObject args) throws CallJSException {
        // slotInfo must already be set, since both branches log its URLs; funcObj must be a
        // Parser.Node and is evaluated with args by the script engine of the view's own context.
        if (view != null) {
            LegoLog.info(TAG, "%s-%s callFunction", slotInfo.getPageUrl(), slotInfo.getTemplateUrl());
            view.getLegoContext().getScriptEngine().evaluateNodeWithJson((Parser.Node) funcObj, args);
        } else {
            LegoLog.info(TAG, "%s-%s legoView=null, callFunction skipped",
                    slotInfo.getPageUrl(), slotInfo.getTemplateUrl());
        }
    }

    @Override
    public LegoContext getLegoContext2() {
        return legoContext;
    }


    /**
     * Runs the pre-render steps in order and returns early on a Yoga or parse failure; a view
     * creation failure returns without an error callback, leaving setData to report 1002 when no
     * older view remains.
     */
    private void startRender() {
        if (listener != null) {
            listener.onStart();
        }
        slotTracker.markRenderStart();
        // The context is built once per engine; the slot name and HTML path go to its error
        // handler, and options present at this point are applied with cacheEnabled forced on.
        if (legoContext == null) {
            legoContext = LegoContextHelper.build(context);
            legoContext.initExpression();
            legoContext.getErrorHandler().logDebug(slotTracker.getSlotName());
            legoContext.getErrorHandler().logWarning(slotTracker.getHtmlPath());
            if (slotInfo != null) {
                slotInfo.cacheEnabled = true;
                legoContext.setServiceConfig(slotInfo);
            }
        }
        if (!yogaLoaded) {
            // retry loading without updating yogaLoaded, so the next render retries as well
            boolean loaded = YogaLoaderTool.load();
            LegoLog.info(TAG, "reload yoga: " + loaded);
            // A failed retry records failure 1003 with empty data and call stack, and no view is
            // created.
            if (!loaded) {
                slotTracker.markRenderFailed(
                        legoContext,
                        1003,
                        "Yoga load failed",
                        new RuntimeException("Yoga load failed"),
                        indexCost,
                        renderCost,
                        domReadyCost,
                        template,
                        "",
                        ""
                );
                callOnRenderError(1003, "Yoga load failed",
                        new RuntimeException("Yoga load failed"));
                return;
            }
        }

        // createView.
        long start = SystemClock.elapsedRealtime();
        try {
            view = new InternalLegoView(context);
        } catch (Exception e) {
            PLog.e(TAG, "create legoView failed, " + NullSafeOps.safeExceptionMessage(e));
            return;
        }
        if (slotInfo != null) {
            // The top-level match-parent setting follows whether the options enable JS; without
            // options it is not set.
            view.setTopMatchParent(slotInfo.isEnableJs());
        }
        // Registering this engine as listener lets the view fill the timing fields during parsing
        // and rendering.
        view.setListener(this);
        slotTracker.markCreateView(start);

        view.setLegoContext(legoContext);
        registerBindings();

        // 解析模板
        start = SystemClock.elapsedRealtime();
        try {
            view.initWithTemplate(template);
        } catch (Exception e) {
            slotTracker.markParserFailed(e, start);
            callOnRenderError(1000, "template parse error", e);
            return;
        }

        // The tracker subtracts resLoadCost, which the view reports through onTemplateParsed, from
        // the measured parse time.
        slotTracker.markParseSuccess(start, resLoadCost, legoContext.getEngineName());
    }

    private void registerBindings() {
        // Both maps are replayed onto every new view, since each render creates a fresh
        // InternalLegoView.
        if (functions != null) {
            for (Integer key : functions.keySet()) {
                view.registerService(UnboxGuard.unboxInteger(key), (ActionHandler) NullSafeOps.safeMapGet(functions, key));
            }
        }
        if (observers != null) {
            for (Integer key : observers.keySet()) {
                view.registerBridgeFunction(UnboxGuard.unboxInteger(key), (RawBridgeFunction) NullSafeOps.safeMapGet(observers, key));
            }
        }
    }

    @Override
    public void onTemplateParsed(float costMs) {
        resLoadCost = costMs;
    }

    @Override
    public void onIndexRendered(float costMs, float costMs2) {
        // Only the first cost is kept; the second argument is ignored.
        indexCost = costMs;
    }

    @Override
    public void onNodeRendered(float costMs) {
        renderCost = costMs;
    }

    @Override
    public void onDomReady(float costMs) {
        domReadyCost = costMs;
    }

    /**
     * Logs the error and forwards it to the render callback if one is set; nothing is sent to the
     * tracker here.
     */
    private void callOnRenderError(int errorCode, String message, Exception e) {
        String log = "callOnRenderError: " + errorCode + ", msg: " + message;
        LegoLog.error(TAG, log, e);
        if (listener != null) {
            listener.onError(errorCode, message, e);
        }
    }

    private void reportTrackables() {
        // Needs both a data listener and a view; otherwise the trackable list is not sent.
        if (trackListener != null && view != null) {
            trackListener.onDataReceived(view.getTrackableList());
        }
    }
}
