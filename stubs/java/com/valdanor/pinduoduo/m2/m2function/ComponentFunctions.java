package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class ComponentFunctions {

    private ComponentFunctions() {
    }

    public static void handleOp960(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 960 not available");
    }

    public static void handleOp961(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 961 not available");
    }

    public static void handleOp962(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 962 not available");
    }

    public static void handleOp963(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 963 not available");
    }

    public static void handleOp964(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 964 not available");
    }
}
