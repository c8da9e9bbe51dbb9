/*
 * Handles two native Error operations by type code. Code 0 hands the first argument's toString to
 * ErrorReporter.throwError; code 1 pushes ErrorReporter's string form of that argument back onto
 * the context. Other codes do nothing.
 */
package com.valdanor.pinduoduo.m2.value;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.m2.m2function.ErrorReporter;

public class NativePropertyHandler {
    public static void handlePropertyOp(int type, String funcName, ExpressionContext c) {
        switch (type) {
            case 0:
                ErrorReporter.throwError(c, OpDispatcher.getArg(0, c).toString());
                break;
            case 1:
                OpDispatcher.pushString(ErrorReporter.errorToString(OpDispatcher.getArg(0, c), c), c);
                break;
        }
    }
}
