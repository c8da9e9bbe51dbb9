package com.valdanor.pinduoduo.lego.v8.view.ops;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class ViewOps {

    private ViewOps() {
    }

    public static void handleOp504(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 504 not available");
    }

    public static void handleOp505(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 505 not available");
    }

    public static void handleOp705(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 705 not available");
    }
}
