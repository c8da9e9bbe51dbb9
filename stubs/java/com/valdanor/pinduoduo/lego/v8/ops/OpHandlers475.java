package com.valdanor.pinduoduo.lego.v8.ops;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class OpHandlers475 {

    private OpHandlers475() {
    }

    public static void handleOp475(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 475 not available");
    }

    public static void handleOp703(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 703 not available");
    }

    public static void handleOp704(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 704 not available");
    }

    public static void handleOp706(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 706 not available");
    }

    public static void handleOp707(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 707 not available");
    }

    public static void handleOp758(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 758 not available");
    }
}
