/*
 * Converts loose values to int primitives with a default, and Integer collections to int arrays.
 */
package com.valdanor.pinduoduo.pxing.convert;

import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.util.Collection;

public class IntConverter {

    /**
     * Integer values are unboxed. Anything else goes through parseInt, and any failure returns
     * defVal: a null, a non-String that fails the cast, or text like "12a".
     */
    public static int toInt(Object obj, int defVal) {
        int val;
        if (obj instanceof Integer) {
            val = UnboxGuard.unboxInteger((Integer) obj);
        } else {
            try {
                val = Integer.parseInt((String) obj);
            } catch (Exception e) {
                val = defVal;
            }
        }
        return val;
    }

    /**
     * Null or empty input gives a zero-length array, never null.
     */
    public static int[] toIntArray(Collection<Integer> intList) {
        if (intList == null || intList.isEmpty()) {
            return new int[0];
        }
        int[] array = new int[intList.size()];
        int i = 0;
        for (Integer val : intList) {
            array[i++] = UnboxGuard.unboxInteger(val);
        }
        return array;
    }
}
