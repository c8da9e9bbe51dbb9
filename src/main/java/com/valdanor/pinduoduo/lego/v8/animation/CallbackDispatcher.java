/*
 * Schedules a script callback node to run with a data node on the main thread through
 * LegoHandler.runOnMain. dispatch drops the call when the context or callback node is null. The
 * posted task repeats those checks and evaluates the callback through the context's script engine.
 * Any exception is logged under LegoV8.PinB instead of escaping the main-thread task.
 */
package com.valdanor.pinduoduo.lego.v8.animation;

import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.lego.LegoHandler;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

public class CallbackDispatcher {

    public static void dispatch(final LegoContext legoContext,
                                final Parser.Node callbackNode,
                                final Parser.Node dataNode) {
        if (legoContext == null) {
            return;
        }
        if (callbackNode == null) {
            return;
        }
        postToMain(legoContext, callbackNode, dataNode);
    }

    private static void postToMain(final LegoContext legoContext,
                                   final Parser.Node callbackNode,
                                   final Parser.Node dataNode) {
        LegoHandler.runOnMain(new Runnable() {
            @Override
            public void run() {
                try {

                    if (legoContext == null) return;
                    if (callbackNode == null) return;
                    legoContext.getScriptEngine().evaluateNodeWithArg(callbackNode, dataNode);
                } catch (Exception e) {
                    legoContext.getLogger().error("LegoV8.PinB", "PinBridgeHandler_invokeCallback invokeOnMain error", e);
                }
            }
        });
    }
}
