/*
 * isNullish treats a Java null and type codes 7 and 10 as nullish; isNumber accepts types 3 and 4,
 * or type 9 wrapping a Number, and needs a non-null value.
 */
package com.valdanor.pinduoduo.m2.value;

public class TypeChecks {
    public static boolean isNullish(JsValue value) {
        if (value == null) {
            return true;
        }
        int type = value.type;
        return type == 7 || type == 10;
    }

    public static boolean isNumber(JsValue value) {
        if (value.type == 3 || value.type == 4) return true;
        return value.type == 9 && value.payload instanceof Number;
    }
}
