package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class OpHandlers200 {

    private OpHandlers200() {
    }

    public static void handleOp200(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 200 not available");
    }

    public static void handleOp207(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 207 not available");
    }

    public static void handleOp209(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 209 not available");
    }

    public static void handleOp510(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 510 not available");
    }

    public static void handleOp511(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 511 not available");
    }

    public static void handleOp512(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 512 not available");
    }

    public static void handleOp513(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 513 not available");
    }

    public static void handleOp514(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 514 not available");
    }

    public static void handleOp515(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 515 not available");
    }

    public static void handleOp516(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 516 not available");
    }

    public static void handleOp517(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 517 not available");
    }

    public static void handleOp518(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 518 not available");
    }

    public static void handleOp520(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 520 not available");
    }
}
