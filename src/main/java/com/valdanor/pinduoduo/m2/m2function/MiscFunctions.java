/*
 * Native helpers for the expression engine: each reads its arguments through OpDispatcher and
 * pushes one result back onto the context. Two of them set a "Propagation" flag on the JSON
 * payload held under an object's "PropagationContainer" entry. Three pass a numeric argument
 * through DisplayUtil or ViewUtils scaling, depending on context.isEnabled(). The last marks the
 * LegoContext destroyed.
 */
package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.utils.DisplayUtil;
import com.valdanor.pinduoduo.lego.v8.animation.ViewUtils;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

import org.json.JSONObject;

public class MiscFunctions {
    public static void enablePropagation(final ExpressionContext context) {
        final JsValue lazyList = OpDispatcher.getArg(0, context);
        try {
            // If the entry is missing or its payload is not a JSONObject, the cast or put throws
            // and the exception is swallowed; either way the same argument is pushed back
            // unchanged.
            final JsValue lazyInfo = (JsValue) NullSafeOps.safeMapGet(lazyList.getTableMap(), "PropagationContainer");
            ((JSONObject) lazyInfo.payload).put("Propagation", true);
        } catch (Exception ignore) {
            // ignored
        }
        OpDispatcher.pushValue(lazyList, context);
    }

    public static void disablePropagation(final ExpressionContext context) {
        final JsValue lazyList = OpDispatcher.getArg(0, context);
        try {
            final JsValue lazyInfo = (JsValue) NullSafeOps.safeMapGet(lazyList.getTableMap(), "PropagationContainer");
            ((JSONObject) lazyInfo.payload).put("Propagation", false);
        } catch (Exception ignore) {
            // ignored
        }
        OpDispatcher.pushValue(lazyList, context);
    }

    public static void toUpperCase(final ExpressionContext context, final LegoContext legoContext) {
        final JsValue isEnabled = OpDispatcher.getArg(0, context);
        // Despite the name no string is involved: when the context flag is set the number is
        // scaled with DisplayUtil.toPxFromDesign, otherwise it passes through, e.g. 16 stays 16.
        final double target = context.isEnabled()
                ? DisplayUtil.toPxFromDesign(legoContext, isEnabled.toDouble())
                : isEnabled.toDouble();
        OpDispatcher.pushDouble(target, context);
    }

    public static void toLowerCase(final ExpressionContext context, final LegoContext legoContext) {
        final JsValue isEnabled = OpDispatcher.getArg(0, context);
        // Same pattern as the previous method, but scaling with toDesignFromPx.
        final double target = context.isEnabled()
                ? DisplayUtil.toDesignFromPx(legoContext, isEnabled.toDouble())
                : isEnabled.toDouble();
        OpDispatcher.pushDouble(target, context);
    }

    public static void normalize(final ExpressionContext context, final LegoContext legoContext) {
        // Without an argument the result is undefined rather than a converted number.
        if (OpDispatcher.getArgCount(context) == 0) {
            OpDispatcher.pushUndefined(context);
            return;
        }
        final JsValue isEnabled = OpDispatcher.getArg(0, context);
        final double target = ViewUtils.toPixels(legoContext, context.isEnabled(), isEnabled.toDouble());
        OpDispatcher.pushDouble(target, context);
    }

    public static void reset(final ExpressionContext context, final LegoContext legoContext) {
        // No argument is read; the only effect is on legoContext, and undefined is pushed as the
        // result.
        legoContext.markDestroyed();
        OpDispatcher.pushUndefined(context);
    }
}
