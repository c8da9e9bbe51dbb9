/*
 * Builds an object from the dispatcher's arguments. Each even-indexed argument is converted to a
 * property key, and a duplicate of the following argument is stored under it. The object is then
 * linked to the object prototype and pushed.
 */
package com.valdanor.pinduoduo.m2.a.ops;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.m2.value.BaseTValue;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

public class ObjectLiteral {
    public static void fillObject(ExpressionContext ctx) {
        int n = OpDispatcher.getArgCount(ctx);
        JsValue obj = JsValue.newObject(ctx);
        // arguments come as key/value pairs
        for (int i = 0; i < n; i += 2) {
            Object key = BaseTValue.toPropertyKey(OpDispatcher.getArg(i, ctx), ctx, false);
            obj.getTableMap().put(key, JsValue.duplicate(OpDispatcher.getArg(i + 1, ctx)));
        }
        obj.parent = ctx.extension.getObjectPrototype();
        OpDispatcher.pushValue(obj, ctx);
    }
}
