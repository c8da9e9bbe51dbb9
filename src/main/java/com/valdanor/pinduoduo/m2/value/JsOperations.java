/*
 * Implements JavaScript value conversions, comparisons and arithmetic over JsValue by testing its
 * integer type code. Operator entry points such as applyBinary, lessThan and negate first reduce
 * operands with toPrimitive, toNumeric or toStr, then hand plain numbers to small arithmetic
 * helpers. Conversion of object-like values may call script functions through callFunction, which
 * means @@toPrimitive, valueOf and toString can run during any conversion, and the order in which
 * operands are converted can be observed. Failures are reported through
 * ErrorReporter.throwNativeError, and the code after such calls assumes the report does not return
 * normally.
 */
package com.valdanor.pinduoduo.m2.value;

import android.text.TextUtils;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.el.v8.regexp.DateSnapshot;
import com.valdanor.pinduoduo.m2.m2function.JavaWrapper;
import com.valdanor.pinduoduo.m2.m2function.ErrorReporter;
import com.valdanor.pinduoduo.m2.m2function.RegExpFunctions;

// ECMAScript 抽象操作（类型转换、比较、算术）
// 类型编号: 1 boolean, 2 string, 3 double, 4 long, 7 undefined, 8 function, 9 java wrapper, 10 null, 11 symbol
public class JsOperations {
    public enum PreferredType {
        string, number
    }

    // #sec-toprimitive
    public static JsValue toPrimitive(ExpressionContext ctx, JsValue tobjValue, PreferredType pt) {
        // 1
        if(!tobjValue.isObjectType())
            return tobjValue;

        // 2: get @@toPrimitive
        JsValue toPrimitiveTvFunction = getMethod(ctx, tobjValue,
                ctx.extension.getSymbolConstructor().getNamed(ctx,"toPrimitive"));

        // 3: not undefined
        if (toPrimitiveTvFunction.type != 7) {
            // 4: preferredType
            String preferredType;
            // The hint is passed to the @@toPrimitive function as a plain JS string argument, so a
            // null pt becomes "default", not "number".
            if (pt == null)
                preferredType = "default";
            else if (pt == PreferredType.string)
                preferredType = "string";
            else
                preferredType = "number";


            // 5: TO_PRIMITIVE function
            JsValue outRetTv = callFunction(ctx, toPrimitiveTvFunction, tobjValue, new JsValue(preferredType));

            // 6
            if(!outRetTv.isObjectType())
                return outRetTv;


            // 7
            ErrorReporter.throwNativeError(ctx,
                    4,
                    "ToPrimitive: TO_PRIMITIVE function return non-primitive");
        }

        // 8:
        if (pt == null)
            pt = PreferredType.number;

        // 9:
        return ordinaryToPrimitive(ctx, tobjValue, pt);
    }


    // #sec-ordinarytoprimitive
    public static JsValue ordinaryToPrimitive(ExpressionContext ctx, JsValue tobjValue,
                                               PreferredType pt) {
        // wrap first
        tobjValue.initPrototype(ctx);

        // 1: get methodNames by pt
        String[] methodNames;
        // The hint fixes the order of the tries. For a string hint, toString runs first and
        // valueOf is the fallback; for number, the order is reversed. For example, an object with
        // both methods gives its toString result when used as a string and its valueOf result when
        // used as a number.
        if (pt == PreferredType.string) {
            methodNames = new String[]{"toString", "valueOf"};
        } else {
            methodNames = new String[]{"valueOf", "toString"};
        }

        // 2,3,4: for each method name, try call it and return the value if it is primitive
        for (int i = 0; i < methodNames.length; ++i) {
            // Uses getProperty, not getValueProperty, because tobjValue is already object-like
            // here and needs no toObject wrapping.
            JsValue methodNameTV = new JsValue(methodNames[i]);
            // 2.1
            JsValue methodTvFunction = getProperty(ctx, tobjValue, methodNameTV);

            // 2.2
            if (isCallable(ctx, methodTvFunction)) {
                // 2.3
                JsValue outRetTv = callFunction(ctx, methodTvFunction, tobjValue);

                // 2.4
                if(!outRetTv.isObjectType())
                    return outRetTv;
            }
        }

        // 4.1
        if (pt == PreferredType.string) {
            // 4.2: fetch tag
            String builtinTag = builtinTag(ctx, tobjValue);
            // 4.3:
            return new JsValue("[object " + builtinTag + "]");
        }

        // 5
        return new JsValue(Double.NaN);
    }

