/*
 * Keeps integer-keyed maps of script values as user data. buildMap creates a HashMap from an
 * alternating key/value array and pushes it as user data; getMapValue, putMapValue and isMapArg
 * accept a value only when its type is 9 and its payload is a HashMap, which is how a value from
 * buildMap is recognised. Keys are converted with toInt before storage or lookup.
 */
package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

import java.util.HashMap;

/**
 * The type Lego v8 map function.
 */
public class LegoMapFunctions {


    /**
     * 构建Map.
     * <p>
     * 参数：
     * arg0:array #键值交替排列的数组
     *
     * @param ctx the ctx
     */
    public static void buildMap(ExpressionContext ctx) {
        // An empty map is pushed when no argument is given or the first argument is not of type 5,
        // so callers receive a map in every case.
        HashMap<Integer, JsValue> map = new HashMap<>();
        if (OpDispatcher.getArgCount(ctx) < 1) {
            OpDispatcher.pushUserData(map, ctx);
            return;
        }
        JsValue arrayValue = OpDispatcher.getArg(0, ctx);
        if (arrayValue.type != 5) {
            OpDispatcher.pushUserData(map, ctx);
            return;
        }
        // Elements are taken in pairs; an odd trailing element is skipped because i + 1 must stay
        // below arraySize, e.g. [1, "a", 2, "b", 3] gives {1: "a", 2: "b"}.
        for (int i = 0; i + 1 < arrayValue.arraySize; i = i + 2) {
            int key = ((JsValue) arrayValue.arrayPart[i]).toInt();
            JsValue value = (JsValue) arrayValue.arrayPart[i + 1];
            NullSafeOps.safeMapPut(map, key, value);
        }
        OpDispatcher.pushUserData(map, ctx);
    }


    /**
     * 获取Map值.
     * <p>
     * 参数：
     * arg0:userData #lego map
     * arg1:int #键
     *
     * @param ctx the ctx
     */
    public static void getMapValue(ExpressionContext ctx) {
        JsValue mapValue = OpDispatcher.getArg(0, ctx);
        if (mapValue.type == 9 && mapValue.payload instanceof HashMap) {
            @SuppressWarnings("unchecked")
            HashMap<Integer, JsValue> map = (HashMap<Integer, JsValue>) mapValue.payload;
            int key = OpDispatcher.getArg(1, ctx).toInt();
            // The key is converted with toInt to match how buildMap and putMapValue store keys.
            OpDispatcher.pushValue((JsValue) NullSafeOps.safeHashMapGet(map, key), ctx);
        } else {
            // Anything that is not such a map yields undefined rather than an error.
            OpDispatcher.pushUndefined(ctx);
        }
    }


    /**
     * 放入Map值.
     * <p>
     * 参数：
     * arg0:userData #lego map
     * arg1:int #键
     * arg2:$any #值
     *
     * @param ctx the ctx
     */
    public static void putMapValue(ExpressionContext ctx) {
        JsValue mapValue = OpDispatcher.getArg(0, ctx);
        if (mapValue.type == 9 && mapValue.payload instanceof HashMap) {
            @SuppressWarnings("unchecked")
            HashMap<Integer, JsValue> map = (HashMap<Integer, JsValue>) mapValue.payload;
            int key = OpDispatcher.getArg(1, ctx).toInt();
            JsValue value = OpDispatcher.getArg(2, ctx);
            // The map is changed in place, so every holder of the same user-data value sees the
            // new entry; a non-map first argument is ignored and undefined is still pushed.
            NullSafeOps.safeHashMapPut(map, key, value);
        }
        OpDispatcher.pushUndefined(ctx);
    }


    /**
     * 判断Map.
     * <p>
     * 参数：
     * arg0:$any
     *
     * @param ctx the ctx
     */
    public static void isMapArg(ExpressionContext ctx) {
        // A missing argument counts as not a map.
        if (OpDispatcher.getArgCount(ctx) < 1) {
            OpDispatcher.pushBoolean(false, ctx);
            return;
        }
        JsValue mapValue = OpDispatcher.getArg(0, ctx);
        if (mapValue.type == 9 && mapValue.payload instanceof HashMap) {
            OpDispatcher.pushBoolean(true, ctx);
        } else {
            OpDispatcher.pushBoolean(false, ctx);
        }
    }
}
