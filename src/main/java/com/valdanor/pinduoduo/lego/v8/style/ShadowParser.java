/*
 * Builds ShadowItem arrays from three encodings of the same data: an expression parse tree, a
 * script array value and a native VM array. In each encoding the outer array lists shadows, and
 * every inner array carries six slots in order: the inset flag, x offset, y offset, blur, spread
 * and color. The four lengths pass through RpDpParser.toPixelFloat with the current context, and
 * the color is narrowed to int. Results keep input order with one item per outer entry; a null VM
 * outer array gives an empty result.
 */
package com.valdanor.pinduoduo.lego.v8.style;

import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.view.ShadowItem;
import com.valdanor.pinduoduo.m2.value.JsValue;

import java.util.List;

import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;

public class ShadowParser {
    /**
     * Wraps the native handle as a VMTValue, parses it through parseVMShadows, and only then
     * recycles the wrapper, so parsing finishes before the value is released.
     */
    public static ShadowItem[] parseVMShadowsByHandle(VMState state, long handle) {
        VMTValue value = VMTValue.fromArrayHandle(state, handle);
        ShadowItem[] shadows = parseVMShadows(state, value, state.getContext().isAlive());
        value.recycle(state);
        return shadows;
    }

    public static ShadowItem[] parseShadows(Parser.Node node, LegoContext legoContext) {
        int nextIndex = 0;
        // The result is sized from the child count up front, and each loop pass fills the slot at
        // the same index.
        ShadowItem[] shadows = new ShadowItem[NullSafeOps.safeListSize(node.children)];
        while (true) {
            int index = nextIndex;
            if (index < NullSafeOps.safeListSize(node.children)) {
                // The children of each child hold the six shadow slots; slot 0 is read as a
                // boolean and slots 1 to 4 as numbers.
                List<Parser.Node> parts = NullSafeOps.safeListGet(node.children, index).children;
                ShadowItem shadow = new ShadowItem();
                shadow.inset = NullSafeOps.safeListGet(parts, 0).toBool();
                shadow.offsetX = RpDpParser.toPixelFloat(NullSafeOps.safeListGet(parts, 1).toNumber(), legoContext);
                shadow.offsetY = RpDpParser.toPixelFloat(NullSafeOps.safeListGet(parts, 2).toNumber(), legoContext);
                shadow.blur = RpDpParser.toPixelFloat(NullSafeOps.safeListGet(parts, 3).toNumber(), legoContext);
                shadow.spread = RpDpParser.toPixelFloat(NullSafeOps.safeListGet(parts, 4).toNumber(), legoContext);
                // The color's double numberValue is narrowed to int by a Java cast.
                shadow.color = (int) NullSafeOps.safeListGet(parts, 5).numberValue;
                shadows[index] = shadow;
                nextIndex = index + 1;
            } else {
                return shadows;
            }
        }
    }

    public static ShadowItem[] parseScriptShadows(JsValue shadowsValue, LegoContext context) {
        // Each entry in arrayPart is cast to JsValue, so every shadow entry needs at least six
        // items of that type.
        ShadowItem[] shadows = new ShadowItem[shadowsValue.arraySize];
        for (int i = 0; i < shadowsValue.arraySize; i++) {
            JsValue shadowVal = (JsValue) shadowsValue.arrayPart[i];
            ShadowItem shadow = new ShadowItem();
            shadow.inset = ((JsValue) shadowVal.arrayPart[0]).toBoolean();
            shadow.offsetX = RpDpParser.toPixelFloat(((JsValue) shadowVal.arrayPart[1]).toDouble(), context);
            shadow.offsetY = RpDpParser.toPixelFloat(((JsValue) shadowVal.arrayPart[2]).toDouble(), context);
            shadow.blur = RpDpParser.toPixelFloat(((JsValue) shadowVal.arrayPart[3]).toDouble(), context);
            shadow.spread = RpDpParser.toPixelFloat(((JsValue) shadowVal.arrayPart[4]).toDouble(), context);
            // longValue is truncated to its low 32 bits: 4278190080L becomes -16777216.
            shadow.color = (int) ((JsValue) shadowVal.arrayPart[5]).longValue;
            shadows[i] = shadow;
        }
        return shadows;
    }

    public static ShadowItem[] parseVMShadows(VMState state, VMTValue value, boolean autoScale) {
        VMTValue[] values = value.getArray(state);
        if (values == null) {
            // A value that is not an array gives an empty result rather than null.
            return new ShadowItem[0];
        }
        ShadowItem[] shadows = new ShadowItem[values.length];
        int nextIndex = 0;
        while (true) {
            int index = nextIndex;
            if (index < values.length) {
                VMTValue item = values[index];
                ShadowItem shadow = new ShadowItem();
                VMTValue[] params = item.getArray(state);
                // An entry without an inner array is still stored as a freshly constructed
                // ShadowItem, so the result length always equals the input length.
                if (params != null) {
                    shadow.inset = params[0].asBoolean();
                    shadow.offsetX = RpDpParser.toPixelFloat(params[1].asDouble(), state.getContext());
                    shadow.offsetY = RpDpParser.toPixelFloat(params[2].asDouble(), state.getContext());
                    shadow.blur = RpDpParser.toPixelFloat(params[3].asDouble(), state.getContext());
                    shadow.spread = RpDpParser.toPixelFloat(params[4].asDouble(), state.getContext());
                    shadow.color = (int) params[5].asLong();
                }
                shadows[index] = shadow;
                nextIndex = index + 1;
            } else {
                return shadows;
            }
        }
    }
}
