package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

/**
 * Stand-in for the op entries of LegoV8DomFunctions that OpDispatcher calls by number: LegoV8DomFunctions
 * holds these ops under descriptive names, but the code does not say which method each op
 * number means.
 * No bytecode reaches them without the template compiler (FrameHelper stand-in): each throws
 * UnsupportedOperationException. Match each op to its method in LegoV8DomFunctions to replace this.
 */
public final class LegoV8DomFunctionsOps {

    private LegoV8DomFunctionsOps() {
    }

    public static void handleOp294(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 294 not available");
    }

    public static void handleOp300(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 300 not available");
    }

    public static void handleOp301(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 301 not available");
    }

    public static void handleOp306(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 306 not available");
    }

    public static void handleOp327(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 327 not available");
    }

    public static void handleOp489(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 489 not available");
    }

    public static void handleOp490(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 490 not available");
    }

    public static void handleOp612(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 612 not available");
    }

    public static void handleOp613(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 613 not available");
    }

    public static void handleOp615(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 615 not available");
    }

    public static void handleOp616(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 616 not available");
    }

    public static void handleOp630(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 630 not available");
    }

    public static void handleOp671(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 671 not available");
    }

    public static void handleOp672(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 672 not available");
    }

    public static void handleOp673(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 673 not available");
    }

    public static void handleOp674(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 674 not available");
    }

    public static void handleOp675(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 675 not available");
    }

    public static void handleOp676(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 676 not available");
    }

    public static void handleOp677(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 677 not available");
    }

    public static void handleOp678(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 678 not available");
    }

    public static void handleOp679(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 679 not available");
    }

    public static void handleOp680(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 680 not available");
    }

    public static void handleOp681(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 681 not available");
    }

    public static void handleOp682(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 682 not available");
    }

    public static void handleOp683(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 683 not available");
    }

    public static void handleOp684(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 684 not available");
    }

    public static void handleOp685(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 685 not available");
    }

    public static void handleOp686(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 686 not available");
    }

    public static void handleOp689(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 689 not available");
    }

    public static void handleOp690(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 690 not available");
    }

    public static void handleOp756(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 756 not available");
    }

    public static void handleOp1105(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1105 not available");
    }
}
