package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class OpHandlers332 {

    private OpHandlers332() {
    }

    public static void handleOp332(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 332 not available");
    }

    public static void handleOp333(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 333 not available");
    }

    public static void handleOp336(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 336 not available");
    }

    public static void handleOp337(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 337 not available");
    }

    public static void handleOp452(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 452 not available");
    }

    public static void handleOp453(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 453 not available");
    }

    public static void handleOp454(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 454 not available");
    }

    public static void handleOp455(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 455 not available");
    }

    public static void handleOp456(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 456 not available");
    }

    public static void handleOp465(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 465 not available");
    }

    public static void handleOp466(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 466 not available");
    }

    public static void handleOp467(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 467 not available");
    }

    public static void handleOp468(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 468 not available");
    }

    public static void handleOp481(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 481 not available");
    }

    public static void handleOp482(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 482 not available");
    }

    public static void handleOp521(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 521 not available");
    }

    public static void handleOp1079(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 1079 not available");
    }

    public static void handleOp1081(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1081 not available");
    }

    public static void handleOp1094(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 1094 not available");
    }

    public static void handleOp1096(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1096 not available");
    }

    public static void handleOp1097(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1097 not available");
    }

    public static void handleOp1098(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1098 not available");
    }
}
