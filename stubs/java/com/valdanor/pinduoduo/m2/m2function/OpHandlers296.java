package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class OpHandlers296 {

    private OpHandlers296() {
    }

    public static void handleOp296(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 296 not available");
    }

    public static void handleOp1007(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1007 not available");
    }

    public static void handleOp1056(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1056 not available");
    }

    public static void handleOp1057(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1057 not available");
    }
}
