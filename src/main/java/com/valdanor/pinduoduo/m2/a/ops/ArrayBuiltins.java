/*
 * Builds arrays and answers array checks for the script runtime, reading arguments through
 * OpDispatcher and pushing results back. The one exception is createArray, which copies argument
 * slots straight into the frame's result slot. Both constructors split on size. A length up to
 * MAX_INT_INDEX gives a dense array prefilled with UNDEFINED_SENTINEL entries. A larger length
 * gives a non-dense array whose length is recorded by ArrayPrototype.truncateArray. toArrayLength
 * checks each requested length and is shared with ArrayPrototype.
 */
package com.valdanor.pinduoduo.m2.a.ops;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.m2.m2function.ErrorReporter;
import com.valdanor.pinduoduo.m2.value.JsOperations;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;
import com.valdanor.pinduoduo.m2.value.ProxyOps;
import com.valdanor.pinduoduo.m2.value.ScriptContext;

/**
 * Array built-in operations: construct, ArrayCreate, IsArray, toArrayLength.
 */
public class ArrayBuiltins {

    /**
     * Lengths above this value cannot be held in the int-sized dense storage, so they switch
     * construction and length changes to the non-dense path.
     */
    public static int MAX_INT_INDEX = Integer.MAX_VALUE;
    /**
     * 2^32 - 1, the largest length toArrayLength accepts.
     */
    public static long MAX_ARRAY_LENGTH = 4294967295l;

    public static void init() {
    }

    // Creates an array from the argument slots
    public static void createArray(ExpressionContext executionState) {
        // The frame registers give three positions: savedDepth is the slot base, sp is where the
        // argument slot numbers start in indexStack, and pc is the target slot.
        int argCount = OpDispatcher.getArgCount(executionState);
        ScriptContext rs = executionState.runtimeState.current;
        int base = rs.savedDepth;
        int op = rs.sp;
        int curIp2 = rs.pc;

        JsValue[] slots = executionState.runtimeState.slots;
        int[] istack = executionState.indexStack;

        JsValue[] values = new JsValue[argCount];
        for (int idx = 0; idx < argCount; idx++) {
            // indexStack holds slot numbers relative to base rather than values, so each argument
            // takes two lookups.
            int slotIdx = istack[op + idx];
            // Each element is duplicated so the new array does not share a JsValue with the
            // caller's slot.
            values[idx] = JsValue.duplicate(slots[slotIdx + base]);
        }

        JsValue arr = new JsValue();
        int resultSlot = (int) curIp2 + base;
        // The result is stored directly in the frame slot and not pushed, unlike the other
        // builtins here.
        slots[resultSlot] = arr;
        arr.arrayPart = values;
        arr.arraySize = argCount;
        arr.pendingFlag = false;
        arr.table = null;
        // Type 5 is the tag that isArray accepts, so this value reports as an array.
        arr.type = 5;
        arr.subtype = 0;
        arr.parent = executionState.extension.getArrayPrototype();
    }

    // Pushes whether the first argument is an array
    public static void reportIsArray(ExpressionContext executionState) {
        JsValue arg = OpDispatcher.getArg(0, executionState);
        boolean result = isArray(arg, executionState);
        OpDispatcher.pushBoolean(result, executionState);
    }

    /**
     * Unwraps proxies recursively until a non-proxy target is reached, then tests its type tag; a
     * revoked proxy reports native error kind 4.
     */
    private static boolean isArray(JsValue arg, ExpressionContext executionState) {
        if (arg.pendingFlag) {
            // A set pendingFlag marks a proxy, whose slots live in the payload of its parent.
            ProxyOps.ProxySlots proxy = (ProxyOps.ProxySlots) arg.parent.payload;
            if (!proxy.revoked) {
                return isArray(ProxyOps.unwrapProxy(arg), executionState);
            }
            ErrorReporter.throwNativeError(executionState, 4, "Cannot perform 'IsArray' on a proxy that has been revoked");
        }

        return arg.type == 5;
    }

    // Array(length) for a single numeric argument, otherwise an array of the arguments
    public static void constructWithLength(ExpressionContext ctx) {
        int argCount = OpDispatcher.getArgCount(ctx);
        // Only a lone numeric argument is read as a length; for example Array("3") falls through
        // to createArray and yields ["3"].
        if (argCount == 1 && OpDispatcher.getArg(0, ctx).isNumber()) {
            JsValue lengthArg = OpDispatcher.getArg(0, ctx);
            long length = toArrayLength(lengthArg, ctx);
            // Example: 3 gives a dense array of three UNDEFINED_SENTINEL entries, while 3000000000
            // gives an empty non-dense array whose length property is 3000000000.
            if (length > MAX_INT_INDEX) {
                JsValue arr = JsValue.newArray(ctx);
                arr.setDense(false);
                JsValue lengthVal = new JsValue(length);
                ArrayPrototype.truncateArray(arr, lengthVal, ctx);
                OpDispatcher.pushValue(arr, ctx);
            } else {
                int size = (int) length;
                JsValue arr = JsValue.newPresizedArrayWithPrototype(size, ctx);
                for (int idx = 0; idx < length; idx++) {
                    arr.appendFast(JsValue.UNDEFINED_SENTINEL);
                }
                OpDispatcher.pushValue(arr, ctx);
            }
        } else {
            createArray(ctx);
        }
    }

