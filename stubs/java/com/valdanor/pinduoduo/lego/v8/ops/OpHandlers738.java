package com.valdanor.pinduoduo.lego.v8.ops;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class OpHandlers738 {

    private OpHandlers738() {
    }

    public static void handleOp738(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 738 not available");
    }

    public static void handleOp739(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 739 not available");
    }

    public static void handleOp740(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 740 not available");
    }
}
