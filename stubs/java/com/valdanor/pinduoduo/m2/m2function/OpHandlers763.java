package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class OpHandlers763 {

    private OpHandlers763() {
    }

    public static void handleOp763(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 763 not available");
    }

    public static void handleOp1009(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 1009 not available");
    }
}
