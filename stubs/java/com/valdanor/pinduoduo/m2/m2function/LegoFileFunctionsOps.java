package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

/**
 * Stand-in for the op entries of LegoFileFunctions that OpDispatcher calls by number: LegoFileFunctions
 * holds these ops under descriptive names, but the code does not say which method each op
 * number means.
 * No bytecode reaches them without the template compiler (FrameHelper stand-in): each throws
 * UnsupportedOperationException. Match each op to its method in LegoFileFunctions to replace this.
 */
public final class LegoFileFunctionsOps {

    private LegoFileFunctionsOps() {
    }

    public static void delegateFirst(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 668 not available");
    }

    public static void delegateSecond(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 669 not available");
    }

    public static void delegateThird(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 691 not available");
    }

    public static void delegateFourth(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 695 not available");
    }

    public static void handleOp954(ExpressionContext ctx, LegoContext legoContext) {
        throw new UnsupportedOperationException("m2 op 954 not available");
    }
}
