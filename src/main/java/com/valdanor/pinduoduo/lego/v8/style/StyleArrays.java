/*
 * Builds StyleState arrays from three sources: parsed template nodes, a script sheet array and VM
 * values. Each path calls the matching StyleFactory method once per element and keeps the source
 * order, so output index i matches input index i.
 */
package com.valdanor.pinduoduo.lego.v8.style;

import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.m2.value.JsValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;

public class StyleArrays {

    /**
     * 根据node数组创建Style数组
     */
    public static StyleState[] fromNodes(Parser.Node node, LegoContext context) {
        // The list is presized to the child count, so toArray copies without regrowth.
        List<StyleState> result = new ArrayList<>(NullSafeOps.size(node.children));

        for (Iterator<Parser.Node> iterator = NullSafeOps.listIterator(node.children); iterator.hasNext(); ) {
            Parser.Node childNode = iterator.next();
            StyleState style = StyleFactory.fromNode(childNode, context);
            result.add(style);
        }

        return result.toArray(new StyleState[0]);
    }

    public static StyleState[] fromSheet(JsValue sheet, LegoContext context) {
        List<StyleState> result = new ArrayList<>(sheet.arraySize);

        for (int i = 0; i < sheet.arraySize; i++) {
            // Each array entry is cast to JsValue, so a non-JsValue entry throws
            // ClassCastException.
            JsValue node = (JsValue) sheet.arrayPart[i];
            StyleState style = StyleFactory.fromSheetNode(node, context);
            result.add(style);
        }

        return result.toArray(new StyleState[0]);
    }

    public static StyleState[] fromValues(VMState state, VMTValue tValue, boolean liveContext) {
        VMTValue[] array = tValue.getArray(state);

        // A null array from getArray yields an empty array rather than null, so callers can
        // iterate the result without a check.
        if (array == null) return new StyleState[0];

        StyleState[] styles = new StyleState[array.length];

        for (int i = 0; i < array.length; i++) {
            StyleState style = StyleFactory.fromValue(state, array[i], liveContext);

            styles[i] = style;
        }

        return styles;
    }

    /**
     * fromState wraps the native array handle in a VMTValue, reads the styles with the liveness
     * taken from the VM state's context, then recycles that wrapper before returning.
     */
    public static StyleState[] fromState(VMState state, long arrayPtr) {
        VMTValue value = VMTValue.fromArrayHandle(state, arrayPtr);
        StyleState[] styles = fromValues(state, value, state.getContext().isAlive());
        value.recycle(state);
        return styles;
    }

}