    // #sec-call
    public static JsValue callFunction(ExpressionContext ctx,
                                        JsValue tvFunction,
                                        JsValue tvThisArgument,
                                        final JsValue... args) {
        // 1.
        JsValue[] argumentsList;
        // A caller can pass an explicit null as the varargs array, and this turns it into an empty
        // argument list before invoking.
        if (args == null)
            argumentsList = new JsValue[0];
        else
            argumentsList = args;
        // 2.
        if(!isCallable(ctx, tvFunction))
            ErrorReporter.throwNativeError(ctx, 4,
                    "TC39.Call: not callable");
        // The this value is forwarded unchanged; conversions pass the object being converted, so
        // valueOf and toString see it as this.
        return ctx.invokeFunction(tvFunction, argumentsList, tvThisArgument);
    }

    // #sec-getmethod
    public static JsValue getMethod(ExpressionContext ctx, JsValue tvValue, JsValue propertyKey) {
        // 1: get method
        JsValue tvFunc = getValueProperty(ctx, tvValue, propertyKey);
        // 2 - 3: undefined or null
        if (tvFunc.type == 7 ||
                tvFunc.type == 10)
            return JsValue.newUndefined();
        // 4
        if (!isCallable(ctx, tvFunc))
            ErrorReporter.throwNativeError(ctx,
                    4, "GetMethod: func is not callable");
        // 5
        return tvFunc;
    }

    // #sec-iscallable
    // return boolValue, not tv
    public static boolean isCallable(ExpressionContext ctx, JsValue tvFunc) {
        // 8: function
        return tvFunc.type == 8;
    }

    // 先toObject再取property
    public static JsValue getValueProperty(ExpressionContext ctx, JsValue tvBase, JsValue tv) {
        // 1-6
        JsValue baseO = toObject(ctx, tvBase);

        // 3
        JsValue tvProp = baseO.normalizeKey(ctx, tv);

        // 无property返回undefined
        if(tvProp == null)
            return JsValue.newUndefined();

        // 7: 有property返回value
        return tvProp;
    }

    // 直接在tvBase上取property，不做toObject
    public static JsValue getProperty(ExpressionContext ctx, JsValue tvBase, JsValue tv) {
        // Reads straight from tvBase with no toObject step, so this suits only values that already
        // carry properties. normalizeKey returning null means the property is absent, which
        // becomes undefined.
        JsValue baseO = tvBase;

        // 3
        JsValue tvProp = baseO.normalizeKey(ctx, tv);

        // 无property返回undefined
        if(tvProp == null)
            return JsValue.newUndefined();

        // 7: 有property返回value
        return tvProp;
    }

    // #sec-toobject
    // 1. primitive type才wrap成struct js obj
    // 2. null和symbol包装其payload
    // 3. 其他返回原始struct
    public static JsValue toObject(ExpressionContext ctx, JsValue argTv) {
        // 1
        int argType = argTv.type;
        // Boolean, string and number primitives are wrapped by calling the global Boolean, String
        // or Number function, found by name on ctx.nullValue, with the value as its single
        // argument.
        switch (argType) {
            case 1:
                return ctx.executeFunction(ctx.nullValue.getNamed(ctx,"Boolean"), new JsValue[]{argTv});
            case 2:
                return ctx.executeFunction(ctx.nullValue.getNamed(ctx,"String"), new JsValue[]{argTv});
            case 3:
            case 4:
                return ctx.executeFunction(ctx.nullValue.getNamed(ctx,"Number"), new JsValue[]{argTv});
            // Types 5 through 9 are returned as they are, with no new wrapper.
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                return argTv;
            // Null and symbol values give a fresh JsValue built from their payload cast to
            // JavaWrapper, so that payload must hold a JavaWrapper.
            case 10:
            case 11:
                return new JsValue((JavaWrapper)argTv.payload);
            // Any other type code is reported as an error; the null return is reached only if the
            // report comes back.
            default:
                ErrorReporter.throwNativeError(ctx, 4, "ToObject: unknown type "+argTv.type);
                return null;
        }
    }

