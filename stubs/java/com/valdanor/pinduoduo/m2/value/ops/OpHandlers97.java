package com.valdanor.pinduoduo.m2.value.ops;

import com.valdanor.el.v8.core.ExpressionContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class OpHandlers97 {

    private OpHandlers97() {
    }

    public static void handleOp97(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 97 not available");
    }

    public static void handleOp100(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 100 not available");
    }

    public static void handleOp158(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 158 not available");
    }

    public static void handleOp599(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 599 not available");
    }

    public static void handleOp628(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 628 not available");
    }
}
