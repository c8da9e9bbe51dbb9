/*
 * Conversion and call helpers for script operations, many of them reading argument 0 from
 * OpDispatcher and pushing one result back. The numeric pushers build on JsOperations.toNumber and
 * the private toIntegerOrNull, and each caller decides whether a null conversion becomes
 * undefined, null or a thrown error. toPrimitive, ordinaryToPrimitive, getMethod, getProperty and
 * callFunction form the object-to-primitive path. A Symbol.toPrimitive method is tried first, then
 * valueOf and toString in hint order, with classOf supplying the fallback string.
 */
package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.el.v8.regexp.DateSnapshot;
import com.valdanor.pinduoduo.m2.value.JsOperations;
import com.valdanor.pinduoduo.m2.value.JsOperations.PreferredType;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

public class Builtins {
    public static void noOp() {
    }

    public static void pushGet(ExpressionContext ctx) {
        OpDispatcher.pushBoolean(
            JsOperations.toBoolean(ctx, OpDispatcher.getArg(0, ctx)), ctx);
    }

    public static void pushKeyed(ExpressionContext ctx) {
        OpDispatcher.pushLong(
            JsOperations.toUint32Value(ctx,
                    OpDispatcher.getArg(0, ctx)), ctx);
    }

    public static void pushOwnProperty(ExpressionContext ctx) {
        JsValue lv = JsOperations.toNumeric(ctx, OpDispatcher.getArg(0, ctx));
        // A null conversion result is pushed as undefined rather than raised; pushProperty does
        // the same.
        if (lv == null) {
            OpDispatcher.pushUndefined(ctx);
        } else {
            OpDispatcher.pushValue(lv, ctx);
        }
    }

    public static void pushProperty(ExpressionContext ctx) {
        JsValue lv = JsOperations.toNumber(ctx, OpDispatcher.getArg(0, ctx));
        if (lv == null) {
            OpDispatcher.pushUndefined(ctx);
        } else {
            OpDispatcher.pushValue(lv, ctx);
        }
    }

    public static void pushToUint16(ExpressionContext ctx) {
        JsValue lv = JsOperations.toNumber(ctx, OpDispatcher.getArg(0, ctx));
        if (lv == null) {
            ErrorReporter.throwError(ctx, "InternalError");
            return;
        }
        // Type 3 values are read through doubleValue. NaN, either zero and the infinities map to
        // 0. Other doubles are truncated toward zero by the long cast before the low 16 bits are
        // kept, so 65537.9 gives 1 and -1.5 gives 65535.
        if (lv.type == 3) {
            double d = lv.doubleValue;
            if (Double.isNaN(d) || d == 0 || Double.isInfinite(d)) {
                OpDispatcher.pushLong(0L, ctx);
            } else {
                OpDispatcher.pushLong((long) d & 0xFFFF, ctx);
            }
        } else {
            // Other values keep their low 16 bits directly, so 70000 gives 4464.
            OpDispatcher.pushLong(lv.longValue & 0xFFFF, ctx);
        }
    }

    public static JsValue getPropertyOrUndefined(ExpressionContext ctx, JsValue lv) {
        JsValue r = JsOperations.toNumber(ctx, lv);
        return r == null ? JsValue.newUndefined() : r;
    }

    public static void pushToUint32(ExpressionContext ctx) {
        JsValue lv = getPropertyOrUndefined(ctx, OpDispatcher.getArg(0, ctx));
        // Zero, NaN and infinite doubles, and a zero long, are mapped to 0 here because the sign
        // computation below would otherwise divide zero by zero.
        if (lv.type == 3 && (Double.isInfinite(lv.doubleValue) || Double.isNaN(lv.doubleValue) || lv.doubleValue == 0)
                || lv.type == 4 && lv.longValue == 0) {
            OpDispatcher.pushLong(0L, ctx);
            return;
        }
        double number;
        if (lv.type == 3) {
            number = lv.doubleValue;
        } else {
            number = lv.longValue;
        }
        // number / |number| is the sign, so the product truncates toward zero, and floorMod then
        // wraps it into 0 to 2^32 - 1. For example, 4294967297.7 truncates to 4294967297 and wraps
        // to 1.
        long r = floorMod((long) (number / Math.abs(number) * Math.floor(Math.abs(number))), (long) Math.pow(2, 32));
        // The result is pushed as is, so it stays unsigned, e.g. 4294967295 stays 4294967295.
        OpDispatcher.pushLong(r, ctx);
    }

    public static void pushToPrimitive(ExpressionContext ctx) {
        OpDispatcher.pushValue(toPrimitive(ctx, OpDispatcher.getArg(0, ctx), null), ctx);
    }

