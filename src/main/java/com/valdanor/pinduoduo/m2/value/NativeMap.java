/*
 * Backs a script Map with a LinkedHashMap from JsValue key to JsValue value. It stores
 * JsValue.duplicate results on put and hands out duplicates from get, keys and values.
 * fillFromArray seeds the map from an array of key/value pair arrays, and clear returns an
 * undefined value so script gets a result.
 */
package com.valdanor.pinduoduo.m2.value;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.m2.m2function.ErrorReporter;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class NativeMap {
    private static final Object TAG = "Map";
    /**
     * Putting an existing key again replaces its value but keeps the key's original position, and
     * values iterate in the same order as keys.
     */
    private final HashMap<JsValue, JsValue> entries = new LinkedHashMap<>();
    private boolean flag = false;

    public NativeMap put(JsValue k, JsValue v) {
        entries.put(JsValue.duplicate(k), JsValue.duplicate(v));
        return this;
    }

    public boolean delete(JsValue k) {
        // Lookup and removal use the argument as given, so matching rests on JsValue's equals and
        // hashCode.
        return entries.remove(k) != null;
    }

    public JsValue get(JsValue k) {
        JsValue result = entries.get(k);
        // A missing key gives a fresh undefined value rather than null.
        return result == null ? JsValue.newUndefined() : JsValue.duplicate(result);
    }

    public boolean has(JsValue k) {
        return entries.containsKey(k);
    }

    public int size() {
        return entries.size();
    }

    public JsValue clear() {
        entries.clear();
        return JsValue.newUndefined();
    }

    /**
     * Order follows insertion order.
     */
    public JsValue[] keys() {
        java.util.Set<JsValue> k = entries.keySet();
        JsValue[] arr = new JsValue[k.size()];
        int i = 0;
        for (JsValue e : k)
            arr[i++] = JsValue.duplicate(e);
        return arr;
    }

    public JsValue[] values() {
        java.util.Collection<JsValue> k = entries.values();
        JsValue[] arr = new JsValue[k.size()];
        int i = 0;
        for (JsValue e : k)
            arr[i++] = JsValue.duplicate(e);
        return arr;
    }

    public void fillFromArray(ExpressionContext c, JsValue arg) {
        // Undefined (type 7) and null (type 10) leave the map unchanged; any other non-array
        // argument is reported as "argument is not an Array".
        if (arg.type != 10 && arg.type != 7) {
            if (arg.type == 5) {
                for (int i = 0; i < arg.arraySize; i++) {
                    JsValue pair = (JsValue) arg.arrayPart[i];
                    if (pair.type == 5) {
                        int len = pair.arraySize;
                        // Each pair supplies at most two slots: an empty pair maps undefined to
                        // undefined, a one-element pair maps its element to undefined, and extra
                        // elements are ignored, so [[1, 'a'], [2]] gives 1 to 'a' and 2 to
                        // undefined.
                        if (len == 0) this.put(JsValue.newUndefined(), JsValue.newUndefined());
                        else if (len == 1)
                            this.put(JsValue.duplicate((JsValue) pair.arrayPart[0]), JsValue.newUndefined());
                        else
                            this.put(JsValue.duplicate((JsValue) pair.arrayPart[0]), (JsValue) pair.arrayPart[1]);
                    } else {
                        ErrorReporter.throwNativeError(c, 4, "Iterator value is not an Array");
                    }
                }
            } else {
                ErrorReporter.throwNativeError(c, 4, "argument is not an Array");
            }
        }

    }
}
