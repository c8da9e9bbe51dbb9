package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class OpHandlers167 {

    private OpHandlers167() {
    }

    public static void handleOp167(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 167 not available");
    }

    public static void handleOp168(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 168 not available");
    }

    public static void handleOp169(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 169 not available");
    }

    public static void handleOp170(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 170 not available");
    }
}
