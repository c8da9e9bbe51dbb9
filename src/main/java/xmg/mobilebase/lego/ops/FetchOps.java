package xmg.mobilebase.lego.ops;

import com.valdanor.el.v8.bridge.ValueConverter;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.animation.FetchBridge;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.m2.value.JsValue;

import org.json.JSONObject;

import xmg.mobilebase.lego.c_m2.CallJSException;

/**
 * The fetch op of the new op path (m2 and cm2 alike): the request runs through FetchBridge.doFetch
 * and its result goes to the success or the failure callback; both registrations end with it.
 */
public class FetchOps {

    public static void fetch(final LegoContext context, JSONObject request, final EventHandler onSuccess, final EventHandler onFailure) {
        FetchBridge.doFetch(context, request, new FetchBridge.FetchCallback() {
            @Override
            public void onSuccess(JsValue value) {
                deliver(context, onSuccess, value, onFailure);
            }

            @Override
            public void onFailure(JsValue value) {
                deliver(context, onFailure, value, onSuccess);
            }
        }, context.getDataVersion(), context.nextPageSeqId(), context.isFetchCallbackWithExtra());
    }

    /**
     * An m2 callback takes the result value as it is; any other callback gets it as JSON.
     */
    private static void deliver(LegoContext context, EventHandler target, JsValue value, EventHandler other) {
        try {
            if (target instanceof JSObjectCallback) {
                ((JSObjectCallback) target).callObject(context, value);
            } else if (target != null) {
                Object json = ValueConverter.valueToJson(value,
                        context.getScriptEngine() != null ? context.getScriptEngine().state : null);
                target.callWithJson(context, json instanceof JSONObject ? (JSONObject) json : new JSONObject());
            }
        } catch (CallJSException e) {
            LegoLog.error("FetchOps", "fetch callback failed", e);
        } finally {
            if (target != null) {
                target.release(context);
            }
            if (other != null) {
                other.release(context);
            }
        }
    }
}
