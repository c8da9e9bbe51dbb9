package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

/**
 * Stand-in for part of the m2 VM's op library (the handlers OpDispatcher dispatches to). The op
 * library is not part of this project, and without the template compiler (FrameHelper stand-in)
 * no bytecode ever reaches these ops: each handler throws UnsupportedOperationException.
 */
public final class OpHandlers279 {

    private OpHandlers279() {
    }

    public static void handleOp279(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 279 not available");
    }

    public static void handleOp317(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 317 not available");
    }

    public static void handleOp318(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 318 not available");
    }

    public static void handleOp319(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 319 not available");
    }

    public static void handleOp324(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 324 not available");
    }

    public static void handleOp325(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 325 not available");
    }

    public static void handleOp326(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 326 not available");
    }

    public static void handleOp443(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 443 not available");
    }

    public static void handleOp463(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 463 not available");
    }

    public static void handleOp464(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 464 not available");
    }

    public static void handleOp483(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 483 not available");
    }

    public static void handleOp484(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 484 not available");
    }

    public static void handleOp485(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 485 not available");
    }

    public static void handleOp487(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 487 not available");
    }

    public static void handleOp488(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 488 not available");
    }

    public static void handleOp506(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 506 not available");
    }

    public static void handleOp507(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 507 not available");
    }

    public static void handleOp508(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 508 not available");
    }

    public static void handleOp611(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 611 not available");
    }

    public static void handleOp619(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 619 not available");
    }

    public static void handleOp652(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 652 not available");
    }

    public static void handleOp653(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 653 not available");
    }

    public static void handleOp749(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 749 not available");
    }

    public static void handleOp754(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 754 not available");
    }

    public static void handleOp759(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 759 not available");
    }

    public static void handleOp760(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 760 not available");
    }

    public static void handleOp866(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 866 not available");
    }

    public static void handleOp867(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 867 not available");
    }

    public static void handleOp868(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 868 not available");
    }

    public static void handleOp869(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 869 not available");
    }

    public static void handleOp870(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 870 not available");
    }

    public static void handleOp871(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 871 not available");
    }

    public static void handleOp872(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 872 not available");
    }

    public static void handleOp873(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 873 not available");
    }

    public static void handleOp874(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 874 not available");
    }

    public static void handleOp909(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 909 not available");
    }

    public static void handleOp992(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 992 not available");
    }

    public static void handleOp996(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 996 not available");
    }

    public static void handleOp1076(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1076 not available");
    }

    public static void handleOp1106(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1106 not available");
    }

    public static void handleOp1107(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1107 not available");
    }
}
