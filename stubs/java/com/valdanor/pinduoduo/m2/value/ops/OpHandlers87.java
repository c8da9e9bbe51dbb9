package com.valdanor.pinduoduo.m2.value.ops;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class OpHandlers87 {

    private OpHandlers87() {
    }

    public static void handleOp87(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 87 not available");
    }

    public static void handleOp92(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 92 not available");
    }

    public static void handleOp190(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 190 not available");
    }

    public static void handleOp192(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 192 not available");
    }

    public static void handleOp196(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 196 not available");
    }

    public static void handleOp199(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 199 not available");
    }

    public static void handleOp201(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 201 not available");
    }

    public static void handleOp202(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 202 not available");
    }

    public static void handleOp203(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 203 not available");
    }

    public static void handleOp204(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 204 not available");
    }

    public static void handleOp205(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 205 not available");
    }

    public static void handleOp206(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 206 not available");
    }

    public static void handleOp208(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 208 not available");
    }

    public static void handleOp509(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 509 not available");
    }

    public static void handleOp913(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 913 not available");
    }

    public static void handleOp914(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 914 not available");
    }

    public static void handleOp1011(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1011 not available");
    }
}
