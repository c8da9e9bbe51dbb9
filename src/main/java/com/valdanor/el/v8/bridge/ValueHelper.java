/*
 * Small conversion helpers for the script runtime. toStringValue and compareStrings handle string
 * forms and ordering, toInt32 clamps doubles into the int range, toValueArray copies a raw slot
 * array into a JsValue array, and parseArrayIndex accepts only canonical decimal integers.
 * PropertyDescriptorBuilder gathers writable, enumerable, configurable and value entries in a map
 * and, once define is called, passes them as one descriptor to the target's defineOwnProperty.
 */
package com.valdanor.el.v8.bridge;

import android.text.TextUtils;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.m2.value.JsValue;

import java.util.HashMap;
import java.util.Map;

public class ValueHelper {
    /**
     * 值到字符串转换（String 模式）
     * Node 到字符串转换（String 模式）
     * <p>
     * JS-style semantics
     */
    // ==================== 类型转换 ====================
    public static String toStringValue(Object value) {
        // null becomes "", a string-typed Node or a JsValue of type 2 gives its raw string, and
        // anything else its toString, e.g. Boolean.TRUE gives "true".
        return value == null ? "" :
                (value instanceof Parser.Node && ((Parser.Node) value).type == Parser.Node.TYPE_STRING) ?
                        String.valueOf(((Parser.Node) value).getString()) :
                        (value instanceof JsValue && ((JsValue) value).type == 2) ?
                                String.valueOf(((JsValue) value).getStringValue()) :
                                String.valueOf(value);
    }

    /**
     * 比较两个字符串
     * 返回值规则与 strcmp 一致：
     * 0  -> s == t
     * >0 -> s > t
     * <0 -> s < t
     */
    public static int compareStrings(String s, String t) {
        int slen = NullSafeOps.safeStringLength(s);
        int tlen = NullSafeOps.safeStringLength(t);
        int n = Math.min(slen, tlen);

        for (int i = 0; i < n; i++) {
            char sc = s.charAt(i);
            char tc = t.charAt(i);
            if (sc != tc) {
                // Differences are in UTF-16 code units: "apple" vs "apricot" differs at index 2,
                // 'p' (112) minus 'r' (114) gives -2, and "ab" vs "abc" falls through to 2 - 3 =
                // -1.
                return sc - tc;
            }
        }
        // 前缀完全相同，较短的排在前面
        return slen == tlen ? 0 : (slen - tlen);
    }

// ==================== 数值转换 ====================

    /**
     * 将 double 转换为 int32（ToInt32）
     */
    public static int toInt32(double d) {
        if (Double.isNaN(d)) return 0;

        // Out-of-range values clamp instead of wrapping: 3e9 gives 2147483647, negative infinity
        // gives -2147483648, and in-range values truncate toward zero, so -3.9 gives -3.
        if (d >= 2147483647.0)
            return 2147483647;
        if (d <= -2147483648.0)
            return -2147483648;

        return (int) d;
    }

    /**
     * 将 Object[] 数组转换为 JsValue[] 数组
     *
     * @param arrayPart 源 Object[] 数组
     * @param size      要拷贝的元素个数
     * @return JsValue[] 数组
     */
    public static JsValue[] toValueArray(Object[] arrayPart, int size) {
        // A null array yields an empty result whatever size says; otherwise size may not exceed
        // arrayPart.length, and each element must be a JsValue or the cast throws.
        if (arrayPart == null) {
            size = 0;
        }
        JsValue[] result = new JsValue[size];
        for (int i = 0; i < size; i++) {
            result[i] = (JsValue) arrayPart[i];
        }
        return result;
    }

    // ==================== 数组索引解析 ====================

    /**
     * 解析字符串是否表示有效的数组索引
     */
    public static Integer parseArrayIndex(String key) {
        if (TextUtils.isEmpty(key)) return null;
        try {
            int index = Integer.parseInt(key);
            // The round trip keeps only canonical forms: "12" gives 12, while "012" and "+5" give
            // null since their re-printed form differs, "-3" gives -3, and a value beyond int
            // range fails parseInt and gives null.
            if (NullSafeOps.safeEquals(String.valueOf(index), key)) return index;
        } catch (NumberFormatException e) {
            // Ignore
        }
        return null;
    }


    // ==================== PropertyDescriptor 构建器 ====================

    public static PropertyDescriptorBuilder createDescriptorBuilder(JsValue value) {
        return new PropertyDescriptorBuilder(value);
    }

    public static class PropertyDescriptorBuilder {
        private Map<JsValue, JsValue> descMap = new HashMap<>();
        private final JsValue value;

        private PropertyDescriptorBuilder(JsValue value) {
            this.value = value;
        }

        public PropertyDescriptorBuilder setWritable(boolean writable) {
            NullSafeOps.safeMapPut(descMap, new JsValue("writable"), new JsValue(writable));
            return this;
        }

        public PropertyDescriptorBuilder setEnumerable(boolean enumerable) {
            NullSafeOps.safeMapPut(descMap, new JsValue("enumerable"), new JsValue(enumerable));
            return this;
        }

        public PropertyDescriptorBuilder setConfigurable(boolean configurable) {
            NullSafeOps.safeMapPut(descMap, new JsValue("configurable"), new JsValue(configurable));
            return this;
        }

        public PropertyDescriptorBuilder setValue(JsValue value) {
            NullSafeOps.safeMapPut(descMap, new JsValue("value"), value);
            return this;
        }

        /**
         * Call after the setters: only fields that were set appear in the descriptor, and the
         * value given to createDescriptorBuilder is passed as defineOwnProperty's first argument.
         */
        public void define(JsValue target, ExpressionContext homeContext) {
            // 由收集的属性构建描述符
            JsValue descriptor = JsValue.fromMap(descMap);
            target.defineOwnProperty(this.value, descriptor, homeContext);
        }
    }
}
