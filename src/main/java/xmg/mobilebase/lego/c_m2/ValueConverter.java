/*
 * Converts script values (VMTValue) to and from parser nodes, org.json values and plain Java
 * objects, recursing through arrays and maps. Type code -2 is handled as a string, 2 as a long, 4
 * as a double, 3 as a boolean, and -1 as an object-like value whose sub-type picks list, map or
 * object handling. toNode and toVMTValue map between the two type sets in opposite directions.
 * toJava and toJsonKeepFunction build JSON trees and empty out containers nested 16 deep, while
 * fromJava goes back from JSON. Conversions that create VMTValues are given the VMState to create
 * them in.
 */
package xmg.mobilebase.lego.c_m2;

import com.tencent.mars.xlog.PLog;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import xmg.mobilebase.lego.utils.NodeBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 值转换器工具类
 * 处理 VMTValue、Parser.Node、Java 对象之间的转换
 */
public class ValueConverter {
    
    /**
     * 将 CM2 值转换为 Parser Node
     */
    public static Parser.Node toNode(VMState state, VMTValue vmTValue) {
        // A fresh node is made per call; the switch sets its type and only the fields that type
        // uses.
        Parser.Node result = new Parser.Node();
        switch (vmTValue.getType()) {
            case -2:
                result.setString(vmTValue.asString());
                result.type = Parser.Node.TYPE_STRING;
                break;
            case 3:
                result.boolValue = vmTValue.asBoolean();
                result.type = Parser.Node.TYPE_BOOLEAN;
                break;
            case 4:
                result.numberValue = vmTValue.asDouble();
                // longValue holds the truncated double, so 2.9 gives 2 and -2.9 gives -2, and
                // readers of either field get a number.
                result.longValue = (long) result.numberValue;
                result.type = Parser.Node.TYPE_DOUBLE;
                break;
            case 2:
                result.longValue = vmTValue.asLong();
                // numberValue mirrors the long; a long beyond 2^53 in magnitude can lose precision
                // in this double copy.
                result.numberValue = result.longValue;
                result.type = Parser.Node.TYPE_LONG;
                break;
            case -1: {
                // Values that report isTypedArray are checked before the sub-type and become
                // operation nodes carrying the JSFunction read from them. A null function still
                // gives an operation node, with null userData.
                if (vmTValue.isTypedArray()) {
                    result.type = Parser.Node.TYPE_OPERATION;
                    JSFunction asyncJSFunction = vmTValue.getJSFunction(state);
                    if (asyncJSFunction != null) {
                        // The function is marked cancelled before it goes into the node;
                        // functionNode does the same for functions built from a pointer.
                        asyncJSFunction.setCancelled(true);
                    }
                    result.userData = asyncJSFunction;
                    break;
                }
                // Sub-type 2 gives a list, and 16 gives a user-data node holding getObject's
                // result. Sub-type 34 gives a user-data node built from the state by NodeBuilder,
                // without reading this value. Any other sub-type gives a map.
                short subType = vmTValue.getSubType();
                if (subType == 2) {
                    result.type = Parser.Node.TYPE_LIST;
                    // listValue and listValueCopy are filled with the same child Node instances, so a change to a
                    // child through one list shows through the other.
                    result.listValue = new ArrayList<>();
                    result.listValueCopy = new ArrayList<>();
                    VMTValue[] arrayV = vmTValue.getArray(state);
                    // A null array leaves both lists empty rather than null.
                    if (arrayV != null) {
                        for (int i = 0; i < arrayV.length; i++) {
                            // Each element is converted once by recursion, and that single node is
                            // added to both lists.
                            Parser.Node node = toNode(state, arrayV[i]);
                            result.listValue.add(node);
                            result.listValueCopy.add(node);
                        }
                    }
                } else if (subType == 16) {
                    result.userData = vmTValue.getObject(state);
                    result.type = Parser.Node.TYPE_USER_DATA;
                } else if (subType == 34) {
                    result.type = Parser.Node.TYPE_USER_DATA;
                    result.userData = NodeBuilder.build(state);
                } else {
                    result.type = Parser.Node.TYPE_MAP;
                    // Keys become string nodes; a null map from getMap leaves mapValue empty.
                    result.mapValue = new HashMap<>();
                    Map<String, VMTValue> map = vmTValue.getMap(state);
                    if (map != null) {
                        for (Map.Entry<String, VMTValue> next : map.entrySet()) {
                            result.mapValue.put(new Parser.Node(next.getKey()), toNode(state, next.getValue()));
                        }
                    }
                }
                break;
            }
            case 0:
                result.type = Parser.Node.TYPE_UNDEFINED;
                break;
            case 1:
                result.type = Parser.Node.TYPE_NULL;
                break;
            // Type codes not listed above, for example 5, give an undefined node, the same as code
            // 0.
            default:
                result.type = Parser.Node.TYPE_UNDEFINED;
                break;
        }
        return result;
    }
    
