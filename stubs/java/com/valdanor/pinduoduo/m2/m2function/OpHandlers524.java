package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class OpHandlers524 {

    private OpHandlers524() {
    }

    public static void handleOp524(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 524 not available");
    }

    public static void handleOp525(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 525 not available");
    }

    public static void handleOp526(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 526 not available");
    }

    public static void handleOp533(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 533 not available");
    }

    public static void handleOp534(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 534 not available");
    }

    public static void handleOp535(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 535 not available");
    }

    public static void handleOp536(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 536 not available");
    }

    public static void handleOp537(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 537 not available");
    }

    public static void handleOp538(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 538 not available");
    }

    public static void handleOp539(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 539 not available");
    }

    public static void handleOp540(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 540 not available");
    }

    public static void handleOp541(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 541 not available");
    }
}
