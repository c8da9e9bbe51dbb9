package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class OpHandlers570 {

    private OpHandlers570() {
    }

    public static void handleOp570(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 570 not available");
    }

    public static void handleOp571(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 571 not available");
    }

    public static void handleOp572(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 572 not available");
    }

    public static void handleOp573(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 573 not available");
    }

    public static void handleOp574(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 574 not available");
    }

    public static void handleOp575(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 575 not available");
    }

    public static void handleOp576(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 576 not available");
    }

    public static void handleOp577(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 577 not available");
    }

    public static void handleOp578(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 578 not available");
    }

    public static void handleOp579(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 579 not available");
    }

    public static void handleOp580(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 580 not available");
    }

    public static void handleOp581(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 581 not available");
    }

    public static void handleOp582(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 582 not available");
    }
}
