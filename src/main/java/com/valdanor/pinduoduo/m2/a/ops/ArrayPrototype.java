/*
 * Reads and writes the length of arrays, strings, functions, proxies and plain objects. Reads pick
 * their source by type tag: stored arraySize for dense arrays, the property table for non-dense
 * ones, the slot count for script functions, and the named property otherwise. Writes go through
 * setArrayLength, which validates with ArrayBuiltins.toArrayLength. It then deletes elements from
 * the top down when shrinking, and either pads dense storage or switches to non-dense storage when
 * growing. truncateArray is the non-dense step: it records the length and drops indexed keys at or
 * beyond it.
 */
package com.valdanor.pinduoduo.m2.a.ops;

import com.valdanor.el.v8.bridge.NumericParser;
import com.valdanor.el.v8.bridge.ValueHelper;
import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.m2.m2function.ErrorReporter;
import com.valdanor.pinduoduo.m2.value.LegoAbFlags;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;
import com.valdanor.pinduoduo.m2.value.ProxyOps;
import com.valdanor.pinduoduo.m2.value.ScriptContext;

import java.util.Iterator;
import java.util.Map;

/**
 * Array.prototype operations: getLength, getLengthValue, setLength, truncateArray.
 */
public class ArrayPrototype {

    public static void init() {
    }

    // Pushes the length of the first argument
    public static void getLength(ExpressionContext executionState) {
        JsValue array = OpDispatcher.getArg(0, executionState);
        // Proxies are checked first because their length comes from ProxyOps rather than from the
        // value's own fields.
        if (array.pendingFlag) {
            JsValue value = ProxyOps.getLength(array, executionState, null);
            OpDispatcher.pushValue(value, executionState);
        } else if (array.type == 2) {
            // Type 2 values are measured by the length of their string form.
            OpDispatcher.pushLong(ValueHelper.toStringValue(array).length(), executionState);
        } else {
            if (array.type == 7) {
                // With this flag on, a type 7 value yields undefined instead of a property lookup.
                if (LegoAbFlags.isFixUndefinedLength()) {
                    OpDispatcher.pushUndefined(executionState);
                    return;
                }
            }
            JsValue value = getLengthValue(array, executionState);
            OpDispatcher.pushValue(value, executionState);
        }
    }

    // Length of a value as a long
    public static long lengthOf(JsValue array, ExpressionContext executionState) {
        // Follows the same type dispatch as getLengthValue but returns a long. A missing length
        // property counts as 0.
        int result;
        if (array.type == 2) {
            return (long) ValueHelper.toStringValue(array).length();
        }
        if (array.type == 5) {
            // Subtype 21 and dense arrays both trust arraySize; only non-dense arrays consult the
            // stored length property.
            if (array.subtype == 21) {
                result = array.arraySize;
                return result;
            }
            if (!array.isDense()) {
                JsValue lengthLV = array.getPropertyTable().getProperty(array, "length", executionState);
                if (lengthLV == null) {
                    return 0;
                }
                return lengthLV.toLong();
            }
            result = array.arraySize;
            return result;
        }
        if (array.type == 8) {
            if (array.isNativeFunction()) {
                JsValue lengthLV2 = array.getOrUndefined("length", null, executionState);
                if (lengthLV2 == null) {
                    return 0;
                }
                return lengthLV2.toLong();
            }
            // Script function
            ScriptContext.FunctionTemplate function = (ScriptContext.FunctionTemplate) array.payload;
            // A script function's length is its template's slot count minus two; for example 5
            // slots gives 3.
            return (long) (function.code.source.slotCount) - 2;
        }
        JsValue lengthLV = array.getNamed(executionState, "length");
        if (lengthLV == null) {
            return 0;
        }
        return lengthLV.toLong();
    }