    // ECMA-262 ToUint32: 取低32位
    public static long toUint32(double argument) {
        // Masking with 0xFFFFFFFFL keeps the low 32 bits as a non-negative long. If the converter
        // yields -1, the result is 4294967295.
        return DoubleIntConverter.toExactInt(argument) & 0xFFFFFFFFL;
    }

    // ECMA-262 ToNumber, 转换失败返回0
    public static double toDouble(ExpressionContext ctx, JsValue argument) {
        // toNumber yields null only on its last path, after it has reported an error; that case
        // becomes 0 here.
        JsValue tvValueNumber = toNumber(ctx, argument);
        if (null == tvValueNumber) {
            return 0;
        } else {
            return tvValueNumber.toDouble();
        }
    }

    // ECMA-262 ToUint32
    public static long toUint32Value(ExpressionContext ctx, JsValue arg) {
        // The value passes through toNumber, and thus through ToPrimitive for objects, before the
        // 32-bit mask is applied.
        double valueNumber = toDouble(ctx, arg);

        return toUint32(valueNumber);
    }

    // #sec-abstract-relational-comparison
    // 返回 vx < vy 的结果；含NaN时返回undefined
    private static JsValue compareValues(ExpressionContext ctx, JsValue vx, JsValue vy, boolean leftFirst) {
        // 1-2: ToPrimitive on lhs or rhs firstly
        if (leftFirst) {
            // The leftFirst flag controls only which operand is converted first. This matters
            // because a conversion can run script code with side effects.
            vx = toPrimitive(ctx, vx, PreferredType.number);
            vy = toPrimitive(ctx, vy, PreferredType.number);
        } else {
            vy = toPrimitive(ctx, vy, PreferredType.number);
            vx = toPrimitive(ctx, vx, PreferredType.number);
        }

        // When both primitives are strings, they are compared with String.compareTo, which orders
        // by UTF-16 char values; "B" < "a" is true because 66 < 97.
        if (vx.type == 2 && vy.type == 2) {
            return new JsValue(vx.stringValue.compareTo(vy.stringValue) < 0);
        }
        vx = toNumeric(ctx, vx);
        vy = toNumeric(ctx, vy);
        // toNumeric can still return a non-number here if toNumber's error report returns null or
        // something else, so this check reports it.
        if (!vx.isNumber() || !vy.isNumber()) {
            ErrorReporter.throwNativeError(ctx, 6, "nx or ny is not number");
        }
        // when vx and vy are long, just compare them via long value
        if (vx.type == 4 && vy.type == 4) {
            // vx < vy
            return new JsValue(vx.longValue < vy.longValue);
        }

        // contain NaNValue
        if (vx.isNaNValue() || vy.isNaNValue()) {
            // Undefined means NaN was involved. Callers turn this into false, so 1 < NaN and NaN <
            // 1 are both false.
            return JsValue.newUndefined();
        }

        // Mixed long and double operands are compared as doubles.
        return new JsValue(vx.toDouble() < vy.toDouble());
    }

    // 两个值是否属于同一类型
    private static boolean sameType(JsValue vx, JsValue vy) {
        // number
        if (vx.isNumber() && vy.isNumber()) {
            return true;
        }

        // undefined
        if (vx.type == 7 && vy.type == 7) {
            return true;
        }

        // null
        if (vx.type == 10 && vy.type == 10) {
            return true;
        }

        // string
        if (vx.type == 2 && vy.type == 2) {
            return true;
        }

        // boolean
        if (vx.type == 1 && vy.type == 1) {
            return true;
        }

        // symbol
        if (vx.type == 11 && vy.type == 11) {
            return true;
        }

        // The object-like check is used for any pair not matched above.
        return (vx.isObjectType() && vy.isObjectType());
    }

