package xmg.mobilebase.lego.ops;

import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.m2.value.LuaValue;

import org.json.JSONObject;

public class JSObjectCallback implements EventHandler {
    private LuaValue target;

    public JSObjectCallback(LuaValue object) {
        this.target = object;
    }

    @Override
    public void callWithLong(LegoContext context, long value) {
        callObject(context, new LuaValue(value));
    }

    @Override
    public void callWithJson(LegoContext context, JSONObject value) {
        LuaValue v8Value = com.valdanor.el.v8.bridge.JsonValueConverter.jsonToValue(value);
        callObject(context, v8Value);
    }

    /**
     * Only LuaValue instances are accepted; any other JsValue fails the cast.
     */
    public void callObject(LegoContext context, JsValue value) {
        // Without a script engine the value is dropped.
        if (context.getScriptEngine() != null) {
            context.getScriptEngine().combineValues(target, (LuaValue) value);
        }
    }
}