    public static JsValue toPrimitive(ExpressionContext ctx, JsValue lv, PreferredType hint) {
        // Non-objects are already primitive and are returned unchanged.
        if (lv.isObjectType() == false) {
            return lv;
        }
        JsValue exoticToPrim = getMethod(ctx, lv, ctx.extension.getSymbolConstructor().getNamed(ctx, "toPrimitive"));
        // getMethod returns a fresh undefined value when the property is type 7 or 10, and a type
        // 7 result here skips the exotic path. A null hint is passed to the method as "default".
        if (exoticToPrim.type != 7) {
            String hintStr = "default";
            if (hint == null) hintStr = "default";
            else if (hint == PreferredType.string) hintStr = "string";
            else hintStr = "number";
            JsValue result2 = callFunction(ctx, exoticToPrim, lv, new JsValue(hintStr));
            // A null result, or any non-object other than type 11, is accepted as the primitive;
            // anything else raises a native error with code 4.
            if (result2 == null || (!result2.isObjectType() && result2.type != 11)) {
                return result2;
            }
            ErrorReporter.throwNativeError(ctx, 4, "ToPrimitive: TO_PRIMITIVE function return non-primitive");
        }
        // Without a hint the ordinary conversion uses number order, so valueOf is tried before
        // toString.
        return ordinaryToPrimitive(ctx, lv, hint == null ? PreferredType.number : hint);
    }

    public static JsValue applyOperator(ExpressionContext ctx, JsValue lv, JsValue prop) {
        // Performs the same normalizeKey lookup as getProperty and turns a null result into
        // undefined.
        JsValue r = lv.normalizeKey(ctx, prop);
        return r == null ? JsValue.newUndefined() : r;
    }

    public static JsValue ordinaryToPrimitive(ExpressionContext ctx, JsValue lv, PreferredType hint) {
        lv.initPrototype(ctx);
        String[] methodNames = null;
        if (hint == PreferredType.string) {
            methodNames = new String[] { "toString", "valueOf" };
        } else {
            methodNames = new String[] { "valueOf", "toString" };
        }
        for (int i = 0; i < methodNames.length; i++) {
            String name = methodNames[i];
            JsValue method = Builtins.applyOperator(ctx, lv, new JsValue(name));
            // Only type 8 properties are called, matching the only type callFunction accepts. A
            // non-callable method, or one that returns an object, moves the search on to the next
            // name.
            if (method.type == 8) {
                JsValue result = Builtins.callFunction(ctx, method, lv);
                if (result.isObjectType() == false) {
                    return result;
                }
            }
        }
        // When neither method yields a primitive, a string hint gives a tag such as [object Array]
        // from classOf, and any other hint gives NaN.
        if (hint == PreferredType.string) {
            return new JsValue("[object " + classOf(ctx, lv) + "]");
        }
        return new JsValue(Double.NaN);
    }

    public static JsValue callFunction(ExpressionContext ctx, JsValue func, JsValue thisArg, JsValue... lvs) {
        // A caller that passes an explicit null array instead of varargs gets an empty argument
        // list.
        if (lvs == null) {
            lvs = new JsValue[0];
        }
        if (func.type != 8) {
            ErrorReporter.throwNativeError(ctx, 4, "TC39.Call: not callable");
        }
        // invokeFunction takes the arguments before the receiver, the reverse of this method's
        // parameter order.
        JsValue result = ctx.invokeFunction(func, lvs, thisArg);
        return result;
    }

    public static JsValue getMethod(ExpressionContext ctx, JsValue obj, JsValue prop) {
        JsValue func = getProperty(ctx, obj, prop);
        // Type 7 and 10 properties count as absent and give undefined; any other non-callable
        // property raises an error.
        if (func.type == 7 || func.type == 10) {
            return JsValue.newUndefined();
        }
        if (func.type != 8) {
            ErrorReporter.throwNativeError(ctx, 4, "GetMethod: func is not callable");
        }
        return func;
    }

    public static JsValue getProperty(ExpressionContext ctx, JsValue lv, JsValue prop) {
        JsValue r = lv.normalizeKey(ctx, prop);
        return r == null ? JsValue.newUndefined() : r;
    }

    public static void pushIntegerOrNull(ExpressionContext ctx) {
        JsValue arg = toIntegerOrNull(ctx, OpDispatcher.getArg(0, ctx));
        // A failed conversion pushes null here, whereas pushOwnProperty and pushProperty push
        // undefined.
        if (arg == null) {
            OpDispatcher.pushNull(ctx);
        } else {
            OpDispatcher.pushValue(arg, ctx);
        }
    }

    public static void pushPropertyOrNull(ExpressionContext ctx) {
        JsValue r = JsOperations.toStr(ctx, OpDispatcher.getArg(0, ctx));
        if (r == null) {
            OpDispatcher.pushNull(ctx);
        } else {
            OpDispatcher.pushValue(r, ctx);
        }
    }

    public static void tryPushValue(ExpressionContext ctx) {
        JsValue lv = OpDispatcher.getArg(0, ctx);
        // Any exception thrown while pushing is swallowed, and undefined is pushed instead.
        try {
            OpDispatcher.pushValue(lv, ctx);
        } catch (Exception e) {
            OpDispatcher.pushUndefined(ctx);
        }
    }

