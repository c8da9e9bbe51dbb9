package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class OpHandlers876 {

    private OpHandlers876() {
    }

    public static void handleOp876(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 876 not available");
    }

    public static void handleOp877(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 877 not available");
    }

    public static void handleOp879(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 879 not available");
    }

    public static void handleOp881(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 881 not available");
    }

    public static void handleOp883(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 883 not available");
    }

    public static void handleOp884(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 884 not available");
    }

    public static void handleOp885(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 885 not available");
    }

    public static void handleOp886(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 886 not available");
    }

    public static void handleOp887(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 887 not available");
    }

    public static void handleOp888(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 888 not available");
    }

    public static void handleOp889(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 889 not available");
    }

    public static void handleOp890(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 890 not available");
    }

    public static void handleOp891(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 891 not available");
    }

    public static void handleOp892(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 892 not available");
    }

    public static void handleOp893(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 893 not available");
    }

    public static void handleOp894(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 894 not available");
    }

    public static void handleOp896(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 896 not available");
    }

    public static void handleOp897(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 897 not available");
    }

    public static void handleOp898(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 898 not available");
    }

    public static void handleOp899(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 899 not available");
    }

    public static void handleOp900(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 900 not available");
    }

    public static void handleOp901(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 901 not available");
    }

    public static void handleOp902(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 902 not available");
    }

    public static void handleOp903(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 903 not available");
    }

    public static void handleOp904(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 904 not available");
    }

    public static void handleOp905(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 905 not available");
    }
}