    /**
     * 将 Parser Node 转换为 CM2 值
     */
    public static VMTValue toVMTValue(VMState state, Parser.Node node) {
        // Maps each node type back to the VMTValue kind that toNode produces for it; unknown node
        // types give undefined.
        switch (node.type) {
            case Parser.Node.TYPE_UNDEFINED:
                return VMTValue.undefined(state);
            case Parser.Node.TYPE_BOOLEAN:
                return VMTValue.fromBoolean(state, (boolean) (node.boolValue));
            case Parser.Node.TYPE_STRING:
                return VMTValue.fromString(state, node.getString());
            case Parser.Node.TYPE_DOUBLE:
                return VMTValue.fromDouble(state, node.numberValue);
            case Parser.Node.TYPE_LONG:
                return VMTValue.fromLong(state, node.longValue);
            case Parser.Node.TYPE_LIST: {
                // Only listValue is read here, and listValueCopy is ignored. A null list becomes
                // an empty array.
                if (node.listValue != null) {
                    VMTValue[] va = new VMTValue[node.listValue.size()];
                    for (int i = 0; i < node.listValue.size(); i++) {
                        va[i] = toVMTValue(state, node.listValue.get(i));
                    }
                    return VMTValue.fromArray(state, va);
                } else {
                    return VMTValue.fromArray(state, new VMTValue[0]);
                }
            }
            case Parser.Node.TYPE_MAP: {
                // The string map comes from the state's object pool. Keys are read with getString,
                // so two key nodes with equal strings collapse into one entry, and the later one
                // in HashMap iteration order wins. A null map gives an empty map.
                HashMap<Parser.Node, Parser.Node> tmp = node.getHashMap();
                Map<String, VMTValue> v = state.getObjectPool().obtainMap();
                if (tmp != null) {
                    Iterator<Map.Entry<Parser.Node, Parser.Node>> iter = tmp.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<Parser.Node, Parser.Node> entry = iter.next();
                        Parser.Node key = entry.getKey();
                        v.put(key.getString(), toVMTValue(state, entry.getValue()));
                    }
                }
                return VMTValue.fromMap(state, v);
            }
            case Parser.Node.TYPE_OPERATION: {
                // Only a JSFunction in userData is kept; anything else, null included, becomes
                // undefined. TYPE_USER_DATA below differs: it wraps userData whatever it holds.
                Object obj = node.userData;
                if (obj instanceof JSFunction) {
                    return VMTValue.fromJavaObject(state, (JSFunction) obj);
                }
                return VMTValue.undefined(state);
            }
            case Parser.Node.TYPE_USER_DATA:
                return VMTValue.fromJavaObject(state, node.userData);
            case Parser.Node.TYPE_NULL:
                return VMTValue.nullValue(state);
            default:
                return VMTValue.undefined(state);
        }
    }
    
    /**
     * 将 CM2 值转换为 JSON 对象
     */
    public static Object toJava(VMState state, final VMTValue vmTValue) {
        // Starts the nesting count at 0; convertToJson decides what each type becomes.
        return convertToJson(state, vmTValue, 0);
    }
    
    /**
     * 将 CM2 值转换为 JSON 对象（保留函数引用）
     */
    public static Object toJsonKeepFunction(VMState state, final VMTValue vmTValue, int depth) {
        // Differs from convertToJson in three ways. Typed-array values come back as Parser.Node
        // objects from toNode, so functions survive into the result. Every -1 sub-type other than
        // 2 is read as a map. The caller supplies the starting depth.
        switch (vmTValue.getType()) {
            case -2:
                return vmTValue.asString();
            case 2:
                return vmTValue.asLong();
            case 4:
                double d = vmTValue.asDouble();
                // JSON has no representation for NaN or infinities, so these become
                // JSONObject.NULL instead of a number.
                if (Double.isNaN(d) || Double.isInfinite(d)) {
                    return JSONObject.NULL;
                }
                return d;
            case 3:
                return vmTValue.asBoolean();
            case -1: {
                if (vmTValue.isTypedArray()) {
                    return toNode(state, vmTValue);
                }
                if (vmTValue.getSubType() == 2) {
                    JSONArray array = new JSONArray();
                    // Containers at depth 16 or more come back empty, while scalars at any depth
                    // still convert. Starting from depth 0, the 17th nested array is the first one
                    // emptied.
                    if (depth >= 16) {//到达阈值，停止嵌套
                        LegoLog.info("CM2Utils", "vmTValue2JsonObjectKeepFunction depth >= 16, return empty JSONArray");
                        return array;
                    }
                    final VMTValue[] vmTValues = vmTValue.getArray(state);
                    // A null array from getArray counts as length 0 and gives an empty JSONArray.
                    int count = 0;
                    if (vmTValues != null) {
                        count = vmTValues.length;
                    }
                    for (int i = 0; i < count; i++) {
                        array.put(toJsonKeepFunction(state, vmTValues[i], depth + 1));
                    }
                    return array;
                } else {
                    JSONObject jsObject = new JSONObject();
                    if (depth >= 16) {//到达阈值，停止嵌套
                        LegoLog.info("CM2Utils", "vmTValue2JsonObjectKeepFunction depth >= 16, return empty JSONObject");
                        return jsObject;
                    }
                    final Map<String, VMTValue> vmTValueMap = vmTValue.getMap(state);
                    if (vmTValueMap != null) {
                        // The try covers the whole loop, so one failing putOpt stops the remaining
                        // entries, while entries already added stay.
                        try {
                            for (Map.Entry<String, VMTValue> Entry : vmTValueMap.entrySet()) {
                                Object ret = toJsonKeepFunction(state, Entry.getValue(), depth + 1);
                                // putOpt leaves the key out when the converted value is null.
                                jsObject.putOpt(Entry.getKey(), ret);
                            }
                        } catch (Exception ex) {
                            PLog.e("CM2Utils", "vmTValue2JsonObjectKeepFunction jsObject putOpt fail ", ex);
                        }
                    }
                    return jsObject;
                }
            }
            default:
                break;
        }
        // Types 0 and 1, and any unlisted code such as 5, become JSONObject.NULL.
        return JSONObject.NULL;
    }
    
    /**
     * 将 Java 对象转换为 CM2 值
     */
    static public VMTValue fromJava(VMState state, Object value) {
        if (value instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) value;
            // Builds a flat key/value array for fromKeyValues, with each key at 2i and its value
            // at 2i+1, sized for exactly length() pairs. For example, {"a":1,"b":true} becomes
            // ["a", int 1, "b", true].
            Object[] obj = new Object[jsonObject.length() * 2];
            int i = 0;
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                obj[i * 2] = key;
                // A JSON null arrives from opt as JSONObject.NULL, which matches no branch here,
                // so it becomes undefined rather than a null value.
                obj[i * 2 + 1] = fromJava(state, jsonObject.opt(key));
                i++;
            }
            return VMTValue.fromKeyValues(state, obj);
        } else if (value instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) value;
            VMTValue[] arr = new VMTValue[jsonArray.length()];
            for (int i = 0; i < arr.length; i++) {
                arr[i] = fromJava(state, jsonArray.opt(i));
            }
            return VMTValue.fromArray(state, arr);
        } else if (value instanceof Integer) {
            return VMTValue.fromInt(state, (Integer) value);
        } else if (value instanceof Long) {
            return VMTValue.fromLong(state, (Long) value);
        } else if (value instanceof Double) {
            return VMTValue.fromDouble(state, (Double) value);
        } else if (value instanceof String) {
            return VMTValue.fromString(state, (String) value);
        } else if (value instanceof Boolean) {
            return VMTValue.fromBoolean(state, (Boolean) value);
        } else {
            return VMTValue.undefined(state);
        }
    }
    
    /**
     * 从 JSON 字符串创建 CM2 值
     */
    public static VMTValue fromString(VMState state, String json) {
        return VMTValue.fromJsonStr(state, json);
    }
    
    /**
     * 获取数组长度
     */
    public static <T> int lengthOf(T[] arr) {
        // A null array counts as length 0.
        if (arr != null) {
            return arr.length;
        }
        return 0;
    }
    
    /**
     * 将VMTValue数组转换为Map<Integer, VMTValue>
     * @param vmArray VMTValue数组，格式为[key1, value1, key2, value2, ...]（偶数索引是key，奇数索引是value）
     * @return Map<Integer, VMTValue>，key为整数类型
     */
    public static Map<Integer, VMTValue> toIntKeyMap(VMTValue[] vmArray) {
        Map<Integer, VMTValue> map = new HashMap<>();
        if (vmArray == null) {
            return map;
        }
        // Expects an even length: with an odd length the last key has no value, and reading i + 1
        // throws ArrayIndexOutOfBoundsException. A repeated key keeps the later value, so [1, a,
        // 1, b] maps 1 to b.
        for (int i = 0; i < vmArray.length; i += 2) {
            int key = vmArray[i].asInt();
            map.put(key, vmArray[i + 1]);
        }
        return map;
    }
    
    /**
     * 将VMTValue数组转换为Map<Integer, VMTValue>，并对value进行copy
     * @param vmState VMState实例
     * @param vmArray VMTValue数组，格式为[key1, value1, key2, value2, ...]（偶数索引是key，奇数索引是value）
     * @return Map<Integer, VMTValue>，key为整数类型，value为copy后的值
     */
    public static Map<Integer, VMTValue> toResolvedMap(VMState vmState, VMTValue[] vmArray) {
        Map<Integer, VMTValue> map = new HashMap<>();
        if (vmArray == null) {
            return map;
        }
        for (int i = 0; i < vmArray.length; i += 2) {
            int key = vmArray[i].asInt();
            // Unlike toIntKeyMap, each value is stored as a copy made through copy(vmState, true)
            // instead of the array element itself. The same even-length rule applies.
            map.put(key, vmArray[i + 1].copy(vmState, true));
        }
        return map;
    }
    
    /**
     * 将JSFunction指针转换为Node对象
     * @param ptr 函数指针
     * @param state VMState实例
     * @return Node对象，如果ptr为0则返回undefined节点
     */
    public static Parser.Node functionNode(long ptr, VMState state) {
        // Pointer 0 means no function. Any other pointer is wrapped in a new JSFunction bound to
        // state and, as in toNode, marked cancelled before it goes into the node.
        if (ptr == 0) {
            return Parser.Node.undefinedNode();
        } else {
            JSFunction jsFunction = new JSFunction(ptr, state);
            jsFunction.setCancelled(true);
            return new Parser.Node(jsFunction);
        }
    }
    
    /**
     * 获取float数组，如果为null则返回空数组
     */
    public static float[] getFloatArrayOrEmpty(long bytesArray, long length) {
        float[] array = VMTValue.getFloatArray(bytesArray, length);
        // Replacing null with an empty array lets callers iterate the result without a null check.
        if (array == null) {
            return new float[0];
        }
        return array;
    }
    
    // ========== 内部辅助方法 ==========
    
    /**
     * 将 CM2 值转换为 JSON 对象，嵌套深度达到16时停止
     */
    private static Object convertToJson(VMState state, final VMTValue vmTValue, int depth) {
        switch (vmTValue.getType()) {
            case -2:
                return vmTValue.asString();
            case 2:
                return vmTValue.asLong();
            case 4:
                double d = vmTValue.asDouble();
                if (Double.isNaN(d) || Double.isInfinite(d)) {
                    return JSONObject.NULL;
                }
                return d;
            case 3:
                return vmTValue.asBoolean();
            case -1: {
                // Only sub-type 2 (array) and 1 (object) are converted. isTypedArray is not
                // checked here, so a value is handled purely by its sub-type.
                short subType = vmTValue.getSubType();
                if (subType == 2) {
                    JSONArray array = new JSONArray();
                    // Uses the same cutoff as toJsonKeepFunction: a container at depth 16 or more
                    // is logged and returned empty.
                    if (depth >= 16) {//到达阈值，停止嵌套
                        LegoLog.info("CM2Utils", "tValue2JsonObject depth >= 16, return empty JSONArray");
                        return array;
                    }
                    final VMTValue[] vmTValues = vmTValue.getArray(state);
                    int count = 0;
                    if (vmTValues != null) {
                        count = vmTValues.length;
                    }
                    for (int i = 0; i < count; i++) {
                        array.put(convertToJson(state, vmTValues[i], depth + 1));
                    }
                    return array;
                } else if (subType == 1) {
                    JSONObject jsObject = new JSONObject();
                    if (depth >= 16) {//到达阈值，停止嵌套
                        LegoLog.info("CM2Utils", "tValue2JsonObject depth >= 16, return empty JSONObject");
                        return jsObject;
                    }
                    final Map<String, VMTValue> vmTValueMap = vmTValue.getMap(state);
                    if (vmTValueMap != null) {
                        try {
                            for (Map.Entry<String, VMTValue> Entry : vmTValueMap.entrySet()) {
                                Object ret = convertToJson(state, Entry.getValue(), depth + 1);
                                jsObject.putOpt(Entry.getKey(), ret);
                            }
                        } catch (Exception ex) {
                            PLog.e("CM2Utils", "vmTValue2JsonObject jsObject putOpt fail ", ex);
                        }
                    }
                    return jsObject;
                }
            }
            // Reached by -1 values of any other sub-type and by codes 0, 1 or unknown codes, all
            // of which give JSONObject.NULL.
            break;
        }
        return JSONObject.NULL;
    }
}
