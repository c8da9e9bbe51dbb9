package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class OpHandlers299 {

    private OpHandlers299() {
    }

    public static void handleOp299(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 299 not available");
    }

    public static void handleOp305(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 305 not available");
    }

    public static void handleOp320(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 320 not available");
    }
}
