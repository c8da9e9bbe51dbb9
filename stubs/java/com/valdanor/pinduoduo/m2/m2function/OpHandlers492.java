package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class OpHandlers492 {

    private OpHandlers492() {
    }

    public static void handleOp492(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 492 not available");
    }

    public static void handleOp493(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 493 not available");
    }

    public static void handleOp494(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 494 not available");
    }

    public static void handleOp495(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 495 not available");
    }

    public static void handleOp496(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 496 not available");
    }

    public static void handleOp497(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 497 not available");
    }

    public static void handleOp498(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 498 not available");
    }
}
