/*
 * Creates one StyleState per call from a template node, a script value, a VM value, a native VM
 * array or raw encoded attribute data. Each method builds a fresh StyleState on the relevant
 * LegoContext and then lets the matching applier or decoder fill it.
 */
package com.valdanor.pinduoduo.lego.v8.style;

import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.m2.value.JsValue;

import xmg.mobilebase.lego.c_m2.VMArray;
import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;
import xmg.mobilebase.lego.utils.AttributeModelDecoder;

public class StyleFactory {
    public static StyleState fromNode(Parser.Node node, LegoContext context) {
        StyleState state = new StyleState(context);

        state.applyNode(node, context);

        return state;

    }

    public static StyleState fromSheetNode(JsValue node, LegoContext context) {
        StyleState state = new StyleState(context);

        state.applyScriptValue(node, context);

        return state;
    }

    public static StyleState fromValue(VMState state, VMTValue value, boolean liveContext) {
        StyleState styleState = new StyleState(state.getContext());

        styleState.applyVMValue(state, value, state.getContext());

        return styleState;
    }

    public static StyleState fromArray(VMState state, long arrayPtr) {
        StyleState styleState = new StyleState(state.getContext());
        // The array pointer is paired with the VM's own native pointer in a VMArray so
        // PropertyApplier2 can read the operations.
        PropertyApplier2.applyOperations(state, styleState, new VMArray(state.getNativePtr(), arrayPtr), state.getContext());
        return styleState;

    }

    public static StyleState fromRawArray(VMState state, int arraySize, int size, long[] data) {
        StyleState styleState = new StyleState(state.getContext());

        // arraySize, size and data pass unchanged to AttributeModelDecoder, which writes into
        // styleState.
        AttributeModelDecoder.decodeAttributes(state, styleState, arraySize, size, data, state.getContext());

        return styleState;
    }
}