    public static void pushObjectOrThrow(ExpressionContext ctx) {
        JsValue lv = OpDispatcher.getArg(0, ctx);
        // Type 7 and 10 arguments raise a native error with code 4. Every other value, primitives
        // included, is pushed as it is without conversion.
        if (lv.type == 7 || lv.type == 10) {
            ErrorReporter.throwNativeError(ctx, 4, "Cannot convert undefined or null to object");
        } else {
            OpDispatcher.pushValue(lv, ctx);
        }
    }

    public static void toLength(ExpressionContext ctx) {
        JsValue lv = toIntegerOrNull(ctx, OpDispatcher.getArg(0, ctx));
        if (lv == null) {
            ErrorReporter.throwError(ctx, "'RangeError'");
            return;
        }
        // After toIntegerOrNull only infinities remain as type 3, because finite doubles come back
        // as new long-built values. So +Infinity clamps to 2^53 - 1 and -Infinity clamps to 0.
        if (lv.type == 3) {
            if (lv.doubleValue == Double.POSITIVE_INFINITY) {
                OpDispatcher.pushValue(new JsValue(9007199254740991L), ctx);
            } else if (lv.doubleValue == Double.NEGATIVE_INFINITY) {
                OpDispatcher.pushValue(new JsValue(0L), ctx);
            } else {
                ErrorReporter.throwError(ctx, "'RangeError'");
            }
            return;
        }
        long n = lv.longValue;
        // Long results are clamped into 0..2^53 - 1, so -5 gives 0. 1e20, which the long cast in
        // toIntegerOrNull saturates to Long.MAX_VALUE, gives 9007199254740991.
        if (n <= 0) {
            OpDispatcher.pushValue(new JsValue(0L), ctx);
        } else {
            OpDispatcher.pushValue(new JsValue(Math.min(n, 9007199254740991L)), ctx);
        }
    }

    public static void toIndex(ExpressionContext ctx) {
        JsValue lv = OpDispatcher.getArg(0, ctx);
        // A type 7 argument maps to index 0 without any conversion.
        if (lv.type == 7) {
            OpDispatcher.pushValue(new JsValue(0L), ctx);
            return;
        }
        JsValue endPositionOrNull = toIntegerOrNull(ctx, lv);
        // Infinities still typed 3 and negative integers are rejected with RangeError, while -0.5
        // truncates to 0 and is accepted as 0.
        if (endPositionOrNull == null || endPositionOrNull.type == 3) {
            ErrorReporter.throwError(ctx, "'RangeError'");
            return;
        }
        long n = endPositionOrNull.longValue;
        if (n < 0) {
            ErrorReporter.throwError(ctx, "'RangeError'");
        } else {
            OpDispatcher.pushValue(new JsValue(n), ctx);
        }
    }

    private static long floorMod(long x, long y) {
        // Java's % keeps the dividend's sign, so a negative remainder is shifted up by y; for
        // example, -3 with y = 5 gives -3 + 5 = 2.
        long r = x % y;
        return r < 0 ? r + y : r;
    }

    private static String classOf(ExpressionContext ctx, JsValue lv) {
        // Checks run in order and the first match wins, so an array-like value reports Array even
        // if later checks would also match. Type 10 skips the RegExp test. Date is recognised
        // either by a DateSnapshot payload on type 9 or by a [[DateValue]] property on an object.
        if (lv.isArrayLike()) {
            return "Array";
        }
        if (lv.type == 8) {
            return "Function";
        }
        if (lv.type != 10 && RegExpFunctions.isRegExp(ctx, lv)) {
            return "RegExp";
        }
        if (lv.type == 9 && lv.payload instanceof DateSnapshot) {
            return "Date";
        }
        if (lv.isObjectType() && lv.getNamed(ctx, "[[DateValue]]") != null) {
            return "Date";
        }
        if (lv.type == 6 && lv.subtype == 16) {
            return "Error";
        }
        return "Object";
    }

    private static JsValue toIntegerOrNull(ExpressionContext ctx, JsValue addr) {
        JsValue lv = JsOperations.toNumber(ctx, addr);
        if (lv == null) {
            return null;
        }
        // Doubles are truncated toward zero: NaN and either zero become the long 0, and -3.7
        // becomes -3. Infinities are returned still as doubles, for callers to clamp or reject.
        if (lv.type == 3) {
            double n = lv.doubleValue;
            if (Double.isNaN(n) || n == 0) {
                lv = new JsValue(0L);
            } else if (n == Double.POSITIVE_INFINITY) {
                return lv;
            } else if (n == Double.NEGATIVE_INFINITY) {
                return lv;
            } else {
                long r = (long) Math.floor(Math.abs(n));
                if (n < 0) {
                    return new JsValue(-r);
                } else {
                    return new JsValue(r);
                }
            }
        }
        // Non-double results, and the zero replacement made for NaN or zero above, are returned as
        // they are.
        return lv;
    }
}
