package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class NativeStyleApplier {

    private NativeStyleApplier() {
    }

    public static void handleSymbol2(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 symbol op 2 not available");
    }

    public static void handleSymbol3(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 symbol op 3 not available");
    }

    public static void handleSymbol4(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 symbol op 4 not available");
    }

    public static void handleSymbol5(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 symbol op 5 not available");
    }

    public static void handleOp37(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 37 not available");
    }

    public static void handleOp38(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 38 not available");
    }

    public static void handleOp39(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 39 not available");
    }

    public static void handleOp40(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 40 not available");
    }

    public static void handleOp42(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 42 not available");
    }

    public static void handleOp43(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 43 not available");
    }

    public static void handleOp44(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 44 not available");
    }

    public static void handleOp45(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 45 not available");
    }

    public static void handleOp46(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 46 not available");
    }

    public static void handleOp47(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 47 not available");
    }

    public static void handleOp48(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 48 not available");
    }

    public static void handleOp49(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 49 not available");
    }

    public static void handleOp50(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 50 not available");
    }

    public static void handleOp51(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 51 not available");
    }

    public static void handleOp52(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 52 not available");
    }

    public static void handleOp53(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 53 not available");
    }

    public static void handleOp54(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 54 not available");
    }

    public static void handleOp91(int op, ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 91 not available");
    }

    public static void handleOp124(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 124 not available");
    }
}
