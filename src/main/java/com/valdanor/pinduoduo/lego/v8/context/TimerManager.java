package com.valdanor.pinduoduo.lego.v8.context;

import com.tencent.mars.xlog.PLog;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.lego.LegoHandler;

import org.json.JSONObject;

import xmg.mobilebase.lego.c_m2.JSFunction;

/**
 * The page script's timers (setTimeout / setInterval): after the delay the callback runs on the
 * main thread with the timer's data; an interval runs again every delay until the page is
 * destroyed. A callback that is no VM function runs through the node bound last.
 */
public class TimerManager {
    private static final String TAG = "LegoV8.Timer";

    private final LegoContext legoContext;
    private Parser.Node callbackNode;

    TimerManager(LegoContext legoContext) {
        this.legoContext = legoContext;
    }

    /** The parse-tree form of the next timer's callback. */
    public void bindCallbackNode(Parser.Node node) {
        this.callbackNode = node;
    }

    public void setTimeout(String callbackName, String funcName, JSONObject data, long delayMs, JSFunction callback) {
        schedule(callbackName, funcName, data, delayMs, callback, callbackNode, false);
    }

    public void setInterval(String callbackName, String funcName, JSONObject data, long delayMs, JSFunction callback) {
        schedule(callbackName, funcName, data, delayMs, callback, callbackNode, true);
    }

    private void schedule(String callbackName, String funcName, JSONObject data, long delayMs,
                          JSFunction callback, Parser.Node node, boolean repeat) {
        LegoHandler.postDelayOnMain("LegoTimer#" + callbackName, () -> {
            if (legoContext.isDestroyed()) {
                return;
            }
            try {
                if (callback != null) {
                    legoContext.getScriptEngine().executeCm2Function(callback, null, data);
                } else if (node != null) {
                    legoContext.getScriptEngine().evaluateNodeWithJson(node, data);
                }
            } catch (Exception e) {
                PLog.e(TAG, "timer " + callbackName + "/" + funcName + " failed", e);
            }
            if (repeat) {
                schedule(callbackName, funcName, data, delayMs, callback, node, true);
            }
        }, Math.max(0, delayMs));
    }
}
