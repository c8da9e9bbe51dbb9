/*
 * Interpolates animated property values between a start and an end state for a given fraction. It
 * handles three input shapes: JsValue maps, maps whose nested entry is returned as a flat
 * key/value array, and flat key/value JSONArrays. Each method walks the start side key by key and
 * recurses into the entry whose key is 84. Keys accepted by StyleState.isInheritedKey are blended
 * one 8-bit channel at a time through blendColor, and every other key is mixed linearly as
 * start*(1-fraction)+end*fraction. A null on either side yields an empty result, and inputs of
 * different sizes raise a runtime exception.
 */
package com.valdanor.pinduoduo.lego.v8.animation2;

import android.util.SparseArray;

import com.valdanor.el.v8.regexp.ErrorFactory;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.m2.value.JsValue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class PropertyEvaluator {

    private static final SparseArray<Float> scaleTypes;

    static {
        scaleTypes = new SparseArray<>();
        scaleTypes.put(186, 1.0f);
        scaleTypes.put(187, 1.0f);
        scaleTypes.put(15, 1.0f);
    }

    // Interpolates each 8-bit channel of the packed value separately.
    public static int blendColor(float fraction, int start, int end) {
        int result = 0;
        for (int i = 0; i < 32; i += 8) {
            int mask = 0xff << i;
            int result_i = (int) (((start & mask) >>> i) * (1 - fraction) + ((end & mask) >>> i) * fraction);
            result |= result_i << i;
        }
        return result;
    }

    /**
     * Returns a new HashMap. Each end value is looked up by the start entry's key, so the
     * iteration order and the key set come from startValue. The key 84 entry is read from both
     * sides with stringKeyedMap and evaluated recursively into a JsValue map, so the output
     * nesting follows the input nesting.
     */
    public static HashMap<JsValue, JsValue> evaluateMap(float fraction,
                                                          Map<JsValue, JsValue> startValue,
                                                          Map<JsValue, JsValue> endValue) {
        HashMap<JsValue, JsValue> result = new HashMap<>();
        if (startValue == null || endValue == null) {
            return result;
        }
        if (NullSafeOps.safeMapSize(startValue) != NullSafeOps.safeMapSize(endValue)) {
            throw ErrorFactory.newRuntimeException("PropertyValuesHolderFactory", "startValue.size != endValue.size");
        }
        for (Map.Entry<JsValue, JsValue> entry : startValue.entrySet()) {
            JsValue key = entry.getKey();
            JsValue start = entry.getValue();
            JsValue end = (JsValue) NullSafeOps.safeMapGet(endValue, key);
            // key 84 holds a nested set of properties
            if (key.toInt() == 84) {
                NullSafeOps.safeHashMapPut(result, key, JsValue.fromMap(evaluateMap(fraction,
                        start.stringKeyedMap(), end.stringKeyedMap())));
            } else {
                double startD = start.toDouble();
                double endD = end.toDouble();
                double eval;
                // Both sides are cast to int before blending, which drops any fractional part; the
                // blended int is then stored back as a double.
                if (StyleState.isInheritedKey(key.toInt())) {
                    int start_i = (int) startD;
                    int end_i = (int) endD;
                    eval = blendColor(fraction, start_i, end_i);
                } else {
                    // With fraction 0.25, start 10 and end 30, this gives 10*0.75+30*0.25 = 15.
                    eval = startD * (1 - fraction) + endD * fraction;
                }
                NullSafeOps.safeHashMapPut(result, key, new JsValue(eval));
            }
        }
        return result;
    }

    /**
     * Walks the maps the same way as evaluateMap. The key 84 entry is read with JsValue.toHashMap,
     * and its evaluated result is stored as a flat array instead of a map.
     */
    public static HashMap<JsValue, JsValue> evaluateNestedMap(float fraction,
                                                                Map<JsValue, JsValue> startValue,
                                                                Map<JsValue, JsValue> endValue) {
        HashMap<JsValue, JsValue> result = new HashMap<>();
        if (startValue == null || endValue == null) {
            return result;
        }
        if (NullSafeOps.safeMapSize(startValue) != NullSafeOps.safeMapSize(endValue)) {
            throw ErrorFactory.newRuntimeException("PropertyValuesHolderFactory", "startValue.size != endValue.size");
        }
        for (Map.Entry<JsValue, JsValue> entry : startValue.entrySet()) {
            JsValue key = entry.getKey();
            JsValue start = entry.getValue();
            JsValue end = (JsValue) NullSafeOps.safeMapGet(endValue, key);
            if (key.toInt() == 84) {
                HashMap<JsValue, JsValue> nested = evaluateNestedMap(fraction,
                        JsValue.toHashMap(start), JsValue.toHashMap(end));
                // flatten the nested map into key/value pairs
                JsValue toPut = JsValue.newPresizedArray(nested.entrySet().size() * 2);
                for (Map.Entry<JsValue, JsValue> nestedEntry : nested.entrySet()) {
                    toPut.appendFast(nestedEntry.getKey());
                    toPut.appendFast(nestedEntry.getValue());
                }
                NullSafeOps.safeHashMapPut(result, key, toPut);
            } else {
                double startD = start.toDouble();
                double endD = end.toDouble();
                double eval;
                if (StyleState.isInheritedKey(key.toInt())) {
                    int start_i = (int) startD;
                    int end_i = (int) endD;
                    eval = blendColor(fraction, start_i, end_i);
                } else {
                    eval = startD * (1 - fraction) + endD * fraction;
                }
                NullSafeOps.safeHashMapPut(result, key, new JsValue(eval));
            }
        }
        return result;
    }

    /**
     * Both arrays are read as key, value, key, value. Keys come from startValue only, and a key of
     * 84 pairs with a sub-array that is evaluated recursively. The output keeps the same pairing
     * and the same order as the input.
     */
    public static JSONArray evaluateArray(float fraction,
                                          JSONArray startValue,
                                          JSONArray endValue) {
        JSONArray result = new JSONArray();
        if (startValue == null || endValue == null) {
            return result;
        }
        if (startValue.length() != endValue.length()) {
            throw ErrorFactory.newRuntimeException("PropertyValuesHolderFactory", "startValue.size != endValue.size");
        }
        try {
            // the array holds alternating key/value entries
            for (int i = 0; i < startValue.length(); i += 2) {
                // optInt yields 0 for a key slot that is missing or not numeric.
                int key = startValue.optInt(i);
                if (key == 84) {
                    JSONArray subArray = evaluateArray(fraction, startValue.optJSONArray(i + 1),
                            endValue.optJSONArray(i + 1));
                    result.put(key);
                    result.put(subArray);
                } else {
                    // optDouble falls back to 0.0 when the value slot is missing or not numeric,
                    // for example the last key of an odd-length array.
                    double startD = startValue.optDouble(i + 1, 0.0f);
                    double endD = endValue.optDouble(i + 1, 0.0f);
                    double eval;
                    if (StyleState.isInheritedKey(key)) {
                        int start_i = (int) startD;
                        int end_i = (int) endD;
                        eval = blendColor(fraction, start_i, end_i);
                    } else {
                        eval = startD * (1 - fraction) + endD * fraction;
                    }
                    result.put(key);
                    result.put(eval);
                }
            }
        } catch (Exception e) {
            // Any exception inside the loop, including one raised by a nested call, is replaced by
            // this runtime exception from ErrorFactory.
            throw ErrorFactory.newRuntimeException("PropertyValuesHolderFactory", "evaluateAttributeArray exception");
        }
        return result;
    }
}
