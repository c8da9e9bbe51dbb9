/*
 * Converts values between org.json objects, parser Node trees and JsValue script values, recursing
 * through containers. jsonToNode and jsonToValue walk JSONObject and JSONArray and box Integer,
 * Long, Double, String and Boolean, turning anything else into undefined. nodeToJsonValue,
 * valueToJsonDepth and valueToJsonSimple go the other way, mapping NaN, infinities and unhandled
 * types to JSONObject.NULL. valueToJsonDepth unwraps proxies, reads arrays through their length
 * and stops at depth 20 with empty containers; valueToJsonSimple reads only stored array slots and
 * the string-keyed map, with the same depth cap. toBoolean and toFloat coerce loose JSON values.
 */
package com.valdanor.el.v8.bridge;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.ProxyOps;
import com.valdanor.pinduoduo.m2.a.ops.ArrayPrototype;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValueConverter {
    /**
     * Node 转 JSON（标准模式）
     * 特殊节点转为 JSONObject.NULL
     */
    /**
     * Truthiness of a JSON value: a Boolean as is, the string "true", or a non-zero number.
     */
    public static boolean toBoolean(Object value) {
        // Examples: "true" gives true but "TRUE" and "1" give false; 0 and 0.0 give false, -0.5
        // gives true, and NaN gives true because NaN != 0 holds; null gives false.
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return "true".equals(value);
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return false;
    }

    /**
     * A Number's float value; anything else gives 0.
     */
    public static float toFloat(Object value) {
        // A null or non-Number value, such as the string "1.5", gives 0f; doubles round to the
        // nearest float.
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        return 0f;
    }

    public static Object nodeToJson(Parser.Node node) {
        // Standard mode: operation nodes become JSONObject.NULL instead of being returned as
        // nodes.
        return nodeToJsonValue(node, false);
    }

    public static Object nodeToJsonValue(Parser.Node node, boolean keepSpecialTypes) {
        // With keepSpecialTypes set, operation nodes at any depth are returned as the Node itself,
        // since the flag is passed down every recursive call.
        switch (node.type) {
            case Parser.Node.TYPE_BOOLEAN:
                return node.boolValue;
            case Parser.Node.TYPE_DOUBLE:
                // JSON has no form for NaN or the infinities, so they become JSONObject.NULL, as
                // do node types not listed here.
                if (Double.isNaN(node.numberValue) || Double.isInfinite(node.numberValue)) return JSONObject.NULL;
                return node.numberValue;
            case Parser.Node.TYPE_STRING:
                return node.getString();
            case Parser.Node.TYPE_LONG:
                return node.longValue;
            case Parser.Node.TYPE_LIST:
                JSONArray arr = new JSONArray();
                for (int i = 0; i < NullSafeOps.safeListSize(node.listValue); i++) {
                    arr.put(nodeToJsonValue(NullSafeOps.safeListGet(node.listValue, i), keepSpecialTypes));
                }
                return arr;
            case Parser.Node.TYPE_MAP:
                JSONObject obj = new JSONObject();
                for (Object k : node.getHashMap().keySet()) {
                    try {
                        // Keys are written by their toString; if put throws JSONException, the
                        // trace is printed and only that key is left out.
                        obj.put(k.toString(), nodeToJsonValue((Parser.Node) NullSafeOps.safeHashMapGet(node.getHashMap(), k), keepSpecialTypes));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return obj;
            case Parser.Node.TYPE_OPERATION:
                return keepSpecialTypes ? node : JSONObject.NULL;
            default:
                return JSONObject.NULL;
        }
    }

    public static Parser.Node jsonToNode(Object json) {
        if (json instanceof JSONObject) {
            // An object becomes a flat list of alternating key and value nodes, e.g.
            // {"a":1,"b":"x"} gives [Node("a"), Node(1), Node("b"), Node("x")] in the JSONObject's
            // key order, which fromList turns into the result node.
            List<Parser.Node> nodes = new ArrayList<>();
            JSONObject jsonObject = (JSONObject) json;
            Iterator keyIterator = jsonObject.keys();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next().toString();
                nodes.add(new Parser.Node(key));
                nodes.add(jsonToNode(jsonObject.opt(key)));
            }
            return Parser.Node.fromList(nodes);
        } else if (json instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) json;
            Parser.Node node = new Parser.Node();
            node.type = Parser.Node.TYPE_LIST;
            node.listValue = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                // Elements convert in index order; JSONObject.NULL elements become undefined nodes
                // through the final branch.
                node.listValue.add(jsonToNode(jsonArray.opt(i)));
            }
            return node;
        } else if (json instanceof Integer) {
            // Only Integer, Long and Double get number nodes; other Number types, null and
            // JSONObject.NULL reach undefinedNode.
            return new Parser.Node(UnboxGuard.unboxInteger((Integer) json));
        } else if (json instanceof Long) {
            return new Parser.Node(UnboxGuard.unboxLong((Long) json));
        } else if (json instanceof Double) {
            return new Parser.Node(UnboxGuard.unboxDouble((Double) json));
        } else if (json instanceof String) {
            return new Parser.Node((String) json);
        } else if (json instanceof Boolean) {
            if (UnboxGuard.unboxBoolean((Boolean) json)) {
                return new Parser.Node(true);
            } else {
                return new Parser.Node(false);
            }
        } else {
            return Parser.Node.undefinedNode();
        }
    }

    /**
     * JSON 转 JsValue
     */
    public static JsValue jsonToValue(Object json) {
        if (json instanceof JSONObject) {
            // Object keys become table slots through putSlot, each value converted recursively.
            JsValue value = JsValue.newTable();
            JSONObject jsonObject = (JSONObject) json;
            Iterator keyIterator = jsonObject.keys();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next().toString();
                value.putSlot(key, jsonToValue(jsonObject.opt(key)));
            }
            return value;
        } else if (json instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) json;
            JsValue value = new JsValue();
            // Type 5 is the code valueToJsonDepth converts as an array; allocArray reserves the
            // JSON length and appendFast adds elements in order.
            value.type = 5;
            value.allocArray(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                value.appendFast(jsonToValue(jsonArray.opt(i)));
            }
            return value;
        } else if (json instanceof Integer) {
            return new JsValue(UnboxGuard.unboxInteger((Integer) json));
        } else if (json instanceof Long) {
            return new JsValue(UnboxGuard.unboxLong((Long) json));
        } else if (json instanceof Double) {
            return new JsValue(UnboxGuard.unboxDouble((Double) json));
        } else if (json instanceof String) {
            return new JsValue((String) json);
        } else if (json instanceof Boolean) {
            if (UnboxGuard.unboxBoolean((Boolean) json)) {
                return new JsValue(true);
            } else {
                return new JsValue(false);
            }
        } else {
            // null and JSONObject.NULL also land here, so JSON null values become undefined.
            return JsValue.newUndefined();
        }
    }

    /**
     * JsValue 转 JSON
     */
    public static Object valueToJson(JsValue value, ExpressionContext legoContext) {
        // Starts the depth count at 0 for the 20-level cap.
        Object res = valueToJsonDepth(value, 0, legoContext);
        return res;
    }

    public static Object valueToJsonDepth(JsValue value, int depth, ExpressionContext legoContext) {
        // 解开代理链，取出真实目标
        while (value.pendingFlag) {
            value = ((ProxyOps.ProxySlots) value.parent.payload).target;
        }
        switch (value.type) {
            case 1:
                return value.boolValue;
            case 3:
                if (Double.isNaN(value.doubleValue) || Double.isInfinite(value.doubleValue))
                    return JSONObject.NULL;
                return value.doubleValue;
            case 2:
                return value.getStringValue();
            case 4:
                return value.longValue;
            case 5: {
                JSONArray jsonArray = new JSONArray();
                // Depth cap: the array at depth 20, the twenty-first nesting level, comes out as
                // [] and nothing below it is read; a 25-level nested array keeps its outer 20
                // levels with contents and becomes [] at the 21st.
                if (depth >= 20) {
                    LegoLog.info("ModelUtils", "tValue2JsonObject depth >= 20, return empty JSONArray");
                    return jsonArray;
                }
                JsValue initialTarget = value;
                if (initialTarget.pendingFlag) {
                    while (initialTarget.pendingFlag) {
                        initialTarget = ((ProxyOps.ProxySlots) initialTarget.parent.payload).target;
                    }
                    JsValue[] resultBuff = new JsValue[]{JsValue.UNDEFINED};
                    if (initialTarget.subtype != 21) {
                        long len = ArrayPrototype.lengthOf(initialTarget, legoContext);
                        for (long i = 0; i < len; i++) {
                            if (legoContext != null) {
                                ProxyOps.getPropertyValue(value, new JsValue(i), resultBuff,  legoContext, null);
                            }
                            Object obj = valueToJsonDepth(resultBuff[0], depth + 1, legoContext);
                            jsonArray.put(obj);
                        }
                    } else {
                        for (int i = 0; i < initialTarget.arraySize; i++) {
                            if (legoContext != null) {
                                ProxyOps.getPropertyValue(value, new JsValue(i), resultBuff,  legoContext, null);
                            }
                            Object obj = valueToJsonDepth(resultBuff[0], depth + 1, legoContext);
                            jsonArray.put(obj);
                        }
                    }
                } else if (value.subtype != 21) {
                    long len = ArrayPrototype.lengthOf(value, legoContext);
                    for (long i = 0; i < len; i++) {
                        // Subtypes other than 21 are read by index through getWithDefault up to the
                        // "length" reported by lengthOf. Subtype 21 reads arrayPart directly.
                        JsValue value1 = value.getWithDefault(legoContext, Long.valueOf(i), JsValue.UNDEFINED);
                        // Each element recurses with depth + 1, so the cap counts nesting, not
                        // element count.
                        Object obj = valueToJsonDepth(value1, depth + 1, legoContext);
                        jsonArray.put(obj);
                    }
                } else {
                    for (int i = 0; i < value.arraySize; i++) {
                        // The cast expects every slot below arraySize to hold a JsValue.
                        Object obj = valueToJsonDepth((JsValue) value.arrayPart[i], depth + 1, legoContext);
                        jsonArray.put(obj);
                    }
                }

                return jsonArray;
            }
            case 6:
            case 9: {
                JSONObject jsonObject = new JSONObject();
                // Objects follow the same cap and come out as {} at depth 20.
                if (depth >= 20) {
                    LegoLog.info("ModelUtils", "tValue2JsonObject depth >= 20, return empty JSONObject");
                    return jsonObject;
                }
                JsValue initialTarget = value;
                if (initialTarget.pendingFlag) {
                    while (initialTarget.pendingFlag) {
                        initialTarget = ((ProxyOps.ProxySlots) initialTarget.parent.payload).target;
                    }
                    JsValue[] resultBuff = new JsValue[]{JsValue.UNDEFINED};
                    for (Object key : initialTarget.getTableMap().keySet()) {
                        try {
                            if (key instanceof String) {
                                if (legoContext != null) {
                                    ProxyOps.getPropertyValue(value, new JsValue(key), resultBuff,  legoContext, null);
                                }
                                if (!resultBuff[0].equals(JSONObject.NULL)) {
                                    Object obj = valueToJsonDepth(resultBuff[0], depth + 1, legoContext);
                                    jsonObject.put((String) key, obj);
                                }
                            } else {
                                Object obj = valueToJsonDepth(resultBuff[0], depth + 1, legoContext);
                                jsonObject.put(key.toString(), obj);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    for (Object key : value.getTableMap().keySet()) {
                        try {
                            // Each table entry converts recursively; a null result, which type 8
                            // returns, leaves the key out, so {a: <type 8>, b: 1} gives {"b":1}.
                            Object obj = valueToJsonDepth((JsValue) NullSafeOps.safeMapGet(value.getTableMap(), key), depth + 1, legoContext);
                            if (obj == null) {
                                continue;
                            }
                            if (key instanceof String) {
                                jsonObject.put((String) key, obj);
                            } else {
                                // Non-String keys are written by their toString, e.g. 0 becomes
                                // "0"; if that equals a String key already written, the later put
                                // replaces it.
                                jsonObject.put(key.toString(), obj);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return jsonObject;
            }
            case 8:
                // Returning null here, not JSONObject.NULL, is what the object branch uses to drop
                // the property.
                return null;
            default: {
                return JSONObject.NULL;
            }
        }
    }

    /**
     * Unlike valueToJsonDepth it needs no context: proxies are not unwrapped, arrays of either
     * subtype are read straight from arrayPart up to arraySize, and objects are read only from
     * stringKeyedMap, giving {} when that map is null.
     */
    public static Object valueToJsonSimple(JsValue value, int depth) {
        switch (value.type) {
            case 1:
                return value.boolValue;
            case 3:
                if (Double.isNaN(value.doubleValue) || Double.isInfinite(value.doubleValue)) return JSONObject.NULL;
                return value.doubleValue;
            case 2:
                return value.getStringValue();
            case 4:
                return value.longValue;
            case 5:
                JSONArray jsonArray = new JSONArray();
                if (depth >= 20) {
                    LegoLog.info("ModelUtils", "tValue2JsonObject depth >= 20, return empty JSONArray");
                    return jsonArray;
                }
                if (value.subtype != 21) {
                    for (int i = 0; i < value.arraySize; i++) {
                        Object obj = valueToJsonSimple((JsValue) value.arrayPart[i], depth + 1);
                        jsonArray.put(obj);
                    }
                } else {
                    for (int i = 0; i < value.arraySize; i++) {
                        Object obj = valueToJsonSimple((JsValue) value.arrayPart[i], depth + 1);
                        jsonArray.put(obj);
                    }
                }

                return jsonArray;
            case 6:
            case 9:
                JSONObject jsonObject = new JSONObject();
                if (depth >= 20) {
                    LegoLog.info("ModelUtils", "tValue2JsonObject depth >= 20, return empty JSONObject");
                    return jsonObject;
                }
                if (value.stringKeyedMap() != null) {
                    for (Object key : value.stringKeyedMap().keySet()) {
                        try {
                            Object obj = valueToJsonSimple((JsValue) NullSafeOps.safeHashMapGet(value.stringKeyedMap(), key), depth + 1);
                            // Keys use toString; a JSONException is printed and only that key is
                            // skipped.
                            jsonObject.put(key.toString(), obj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return jsonObject;
            case 8:
                // Type 8 becomes a parser node here, where valueToJsonDepth returns null.
                return value.toParserNode();
            default: {
                return JSONObject.NULL;
            }
        }
    }

}
