/*
 * Dispatches a native Boolean operation by type code. Codes 2 and 4 pass the context to the
 * ValueFunctions string and boolean echo builtins; 3 and every other code only log an error naming
 * funcName.
 */
package com.valdanor.pinduoduo.m2.value;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.m2.a.ops.ValueFunctions;

public class NativeBooleanHandler {
    public static void handleBooleanOp(int type, String funcName, ExpressionContext c) {
        switch (type) {
            case 2:
                ValueFunctions.echoString(c);
                break;
            case 3:
                LegoLog.error("lego", "NativeBoolean not do " + funcName);
                break;
            case 4:
                ValueFunctions.echoBoolean(c);
                break;
            default:
                LegoLog.error("lego", "NativeBoolean not do " + funcName);
                break;
        }
    }
}
