/*
 * Routes Function builtin calls, chosen by an integer index, to the static helpers in
 * FunctionNatives. The helpers read their operands through OpDispatcher.getArg and leave their
 * result on the same context through pushValue or pushString. Before invoking, callFunction turns
 * a call on a pending proxy value into a call of its handler's apply trap. Both call helpers log
 * and rethrow any exception from invokeFunction.
 */
package com.valdanor.pinduoduo.m2.value;

import android.util.Log;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.m2.m2function.ErrorReporter;

/**
 * Dispatcher for Function builtin native calls.
 */
public class NativeFunctionDispatch {

    /**
     * Only indices 2, 4 and 5 are handled; any other index just logs the given name.
     */
    public static void dispatch(int type, String name, ExpressionContext c) {
        switch (type) {
            case 2:
                FunctionNatives.functionToString(c);
                break;
            case 4:
                FunctionNatives.applyFunction(c);
                break;
            case 5:
                FunctionNatives.callFunction(c);
                break;
            default:
                LegoLog.error("lego", "NativeFunc not do " + name);
                break;
        }

    }

    public static class FunctionNatives {
        /**
         * Operand 0 is the callee, operand 1 the this value, and the remaining operands become the
         * call's arguments.
         */
        public static void callFunction(ExpressionContext c) {
            JsValue func = OpDispatcher.getArg(0, c);
            int argNum = OpDispatcher.getArgCount(c);
            JsValue newThis = OpDispatcher.getArg(1, c);
            // Clamped at zero so fewer than two operands still give an empty array; with the four
            // operands f, thisArg, a and b, the array holds a and b.
            JsValue[] args = new JsValue[Math.max(argNum - 2, 0)];
            for (int i = 0; i < args.length; i++) {
                args[i] = OpDispatcher.getArg(i + 2, c);
            }
            // For a pending value the proxy state sits in the payload of its parent, read as
            // ProxyOps.ProxySlots, and a revoked proxy is reported before the handler is
            // consulted.
            if (func.pendingFlag) {
                JsValue targetFunc = ((ProxyOps.ProxySlots) func.parent.payload).target;
                JsValue handlerObj = ((ProxyOps.ProxySlots) func.parent.payload).handler;
                if (((ProxyOps.ProxySlots) func.parent.payload).revoked)
                    ErrorReporter.throwError(c, "proxy has been revoked");
                JsValue trap = handlerObj.getOrUndefined("apply", JsValue.UNDEFINED_SENTINEL, c);
                // A missing, undefined (type 7) or null (type 10) trap leaves func, args and
                // newThis untouched, so the value itself is invoked.
                if (trap != JsValue.UNDEFINED_SENTINEL && trap.type != 10 && trap.type != 7) {
                    if (trap.type == 8) {
                        // A function trap is called as handler.apply(target, thisArg, argsArray):
                        // the collected arguments are packed into one array value and the handler
                        // becomes this.
                        args = new JsValue[]{targetFunc, newThis, JsValue.fromElements(args, c)};
                        newThis = handlerObj;
                        func = trap;
                    } else {
                        ErrorReporter.throwNativeError(c, 4, String.format("TypeError: '%s' returned for property 'apply' of object '#<Object>' is not a function", trap.toString()));
                    }
                }
            }
            try {
                // The exception is logged and rethrown unchanged, so callers still see the
                // original failure.
                OpDispatcher.pushValue(c.invokeFunction(func, args, newThis), c);
            } catch (Exception e) {
                Log.e("NativeFunc", "call error");
                throw e;
            }
        }

        public static void applyFunction(ExpressionContext c) {
            JsValue func = OpDispatcher.getArg(0, c);
            // Type 8 is the type classString reports as [object Function]; any other callee is
            // reported through ErrorReporter.
            if (func.type != 8)
                ErrorReporter.throwNativeError(c, 4, "If the object does not have a [[Call]] property, a TypeError exception is thrown");
            JsValue newThis = OpDispatcher.getArg(1, c);
            JsValue argsArr = OpDispatcher.getArg(2, c);
            // Only a type 5 (array) value is spread into arguments; any other third operand,
            // including undefined, passes null as the argument list.
            JsValue[] args = argsArr.type == 5 ? argsArr.toTypedArray(new JsValue[0]) : null;
            try {
                OpDispatcher.pushValue(c.invokeFunction(func, args, newThis), c);
            } catch (Exception e) {
                Log.e("NativeFunc", "apply error");
                throw e;
            }
        }

        public static void functionToString(ExpressionContext c) {
            JsValue v = OpDispatcher.getArg(0, c);
            // Pending values and non-native functions both give the generic string; a native
            // function named foo gives "function foo() { [native code] }".
            if (v.pendingFlag || !v.isNativeFunction()) OpDispatcher.pushString("[object Function]", c);
            else OpDispatcher.pushString("function " + v.getFunctionName() + "() { [native code] }", c);
        }
    }
}
