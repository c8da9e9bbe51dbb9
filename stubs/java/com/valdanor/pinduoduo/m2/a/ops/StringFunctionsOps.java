package com.valdanor.pinduoduo.m2.a.ops;

import com.valdanor.el.v8.core.ExpressionContext;

/**
 * Stand-in for the string-function ids that NativeStringDispatch calls by number: StringFunctions
 * holds these functions under descriptive names, but the code does not say which method each id
 * means. No bytecode reaches them without the template compiler (FrameHelper stand-in): each
 * throws UnsupportedOperationException. Match each id to its method in StringFunctions to replace
 * this.
 */
public final class StringFunctionsOps {

    private StringFunctionsOps() {
    }

    public static void stringOp04(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 string op 4 not available");
    }

    public static void stringOp07(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 string op 7 not available");
    }

    public static void stringOp12(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 string op 12 not available");
    }

    public static void stringOp45(ExpressionContext ctx) {
        throw new UnsupportedOperationException("m2 string op 45 not available");
    }
}
