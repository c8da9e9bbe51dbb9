package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class OpHandlers321 {

    private OpHandlers321() {
    }

    public static void handleOp321(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 321 not available");
    }

    public static void handleOp322(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 322 not available");
    }

    public static void handleOp500(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 500 not available");
    }

    public static void handleOp502(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 502 not available");
    }

    public static void handleOp503(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 503 not available");
    }

    public static void handleOp991(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 991 not available");
    }
}
