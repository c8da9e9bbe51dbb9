/*
 * Implements the script-facing request, subscribe and unsubscribe operations. Each reads
 * positional arguments from the expression context, converts them to JSON, forwards them to the
 * context's ElementCreator and returns undefined to the script. request first passes its params
 * through resolveParams, which rewrites type-8 values into prefix-plus-index strings. subscribe
 * and unsubscribe convert their data directly and register the callback as pending before the
 * native call. invokeCallback is the return path: it posts a callback and its data to the main
 * thread, where the script engine's combineValues runs them and errors are logged.
 */
package com.valdanor.pinduoduo.lego.v8.animation;

import com.valdanor.el.v8.bridge.ValueConverter;
import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.LegoHandler;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.m2.value.BaseTValue;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

import java.util.Map;

import org.json.JSONObject;

/**
 * 桥接层：向 ElementCreator 发起请求、订阅与退订，并在主线程回调。
 */
public class PinBridgeOps {

    /**
     * Shared fallback used whenever converted params or data is not a JSONObject, and when request
     * gets two or fewer arguments.
     */
    private static final JSONObject EMPTY_JSON = new JSONObject();

    /**
     * request(name, method, params, successCallback, errorCallback)
     */
    public static void request(
                               ExpressionContext ctx,
                               final LegoContext legoContext
    ) {
        JsValue name   = OpDispatcher.getArg(0, ctx);
        JsValue method = OpDispatcher.getArg(1, ctx);
        String nameStr   = name.getStringValue();
        String methodStr = method.getStringValue();

        // Trailing arguments are optional. With 3 arguments, params is read and both callbacks are
        // null; with 5, everything is read.
        int argCount = OpDispatcher.getArgCount(ctx);
        JSONObject params = argCount > 2
                ? toJsonObject(OpDispatcher.getArg(2, ctx), legoContext, ctx)
                : EMPTY_JSON;

        JsValue success = argCount > 3 ? JsValue.duplicate(OpDispatcher.getArg(3, ctx)) : null;
        JsValue error   = argCount > 4 ? JsValue.duplicate(OpDispatcher.getArg(4, ctx)) : null;

        // success and error may be null here and are passed to callNative as they are.
        legoContext.getElementCreator().callNative(nameStr, methodStr, params, success, error);
        OpDispatcher.pushUndefined(ctx);
    }

    /**
     * subscribe(name, method, data, interval, callback)
     */
    public static void subscribe(
                                 ExpressionContext ctx,
                                 final LegoContext legoContext
    ) {
        JsValue name     = OpDispatcher.getArg(0, ctx);
        JsValue method   = OpDispatcher.getArg(1, ctx);
        String nameStr     = name.getStringValue();
        String methodStr   = method.getStringValue();

        // data is converted directly, without resolveParams, so type-8 values are not rewritten
        // here as they are in request. All five arguments are read without checking the count.
        Object dataObj = ValueConverter.valueToJson(OpDispatcher.getArg(2, ctx), null);
        JSONObject data = dataObj instanceof JSONObject ? (JSONObject) dataObj : EMPTY_JSON;

        // The interval is read as a long from argument 3 and passed on unchanged.
        long interval = OpDispatcher.getArg(3, ctx).toLong();
        JsValue callback = JsValue.duplicate(OpDispatcher.getArg(4, ctx));

        // The callback is registered as pending before the native call is issued.
        legoContext.getElementCreator().addPendingCallback(callback);
        legoContext.getElementCreator().callNativeWithId(nameStr, methodStr, data, interval, callback);
        OpDispatcher.pushUndefined(ctx);
    }

    /**
     * unsubscribe(name, method, data, interval, callback)
     */
    public static void unsubscribe(
                                   ExpressionContext ctx,
                                   final LegoContext legoContext
    ) {
        JsValue name     = OpDispatcher.getArg(0, ctx);
        JsValue method   = OpDispatcher.getArg(1, ctx);
        String nameStr     = name.getStringValue();
        String methodStr   = method.getStringValue();

        Object dataObj = ValueConverter.valueToJson(OpDispatcher.getArg(2, ctx), null);
        JSONObject data = dataObj instanceof JSONObject ? (JSONObject) dataObj : EMPTY_JSON;

        long interval = OpDispatcher.getArg(3, ctx).toLong();
        JsValue callback = JsValue.duplicate(OpDispatcher.getArg(4, ctx));

        legoContext.getElementCreator().addPendingCallback(callback);
        // Argument handling is the same as in subscribe, but the call goes through callNativeAsync
        // instead of callNativeWithId.
        legoContext.getElementCreator().callNativeAsync(nameStr, methodStr, data, interval, callback);
        OpDispatcher.pushUndefined(ctx);
    }

