package com.valdanor.pinduoduo.m2.value.ops;

import com.valdanor.el.v8.core.ExpressionContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class OpHandlers89 {

    private OpHandlers89() {
    }

    public static void handleOp89(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 89 not available");
    }

    public static void handleOp189(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 189 not available");
    }

    public static void handleOp398(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 398 not available");
    }

    public static void handleOp399(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 399 not available");
    }

    public static void handleOp400(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 400 not available");
    }

    public static void handleOp401(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 401 not available");
    }

    public static void handleOp402(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 402 not available");
    }

    public static void handleOp403(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 403 not available");
    }

    public static void handleOp404(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 404 not available");
    }

    public static void handleOp437(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 437 not available");
    }

    public static void handleOp438(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 438 not available");
    }

    public static void handleOp440(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 440 not available");
    }

    public static void handleOp441(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 441 not available");
    }

    public static void handleOp442(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 442 not available");
    }

    public static void handleOp469(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 469 not available");
    }

    public static void handleOp770(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 770 not available");
    }

    public static void handleOp910(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 910 not available");
    }

    public static void handleOp1034(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 1034 not available");
    }

    public static void handleOp1035(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 1035 not available");
    }

    public static void handleOp1036(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 1036 not available");
    }

    public static void handleOp1037(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 1037 not available");
    }

    public static void handleOp1038(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 1038 not available");
    }

    public static void handleOp1039(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 1039 not available");
    }

    public static void handleOp1040(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 1040 not available");
    }

    public static void handleOp1052(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 1052 not available");
    }
}
