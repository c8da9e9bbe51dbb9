package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

/**
 * Stand-in for the op entries of M2Functions2 that OpDispatcher calls by number: M2Functions2
 * holds these ops under descriptive names, but the code does not say which method each op
 * number means.
 * No bytecode reaches them without the template compiler (FrameHelper stand-in): each throws
 * UnsupportedOperationException. Match each op to its method in M2Functions2 to replace this.
 */
public final class M2Functions2Ops {

    private M2Functions2Ops() {
    }

    public static void handleOp36(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 36 not available");
    }

    public static void handleOp141(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 141 not available");
    }

    public static void handleOp142(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 142 not available");
    }

    public static void handleOp287(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 287 not available");
    }

    public static void handleOp288(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 288 not available");
    }

    public static void handleOp289(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 289 not available");
    }

    public static void handleOp290(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 290 not available");
    }

    public static void handleOp292(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 292 not available");
    }

    public static void handleOp293(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 293 not available");
    }

    public static void handleOp445(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 445 not available");
    }

    public static void handleOp447(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 447 not available");
    }

    public static void handleOp462(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 462 not available");
    }

    public static void handleOp486(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 486 not available");
    }

    public static void handleOp501(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 501 not available");
    }

    public static void handleOp591(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 591 not available");
    }

    public static void handleOp617(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 617 not available");
    }

    public static void handleOp618(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 618 not available");
    }

    public static void handleOp762(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 762 not available");
    }

    public static void handleOp764(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 764 not available");
    }

    public static void handleOp765(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 765 not available");
    }

    public static void handleOp766(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 766 not available");
    }

    public static void handleOp769(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 769 not available");
    }

    public static void handleOp956(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 956 not available");
    }

    public static void handleOp957(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 957 not available");
    }

    public static void handleOp977(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 977 not available");
    }

    public static void handleOp994(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 994 not available");
    }

    public static void handleOp995(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 995 not available");
    }

    public static void handleOp997(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 997 not available");
    }

    public static void handleOp998(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 998 not available");
    }

    public static void handleOp1000(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1000 not available");
    }

    public static void handleOp1001(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1001 not available");
    }

    public static void handleOp1010(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 1010 not available");
    }

    public static void handleOp1013(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1013 not available");
    }

    public static void handleOp1015() {
        throw new UnsupportedOperationException("m2 op 1015 not available");
    }

    public static void handleOp1077(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1077 not available");
    }

    public static void handleOp1078(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1078 not available");
    }

    public static void handleOp1082(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 1082 not available");
    }

    public static void handleOp1083(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 op 1083 not available");
    }

    public static void handleOp1088(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1088 not available");
    }

    public static void handleOp1089(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1089 not available");
    }

    public static void handleOp1090(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1090 not available");
    }

    public static void handleOp1091(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1091 not available");
    }

    public static void handleOp1092(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1092 not available");
    }

    public static void handleOp1112(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1112 not available");
    }

    public static void handleOp1113(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1113 not available");
    }

    public static void handleOp1114(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 1114 not available");
    }
}