    /** 在主线程调用回调 */
    public static void invokeCallback(final LegoContext legoContext,
                                      final JsValue callback,
                                      final JsValue data) {
        // A null context or callback drops the call without posting anything.
        if (legoContext == null) return;
        if (callback == null) return;
        postToMain(legoContext, callback, data);
    }

    /** JsValue → JSONObject */
    private static JSONObject toJsonObject(JsValue lv,
                                           LegoContext legoContext,
                                           ExpressionContext ctx) {
        // Type-8 values are rewritten first, then the result is converted. Any result that is not
        // a JSONObject becomes EMPTY_JSON.
        Object json = ValueConverter.valueToJson(resolveParams(legoContext, lv, ctx), null);
        return json instanceof JSONObject ? (JSONObject) json : EMPTY_JSON;
    }

    private static void postToMain(final LegoContext origin,
                                   final JsValue callback,
                                   final JsValue data) {
        LegoHandler.runOnMain(new Runnable() {
            @Override
            public void run() {
                try {
                    if (origin == null) return;
                    if (callback == null) return;
                    // The posted task rechecks its inputs and also skips the call when the context
                    // has no script engine.
                    if (origin.getScriptEngine() == null) return;
                    origin.getScriptEngine().combineValues(callback, data);
                } catch (Exception e) {
                    origin.getLogger().error("LegoV8.PinB", "PinBridgeHandler_invokeCallback invokeOnMain error", e);
                }
            }
        });
    }

    /**
     * 遍历 JsValue 树（类型 5 为数组，6 为对象），将类型 8 的节点替换为
     * keyPrefix + 元素索引 组成的字符串。
     */
    private static JsValue resolveParams(LegoContext legoContext,
                                          JsValue value,
                                          ExpressionContext el) {
        // Only arrays (5) and objects (6) are rebuilt. Anything else, including a top-level type-8
        // value, is returned unchanged.
        if (value.type != 6 && value.type != 5) {
            return value;
        }
        // A new value is built, so the caller's array or object is not modified.
        JsValue lv = new JsValue();
        lv.type = value.type;
        final String keyPrefix = legoContext.getElementCreator().getFunctionPrefix();

        if (value.type == 5) {
            lv.allocArray(value.arraySize);
            // Example: with prefix "p", the array [x, {k: y}] becomes ["p0", {k: "p1"}] when
            // getElementIndex returns 0 for x and 1 for y. Other elements are appended as the same
            // instances.
            for (int i = 0; i < value.arraySize; ++i) {
                JsValue child = (JsValue) value.arrayPart[i];
                if (child.type == 8) {
                    // 注册节点 → 返回 "keyPrefix+idx" 字符串
                    int localIdx = legoContext.getElementIndex(child);
                    lv.appendFast(new JsValue(keyPrefix + localIdx));
                } else if (child.type == 6 || child.type == 5) {
                    lv.appendFast(resolveParams(legoContext, child, el));
                } else {
                    lv.appendFast(child);
                }
            }
        } else {
            Map<JsValue, JsValue> tmap = value.stringKeyedMap();
            // Keys follow the same three-way rule as values. toPropertyKey then turns the rebuilt
            // key into the property key that putChecked stores.
            for (JsValue lvKey : tmap.keySet()) {
                JsValue lkey;
                if (lvKey.type == 8) {
                    int localIdx = legoContext.getElementIndex(lvKey);
                    lkey = new JsValue(keyPrefix + localIdx);
                } else if (lvKey.type == 6 || lvKey.type == 5) {
                    lkey = resolveParams(legoContext, lvKey, el);
                } else {
                    lkey = lvKey;
                }

                // The value is looked up with the original key, before rewriting, because tmap is
                // keyed by it.
                JsValue entryValue = (JsValue) NullSafeOps.safeMapGet(tmap, lvKey);
                JsValue lvVal;
                if (entryValue.type == 8) {
                    int localIdx = legoContext.getElementIndex(entryValue);
                    lvVal = new JsValue(keyPrefix + localIdx);
                } else if (entryValue.type == 6 || entryValue.type == 5) {
                    lvVal = resolveParams(legoContext, entryValue, el);
                } else {
                    lvVal = entryValue;
                }
                lv.putChecked(BaseTValue.toPropertyKey(lkey, el, false), lvVal, el);
            }
        }
        return lv;
    }
}
