package com.valdanor.pinduoduo.m2.value.ops;

import com.valdanor.el.v8.core.ExpressionContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class OpHandlers161 {

    private OpHandlers161() {
    }

    public static void handleOp161(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 161 not available");
    }

    public static void handleOp162(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 162 not available");
    }

    public static void handleOp163(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 163 not available");
    }

    public static void handleOp166(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 166 not available");
    }
}