    // Length of a value as a JsValue
    public static JsValue getLengthValue(JsValue array, ExpressionContext executionState) {
        if (array.type == 2) {
            JsValue length = new JsValue(ValueHelper.toStringValue(array).length());
            return length;
        } else if (array.type == 5) {
            if (array.subtype == 21) {
                JsValue value = new JsValue(array.arraySize);
                return value;
            } else if (array.isDense()) {
                JsValue length2 = new JsValue(array.arraySize);
                return length2;
            }
            return array.getPropertyTable().getProperty(array, "length", executionState);
        } else if (array.type == 8) {
            if (array.isNativeFunction()) {
                // The 0 passed here is the default that getOrUndefined returns when a native
                // function has no length property.
                JsValue zero = new JsValue(0l);
                JsValue value = array.getOrUndefined("length", zero, executionState);
                return value;
            }
            // Script function
            ScriptContext.FunctionTemplate function = (ScriptContext.FunctionTemplate) array.payload;
            JsValue result = new JsValue(function.code.source.slotCount - 2);
            return result;
        }
        return array.getNamed(executionState, "length");
    }

    // Sets the length: arg0 = target, arg1 = new length value
    public static void setLength(ExpressionContext executionState, LegoContext legoContext) {
        JsValue arrayArg = OpDispatcher.getArg(0, executionState);
        JsValue lengthArg = OpDispatcher.getArg(1, executionState);
        // Both arguments are duplicated before use so the later conversion and assignment work on
        // copies.
        arrayArg = JsValue.duplicate(arrayArg);
        lengthArg = JsValue.duplicate(lengthArg);
        if (arrayArg.pendingFlag) {
            ProxyOps.set(arrayArg, lengthArg, executionState, null);
            // Each branch pushes the assigned length argument, not the length that results after
            // validation.
            OpDispatcher.pushValue(lengthArg, executionState);
        } else {
            if (arrayArg.type == 7) {
                // With the flag on, setting length on a type 7 value does nothing but still pushes
                // the value.
                if (LegoAbFlags.isFixUndefinedLength()) {
                    OpDispatcher.pushValue(lengthArg, executionState);
                    return;
                }
                setArrayLength(arrayArg, lengthArg, executionState);
                OpDispatcher.pushValue(lengthArg, executionState);
                return;
            }
            setArrayLength(arrayArg, lengthArg, executionState);
            OpDispatcher.pushValue(lengthArg, executionState);
        }
    }

    // Applies a new length to an array, or sets the length property of other values
    public static void setArrayLength(JsValue array, JsValue length, ExpressionContext executionState) {
        if (array.type == 5) {
            // Throws on any length that is not an integer from 0 to 2^32 - 1 before the array is
            // touched.
            long newLen = ArrayBuiltins.toArrayLength(length, executionState);
            // If checkLengthRedefine returns false the call ends silently, leaving the array
            // unchanged.
            boolean couldInMemory = array.checkLengthRedefine(executionState, false);
            if (!couldInMemory) {
                return;
            }
            int oldSize = array.arraySize;
            if (newLen < oldSize) {
                int newArraySize = oldSize;
                // Deletes from the highest index down, so a failure leaves a contiguous prefix.
                // Example: size 5, new length 2 deletes 4, 3 and 2, then cuts storage to 2 and
                // sets length 2. If index 3 cannot be deleted, storage is cut to 4 and length set
                // to 4 before the error is raised.
                for (long index = oldSize - 1; index >= newLen; index--) {
                    // Indexes are passed as string keys here; truncateArrayLong passes them as
                    // longs.
                    boolean canDelete = array.deleteProperty(index + "", executionState);
                    if (!canDelete) {
                        array.removeRange(newArraySize, oldSize);
                        int lengthInt = newArraySize;
                        JsValue lengthLV = new JsValue(lengthInt);
                        setLengthProperty(array, lengthLV, executionState);
                        ErrorReporter.throwNativeError(executionState, 4, "Cannot delete property '" + index + "' of [object Array]");
                    } else {
                        newArraySize--;
                    }
                }
                array.removeRange(newArraySize, oldSize);
                int lengthInt = newArraySize;
                JsValue lengthLV = new JsValue(lengthInt);
                setLengthProperty(array, lengthLV, executionState);
            }
            // This runs after any shrink too, so a non-dense array, or a length past
            // MAX_INT_INDEX, still goes through truncateArray.
            boolean canChangeLength = array.isDense();
            if (canChangeLength && newLen <= ArrayBuiltins.MAX_INT_INDEX) {
                if (newLen > oldSize) {
                    int newLength = (int) newLen;
                    // Capacity is reserved once so the padding loop can use appendFast.
                    array.ensureCapacity(newLength);
                    for (long index = oldSize; index < newLen; index++) {
                        array.appendFast(JsValue.UNDEFINED_SENTINEL);
                    }
                }
            } else {
                array.setDense(false);
                JsValue lengthLV = new JsValue(newLen);
                truncateArray(array, lengthLV, executionState);
            }
        } else {
            // Values other than type 5 just get a length property assigned, with no validation.
            setLengthFromObject(array, JsValue.duplicate(length), executionState);
        }
    }