    // #sec-number.prototype.toString
    // arg可以是double_value
    private static JsValue numberToStr(ExpressionContext ctx, JsValue arg) {
        // [[NumberData]]  or Number Prop
        if (!arg.isNumber() && (arg.getNamed(ctx,"number") == null ||
                arg.getNamed(ctx,"number").type == 7)) {
            ErrorReporter.throwNativeError(ctx, 4,
                    "Number_toString: arg is not number, or has no 'number' property");
        }
        // 1
        if (!arg.isNumber())
            arg = arg.getNamed(ctx, "number");

        // Longs print exactly in base 10, with no double rounding.
        if (arg.type == 4) {
            return new JsValue(Long.toString(arg.longValue, 10));
        }

        double br = arg.toDouble();

        // NaN and the infinities need these fixed spellings, because the long cast below would
        // turn them into numbers.
        if (Double.isNaN(br)) {
            return new JsValue("NaN");
        } else if (br == Double.POSITIVE_INFINITY) {
            return new JsValue("Infinity");
        } else if (br == Double.NEGATIVE_INFINITY) {
            return new JsValue("-Infinity");
        }

        // 整数
        if (br % 1 == 0) {
            return new JsValue(Long.toString((long)br, 10));
        }

        // float 情况:
        return new JsValue(Double.toString(br));
    }

    // #sec-builtin-tags
    private static String builtinTag(ExpressionContext ctx, JsValue tv) {
        // 1
        if (tv.isArrayLike()) {
            return "Array";
        } else if (tv.type == 8) {
            return "Function";
        } else if (tv.type != 10 &&
                RegExpFunctions.isRegExp(ctx, tv)) {
            return "RegExp";
        } else if ((tv.type == 9 && tv.payload instanceof DateSnapshot) ||
                (tv.isObjectType() && tv.getNamed(ctx,"[[DateValue]]") != null)) {
            // Nominal type 或 internal field
            return "Date";
        } else if (tv.type == 6 && tv.subtype == 16) {
            // Nominal type
            return "Error";
        } else
            return "Object";
    }

    // vx >= vy, 即 !(vx < vy)；比较结果为undefined时返回false
    public static JsValue greaterThanOrEqual(ExpressionContext ctx, JsValue vx, JsValue vy) {
        // Swaps the operands and passes leftFirst false, so vy is converted before vx.
        JsValue req = compareValues(ctx, vy, vx, false);

        // 2: pass undefined
        if (req.type == 7) {
            // An undefined result from compareValues means NaN was involved, and the answer is
            // then false instead of the negation of a comparison.
            return JsValue.getFalse();
        } else {
            // Otherwise the boolean result of compareValues is negated.
            return new JsValue(!req.boolValue);
        }
    }

    // lhs < rhs；比较结果为undefined时返回false
    public static JsValue lessThan(ExpressionContext ctx, JsValue lhsValue, JsValue rhsValue) {
        // leftFirst is true, so the left operand's conversion, and any script code it runs,
        // happens first.
        JsValue req = compareValues(ctx, lhsValue, rhsValue, true);

        // 2: pass undefined
        if (req.type == 7) {
            // NaN in either operand makes compareValues return undefined, which becomes false
            // here.
            return JsValue.getFalse();
        } else {
            return req;
        }
    }

    /**
     * Simply negates toBoolean, so all of toBoolean's rules hold here.
     */
    public static boolean isFalsy(ExpressionContext ctx, JsValue tv) {
        return !JsOperations.toBoolean(ctx, tv);
    }

