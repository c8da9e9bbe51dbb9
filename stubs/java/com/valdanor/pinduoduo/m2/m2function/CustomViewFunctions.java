package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class CustomViewFunctions {

    private CustomViewFunctions() {
    }

    public static void handleOp968(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 968 not available");
    }

    public static void handleOp969(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 969 not available");
    }

    public static void handleOp970(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 970 not available");
    }

    public static void handleOp971(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 971 not available");
    }
}
