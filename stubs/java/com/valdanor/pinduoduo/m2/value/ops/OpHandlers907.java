package com.valdanor.pinduoduo.m2.value.ops;

import com.valdanor.el.v8.core.ExpressionContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class OpHandlers907 {

    private OpHandlers907() {
    }

    public static void handleOp907(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 907 not available");
    }

    public static void handleOp908(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 908 not available");
    }

    public static void handleOp1025(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 1025 not available");
    }

    public static void handleOp1026(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 1026 not available");
    }

    public static void handleOp1027(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 1027 not available");
    }

    public static void handleOp1028(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 1028 not available");
    }

    public static void handleOp1029(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 1029 not available");
    }

    public static void handleOp1030(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 1030 not available");
    }
}
