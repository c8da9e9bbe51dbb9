/*
 * Serves as both the function-manager provider and the callback it hands out: getFunctionManager
 * returns this instance, interceptOp answers true for every op, and invoke returns null for every
 * call.
 */
package com.valdanor.pinduoduo.m2.value;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.dependency.FunctionManagerProvider;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;

public class DefaultNativeCallback implements FunctionManagerProvider, NativeCallback {
    @Override
    public NativeCallback getFunctionManager() {
        return this;
    }

    @Override
    public boolean interceptOp(ExpressionContext context, int op, LegoContext arg) {
        return true;
    }

    @Override
    public VMTValue invoke(int arg, VMState vmState, VMTValue[] vmTValues) {
        return null;
    }
}
