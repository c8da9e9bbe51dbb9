package com.valdanor.pinduoduo.m2.value.ops;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class OpHandlers14 {

    private OpHandlers14() {
    }

    public static void handleOp14(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 14 not available");
    }

    public static void handleOp768(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 768 not available");
    }
}
