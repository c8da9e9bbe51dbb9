/*
 * Carries calls from a page's script to native modules through a StationJsBridge and routes the
 * native replies back into the script engine. callNative stores a success/failure pair under a
 * fresh id from 10000000 up, and addPendingCallback stores single callbacks under ids counting
 * from 1. callNativeWithId sends an id the caller already holds. Replies come in through
 * handleJsCall, which moves to the main thread, and handleResponse picks the receiver by id: first
 * a stored pair, then a pending callback, then, for unregistered ids of 1000000 or more, the
 * shared callback target. Each receiver may be a Parser.Node or a JsValue, and each kind goes to a
 * different engine call.
 */
package com.valdanor.pinduoduo.lego.v8.context;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.el.v8.bridge.ValueConverter;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.LegoHandler;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.animation.CallbackDispatcher;
import com.valdanor.pinduoduo.lego.v8.animation.PinBridgeOps;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.station.web.StationJsBridge;
import com.valdanor.station.web.WebBridgeHost;
import com.valdanor.station.web.JsApiContext;
import com.valdanor.station.web.module.JSBridgeGetContainerPerformance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class HybridBridgeImpl implements HybridBridge, WebBridgeHost {
    private static final String TAG = "LegoV8.HybridManager";

    /**
     * Receiver for replies whose id has no entry and is at least 1000000; a Parser.Node or a
     * JsValue, set through setCallbackTarget.
     */
    private Object callbackTarget;

    /**
     * Rebuilt by initBridge on every advanceStage and registerNotification call, so it wraps
     * whatever fragment is attached at that moment.
     */
    private StationJsBridge nativeBridge;
    private Fragment fragment;
    private LegoContext context;
    /**
     * Goes 0, then 1, then 2 in advanceStage; canStart and canFinish both return true, so the
     * first active call reaches 2 and the value never goes back.
     */
    private int stage = 0;
    /**
     * Created by addPendingCallback on first use, so its ids start at 1.
     */
    private AtomicInteger idCounter;
    private boolean destroyed = false;

    private int nextCallbackId;

    /**
     * Pair id mapped to {success, failure}; written only by registerCallback and emptied entry by
     * entry as handleResponse answers ids.
     */
    private Map<Integer, Object[]> callbackArgs;

    /**
     * Single callbacks from addPendingCallback by id; null until the first one is added, and
     * handleResponse only reads from it, so an entry can answer every reply carrying its id.
     */
    private Map<Integer, Object> pendingCallbacks;

    /**
     * pendingCallbacks, idCounter, fragment and nativeBridge start null; attachFragment must run
     * before any native call, because initBridge reads the fragment's activity and otherwise
     * throws.
     */
    HybridBridgeImpl(LegoContext context) {
        this.nextCallbackId = 10000000;
        this.callbackArgs = new HashMap<>();
        this.context = context;
    }

    /**
     * Each call builds a new StationJsBridge around a JsApiContext holding the attached fragment,
     * its activity and this object as the web bridge host.
     */
    private void initBridge() {
        resetState();
        nativeBridge = new StationJsBridge(new JsApiContext(getFragment(), getFragment().getActivity(), this));
    }

    private boolean canStart() {
        return true;
    }

    private boolean canFinish() {
        return true;
    }

    private void resetState() {
    }

    private void releaseResources() {
    }

    /**
     * Entries are removed when their identifier is answered, so each pair fires at most once.
     */
    private int registerCallback(Object successCallback, Object failureCallback) {
        // Post-increment: the first pair gets 10000000, the next 10000001, and so on.
        int id = nextCallbackId++;
        NullSafeOps.safeMapPut(this.callbackArgs, id, new Object[]{successCallback, failureCallback});
        return id;
    }

    /**
     * Expects a payload of the form {identifier: int, response: {success, errorCode, errorMsg,
     * ...}}. A missing identifier or response throws JSONException, which is logged and reported
     * unless the AB flag ab_not_report_hybrid_render_error_50301 is on.
     */
    private void handleResponse(JSONObject json) {
        try {
            int callbackId = json.getInt("identifier");
            JSONObject data = json.getJSONObject("response");
            // optBoolean gives false when success is absent, so a reply with no success field
            // takes the failure path.
            boolean success = data.optBoolean("success");

            try {
                // remove reads and drops the pair in one step, so a second reply with the same id
                // falls through to the pending map and then the target.
                Object[] callbackFuncs = this.callbackArgs.remove(callbackId);
                // Only registerCallback writes this map, and always stores arrays of length 2, so
                // this check separates answered pairs from every other id.
                if (callbackFuncs != null && callbackFuncs.length == 2) {
                    // Success and failure callbacks registered by callNative
                    if (success) {
                        // Anything that is not a Parser.Node is cast to JsValue. A callback of
                        // another type throws ClassCastException, which the outer catch handles.
                        if (callbackFuncs[0] instanceof Parser.Node) {
                            CallbackDispatcher.dispatch(context, (Parser.Node) callbackFuncs[0], ValueConverter.jsonToNode(data));
                        } else {
                            PinBridgeOps.invokeCallback(context, (JsValue) callbackFuncs[0], ValueConverter.jsonToValue(data));
                        }
                    } else {
                        // The failure callback sees only {code, message}, built from errorCode and
                        // errorMsg; when both are missing it gets 0 and an empty message.
                        JSONObject errorData = new JSONObject();

                        try {
                            errorData.put("code", data.optInt("errorCode"));
                            errorData.put("message", data.optString("errorMsg"));
                        } catch (JSONException ex1) {
                            PLog.i(TAG, ex1);
                            if (!AbTest.isTrue("ab_not_report_hybrid_render_error_50301", false)) {
                                CrashPlugin.getInstance().reportHandled(ex1);
                            }
                        }
                        if (callbackFuncs[1] instanceof Parser.Node) {
                            CallbackDispatcher.dispatch(context, (Parser.Node) callbackFuncs[1], ValueConverter.jsonToNode(errorData));
                        } else {
                            PinBridgeOps.invokeCallback(context, (JsValue) callbackFuncs[1], ValueConverter.jsonToValue(errorData));
                        }
                    }
                } else {
                    // A pending entry is only read here, never removed.
                    Object callback = this.pendingCallbacks != null ? NullSafeOps.safeMapGet(this.pendingCallbacks, callbackId) : null;
                    if (callback == null) {
                        int code = data.optInt("errorCode");
                        // Unregistered ids from 1000000 upwards go to the shared callback target
                        if (callbackId >= 1000000) {
                            Object node = this.getCallbackTarget();
                            if (node != null) {
                                if (node instanceof Parser.Node) {
                                    // The target receives three arguments in order: the id, the
                                    // errorCode (0 when absent) and the converted response.
                                    List<Parser.Node> args = new ArrayList<>();
                                    args.add(new Parser.Node(callbackId));
                                    args.add(new Parser.Node(code));
                                    args.add(ValueConverter.jsonToNode(data));

                                    // Errors thrown while running the target are caught here, so
                                    // they are logged and reported once and do not reach the outer
                                    // catch.
                                    try {
                                        context.getScriptEngine().evaluateNodeWithList((Parser.Node) node, args);
                                    } catch (Exception nodeEx) {
                                        PLog.i(TAG, nodeEx);
                                        if (!AbTest.isTrue("ab_not_report_hybrid_render_error_50301", false)) {
                                            CrashPlugin.getInstance().reportHandled(nodeEx);
                                        }
                                    }
                                } else {
                                    JsValue[] arguments = {
                                            new JsValue(callbackId),
                                            new JsValue(code),
                                            ValueConverter.jsonToValue(data)
                                    };

                                    try {
                                        context.getScriptEngine().invokeValue((JsValue) node, arguments);
                                    } catch (Exception luaEx) {
                                        PLog.i(TAG, luaEx);
                                        if (!AbTest.isTrue("ab_not_report_hybrid_render_error_50301", false)) {
                                            CrashPlugin.getInstance().reportHandled(luaEx);
                                        }
                                    }
                                }
                            }
                        } else {
                            LegoLog.error(TAG, "callback not exist: " + callbackId);
                        }
                    } else if (callback instanceof Parser.Node) {
                        // Pending callbacks get the raw response JSON, without the id or code that
                        // the shared target receives.
                        context.getScriptEngine().evaluateNodeWithJson((Parser.Node) callback, data);
                    } else {
                        // Any callback that is not a Node is cast to JsValue; another type throws
                        // ClassCastException and lands in the outer catch.
                        context.getScriptEngine().applyJsonToValue((JsValue) callback, data);
                    }
                }
            } catch (Exception callbackEx) {
                // Any exception from dispatch, including one thrown inside a callback, ends here,
                // so none leaves this method or the main-thread runnable that calls it.
                PLog.i(TAG, callbackEx);
                if (!AbTest.isTrue("ab_not_report_hybrid_render_error_50301", false)) {
                    CrashPlugin.getInstance().reportHandled(callbackEx);
                }
            }
        } catch (JSONException parseEx) {
            PLog.i(TAG, parseEx);
            if (!AbTest.isTrue("ab_not_report_hybrid_render_error_50301", false)) {
                CrashPlugin.getInstance().reportHandled(parseEx);
            }
        }
    }

    @Override
    public void setCallbackTarget(Object callbackTarget) {
        this.callbackTarget = callbackTarget;
    }

    public Object getCallbackTarget() {
        return this.callbackTarget;
    }

    /**
     * Rebuilds the native bridge on every call, even once the stage stops changing, and returns
     * null because extra is never assigned. With activate true and stage 0, both checks pass in
     * one call and the stage ends at 2; with activate false, only the bridge is rebuilt.
     */
    public Object advanceStage(boolean activate) {
        initBridge();
        Object extra = null;
        if (activate && this.stage < 2) {
            if (this.stage == 0 && this.canStart()) {
                this.stage = 1;
            }

            if (this.stage == 1 && this.canFinish()) {
                this.stage = 2;
            }
        }

        return extra;
    }

    /**
     * Each call returns the next counter value, so the first is 1 and the second 2; the same
     * callback added twice gets two ids.
     */
    @Override
    public int addPendingCallback(Object callback) {
        if (this.idCounter == null) {
            this.idCounter = new AtomicInteger(0);
        }

        int id = this.idCounter.incrementAndGet();
        if (this.pendingCallbacks == null) {
            this.pendingCallbacks = new HashMap<>();
        }

        NullSafeOps.safeMapPut(this.pendingCallbacks, id, callback);
        return id;
    }

    @Override
    public void attachFragment(Object hostFragment) {
        // Throws ClassCastException if hostFragment is not a support Fragment; the fragment is
        // first used later, by initBridge.
        this.fragment = (Fragment) hostFragment;
        this.resetState();
    }

    @Override
    public Fragment getFragment() {
        return this.fragment;
    }

    /**
     * Rebuilds the bridge and logs the name; target, callback and flag are not kept by this
     * method. Any failure, such as having no fragment attached, is reported unless the AB flag is
     * on, and then logged.
     */
    @Override
    public void registerNotification(String name, Object target, Object callback, Object flag) {
        try {
            this.initBridge();
            PLog.i("LegoV8.notif", "registerPinNotification: " + name);
        } catch (Exception ex) {
            if (!AbTest.isTrue("ab_not_report_hybrid_render_error_50301", false)) {
                CrashPlugin.getInstance().reportHandled(ex);
            }

            PLog.i("LegoV8.HybridManager", ex);
        }
    }

    @Override
    public void unregisterNotification(String name) {
    }

    @Override
    public void onNotification(String name, Object data) {
    }

    /**
     * A native event ({name, response}) for the page goes the way of the page's notifications.
     */
    @Override
    public void sendJsEvent(JSONObject event) {
        // A null event is ignored; a missing name arrives as an empty string and a missing
        // response as null.
        if (event != null) {
            onNotification(event.optString("name"), event.opt("response"));
        }
    }

    @Override
    public void onAttach(Context ctx) {
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        releaseResources();
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
    }

    @Override
    public void callNative(String module, String method, JSONObject params, Object successCallback, Object failureCallback) {
        // The id is registered before the call, so if the native call throws, the pair stays in
        // callbackArgs until a reply with that id arrives.
        int callbackId = this.registerCallback(successCallback, failureCallback);

        try {
            advanceStage(true);
            // params must be non-null; a null params throws NullPointerException here, which the
            // catch logs and reports.
            nativeBridge.callNative(module, method, params.toString(), callbackId);
        } catch (Exception e1) {
            String name = module + "." + method + ":" + params;
            context.getLogger().error(TAG, "PinBridgeHandler_callNative catch exception: " + name, e1);
            List<Object> logArgs = Arrays.asList(module, method, params);
            // Error code 130 marks this path, while callNativeWithId reports with 654.
            context.getScriptEngine().state.reportErrorDetail(String.valueOf(logArgs), e1, 130);
        }
    }

    /**
     * No pair is registered here; a reply with this id is answered from the pending map or by the
     * shared callback target.
     */
    @Override
    public void callNativeWithId(String module, String method, JSONObject params, long callbackId, Object extra) {
        try {
            advanceStage(true);
            // The long id is narrowed to int, so values above Integer.MAX_VALUE wrap; for example,
            // 2147483648 becomes -2147483648, which is also what handleResponse reads back with
            // getInt.
            nativeBridge.callNative(module, method, params.toString(), (int) callbackId);
        } catch (Exception ex) {
            String desc = module + "." + method + ":" + params;
            context.getLogger().error(TAG, "PinBridgeHandler_callNative2 catch exception: " + desc, ex);
            List<Object> errArgs = Arrays.asList(module, method, params);
            context.getScriptEngine().state.reportErrorDetail(String.valueOf(errArgs), ex, 654);
        }
    }

    /**
     * Hands the same arguments to callNativeWithId.
     */
    @Override
    public void callNativeAsync(String module, String method, JSONObject params, long callbackId, Object extra) {
        this.callNativeWithId(module, method, params, callbackId, extra);
    }

    @Override
    public String getFunctionPrefix() {
        return "__aimi_function_";
    }

    /**
     * Logs the raw payload, then posts handleResponse to the main thread so replies reach script
     * callbacks there. A null payload throws at toString before anything is posted.
     */
    @Override
    public void handleJsCall(JSONObject payload) {
        PLog.i(TAG, payload.toString());
        HybridBridgeImpl self = this;
        LegoHandler.runOnMain(() -> self.handleResponse(payload));
    }

    /**
     * Reports no container performance data and always returns null.
     */
    @Override
    public JSBridgeGetContainerPerformance.PerformanceData getPerformanceData() {
        return null;
    }
}