    /**
     * Pushes the array prototype from the context's extension.
     */
    public static void returnFirstValue(ExpressionContext executionState) {
        OpDispatcher.pushValue(executionState.extension.getArrayPrototype(), executionState);
    }

    /**
     * Pushes the object prototype from the context's extension.
     */
    public static void returnSecondValue(ExpressionContext executionState) {
        OpDispatcher.pushValue(executionState.extension.getObjectPrototype(), executionState);
    }

    /**
     * Works like constructWithLength but counts arguments from index 1 on the two-argument and
     * default paths; for example (x, 4) builds a length-4 array.
     */
    public static void construct(ExpressionContext executionState) {
        int argCount = OpDispatcher.getArgCount(executionState);
        if (argCount == 1 && OpDispatcher.getArg(0, executionState).isNumber()) {
            JsValue lengthArg = OpDispatcher.getArg(0, executionState);
            long length = toArrayLength(lengthArg, executionState);
            if (length > MAX_INT_INDEX) {
                JsValue arr = JsValue.newArray(executionState);
                arr.setDense(false);
                JsValue lengthVal = new JsValue(length);
                ArrayPrototype.truncateArray(arr, lengthVal, executionState);
                OpDispatcher.pushValue(arr, executionState);
            } else {
                int size = (int) length;
                JsValue arr = JsValue.newPresizedArrayWithPrototype(size, executionState);
                for (int idx = 0; idx < length; idx++) {
                    arr.appendFast(JsValue.UNDEFINED_SENTINEL);
                }
                OpDispatcher.pushValue(arr, executionState);
            }
            return;
        }
        // With two arguments, a second argument that is not an array is taken as the length
        if (argCount == 2) {
            JsValue secondArg = OpDispatcher.getArg(1, executionState);
            if (secondArg.type != 5) {
                long length = toArrayLength(OpDispatcher.getArg(1, executionState), executionState);
                if (length > MAX_INT_INDEX) {
                    JsValue arr = JsValue.newArray(executionState);
                    arr.setDense(false);
                    JsValue lengthVal = new JsValue(length);
                    ArrayPrototype.truncateArray(arr, lengthVal, executionState);
                    OpDispatcher.pushValue(arr, executionState);
                } else {
                    int size = (int) length;
                    JsValue arr = JsValue.newPresizedArrayWithPrototype(size, executionState);
                    for (int idx = 0; idx < length; idx++) {
                        arr.appendFast(JsValue.UNDEFINED_SENTINEL);
                    }
                    OpDispatcher.pushValue(arr, executionState);
                }
                return;
            }
        }
        // Default: array of all arguments after the first
        argCount = OpDispatcher.getArgCount(executionState);
        JsValue arr = JsValue.newPresizedArrayWithPrototype(argCount, executionState);
        for (int idx = 1; idx < argCount; idx++) {
            JsValue arg = OpDispatcher.getArg(idx, executionState);
            arr.appendFast(JsValue.duplicate(arg));
        }
        OpDispatcher.pushValue(arr, executionState);
    }

    // Shared helper: convert value to uint32 array length
    public static long toArrayLength(JsValue lengthArg, ExpressionContext ctx) {
        // Values with type tag 7 are rejected before any numeric conversion.
        if (lengthArg.type == 7) {
            ErrorReporter.throwNativeError(ctx, 1, " Invalid array length");
        }
        JsValue dummy = JsValue.duplicate(lengthArg);
        // Converts the value twice, once to uint32 and once to double, and compares the results.
        // Any value the uint32 conversion changes fails the check. For example 3 gives 3 and 3 and
        // passes, -1 gives 4294967295 and -1 and fails, and 1.5 gives 1 and 1.5 and fails.
        double numeric = JsOperations.toUint32Value(ctx, dummy);
        JsValue dummy2 = JsValue.duplicate(lengthArg);
        double numeric2 = JsOperations.toDouble(ctx, dummy2);
        if (numeric != numeric2) {
            // NaN != NaN
            ErrorReporter.throwNativeError(ctx, 1, "Invalid array length: " + numeric);
        }
        long length = Math.round(numeric);
        // A second range and integer check on the converted value, reporting native error kind 1
        // like the comparison above.
        if (numeric > MAX_ARRAY_LENGTH || numeric < 0 || length - numeric != 0) {
            ErrorReporter.throwNativeError(ctx, 1, "Invalid array length: " + numeric);
        }
        return length;
    }

}
