package com.valdanor.pinduoduo.lego.v8.ops;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class OpHandlers130 {

    private OpHandlers130() {
    }

    public static void handleOp130(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 130 not available");
    }

    public static void handleOp654(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 654 not available");
    }

    public static void handleOp1102(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1102 not available");
    }
}
