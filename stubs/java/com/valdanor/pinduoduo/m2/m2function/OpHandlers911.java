package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class OpHandlers911 {

    private OpHandlers911() {
    }

    public static void handleOp911(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 911 not available");
    }

    public static void handleOp912(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 912 not available");
    }

    public static void handleOp1043(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 1043 not available");
    }

    public static void handleOp1044(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 1044 not available");
    }

    public static void handleOp1053(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 1053 not available");
    }
}
