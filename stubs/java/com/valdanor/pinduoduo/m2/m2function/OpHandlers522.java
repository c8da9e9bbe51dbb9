package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class OpHandlers522 {

    private OpHandlers522() {
    }

    public static void handleOp522(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 522 not available");
    }

    public static void handleOp523(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 523 not available");
    }

    public static void handleOp755(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 755 not available");
    }

    public static void handleOp1054(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1054 not available");
    }

    public static void handleOp1070(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1070 not available");
    }
}
