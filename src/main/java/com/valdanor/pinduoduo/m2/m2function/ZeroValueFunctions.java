/*
 * Two fixed-result helpers for the expression runtime: one pushes a new three-element array of
 * long zeros, the other pushes undefined; neither reads any argument.
 */
package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

public class ZeroValueFunctions {

    /** Pushes an array of three zeros. */
    public static void pushZeroTriple(ExpressionContext ctx) {
        // Presized to 3 to match the three appends below.
        JsValue pair = JsValue.newPresizedArrayWithPrototype(3, ctx);
        pair.appendFast(new JsValue(0L));
        pair.appendFast(new JsValue(0L));
        pair.appendFast(new JsValue(0L));
        OpDispatcher.pushValue(pair, ctx);
    }

    /** Pushes undefined. */
    public static void pushUndefinedResult(ExpressionContext ctx) {
        OpDispatcher.pushUndefined(ctx);
    }

}
