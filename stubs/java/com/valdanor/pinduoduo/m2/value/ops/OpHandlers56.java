package com.valdanor.pinduoduo.m2.value.ops;

import com.valdanor.el.v8.core.ExpressionContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class OpHandlers56 {

    private OpHandlers56() {
    }

    public static void handleOp56(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 56 not available");
    }

    public static void handleOp95(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 95 not available");
    }

    public static void handleOp98(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 98 not available");
    }

    public static void handleOp101(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 101 not available");
    }

    public static void handleOp102(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 102 not available");
    }

    public static void handleOp106(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 106 not available");
    }

    public static void handleOp107(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 107 not available");
    }

    public static void handleOp108(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 108 not available");
    }

    public static void handleOp109(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 109 not available");
    }

    public static void handleOp110(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 110 not available");
    }

    public static void handleOp111(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 111 not available");
    }

    public static void handleOp113(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 113 not available");
    }

    public static void handleOp114(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 114 not available");
    }

    public static void handleOp115(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 115 not available");
    }

    public static void handleOp121(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 121 not available");
    }

    public static void handleOp122(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 122 not available");
    }

    public static void handleOp123(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 123 not available");
    }

    public static void handleOp172(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 172 not available");
    }

    public static void handleOp280(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 280 not available");
    }

    public static void handleOp281(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 281 not available");
    }

    public static void handleOp283(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 283 not available");
    }

    public static void handleOp284(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 284 not available");
    }

    public static void handleOp285(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 285 not available");
    }

    public static void handleOp568(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 568 not available");
    }

    public static void handleOp569(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 569 not available");
    }
}
