/*
 * Routes Number builtin calls, chosen by an integer index, to the static operations of
 * NumberBuiltins, each of which works on the given context's operands itself.
 */
package com.valdanor.pinduoduo.m2.value;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.m2.a.ops.NumberBuiltins;

/**
 * Dispatcher for Number builtin native calls.
 */
public class NativeNumberDispatch {

    /**
     * Indices -4 to -1 select isSafeInteger, isInteger, isNaN and isFinite, and 5 to 8 the
     * conversion and formatting helpers; any other index, including 0 to 4, only logs the given
     * name.
     */
    public static void dispatch(int type, String name, ExpressionContext c) {
        switch (type) {
            case -4:
                NumberBuiltins.isSafeInteger(c);
                break;
            case -3:
                NumberBuiltins.isInteger(c);
                break;
            case -2:
                NumberBuiltins.isNaN(c);
                break;
            case -1:
                NumberBuiltins.isFinite(c);
                break;
            case 5:
                NumberBuiltins.toPrimitiveValue(c);
                break;
            case 6:
                NumberBuiltins.roundToFixed(c);
                break;
            case 7:
                NumberBuiltins.toExponentialAuto(c);
                break;
            case 8:
                NumberBuiltins.toFixedOrPrecision(c);
                break;
            default:
                LegoLog.error("lego", "NativeNumber not do " + name);
                break;
        }

    }
}