    public static void setLengthFromObject(JsValue array, JsValue length, ExpressionContext executionState) {
        length = JsValue.duplicate(length);
        setLengthProperty(array, length, executionState);
    }

    public static void setLengthProperty(JsValue array, JsValue length, ExpressionContext executionState) {
        String lengthKey = "length";
        array.assignProperty(lengthKey, length, null, executionState);
    }

    /**
     * Writes length straight into the property table, then removes data-map entries whose keys are
     * indexes at or above it. Removal goes through the iterator so the map can change while it is
     * being walked.
     */
    public static void truncateArray(JsValue array, JsValue length, ExpressionContext executionState) {
        String lengthKey = "length";
        array.getPropertyTable().putProperty(array, lengthKey, length, executionState);
        double lengthNum = length.toDouble();
        Iterator<Map.Entry<Object, JsValue>> iterator = array.getPropertyTable().getDataMap().entrySet().iterator();
        while (iterator.hasNext()) {
            Object key = iterator.next().getKey();
            if (key instanceof Number) {
                double num = key instanceof Long ? (Long) key : ((Double) key).doubleValue();
                // -1 is passed as the fallback, and the index >= 0 test skips any key that yields
                // a negative result.
                long index = NumericParser.toIndex(num, -1l);
                if (index >= 0 && index >= lengthNum) {
                    iterator.remove();
                }
            }
            if (key instanceof String) {
                String nameString = (String) key;
                // Example: with length 2, key "5" is removed, while "1" and "foo" are kept because
                // "foo" parses to the -1 fallback.
                long index2 = NumericParser.parseIndex(nameString, -1l);
                if (index2 >= 0 && index2 >= lengthNum) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Same steps as setArrayLength's array branch, but it passes true to checkLengthRedefine,
     * deletes with long keys, and handles only arrays.
     */
    public static void truncateArrayLong(JsValue array, JsValue length, ExpressionContext executionState) {
        long newLen = ArrayBuiltins.toArrayLength(length, executionState);
        boolean couldInMemory = array.checkLengthRedefine(executionState, true);
        if (!couldInMemory) {
            return;
        }
        int oldSize = array.arraySize;
        if (newLen < oldSize) {
            int newArraySize = oldSize;
            for (long index = oldSize - 1; index >= newLen; index--) {
                boolean canDelete = array.deleteProperty(index, executionState);
                if (!canDelete) {
                    array.removeRange(newArraySize, oldSize);
                    int lengthInt = newArraySize;
                    JsValue lengthLV = new JsValue(lengthInt);
                    setLengthProperty(array, lengthLV, executionState);
                    ErrorReporter.throwNativeError(executionState, 4, "Cannot delete property '" + index + "' of [object Array]");
                } else {
                    newArraySize--;
                }
            }
            array.removeRange(newArraySize, oldSize);
            int lengthInt = newArraySize;
            JsValue lengthLV = new JsValue(lengthInt);
            setLengthProperty(array, lengthLV, executionState);
        }
        boolean canChangeLength = array.isDense();
        if (canChangeLength && newLen <= ArrayBuiltins.MAX_INT_INDEX) {
            if (newLen > oldSize) {
                int newLength = (int) newLen;
                array.ensureCapacity(newLength);
                for (long index = oldSize; index < newLen; index++) {
                    array.appendFast(JsValue.UNDEFINED_SENTINEL);
                }
            }
        } else {
            array.setDense(false);
            JsValue lengthLV = new JsValue(newLen);
            truncateArray(array, lengthLV, executionState);
        }
    }
}
