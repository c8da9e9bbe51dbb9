/*
 * Exposes native map operations to the expression engine as static handlers that each read
 * arguments from and push one result onto the ExpressionContext through OpDispatcher. createMap
 * wraps a new NativeMap as user data, and every other handler except release expects that wrapped
 * value back as argument 0. Those handlers check its type code, cast its payload to NativeMap and
 * delegate to the map. Results go back as a boolean, a long, the map itself or an array built by
 * JsValue.fromElements.
 */
package com.valdanor.pinduoduo.m2.m2function;

import java.util.List;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.NativeMap;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

public class MapFunctions {

    /**
     * Ignores every argument and only pushes undefined, so the call always yields undefined.
     */
    public static void release(ExpressionContext e){
        OpDispatcher.pushUndefined(e);
    }

    public static void createMap(ExpressionContext e){
        NativeMap map = new NativeMap();
        // With no argument the map starts empty; otherwise argument 0 is handed to fillFromArray
        // and any further arguments are ignored.
        if(OpDispatcher.getArgCount(e) > 0){
            JsValue array = OpDispatcher.getArg(0, e);
            map.fillFromArray(e, array);
        }
        // Pushed as user data, so later handlers receive this map as a value whose payload is the
        // NativeMap itself.
        OpDispatcher.pushUserData(map, e);
    }

    public static void clear(ExpressionContext e){
        JsValue obj = OpDispatcher.getArg(0, e);
        // Only type code 9 passes; any other value throws before the payload is touched, and the
        // message reports the code that was actually received.
        if(obj.type != 9) {
            throw new RuntimeException("[Map_clear]:The type of 1st parameter is expected to be Object, but value type is " + obj.type);
        }
        // The cast assumes a type-9 value carries a NativeMap payload; any other payload throws
        // ClassCastException here.
        NativeMap nativeMap = (NativeMap) obj.payload;
        JsValue ret = nativeMap.clear();
        OpDispatcher.pushValue(ret, e);
    }

    public static void delete(ExpressionContext e){
        JsValue obj = OpDispatcher.getArg(0, e);
        if(obj.type != 9) {
            throw new RuntimeException("[Map_delete]:The type of 1st parameter is expected to be Object, but value type is " + obj.type);
        }
        NativeMap nativeMap = (NativeMap) obj.payload;
        // When only the map is passed the key is undefined, so delete(m) behaves like delete(m,
        // undefined) rather than failing; extra arguments beyond index 1 are ignored.
        JsValue key = OpDispatcher.getArgCount(e) == 1 ? JsValue.newUndefined() : OpDispatcher.getArg(1, e);
        boolean ret = nativeMap.delete(key);
        OpDispatcher.pushBoolean(ret, e);
    }


    public static void get(ExpressionContext e){
        JsValue obj = OpDispatcher.getArg(0, e);
        if(obj.type != 9) {
            throw new RuntimeException("[Map_get]:The type of 1st parameter is expected to be Object, but value type is " + obj.type);
        }
        NativeMap nativeMap = (NativeMap) obj.payload;
        // Same undefined-key default as delete: get(m) looks up the undefined key.
        JsValue key = OpDispatcher.getArgCount(e) == 1 ? JsValue.newUndefined() : OpDispatcher.getArg(1, e);
        JsValue ret = nativeMap.get(key);
        OpDispatcher.pushValue(ret, e);
    }


    public static void has(ExpressionContext e){
        JsValue obj = OpDispatcher.getArg(0, e);
        if(obj.type != 9) {
            throw new RuntimeException("[Map_has]:The type of 1st parameter is expected to be Object, but value type is " + obj.type);
        }
        NativeMap nativeMap = (NativeMap) obj.payload;
        // Same undefined-key default: has(m) tests for the undefined key.
        JsValue key = OpDispatcher.getArgCount(e) == 1 ? JsValue.newUndefined() : OpDispatcher.getArg(1, e);
        boolean ret = nativeMap.has(key);
        OpDispatcher.pushBoolean(ret, e);
    }

    public static void set(ExpressionContext e){
        JsValue obj = OpDispatcher.getArg(0, e);
        if(obj.type != 9) {
            throw new RuntimeException("[Map_set]:The type of 1st parameter is expected to be Object, but value type is " + obj.type);
        }
        NativeMap nativeMap = (NativeMap) obj.payload;
        // The key is at index 1 and the value at index 2; each defaults to undefined when its
        // argument is not passed.
        int count = OpDispatcher.getArgCount(e);
        JsValue key = count > 1 ? OpDispatcher.getArg(1, e) : JsValue.newUndefined();
        JsValue value = count > 2 ? OpDispatcher.getArg(2, e) : JsValue.newUndefined();
        // put returns a NativeMap, which is pushed back as user data so calls can be chained on
        // the result.
        NativeMap ret = nativeMap.put(key, value);
        OpDispatcher.pushUserData(ret, e);
    }

    public static void size(ExpressionContext e){
        JsValue obj = OpDispatcher.getArg(0, e);
        if(obj.type != 9) {
            throw new RuntimeException("[Map_size]:The type of 1st parameter is expected to be Object, but value type is " + obj.type);
        }
        NativeMap nativeMap = (NativeMap) obj.payload;
        // The count is pushed as a long rather than a double.
        long ret = nativeMap.size();
        OpDispatcher.pushLong(ret, e);
    }

    public static void keys(ExpressionContext e) {
        JsValue obj = OpDispatcher.getArg(0, e);
        if(obj.type != 9) {
            throw new RuntimeException("[Map_keys]:The type of 1st parameter is expected to be Object, but value type is " + obj.type);
        }
        NativeMap nativeMap = (NativeMap) obj.payload;
        JsValue[] ret = nativeMap.keys();
        // The key array is turned into a script array value before it is pushed; with an empty map
        // the array is empty.
        JsValue retArray = JsValue.fromElements(ret, e);
        OpDispatcher.pushValue(retArray, e);
    }

    public static void values(ExpressionContext e){
        JsValue obj = OpDispatcher.getArg(0, e);
        if(obj.type != 9) {
            throw new RuntimeException("[Map_values]:The type of 1st parameter is expected to be Object, but value type is " + obj.type);
        }
        NativeMap nativeMap = (NativeMap) obj.payload;
        // Values are converted to a script array in the same way as keys.
        JsValue[] ret = nativeMap.values();
        JsValue retArray = JsValue.fromElements(ret, e);
        OpDispatcher.pushValue(retArray, e);
    }
}