    // ECMA-262 ToBoolean
    public static boolean toBoolean(ExpressionContext ctx, JsValue tv) {
        int type = tv.type;
        switch (type) {
            default:
                ErrorReporter.throwNativeError(ctx, 4, "ToBoolean: unknown type "+tv.type);
            case 7:
            case 10:
                return false;
            case 1:
                return tv.boolValue;
            case 3:
                // Both 0 and NaN are falsy doubles; -0.0 != 0 is false in Java, so -0 is falsy
                // too.
                return tv.doubleValue != 0 && !Double.isNaN(tv.doubleValue);
            case 4:
                return tv.longValue != 0L;
            case 2:
                // TextUtils.isEmpty is true for a null or zero-length string, so "" is falsy while
                // " " is truthy.
                return !TextUtils.isEmpty(tv.stringValue);
            // Types 5, 6, 8, 9 and 11 are truthy with no conversion, so no script code runs here.
            case 5:
            case 6:
                return true;
            case 8:
            case 9:
                return true;
            case 11:
                return true;
        }
    }

    // ECMAScript operatior

    public static JsValue bitwiseNotOf(ExpressionContext ctx, JsValue value) {
        // toInt is applied after toNumeric, so ~"5" gives -6.
        JsValue num = toNumeric(ctx, value);
        return bitwiseNot(num);
    }

    /**
     * Same as toNumber: objects are reduced with the number hint, and strings are parsed by
     * parseStringToNumber.
     */
    public static JsValue coerceToNumber(ExpressionContext ctx, JsValue value) {
        return JsOperations.toNumber(ctx, value);
    }

    public static JsValue negate(ExpressionContext ctx, JsValue value) {
        // Conversion runs first, so negating "3" gives -3 as a double and negating a long stays a
        // long.
        JsValue numeric = toNumeric(ctx, value);
        return negateNumber(numeric);
    }

    // ApplyStringOrNumericBinaryOperator
    public static JsValue applyBinary(ExpressionContext ctx, JsValue lhsValue,
                                       BinaryOperator opText,
                                       JsValue rhsValue) {
        JsValue reLVal = lhsValue;
        JsValue reRVal = rhsValue;
        /*
          5 + "!!"----"5!!"
         */
        if (opText == BinaryOperator.add) {
            reLVal = toPrimitiveDefault(ctx, lhsValue);
            reRVal = toPrimitiveDefault(ctx, rhsValue);

            if (reLVal.type == 2 || reRVal.type == 2) {
                JsValue reLValString = toStr(ctx, reLVal);
                JsValue reRValString = toStr(ctx, reRVal);
                return new JsValue(reLValString.stringValue + reRValString.stringValue);
            }
        }

        // For add, the values given to toNumeric are already primitive, so toPrimitive is not
        // applied a second time.
        JsValue lnum = toNumeric(ctx, reLVal);
        JsValue rnum = toNumeric(ctx, reRVal);

        // Both operands are numeric by now, so this only fires if a conversion returned something
        // that is not a number.
        if (!sameType(lnum, rnum)) {
            ErrorReporter.throwNativeError(ctx, 4, "ApplyStringOrNumericBinaryOperator: lnum.type != rnum.type");
        }

        switch (opText) {
            case exponentiate:
                return exponentiate(lnum, rnum);
            case multiply:
                return multiply(lnum, rnum);
            case divide:
                return divide(lnum, rnum);
            case remainder:
                return remainder(lnum, rnum);
            case add:
                return add(lnum, rnum);
            // Subtraction is done as addition of the negated right operand, so the long and double
            // rules of add hold here too.
            case subtract:
                return add(lnum, negateNumber(rnum));
            case leftShift:
                return shiftLeft(lnum, rnum);
            case signedRightShift:
                return signedShiftRight(lnum, rnum);
            case unsignedRightShift:
                return unsignedShiftRight(lnum, rnum);
            case bitwiseAND:
                return bitwiseAnd(lnum, rnum);
            case bitwiseXOR:
                return bitwiseXor(lnum, rnum);
            case bitwiseOR:
                return bitwiseOr(lnum, rnum);
            default:
                ErrorReporter.throwNativeError(ctx, 4,
                        "unknown opText for ApplyStringOrNumericBinaryOperator "+opText);
                return null;
        }
    }

    /**
     * Bitwise operators work on toInt values, so results are 32-bit ints, e.g. 1 << 31 gives
     * -2147483648; the unsigned right shift gives a non-negative long.
     */
    public static JsValue bitwiseNot(JsValue num) {
        // Bitwise operators work on toInt values, so their results are 32-bit ints; for example, 1
        // << 31 gives -2147483648.
        return new JsValue(~num.toInt());
    }

