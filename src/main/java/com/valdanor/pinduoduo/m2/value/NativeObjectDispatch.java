/*
 * Routes Object builtin calls, chosen by an integer index, mostly to ObjectBuiltins, and builds
 * the "[object X]" class strings for the toString case. classString picks the tag from the value's
 * type code, then from its subtype, a RegExp check, a named [[DateValue]] property or the identity
 * of its parent prototype. objectToStringMethod takes operand 0 as the value and pushes that
 * string.
 */
package com.valdanor.pinduoduo.m2.value;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.m2.a.ops.ObjectBuiltins;
import com.valdanor.pinduoduo.m2.m2function.RegExpFunctions;

/**
 * Dispatcher for Object builtin native calls.
 */
public class NativeObjectDispatch {

    /**
     * Handle an Object native call at the given index.
     * @return true if the call was handled.
     */
    public static boolean dispatch(int type, String name, ExpressionContext c) {
        // Indices 5, 8 to 11 and 22 have no case and fall to the default, which logs the name and
        // returns false so the caller can tell the call went unhandled.
        switch (type) {
            case 0:
                ObjectBuiltins.toPrimitive(c);
                break;
            case 1:
                ObjectBuiltins.getConstructor(c);
                break;
            case 2:
                ObjectBuiltins.hasOwn(c);
                break;
            case 3:
                ObjectBuiltins.isPrototypeOf(c);
                break;
            case 4:
                ObjectBuiltins.propertyIsEnumerable(c);
                break;
            case 6:
                objectToStringMethod(c);
                break;
            case 7:
                ObjectBuiltins.valueOf(c);
                break;
            case 12:
                ObjectBuiltins.assign(c);
                break;
            case 13:
                ObjectBuiltins.toObject(c);
                break;
            case 14:
                ObjectBuiltins.defineProperty(c);
                break;
            case 15:
                ObjectBuiltins.defineProperties(c);
                break;
            case 16:
                ObjectBuiltins.entries(c);
                break;
            case 17:
                ObjectBuiltins.preventExtensions(c);
                break;
            case 18:
                ObjectBuiltins.getOwnPropertyDescriptor(c);
                break;
            case 19:
                ObjectBuiltins.ownKeys(c);
                break;
            case 20:
                ObjectBuiltins.getOwnPropertyNames(c);
                break;
            case 21:
                ObjectBuiltins.getPrototypeOf(c);
                break;
            case 23:
                ObjectBuiltins.isExtensibleFlag(c);
                break;
            case 24:
                ObjectBuiltins.isExtensible(c);
                break;
            case 25:
                ObjectBuiltins.isFrozen(c);
                break;
            case 26:
                ObjectBuiltins.keys(c);
                break;
            case 27:
                ObjectBuiltins.freeze(c);
                break;
            case 28:
                ObjectBuiltins.seal(c);
                break;
            case 29:
                ObjectBuiltins.setPrototypeOf(c);
                break;
            case 30:
                ObjectBuiltins.values(c);
                break;
            case 31:
                ObjectBuiltins.flatten(c);
                break;
            case 32:
                ObjectBuiltins.getOwnPropertyDescriptors(c);
                break;
            default:
                LegoLog.error("lego", "NativeObject not do " + name);
                return false;
        }
        return true;
    }

    /**
     * Maps the type code to a fixed tag; for example types 3 and 4 both give "[object Number]" and
     * type 10 gives "[object Null]".
     */
    public static String classString(JsValue v, ExpressionContext c) {
        switch (v.type) {
            case 1:
                return "[object Boolean]";
            case 2:
                return "[object String]";
            case 3:
            case 4:
                return "[object Number]";
            case 5:
                // Subtype 23 marks an array-typed value that reports as Arguments rather than
                // Array.
                if (v.subtype == 23)
                    return "[object Arguments]";
                return "[object Array]";
            case 6:
                // Tests run in this order, so a RegExp is tagged RegExp even if it also carries
                // [[DateValue]] or subtype 16; a value matching none of them is a plain Object.
                if (RegExpFunctions.isRegExp(c, v))
                    return "[object RegExp]";
                else if (v.getNamed(c, "[[DateValue]]") != null)
                    return "[object Date]";
                else if (v.subtype == 16)
                    return "[object Error]";
                return "[object Object]";
            case 7:
                return "[object Undefined]";
            case 8:
                return "[object Function]";
            case 9:
                // Type 9 values are told apart by comparing their parent by reference with the
                // Number, Boolean and String prototypes from the context's accessor; any other
                // parent gives "[object Object]".
                if (v.parent == c.getAccessor().getNumberPrototype(c))
                    return "[object Number]";
                else if (v.parent == c.getAccessor().getBooleanPrototype(c))
                    return "[object Boolean]";
                else if (v.parent == c.getAccessor().getStringPrototype(c))
                    return "[object String]";
                return "[object Object]";
            case 10:
                return "[object Null]";
            case 11:
                return "[object Symbol]";
        }
        // Type codes not listed give an empty string rather than a tag.
        return "";
    }

    private static void objectToStringMethod(ExpressionContext c) {
        // Operand 0 is the this value of the toString call.
        JsValue thisVal = OpDispatcher.getArg(0, c);
        OpDispatcher.pushString(classString(thisVal, c), c);
    }
}
