package com.valdanor.pinduoduo.lego.v8.ops;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class OpHandlers491 {

    private OpHandlers491() {
    }

    public static void handleOp491(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 491 not available");
    }

    public static void handleOp499(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 499 not available");
    }

    public static void handleOp967(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 967 not available");
    }

    public static void handleOp989(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 989 not available");
    }

    public static void handleOp993(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 993 not available");
    }

    public static void handleOp1065(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1065 not available");
    }

    public static void handleOp1071(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1071 not available");
    }
}
