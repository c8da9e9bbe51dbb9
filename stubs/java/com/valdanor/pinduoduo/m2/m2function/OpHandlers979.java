package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class OpHandlers979 {

    private OpHandlers979() {
    }

    public static void handleOp979(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 979 not available");
    }

    public static void handleOp980(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 980 not available");
    }

    public static void handleOp981(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 981 not available");
    }

    public static void handleOp982(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 982 not available");
    }

    public static void handleOp983(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 983 not available");
    }

    public static void handleOp984(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 984 not available");
    }

    public static void handleOp985(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 985 not available");
    }

    public static void handleOp986(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 986 not available");
    }

    public static void handleOp987(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 987 not available");
    }

    public static void handleOp988(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 988 not available");
    }
}
