package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class OpHandlers302 {

    private OpHandlers302() {
    }

    public static void handleOp302(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 302 not available");
    }

    public static void handleOp303(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 303 not available");
    }

    public static void handleOp304(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 304 not available");
    }

    public static void handleOp307(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 307 not available");
    }

    public static void handleOp334(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 334 not available");
    }

    public static void handleOp335(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 335 not available");
    }

    public static void handleOp951(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 951 not available");
    }

    public static void handleOp952(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 952 not available");
    }
}