    public static JsValue bitwiseOr(JsValue lnum, JsValue rnum) {
        return new JsValue(lnum.toInt() | rnum.toInt());
    }

    public static JsValue bitwiseXor(JsValue lnum, JsValue rnum) {
        return new JsValue(lnum.toInt() ^ rnum.toInt());
    }

    public static JsValue bitwiseAnd(JsValue lnum, JsValue rnum) {
        return new JsValue(lnum.toInt() & rnum.toInt());
    }

    public static JsValue unsignedShiftRight(JsValue lnum, JsValue rnum) {
        // The left operand is widened to an unsigned 32-bit long, and the count is masked to 5
        // bits by hand because a long shift would use 6. For example, -1 >>> 0 gives 4294967295
        // instead of -1.
        return new JsValue((lnum.toInt() & 0xFFFFFFFFL) >>> (rnum.toInt() & 31));
    }

    public static JsValue signedShiftRight(JsValue lnum, JsValue rnum) {
        // Java int shifts use only the low 5 bits of the count, so x >> 33 acts like x >> 1, as JS
        // needs.
        return new JsValue(lnum.toInt() >> rnum.toInt());
    }

    public static JsValue shiftLeft(JsValue lnum, JsValue rnum) {
        // The same 5-bit count rule applies: 1 << 33 gives 2.
        return new JsValue(lnum.toInt() << rnum.toInt());
    }

    public static JsValue remainder(JsValue lnum, JsValue rnum) {
        // Java's double % keeps the sign of the dividend, so -7 % 2 gives -1.0, as JS does, and a
        // zero divisor gives NaN.
        return new JsValue(lnum.toDouble() % rnum.toDouble());
    }

    public static JsValue divide(JsValue lnum, JsValue rnum) {
        // Division is always done in doubles, even for two longs, so 7 / 2 gives 3.5 and 1 / 0
        // gives Infinity.
        return new JsValue(lnum.toDouble() / rnum.toDouble());
    }

    public static JsValue multiply(JsValue lnum, JsValue rnum) {
        // Two longs stay in long arithmetic; any double operand makes the product a double.
        if (lnum.type == 4 && rnum.type == 4) {
            return new JsValue(lnum.longValue * rnum.longValue);
        }
        // just use double
        return new JsValue(lnum.toDouble() * rnum.toDouble());
    }

    public static JsValue exponentiate(JsValue lnum, JsValue rnum) {
        // Always computed in doubles with Math.pow, so 2 ** 3 gives 8.0, not a long.
        return new JsValue(Math.pow(lnum.toDouble(), rnum.toDouble()));
    }

    // #sec-numeric-types-number-unaryMinus
    public static JsValue negateNumber(JsValue argument) {
        // A long is negated as a long; any other argument is read through its doubleValue field.
        if (argument.type == 4) {
            return new JsValue(-argument.longValue);
        }

        return new JsValue(-argument.doubleValue);
    }

    public static JsValue add(JsValue lnum, JsValue rnum) {
        // Two longs are added as a long, for example 2 + 3 gives 5; mixing a long with a double,
        // as in 2 + 0.5, gives the double 2.5.
        if (lnum.type == 4 && rnum.type == 4) {
            return new JsValue(lnum.longValue + rnum.longValue);
        }

        return new JsValue(lnum.toDouble() + rnum.toDouble());
    }

    // ToNumeric: ToPrimitive(number) 后再 ToNumber
    public static JsValue toNumeric(ExpressionContext ctx, JsValue ltx) {
        // Objects are reduced with the number hint first, so toNumber sees a primitive unless
        // ToPrimitive passed the value through unchanged.
        JsValue tx = toPrimitive(ctx, ltx, PreferredType.number);

        return toNumber(ctx, tx);
    }

