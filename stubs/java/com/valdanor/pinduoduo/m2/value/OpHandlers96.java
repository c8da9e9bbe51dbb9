package com.valdanor.pinduoduo.m2.value;

import com.valdanor.el.v8.core.ExpressionContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class OpHandlers96 {

    private OpHandlers96() {
    }

    public static void handleOp96(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 96 not available");
    }

    public static void handleOp99(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 99 not available");
    }

    public static void handleOp771(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 771 not available");
    }

    public static void handleOp929(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 929 not available");
    }
}
