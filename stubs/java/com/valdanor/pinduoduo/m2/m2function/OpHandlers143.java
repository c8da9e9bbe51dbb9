package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class OpHandlers143 {

    private OpHandlers143() {
    }

    public static void handleOp143(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 143 not available");
    }

    public static void handleOp144(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 144 not available");
    }

    public static void handleOp145(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 145 not available");
    }

    public static void handleOp146(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 146 not available");
    }

    public static void handleOp291(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 291 not available");
    }

    public static void handleOp446(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 446 not available");
    }

    public static void handleOp590(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 590 not available");
    }

    public static void handleOp664(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 664 not available");
    }

    public static void handleOp959(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 959 not available");
    }

    public static void handleOp965(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 965 not available");
    }

    public static void handleOp966(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 966 not available");
    }

    public static void handleOp978(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 978 not available");
    }

    public static void handleOp999(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 999 not available");
    }

    public static void handleOp1008(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1008 not available");
    }

    public static void handleOp1064(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1064 not available");
    }
}
