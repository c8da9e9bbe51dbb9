/*
 * Exposes view-bridge operations to the expression runtime: each function reads its first
 * argument, acts only when its payload is a LegoViewBridge, and pushes exactly one result onto the
 * context. Getters push undefined for a non-bridge argument. refresh, setSize and flush always
 * push undefined, whether or not they acted. getStyle and getData pass the bridge's value through
 * ValueConverter.jsonToValue before pushing it.
 */
package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.bridge.ValueConverter;
import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.view.bridge.LegoViewBridge;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

public class ViewBridgeFunctions {

    /** isEnabled(bridge) → bool, or undefined if the argument is not a bridge */
    public static void isEnabled(ExpressionContext ctx, LegoContext legoCtx) {
        JsValue bridge = OpDispatcher.getArg(0, ctx);
        if (bridge.payload instanceof LegoViewBridge) {
            OpDispatcher.pushBoolean(((LegoViewBridge) bridge.payload).isEnabled(), ctx);
        } else {
            OpDispatcher.pushUndefined(ctx);
        }
    }

    /** refresh(bridge) → undefined */
    public static void refresh(ExpressionContext ctx, LegoContext legoCtx) {
        JsValue bridge = OpDispatcher.getArg(0, ctx);
        if (bridge.payload instanceof LegoViewBridge) {
            ((LegoViewBridge) bridge.payload).refresh();
        }
        // Pushed on both paths, so the call yields undefined even when refresh ran.
        OpDispatcher.pushUndefined(ctx);
    }

    /** getTag(bridge) → string, or undefined if the argument is not a bridge */
    public static void getTag(ExpressionContext ctx, LegoContext legoCtx) {
        JsValue bridge = OpDispatcher.getArg(0, ctx);
        if (bridge.payload instanceof LegoViewBridge) {
            OpDispatcher.pushString(((LegoViewBridge) bridge.payload).getTag(), ctx);
        } else {
            OpDispatcher.pushUndefined(ctx);
        }
    }

    /** setSize(bridge, w, h) → undefined */
    public static void setSize(ExpressionContext ctx, LegoContext legoCtx) {
        JsValue bridge = OpDispatcher.getArg(0, ctx);
        if (bridge.payload instanceof LegoViewBridge) {
            LegoViewBridge vb = (LegoViewBridge) bridge.payload;
            // Width and height are both required; with fewer than three arguments the bridge is
            // left unchanged, but undefined is still pushed below.
            if (OpDispatcher.getArgCount(ctx) >= 3) {
                JsValue w = OpDispatcher.getArg(1, ctx);
                JsValue h = OpDispatcher.getArg(2, ctx);
                // Both sizes are converted with toInt and handed to the bridge as they are, with
                // no unit conversion, unlike setFrame in ViewFunctions.
                vb.setSize(w.toInt(), h.toInt());
            }
        }
        OpDispatcher.pushUndefined(ctx);
    }

    /** flush(bridge) → undefined */
    public static void flush(ExpressionContext ctx, LegoContext legoCtx) {
        JsValue bridge = OpDispatcher.getArg(0, ctx);
        if (bridge.payload instanceof LegoViewBridge) {
            ((LegoViewBridge) bridge.payload).flush();
        }
        // As with refresh, the result is undefined whether or not the argument was a bridge.
        OpDispatcher.pushUndefined(ctx);
    }

    /** getStyle(bridge) → converted value, or undefined if the argument is not a bridge */
    public static void getStyle(ExpressionContext ctx, LegoContext legoCtx) {
        JsValue bridge = OpDispatcher.getArg(0, ctx);
        if (bridge.payload instanceof LegoViewBridge) {
            // The style is converted to a runtime value before pushing, so scripts receive a
            // converted value rather than the bridge's own object.
            OpDispatcher.pushValue(ValueConverter.jsonToValue(((LegoViewBridge) bridge.payload).getStyle()), ctx);
        } else {
            OpDispatcher.pushUndefined(ctx);
        }
    }

    /** getData(bridge) → converted value, or undefined if the argument is not a bridge */
    public static void getData(ExpressionContext ctx, LegoContext legoCtx) {
        JsValue bridge = OpDispatcher.getArg(0, ctx);
        if (bridge.payload instanceof LegoViewBridge) {
            OpDispatcher.pushValue(ValueConverter.jsonToValue(((LegoViewBridge) bridge.payload).getData()), ctx);
        } else {
            OpDispatcher.pushUndefined(ctx);
        }
    }

}
