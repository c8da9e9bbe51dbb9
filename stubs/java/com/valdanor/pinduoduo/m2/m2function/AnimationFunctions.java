package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class AnimationFunctions {

    private AnimationFunctions() {
    }

    public static void handleOp697(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 697 not available");
    }

    public static void handleOp698(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 698 not available");
    }

    public static void handleOp699(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 699 not available");
    }

    public static void handleOp700(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 700 not available");
    }

    public static void handleOp701(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 701 not available");
    }

    public static void handleOp702(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 702 not available");
    }
}
