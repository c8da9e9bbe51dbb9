/*
 * Two handlers that push argument 0 back, either as a string through its toString or as a boolean
 * cast from its payload.
 */
package com.valdanor.pinduoduo.m2.a.ops;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

public class ValueFunctions {

    public static void echoString(ExpressionContext context) {
        OpDispatcher.pushString(OpDispatcher.getArg(0, context).toString(), context);
    }

    public static void echoBoolean(ExpressionContext context) {
        // The payload must be a Boolean, otherwise the cast fails.
        OpDispatcher.pushBoolean((Boolean) OpDispatcher.getArg(0, context).payload, context);
    }
}