    // #sec-tonumber
    // RET: null: Conversion failed
    public static JsValue toNumber(ExpressionContext ctx, JsValue tx) {
        int tTest = tx.type;
        switch (tTest) {
            case 7:
                // undefined: NaN
                return new JsValue(Double.NaN);
            case 11:
                // symbol: TypeError
                ErrorReporter.throwNativeError(ctx, 4, "ToNumber: arg is symbol");
                break;
            case 1:
                // boolean: return 1 or 0
                return new JsValue(tx.boolValue ? 1.0 : 0.0);
            // Object-like types are converted with the number hint and then converted again, so an
            // object whose valueOf returns "12" yields 12.0.
            case 5:
            case 6:
            case 8:
            case 9:
                return toNumber(ctx, toPrimitive(ctx, tx, PreferredType.number));
            case 2:
                // string
                return parseStringToNumber(ctx, tx);
            case 3:
            case 4:
                // Numbers are returned as the same JsValue, with no copy, and a long stays a long.
                return tx;
            case 10:
                // null: 0
                return new JsValue(0.0);
            default:
                break;
        }
        // Reached for a symbol or an unknown type code, after the error report.
        ErrorReporter.throwNativeError(ctx, 4, "ToNumber: unknown type "+tx.type);
        return null;
    }

    // 支持十进制和0x/0X开头的十六进制，失败返回NaN
    public static JsValue parseStringToNumber(ExpressionContext ctx, JsValue tx) {
        try {
            // Leading and trailing whitespace is trimmed first, so " 42 " parses to 42.0.
            String sx = tx.stringValue.trim();

            int radix = 10;
            // Only a lowercase or uppercase 0x prefix selects hex; "-0x10" fails parseDouble and
            // becomes NaN.
            if (sx.startsWith("0x") || sx.startsWith("0X")) {
                sx = sx.substring(2);
                radix = 16;
            }
            // An empty string, or a bare "0x", gives the long 0.
            if (sx.length() == 0) {
                return new JsValue(0L);
            }

            if (radix == 16) {
                // Hex input gives a long, for example "0x1F" gives 31, while decimal input gives a
                // double.
                return new JsValue(Long.parseLong(sx, radix));
            } else {
                return new JsValue(Double.parseDouble(sx));
            }
        } catch (Exception e) {
            return new JsValue(Double.NaN);
        }
    }

    // #sec-tostring
    // return tstring_value, or null on failure.
    public static JsValue toStr(ExpressionContext ctx, JsValue tx) {
        int type = tx.type;
        switch (type) {
            case 7:
                return new JsValue("undefined");
            case 11:
                // symbol: exception
                ErrorReporter.throwNativeError(ctx, 4, "ToString: arg is symbol");
                break;
            case 2:
                // Strings are returned as the same JsValue.
                return tx;
            case 1:
                return new JsValue(tx.boolValue ? "true" : "false");
            case 3:
            case 4:
                // number
                return numberToStr(ctx, tx);
            case 10:
                return new JsValue("null");
            case 5:
            case 6:
            case 8:
            case 9:
                // Objects are reduced with the string hint, which tries toString before valueOf,
                // and the primitive result is then stringified.
                return toStr(ctx, toPrimitive(ctx, tx, PreferredType.string));
            default:
                break;
        }
        // Reached for a symbol or an unknown type code, after the error report.
        ErrorReporter.throwNativeError(ctx, 4, "ToString: unknown type "+tx.type);
        return null;
    }

    public static JsValue toPrimitiveDefault(ExpressionContext ctx, JsValue valueRawTv) {
        // The null hint makes toPrimitive pass "default" to @@toPrimitive and fall back to the
        // number order; applyBinary uses this for add.
        return JsOperations.toPrimitive(ctx, valueRawTv, null);
    }

    /**
     * Selects the arithmetic or bitwise helper in applyBinary. Only add also checks for string
     * concatenation, and subtract is carried out through add.
     */
    public enum BinaryOperator {
        exponentiate, // **
        multiply,
        divide,
        remainder, // %
        add,
        subtract,
        leftShift, // <<
        signedRightShift, // >>
        unsignedRightShift, // >>>
        bitwiseAND, // &
        bitwiseXOR, // ^
        bitwiseOR, // |
    }
}
