/*
 * Delivers event values to one fixed m2 JsValue by merging them into it through the context's
 * script engine. A long is wrapped directly, and a JSONObject is first converted by the bridge
 * ValueConverter. Nothing happens when the context has no script engine.
 */
package xmg.mobilebase.lego.ops;

import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

import org.json.JSONObject;

public class JSObjectCallback implements EventHandler {
    private com.valdanor.pinduoduo.m2.value.JsValue target;

    public JSObjectCallback(com.valdanor.pinduoduo.m2.value.JsValue object) {
        this.target = object;
    }

    @Override
    public void callWithLong(LegoContext context, long value) {
        callObject(context, new com.valdanor.pinduoduo.m2.value.JsValue(value));
    }

    @Override
    public void callWithJson(LegoContext context, JSONObject value) {
        com.valdanor.pinduoduo.m2.value.JsValue v8Value = com.valdanor.el.v8.bridge.ValueConverter.jsonToValue(value);
        callObject(context, v8Value);
    }

    /**
     * Only m2 JsValue instances are accepted; any other LegoValue fails the cast.
     */
    public void callObject(LegoContext context, LegoValue value) {
        if (context.getScriptEngine() != null) {
            context.getScriptEngine().combineValues(target, (com.valdanor.pinduoduo.m2.value.JsValue) value);
        }
    }
}
