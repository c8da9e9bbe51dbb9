package com.valdanor.station.biztools.lego;

import com.valdanor.core.log.Logger;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Hands app messages on to a lego page. The page registers a message name with a callback (op
 * 4105 "register"); the callback is kept under that name, and a message of that name (or a native
 * event pushed through dispatchNotification) calls it with the message's data. Names without a
 * callback, or a page without a lego context, are skipped.
 */
public class LegoNotificationReceiver implements MessageReceiver {

    private final LegoHost host;
    private final HashMap<String, Object> callbackMap = new HashMap<>();

    public LegoNotificationReceiver(LegoHost host) {
        this.host = host;
    }

    /** The page's callbacks by message name. */
    public HashMap<String, Object> getCallbackMap() {
        return callbackMap;
    }

    @Override
    public void onReceive(JsonMessage message) {
        if (message != null) {
            dispatchNotification(message.name, message.data);
        }
    }

    public void dispatchNotification(String name, JSONObject payload) {
        Object callback = NullSafeOps.safeMapGet(callbackMap, name);
        if (!(callback instanceof Parser.Node) || host == null) {
            return;
        }
        LegoContext legoContext = host.getLegoContext();
        if (legoContext == null || legoContext.getScriptEngine() == null) {
            Logger.i("LegoNotificationReceiver", "no lego context for " + name);
            return;
        }
        try {
            legoContext.getScriptEngine().evaluateNodeWithJson((Parser.Node) callback,
                    payload != null ? payload : new JSONObject());
        } catch (Exception e) {
            Logger.e("LegoNotificationReceiver", e);
        }
    }
}
