/*
 * Keeps keyboard listeners by id and pushes each keyboard change to all of them as a JSON event of
 * the form {event: status, height: converted height}. register hands out ids counting up from 1,
 * unregister and unregisterAll remove entries, and register, unregister, unregisterAll and each
 * change are logged through the context's logger with a numeric code. A listener can be a
 * Parser.Node or a JsValue, and each kind goes to a different script engine call.
 */
package com.valdanor.pinduoduo.lego.v8.context;

import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.v8.utils.DisplayUtil;
import com.valdanor.pinduoduo.m2.value.JsValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyboardCallbackRegistry {
    private Map<Integer, Object> listeners;
    private AtomicInteger idGenerator;
    private LegoContext context;

    public KeyboardCallbackRegistry(LegoContext legoContext) {
        this.listeners = new HashMap<>();
        this.idGenerator = new AtomicInteger(0);
        this.context = legoContext;
    }

    /**
     * Ids are never reused, so the same listener registered twice gets two ids and is called twice
     * per change.
     */
    public int register(Object listener) {
        int id = this.idGenerator.incrementAndGet();
        NullSafeOps.safeMapPut(this.listeners, id, listener);

        if (this.context != null) {
            this.context.getLogger().infoFormat("KeyboardModule", 160002, "");
        }

        return id;
    }

    public void unregister(int id) {
        // An unknown id is simply ignored by HashMap.remove.
        this.listeners.remove(id);

        if (this.context != null) {
            this.context.getLogger().infoFormat("KeyboardModule", 160003, "");
        }
    }

    public void unregisterAll() {
        this.listeners.clear();

        if (this.context != null) {
            this.context.getLogger().infoFormat("KeyboardModule", 160004, "");
        }
    }

    /**
     * Requires a non-null context, because it is used for the height conversion before any null
     * check below; the raw height passes through DisplayUtil.convertPx before it is sent.
     */
    public void notifyKeyboardChanged(int status, int height) {
        JSONObject event = new JSONObject();

        try {
            event.put("event", status);
            double h = DisplayUtil.convertPx(this.context, height, this.context.isAlive());
            event.put("height", h);

            if (this.context != null) {
                this.context.getLogger().infoFormat("KeyboardModule", 160001, "keyboard height:" + h);
            }
        } catch (JSONException e) {
            // If a put fails, the event is still sent, possibly without its height.
            e.printStackTrace();
        }

        // Iterate over a copy so a listener may unregister from inside its own callback.
        for (Map.Entry<Integer, Object> entry : new ArrayList<>(this.listeners.entrySet())) {
            // Null entries and calls made without a context are skipped.
            Object cb = entry.getValue();
            if (cb != null && this.context != null) {
                try {
                    // Listeners that are neither a Parser.Node nor a JsValue are skipped without
                    // any message.
                    if (cb instanceof Parser.Node) {
                        this.context.getScriptEngine().evaluateNodeWithJson((Parser.Node) cb, event);
                    } else if (cb instanceof JsValue) {
                        this.context.getScriptEngine().applyJsonToValue((JsValue) cb, event);
                    }
                } catch (Exception e) {
                    // A listener that throws only prints a stack trace, and the remaining
                    // listeners still run.
                    e.printStackTrace();
                }
            }
        }
    }
}
