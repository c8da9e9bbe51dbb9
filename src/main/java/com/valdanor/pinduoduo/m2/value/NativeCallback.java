/*
 * Native hook contract: interceptOp takes an expression context, an op code and a Lego context and
 * answers a boolean; invoke takes an int, a VM state and VM values and returns a VM value.
 */
package com.valdanor.pinduoduo.m2.value;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;

public interface NativeCallback {
    boolean interceptOp(ExpressionContext context, int op, LegoContext arg);
    VMTValue invoke(int arg, VMState vmState, VMTValue[] vmTValues);
}
