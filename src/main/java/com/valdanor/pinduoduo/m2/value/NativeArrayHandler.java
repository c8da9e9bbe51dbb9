/*
 * Dispatches a native Array operation by type code: 0 runs the Array constructor builtin on the
 * context, and any other code only logs an error naming funcName.
 */
package com.valdanor.pinduoduo.m2.value;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.m2.a.ops.ArrayBuiltins;

public class NativeArrayHandler {
    public static boolean handleArrayOp(int type, String funcName, ExpressionContext c) {
        switch (type) {
            case 0:
                ArrayBuiltins.construct(c);
                break;
            default:
                LegoLog.error("lego", "NativeArray not do " + funcName);
                break;
        }
        // Reports true for every type code, including the ones that only log.
        return true;
    }
}
