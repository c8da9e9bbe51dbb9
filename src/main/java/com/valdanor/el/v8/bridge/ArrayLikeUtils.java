package com.valdanor.el.v8.bridge;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.m2.m2function.ErrorReporter;
import com.valdanor.pinduoduo.m2.value.JsOperations;
import com.valdanor.pinduoduo.m2.value.JsValue;

public class ArrayLikeUtils {
    public static JsValue[] toArgumentArray(ExpressionContext ctx, JsValue object) {
        // argumentsList must be an object (not null/undefined/primitive)
        if (object == null || !object.isObjectType()) {
            ErrorReporter.throwNativeError(ctx, 4, "not a object");
            return null;
        }
        int length = getLengthOf(ctx, object);
        // Example: a length of 70000 is reported as error 6 and returns null. The copy below reads
        // each index up to length.
        if (length > 65535) {
            ErrorReporter.throwNativeError(ctx, 6, "too many arguments");
            return null;
        }
        JsValue[] resultBuff = new JsValue[Math.max(length, 0)];
        for (int i = 0; i < resultBuff.length; i++) {
            // normalizeKey keeps the number key that arrays index by; a missing index is undefined.
            JsValue v = object.normalizeKey(ctx, i);
            resultBuff[i] = v != null ? v : JsValue.newUndefined();
        }

        return resultBuff;
    }

    public static int getLengthOf(ExpressionContext ctx, JsValue object) {
        // Reads the JS "length" property, which may run getters, and converts it with toInt.
        JsValue v = object.getNamed(ctx, "length");
        return v.toInt();
    }

    public static JsValue toObjectValue(ExpressionContext legoContext, JsValue receiver) {
        // Types 4, 3 and 11 pass through unchanged; every other receiver is converted to a string.
        if (receiver.type == 4 || receiver.type == 3 || receiver.type == 11) {
            return receiver;
        }
        return JsOperations.toStr(legoContext, receiver);
    }
}
