/*
 * Null-or-empty checks for collections, arrays, maps and character sequences; each treats null as
 * empty.
 */
package com.valdanor.pinduoduo.util;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Collection;
import java.util.Map;

public class EmptyCheckUtils {

    /**
     * 检查Collection对象是否为空
     */
    public static boolean isEmpty(Collection collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * 检查数组是否为空
     */
    public static <V> boolean isEmpty(V[] array) {
        return array == null || array.length == 0;
    }

    /**
     * 检查Map对象是否为空
     */
    public static boolean isEmpty(Map map) {
        return map == null || map.isEmpty();
    }

    /**
     * 检查CharSequence对象是否为空
     */
    public static boolean isEmpty(CharSequence charSequence) {
        // A sequence counts as empty only when its length is zero, so " " is not empty.
        return charSequence == null || NullSafeOps.safeCharSequenceLength(charSequence) == 0;
    }

}
