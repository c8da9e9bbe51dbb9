package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class StyleApplier {

    private StyleApplier() {
    }

    public static void handleOp975(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 975 not available");
    }

    public static void handleOp976(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 976 not available");
    }

    public static void handleOp1067(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1067 not available");
    }

    public static void handleOp1068(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1068 not available");
    }

    public static void handleOp1069(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1069 not available");
    }
}
