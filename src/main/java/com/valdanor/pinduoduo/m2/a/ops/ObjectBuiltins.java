/*
 * Implements the Object built-ins of a script engine over JsValue. Each public handler reads its
 * arguments with OpDispatcher.getArg from the ExpressionContext and pushes one result back through
 * OpDispatcher.push*, while helpers such as toPropertyDescriptor, fromDataDescriptor, coerceValue
 * and toCamelCase return values directly. Values are dispatched on their numeric type field:
 * undefined (7) and null (10) usually raise, arrays are 5, strings 2, functions 8, and objects 6,
 * with wrapper subtypes such as 19 for strings and 22 for symbols. Proxies, marked by pendingFlag,
 * are usually forwarded to ProxyOps before ordinary handling. Property attributes are bit flags:
 * bit 0 means non-writable, bit 1 non-enumerable and bit 2 non-configurable.
 */
package com.valdanor.pinduoduo.m2.a.ops;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.BaseTValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;
import com.valdanor.pinduoduo.m2.value.ProxyOps;
import com.valdanor.pinduoduo.m2.value.JsOperations;
import com.valdanor.pinduoduo.m2.value.ScriptContext;
import com.valdanor.pinduoduo.m2.value.TypeChecks;
import com.valdanor.pinduoduo.m2.value.NativeReflectDispatch;
import com.valdanor.pinduoduo.m2.m2function.ErrorReporter;
import com.valdanor.pinduoduo.m2.m2function.JavaWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static methods and no fields, so the handlers keep no state between calls and need no
 * setup order; all state they touch lives in the values passed in.
 */
public class ObjectBuiltins {
    /**
     * Has an empty body, so calling it before the other handlers sets nothing up.
     */
    public static void initialize(){
    }

    /**
     * 推入内置对象表中下标为 4 的值
     * @param ectx 表达式上下文
     */
    public static void getIntrinsic(ExpressionContext ectx) {
        // Ignores any arguments and pushes the root Object prototype held by the context's
        // extension, the same value that getObjectPrototype and newObject push.
        OpDispatcher.pushValue(ectx.extension.getObjectPrototype(), ectx);
    }

    /**
     * Object.getOwnPropertyDescriptor(O, P)
     * @param ectx 表达式上下文
     */
    public static void getOwnPropertyDescriptor(ExpressionContext ectx) {
        JsValue target = OpDispatcher.getArg(0, ectx);
        JsValue keyArg = OpDispatcher.getArg(1, ectx);
        // Proxy: 交给 Proxy 实现处理
        if (target.pendingFlag) {
            OpDispatcher.pushValue(ProxyOps.getOwnPropertyDescriptorOf(target, keyArg, ectx, null), ectx);
            return;
        }
        OpDispatcher.pushValue(ownPropertyDescriptor(ectx, target, keyArg), ectx);
    }

    /** 不经过 Proxy 陷阱获取自有属性描述符 */
    public static JsValue ownPropertyDescriptor(ExpressionContext ectx, JsValue target, JsValue keyArg) {
        // Undefined (7) and null (10) targets raise instead of yielding a descriptor; every other
        // type goes on to the key lookup.
        if (target.type == 7 || target.type == 10) {
            ErrorReporter.throwNativeError(ectx, 4, "Cannot convert undefined or null to object");
        }
        // 数组形式的键取其第一个元素
        Object key = BaseTValue.toPropertyKey(keyArg.type == 5 ? (JsValue) keyArg.arrayPart[0] : keyArg, ectx,
                target.isArrayLike());
        // toPropertyKey is told whether the target is array-like so index keys come out in the
        // form that target stores; an absent key ends as undefined, not as an error.
        JsValue descriptor = toPropertyDescriptor(target, key, ectx);
        return descriptor;
    }

    /**
     * 将属性转换为描述符对象
     * @param obj 对象
     * @param key 属性键
     * @param ctx 表达式上下文
     * @return 描述符对象
     */
    public static JsValue toPropertyDescriptor(JsValue obj, Object key, ExpressionContext ctx) {
        // slotIndexOf encodes where the property lives: a negative result means absent, 0 means an
        // ordinary table entry whose attributes come from attributesOf, and a positive result
        // packs attribute bits in its upper 16 bits and a special-slot number in its lower 16. For
        // example 0x00050003 gives attributes 5 (non-writable, non-configurable) and special slot
        // 3.
        int index = obj.slotIndexOf(key);
        if(index < 0)return JsValue.getUndefined();//表中没有这个属性
        int attrs;
        if(index == 0){
            attrs = obj.attributesOf(key);
        }else{
            attrs = (index >>> 16);
        }
        // Built with newObject(ctx), whereas fromDataDescriptor uses newTable(); fields are added
        // in the order configurable, enumerable, then get/set or writable/value.
        JsValue results = JsValue.newObject(ctx);
        boolean isDataDescriptor = true;
        // 1. configurable（位2为1表示不可配置）
        results.putSlot("configurable", (attrs & 0b100) == 0?JsValue.getTrue():JsValue.getFalse());
        // 2. enumerable（位1为1表示不可枚举）
        results.putSlot("enumerable", (attrs & 0b10) == 0?JsValue.getTrue():JsValue.getFalse());
        // 3. 访问器属性处理
        JsValue getter = obj.getGetter(key);
        JsValue setter = obj.getSetter(key);
        // Having either accessor makes this an accessor descriptor: the missing half is reported
        // as undefined, and writable and value are then left out entirely.
        if (getter != null || setter != null) {
            isDataDescriptor = false;
            results.putSlot("get", getter != null ? getter : JsValue.getUndefined());
            results.putSlot("set", setter != null ? setter : JsValue.getUndefined());
        }
        // 4. 数据属性处理
        if (isDataDescriptor) {
            results.putSlot("writable", new JsValue((attrs & 0b1) == 0));
            // Table entries (index 0) are read with UNDEFINED_SENTINEL as the default so a missing
            // value is told apart from a stored undefined; special slots are read by the lower 16
            // bits of the index.
            Object value = index == 0 ? obj.getOwnProperty(key, JsValue.UNDEFINED_SENTINEL, ctx) : obj.getSpecialValue(index & 0xFFFF, ctx);
            // A missing value makes the whole call yield a fresh undefined rather than a
            // descriptor without value, even though configurable and enumerable were already
            // written to results.
            if (value == JsValue.UNDEFINED_SENTINEL) {
                return JsValue.newUndefined();
            }
            results.putSlot("value", (JsValue) value);
        }
        return results;
    }
    /**
     * 构建属性描述符集合（对应Object.getOwnPropertyDescriptors）
     * @param obj 目标对象
     * @param ctx 表达式上下文
     * @return 包含所有属性描述符的表
     */
    public static JsValue buildPropertyDescriptors(JsValue obj, ExpressionContext ctx) {
        JsValue results = JsValue.newObject(ctx);

        // Undefined and null are rejected. Other types first get type-specific synthetic
        // descriptors below, and all except string and symbol wrappers then also get descriptors
        // for their table keys.
        if (obj.type == 10 || obj.type == 7) {
            ErrorReporter.throwNativeError(ctx, 4, "Cannot convert undefined or null to object");
        }

        // 处理数组元素（作为数据属性）
        if (obj.type == 5) {
            // Holes marked by UNDEFINED_SENTINEL get no descriptor, and each filled index uses its
            // own attributes; a three-element array with a hole at 1 yields entries for 0 and 2
            // only.
            for (long i = 0; i < obj.arraySize; i++) {
                if(obj.arrayPart[(int)i] == JsValue.UNDEFINED_SENTINEL)continue;
                results.putSlot(i, fromDataDescriptor(obj.getWithDefault(ctx, i, null), obj.attributesOf(i)));
            }
        }
        else if (obj.type == 2) {
            // String primitives describe each character with attributes 5 (read-only,
            // non-configurable, enumerable) and length with attributes 7 (all three false); "ab"
            // yields "0", "1" and length 2.
            String str = obj.getStringValue();
            for (int i = 0; i < str.length(); i++){
                results.putSlot("" + i, fromDataDescriptor(new JsValue(str.substring(i, i+1)), 5));
            }
            results.putSlot("length", fromDataDescriptor(new JsValue(str.length()), 7));
        }
        else if (obj.type == 8) {
            // A function lists prototype only when applyTo yields something other than undefined,
            // and its attribute bits come from the table's prototypeFlags.
            if(obj.applyTo(ctx).type!=7) results.putSlot("prototype", fromDataDescriptor(obj.applyTo(ctx), obj.getPropertyTable().prototypeFlags));
            // length is the stored own value for native functions, paramCount minus two when a
            // non-native function's template has code, and otherwise the stored own value with 0
            // as the default; its bits come from lengthFlags.
            results.putSlot("length", fromDataDescriptor(obj.isNativeFunction() ? obj.getOwnValue("length",new JsValue(0L)) : (((ScriptContext.FunctionTemplate)obj.payload).code != null ? new JsValue(((ScriptContext.FunctionTemplate)obj.payload).code.paramCount-2) : obj.getOwnValue("length",new JsValue(0L))), obj.getPropertyTable().lengthFlags));
            // name uses attributes 3 (non-writable, non-enumerable, configurable); only native
            // functions report their real name, and every other function gets one fixed string.
            results.putSlot("name", fromDataDescriptor(new JsValue(obj.isNativeFunction() ? obj.getFunctionName() : "上层函数,未知name"), 3));
        }
        else if (obj.type == 6) {
            // Subtype 19 string wrappers report index and length descriptors and return early, so
            // their ordinary table keys are not listed. The index descriptors hold the characters.
            if(obj.subtype == 19){
                // A length of 3 yields descriptors "0" to "2" plus length; each index value passes
                // through JsValue.duplicate before it is wrapped.
                int len = obj.getNamed(ctx, "length").toInt();
                for (int i = 0; i < len; i++) {
                    results.putSlot("" + i, fromDataDescriptor(JsValue.duplicate(obj.getNamed(ctx, "" + i)), 5));
                }
                results.putSlot("length", fromDataDescriptor(new JsValue(len), 7));
                return results;
            }
            // Symbol wrappers (subtype 22, as toObject builds them) return an empty result, so
            // their description and [[PrimitiveValue]] slots are not listed.
            if(obj.subtype == 22){
                return results;
            }
        }

        // 处理普通属性
        for (Object key : obj.getTableMap().keySet()) {
            // Remaining table keys of any Java type are described through toPropertyDescriptor; a
            // key whose value is missing gets undefined there instead of being skipped.
            results.putSlot(key, toPropertyDescriptor(obj, key, ctx));
        }
        return results;
    }
    /**
     * 获取对象的所有自有属性描述符（Object.getOwnPropertyDescriptors）
     *
     * @param ectx 表达式上下文
     */
    public static void getOwnPropertyDescriptors(ExpressionContext ectx) {
        JsValue target = OpDispatcher.getArg(0, ectx);
        // Proxy: 交给 Proxy 实现处理
        if (target.pendingFlag) {
            // Proxies use the trap variant; only non-proxy targets reach buildPropertyDescriptors
            // and its undefined/null check.
            OpDispatcher.pushValue(ProxyOps.getOwnPropertyDescriptorTrap(target, ectx, null), ectx);
            return;
        }

        JsValue results = buildPropertyDescriptors(target, ectx);
        OpDispatcher.pushValue(results, ectx);
    }

    /**
     * Builds a plain data descriptor from raw attribute bits, each flag reported true when its bit
     * is clear; attrs 5 gives writable false, enumerable true, configurable false.
     */
    public static JsValue fromDataDescriptor(JsValue value,int attrs) {
        JsValue descriptor = JsValue.newTable();
        // 数据描述符结构
        descriptor.putSlot("value", value);
        descriptor.putSlot("writable", (attrs & 1) != 0?JsValue.getFalse():JsValue.getTrue());
        // 其他可选属性
        descriptor.putSlot("configurable", (attrs & 4) != 0?JsValue.getFalse():JsValue.getTrue());
        descriptor.putSlot("enumerable", (attrs & 2) != 0?JsValue.getFalse():JsValue.getTrue());
        return descriptor;
    }

    /**
     * 收集对象自有属性中的 Symbol 键
     *
     * @param ectx 表达式上下文
     */
    public static void getOwnPropertyNames(ExpressionContext ectx) {
        // Collects only table keys whose Java type is JavaWrapper, the form symbol keys take,
        // wrapping each in a new JsValue; string and numeric keys are never listed, and a proxy is
        // answered by ProxyOps.ownsymbolKeys.
        JsValue target = OpDispatcher.getArg(0, ectx);
        // Proxy: 交给 Proxy 实现处理
        if (target.pendingFlag) {
            OpDispatcher.pushValue(ProxyOps.ownsymbolKeys(target, ectx, null), ectx);
            return;
        }
        JsValue result = JsValue.newArray(ectx);
        for (Object key : target.getTableMap().keySet()) {
            if(key instanceof JavaWrapper)result.appendFast(new JsValue((JavaWrapper)key));
        }
        OpDispatcher.pushValue(result, ectx);
    }
    /**
     * 检查对象是否为冻结状态
     *
     * @param ectx 表达式上下文，包含参数和结果栈
     */
    public static void isFrozen(ExpressionContext ectx) {
        // Pushes isLocked as is, with no proxy dispatch and no type check.
        OpDispatcher.pushBoolean(OpDispatcher.getArg(0, ectx).isLocked(), ectx);
    }
    /**
     * 封闭对象：标记为不可扩展并设置封闭标志
     * 注意：直接修改原对象，不创建副本
     *
     * @param ectx 表达式上下文，包含操作数栈和参数信息
     */
    public static void seal(ExpressionContext ectx) {
        // Sets both extensionLocked and sealed on the property table without changing any
        // per-property attribute bits, and accepts any argument type without a check.
        JsValue original = OpDispatcher.getArg(0, ectx);
        // 直接在原对象上设置封闭状态
        original.getPropertyTable().extensionLocked = true;
        original.getPropertyTable().sealed = true;
        // 返回原对象
        OpDispatcher.pushValue(original, ectx);
    }
    /**
     * Object.prototype.valueOf 的Java实现。
     *
     * @param ectx 表达式上下文，包含执行环境和原生调用方法
     */
    public static void valueOf(ExpressionContext ectx) {
        JsValue thisVal = OpDispatcher.getArg(0, ectx);

        // 对象：返回自身
        if(thisVal.type==6){
            OpDispatcher.pushValue(thisVal, ectx);
            return;
        }
        // Objects return early above; every non-nullish primitive is also pushed back unchanged,
        // and only undefined and null raise, with a message naming valueOf.
        if(thisVal.type==7 || thisVal.type==10){
            ErrorReporter.throwNativeError(ectx, 4, "Cannot convert undefined or null to object\n    at valueOf");
        }
        OpDispatcher.pushValue(thisVal, ectx);
    }

    /**
     * Maps the numeric type to its typeof string: both number types 3 and 4 give "number", while
     * null (10), arrays (5) and any other unlisted type fall to "object".
     */
    public static String typeOf(JsValue value) {
        switch (value.type) {
            case 7:
                return "undefined";
            case 3:
            case 4:
                return "number";
            case 1:
                return "boolean";
            case 2:
                return "string";
            case 11:
                return "symbol";
            case 8:
                return "function";
            default:
                return "object";
        }
    }
    /**
     * 检查指定属性是否可枚举（只看自有属性）
     *
     * @param ectx 表达式上下文，包含执行环境和原生调用方法
     */
    public static void propertyIsEnumerable(ExpressionContext ectx) {
        JsValue thisVal = OpDispatcher.getArg(0, ectx);
        // The key is converted with array-like handling off, so index keys take the non-array
        // form; the result is true exactly when bit 1 of the attributes is clear.
        Object argument = BaseTValue.toPropertyKey(OpDispatcher.getArg(1, ectx), ectx, false);
        int attrs = thisVal.attributesOf(argument);
        // 检查可枚举标志
        OpDispatcher.pushBoolean((attrs & 2) == 0, ectx);
    }
    /**
     * 返回对象自身的 constructor 属性值
     *
     * @param ectx 表达式上下文，包含执行环境和原生调用方法
     */
    public static void getConstructor(ExpressionContext ectx){
        // Reads the constructor through getOwnValue, with null as the default passed for a missing
        // entry.
        OpDispatcher.pushValue(OpDispatcher.getArg(0, ectx).getOwnValue("constructor",null), ectx);
    }

    /**
     * Object(value) — 将值转换为对象类型（装箱）。
     * <p>
     * - 无参数 → 返回新建对象
     * - 原始类型 → 装箱为对应的包装对象
     * - 对象、数组、函数 → 直接返回
     */
    public static void toObject(ExpressionContext ectx) {
        // With no arguments a fresh empty object is returned; an explicit undefined argument
        // instead reaches the default branch below.
        if (OpDispatcher.getArgCount(ectx) == 0) {
            OpDispatcher.pushValue(JsValue.newObject(ectx), ectx);
            return;
        }
        JsValue arg = OpDispatcher.getArg(0, ectx);
        JsValue res;
        switch (arg.type) {
            // Functions, like arrays and objects (5 and 6), are returned as the same value, not
            // wrapped.
            case 8:
                res=arg;
                break;
            case 11:{
                // Symbols get a new type-6, subtype-22 object whose parent is the Symbol
                // prototype, holding the description (undefined when the JavaWrapper has none) and
                // the JavaWrapper itself under [[PrimitiveValue]].
                res=new JsValue();
                res.parent = ectx.extension.getSymbolPrototype();
                res.type=6;
                res.subtype=22;
                String description = ((JavaWrapper)arg.payload).description;
                res.putSlot("description", description == null ? JsValue.getUndefined() : new JsValue(description));
                res.putSlot("[[PrimitiveValue]]", new JsValue(((JavaWrapper)arg.payload)));
                break;
            }
            case 1:  {
                JsValue newObjSlot = JsValue.newTable();
                JsValue[] boolArgs = new JsValue[]{new JsValue(arg.boolValue)};
                // The Boolean constructor is invoked with the raw boolean and newObjSlot as the
                // third argument; the parent becomes the Boolean prototype only when the accessor
                // returns a constructor, and subtype 18 tags the result.
                ectx.invokeFunction(ectx.getAccessor().getBooleanCtor(ectx), boolArgs, newObjSlot);
                if(ectx.getAccessor().getBooleanCtor(ectx) != null) newObjSlot.parent = ectx.getAccessor().getBooleanPrototype(ectx);
                newObjSlot.subtype = 18;
                res = newObjSlot;
                break;
            }
            case 2: {
                JsValue newObjSlot = JsValue.newTable();
                JsValue[] strArgs = new JsValue[]{new JsValue(arg.getStringValue())};
                // Same pattern for strings; subtype 19 is what the descriptor, keys, values and
                // entries code checks in order to list character indices.
                ectx.invokeFunction(ectx.getAccessor().getStringCtor(ectx), strArgs, newObjSlot);
                if(ectx.getAccessor().getStringCtor(ectx) != null) newObjSlot.parent = ectx.getAccessor().getStringPrototype(ectx);
                newObjSlot.subtype = 19;
                res = newObjSlot;
                break;
            }
            case 3: {
                JsValue newObjSlot = JsValue.newTable();
                JsValue[] numArgs = new JsValue[]{new JsValue(arg.toDouble())};
                ectx.invokeFunction(ectx.getAccessor().getNumberCtor(ectx), numArgs, newObjSlot);
                if(ectx.getAccessor().getNumberCtor(ectx) != null) newObjSlot.parent = ectx.getAccessor().getNumberPrototype(ectx);
                newObjSlot.subtype = 20;
                res = newObjSlot;
                break;
            }
            case 4: {
                JsValue newObjSlot = JsValue.newTable();
                JsValue[] numArgs = new JsValue[]{new JsValue(arg.toDouble())};
                ectx.invokeFunction(ectx.getAccessor().getNumberCtor(ectx), numArgs, newObjSlot);
                if(ectx.getAccessor().getNumberCtor(ectx) != null) newObjSlot.parent = ectx.getAccessor().getNumberPrototype(ectx);
                newObjSlot.subtype = 20;
                res = newObjSlot;
                break;
            }
            case 5:
            case 6: {
                res = arg;
                break;
            }
            default:{
                // Any other type, including undefined (7) and null (10), becomes a fresh type-6
                // object with the Object prototype as parent that holds the argument's payload
                // reference.
                res = new JsValue();
                res.parent = ectx.extension.getObjectPrototype();
                res.type = 6;
                res.payload = arg.payload;
                break;
            }
        }
        // Proxy: 如果参数是 pendingObject（Proxy wrapper），返回新的 pendingObject wrapper
        if (arg.pendingFlag) {
            // For a proxy argument, whatever was built above is replaced by a new wrapper that
            // copies only type, pendingFlag and parent from the argument.
            JsValue wrapper = new JsValue();
            wrapper.type = arg.type;
            wrapper.pendingFlag = true;
            wrapper.parent = arg.parent;
            res = wrapper;
        }
        OpDispatcher.pushValue(res, ectx);
    }

    /**
     * Boxes a value for assign, entries and values without pushing anything. Unlike toObject, it
     * sets no parent for boolean, string or type-4 wrappers, calls initPrototype on type-3
     * wrappers, arrays and objects, and converts a symbol in place.
     */
    public static JsValue coerceValue(ExpressionContext ectx, JsValue value) {
        JsValue res;
        switch (value.type) {
            case 1:  {
                res = JsValue.newTable();
                res.subtype = 18;
                JsValue[] boolArgs = new JsValue[]{new JsValue(value.boolValue)};
                ectx.invokeFunction(ectx.getAccessor().getBooleanCtor(ectx), boolArgs, res);
                break;
            }
            case 2: {
                res = JsValue.newTable();
                res.subtype = 19;
                JsValue[] strArgs = new JsValue[]{new JsValue(value.getStringValue())};
                ectx.invokeFunction(ectx.getAccessor().getStringCtor(ectx), strArgs, res);
                break;
            }
            case 3: {
                res = JsValue.newTable();
                JsValue[] numArgs = new JsValue[]{new JsValue(value.toDouble())};
                ectx.invokeFunction(ectx.getAccessor().getNumberCtor(ectx), numArgs, res);
                // For type 3 the subtype is set after the constructor runs and the prototype is
                // then initialised; type 4 sets the subtype first and skips initPrototype.
                res.subtype = 20;
                res.initPrototype(ectx);
                break;
            }
            case 4: {
                res = JsValue.newTable();
                res.subtype = 20;
                JsValue[] numArgs = new JsValue[]{new JsValue(value.toDouble())};
                ectx.invokeFunction(ectx.getAccessor().getNumberCtor(ectx), numArgs, res);
                break;
            }
            case 5:
                // Arrays and objects come back as the same instance after their prototype is
                // initialised, so assign writes straight into the caller's object.
                value.initPrototype(ectx);
                return value;
            case 6:
                value.initPrototype(ectx);
                return value;
            case 8:
                return value;
            case 11:
                // Symbol 直接在原值上转为对象
                value.initPrototype(ectx);
                // This mutates the argument itself, so a symbol passed to assign as the target is
                // turned into an object in place.
                value.type = 6;
                value.subtype = 22;
                return value;
            default:{
                // Undefined, null and other unlisted types give a new empty object; assign rejects
                // a nullish target earlier, so here a nullish source contributes no keys.
                res = new JsValue();
                res.parent = ectx.extension.getObjectPrototype();
                res.type = 6;
                return res;
            }
        }
        return res;
    }

    /**
     * Returns either a JsValue (the non-object result of a callable toString found through
     * getProperty) or a Java String from arg.toString(), so callers must handle both. Non-objects,
     * objects without a callable toString and object results all fall back to the Java string.
     */
    public static Object toPrimitiveString(JsValue arg, ExpressionContext ectx) {
        if (arg.isObjectType()) {
            JsValue toStrMethod = JsOperations.getProperty(ectx, arg, new JsValue("toString"));
            if (JsOperations.isCallable(ectx, toStrMethod)) {
                JsValue r = JsOperations.callFunction(ectx, toStrMethod, arg);
                if (!r.isObjectType()) return r;
            }
        }
        return arg.toString();
    }

    /**
     * 将参数装箱为对象。参数个数不少于 2 且运行时标志成立时取第二个参数，
     * 只有一个参数时取第一个参数。
     */
    public static void toPrimitive(ExpressionContext ectx){
        // With one argument it is argument 0; with two or more it is argument 1 only when the
        // current runtime state is strict, otherwise undefined; with none it is undefined. So (a,
        // b) in non-strict mode ends in the default branch and pushes an empty object.
        JsValue arg = JsValue.getUndefined();
        int nArgs = OpDispatcher.getArgCount(ectx);
        if(nArgs>=2){
            if(ectx.runtimeState.current.strict) arg = OpDispatcher.getArg(1, ectx);
        }
        if(nArgs==1){
            arg = OpDispatcher.getArg(0, ectx);
        }
        if(nArgs==0){
            arg = JsValue.getUndefined();
        }

        JsValue res;
        switch (arg.type) {
            // Primitives are wrapped by their constructor with the matching prototype attached
            // when the constructor exists, but unlike toObject no subtype is set.
            case 1: {
                res = JsValue.newTable();
                JsValue[] boolArgs = {new JsValue(arg.boolValue)};
                ectx.invokeFunction(ectx.getAccessor().getBooleanCtor(ectx), boolArgs, res);
                if(ectx.getAccessor().getBooleanCtor(ectx) != null) res.parent = ectx.getAccessor().getBooleanPrototype(ectx);
                break;
            }
            case 2: {
                res = JsValue.newTable();
                JsValue[] strArgs = {new JsValue(arg.getStringValue())};
                ectx.invokeFunction(ectx.getAccessor().getStringCtor(ectx), strArgs, res);
                if(ectx.getAccessor().getStringCtor(ectx) != null) res.parent = ectx.getAccessor().getStringPrototype(ectx);
                break;
            }
            case 3: {
                res = JsValue.newTable();
                JsValue[] numArgs = {new JsValue(arg.toDouble())};
                ectx.invokeFunction(ectx.getAccessor().getNumberCtor(ectx), numArgs, res);
                if(ectx.getAccessor().getNumberCtor(ectx) != null) res.parent = ectx.getAccessor().getNumberPrototype(ectx);
                break;
            }
            case 4: {
                res = JsValue.newTable();
                JsValue[] numArgs = {new JsValue(arg.toDouble())};
                ectx.invokeFunction(ectx.getAccessor().getNumberCtor(ectx), numArgs, res);
                if(ectx.getAccessor().getNumberCtor(ectx) != null) res.parent = ectx.getAccessor().getNumberPrototype(ectx);
                break;
            }
            // Symbols, objects and arrays are returned as the same instance after initPrototype;
            // functions (8) are not listed, so they become a new empty object.
            case 11: {
                arg.initPrototype(ectx);
                res = arg;
                break;
            }
            case 6: {
                arg.initPrototype(ectx);
                res = arg;
                break;
            }
            case 5: {
                arg.initPrototype(ectx);
                res = arg;
                break;
            }
            default:{
                res = new JsValue();
                res.parent = ectx.extension.getObjectPrototype();
                res.type = 6;
                // 不设置 subtype，作为纯空对象
                break;
            }
        }
        OpDispatcher.pushValue(res, ectx);
    }

    /** 将以 '_'、'-'、空格分隔的名称转为驼峰形式，开头的分隔符被丢弃 */
    public static String toCamelCase(String s) {
        // Trace for "__foo_bar-baz": the leading underscores are dropped because nothing has
        // started; f, o, o are copied; '_' arms upperNext so b becomes B; '-' does the same for
        // the next b, giving "fooBarBaz". "a__b" gives "aB", a trailing separator is dropped, and
        // "" gives "".
        int length = s.length();
        StringBuilder builder = new StringBuilder();
        boolean upperNext = false;
        boolean started = false;
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            if (c != '_' && c != '-' && c != ' ') {
                if (upperNext) {
                    builder.append(Character.toUpperCase(c));
                    upperNext = false;
                } else {
                    builder.append(c);
                    // started is set only on this branch; it is already true whenever upperNext is
                    // set, because upperNext can only be armed after started.
                    started = true;
                }
            } else if (started) {
                upperNext = true;
            }
        }
        return builder.toString();
    }

    public static void camelCase(ExpressionContext ectx) {
        try {
            // Any Throwable raised while reading the argument or converting it is caught, and an
            // undefined result is pushed instead.
            OpDispatcher.pushString(toCamelCase(OpDispatcher.getArg(0, ectx).getStringValue()), ectx);
        } catch (Throwable e) {
            OpDispatcher.pushUndefined(ectx);
        }
    }

    /**
     * 将对象的字符串键转为驼峰形式。
     * 第二个参数为假时不递归；第三个参数为不递归处理的键名数组。
     */
    public static void camelCaseKeys(ExpressionContext ectx) {
        try {
            // deep stays true unless a second argument exists and is falsy, so an omitted second
            // argument means full recursion.
            int nArgs = OpDispatcher.getArgCount(ectx);
            boolean deep = true;
            if (nArgs > 1 && !OpDispatcher.getArg(1, ectx).toBoolean()) {
                deep = false;
            }
            Set<String> excluded = new HashSet<>();
            // Only string elements of an array third argument count, and a non-array third
            // argument is ignored. Exclusion matches the original key: an excluded key is still
            // renamed, but its value is not recursed into.
            if (nArgs > 2) {
                JsValue names = OpDispatcher.getArg(2, ectx);
                if (names.type == 5) {
                    for (int i = 0; i < names.arraySize; i++) {
                        JsValue name = (JsValue) names.arrayPart[i];
                        if (name.type == 2) {
                            excluded.add(name.getStringValue());
                        }
                    }
                }
            }
            // A fresh visited set per call detects cycles within this one conversion; any
            // Throwable becomes an undefined result.
            OpDispatcher.pushValue(camelCaseKeysDeep(OpDispatcher.getArg(0, ectx), deep, excluded, new HashSet<>()), ectx);
        } catch (Throwable e) {
            OpDispatcher.pushUndefined(ectx);
        }
    }

    /** 收集对象自有的可枚举键（不经过 Proxy） */
    public static JsValue enumerableKeysOf(JsValue obj, ExpressionContext ectx) {
        // Same listing as keys() but without proxy dispatch or the undefined/null check. Array
        // indices come out as numbers, string and string-wrapper indices as strings, and table
        // keys only when String-typed, so numeric and symbol table keys are left out.
        JsValue result = JsValue.newArray(ectx);
        if (obj.type == 5) {
            for (long index = 0; index < obj.arraySize; index++) {
                if (obj.arrayPart[(int) index] != JsValue.UNDEFINED_SENTINEL && (obj.attributesOf(Long.valueOf(index)) & 2) == 0) {
                    result.appendFast(new JsValue(index));
                }
            }
        } else if (obj.type == 2) {
            String str = obj.getStringValue();
            for (int i = 0; i < str.length(); i++) {
                result.appendFast(new JsValue("" + i));
            }
        } else if (obj.type == 8) {
            if (obj.applyTo(ectx).type != 7 && (obj.getPropertyTable().prototypeFlags & 2) == 0) {
                result.appendFast(new JsValue("prototype"));
            }
        } else if (obj.type == 6) {
            if (obj.subtype == 19) {
                int len = obj.getNamed(ectx, "length").toInt();
                for (int i = 0; i < len; i++) {
                    result.appendFast(new JsValue("" + i));
                }
                // String wrappers return after their indices and symbol wrappers return empty, so
                // neither one lists its table keys.
                return result;
            }
            if (obj.subtype == 22) {
                return result;
            }
        }
        for (Object key : obj.getTableMap().keySet()) {
            if ((obj.attributesOf(key) & 2) == 0 && key instanceof String) {
                result.appendFast(new JsValue((String) key));
            }
        }
        return result;
    }

    private static void assignNothing(JsValue target, JsValue properties, ExpressionContext ectx){

    }

    /**
     * Objects, and arrays when deep, come back as converted copies; other values come back
     * unchanged. A value already in visited is returned as it is, so a cycle ends at the original,
     * unconverted value.
     */
    private static JsValue camelCaseKeysDeep(JsValue value, boolean deep, Set<String> excluded, Set<JsValue> visited) {
        // 已处理过的值直接返回，避免循环引用
        if (visited.contains(value)) {
            return value;
        }
        // The value is recorded before the type check, so primitives are added to visited too.
        visited.add(value);
        if (value.type != 6 && value.type != 5) {
            return value;
        }
        if (value.type == 6) {
            // Keys go into a HashMap, so two keys that camel-case alike, such as "foo_bar" and
            // "fooBar", collapse to one entry and the one iterated last wins; non-string keys are
            // copied as they are.
            Map<Object, JsValue> map = new HashMap<>();
            for (Map.Entry<Object, JsValue> entry : value.getTableMap().entrySet()) {
                Object key = entry.getKey();
                JsValue item = entry.getValue();
                if (key instanceof String) {
                    String name = (String) key;
                    String camel = toCamelCase(name);
                    if (!excluded.contains(name) && deep) {
                        item = camelCaseKeysDeep(item, true, excluded, visited);
                    }
                    map.put(camel, item);
                    continue;
                }
                map.put(key, item);
            }
            // The new table's map is replaced wholesale by setMap; nothing else from the source,
            // such as its parent, is copied by this code.
            JsValue result = JsValue.newTable();
            result.getPropertyTable().setMap(map);
            return result;
        }
        // With deep false an array is returned unchanged, whereas a top-level object still has its
        // own keys renamed.
        if (!deep) {
            return value;
        }
        // Each element is converted recursively and appended in order, so the new array keeps the
        // source's length and order.
        JsValue result = JsValue.newPresizedArray(value.arraySize);
        for (int i = 0; i < value.arraySize; i++) {
            result.append3(camelCaseKeysDeep((JsValue) value.arrayPart[i], true, excluded, visited));
        }
        return result;
    }

    /**
     * 将各来源对象的可枚举自有属性复制到目标对象上（Object.assign）。
     *
     * @param ectx 表达式上下文，包含当前执行环境和参数信息。
     */
    public static void assign(ExpressionContext ectx) {
        JsValue target = OpDispatcher.getArg(0, ectx);
        // Only the target is checked for undefined/null; later arguments are sources, handled left
        // to right, and nullish sources are boxed by coerceValue into empty objects that add
        // nothing.
        if (target.type == 10 || target.type == 7) {
            ErrorReporter.throwNativeError(ectx, 4, "Cannot convert undefined or null to object");
        }

        // 将原始类型参数装箱为对象
        target = coerceValue(ectx, target);

        // 当 target 是数组时，索引键用数字存储，否则用字符串
        boolean targetIsArray = target.isArrayLike();

        // The boxed target receives the keys and is what gets pushed at the end, so a primitive
        // target yields a new wrapper rather than the argument.
        for (int i = 1; i < OpDispatcher.getArgCount(ectx); i++) {
            JsValue source = coerceValue(ectx, OpDispatcher.getArg(i, ectx));

            // Proxy source: 通过 ownKeys 与属性描述符枚举
            if (source.pendingFlag) {
                // Proxy sources list their keys through reflectOwnKeys, and a key is copied only
                // when its descriptor's enumerable field is truthy; such sources skip all
                // type-specific handling below.
                JsValue ownKeys = NativeReflectDispatch.reflectOwnKeys(ectx, source);
                for (int ki = 0; ki < ownKeys.arraySize; ki++) {
                    Object rawKey = ownKeys.arrayPart[ki];
                    JsValue desc = ProxyOps.getOwnPropertyDescriptorOf(source, (JsValue) rawKey, ectx, null);
                    JsValue enumerableVal = desc.getOwnValue("enumerable", JsValue.UNDEFINED_SENTINEL);
                    if (enumerableVal.toBoolean()) {
                        JsValue value = source.getWithDefault(ectx, rawKey, null);
                        // Target is Proxy: use set trap; Target is normal: direct put
                        if (target.pendingFlag) {
                            target.assignProperty(rawKey, value, target, ectx);
                        } else {
                            target.putChecked(rawKey, value, ectx);
                        }
                    }
                }
                continue;
            }

            // 处理数组类型
            if (source.type == 5) {
                // 只复制可枚举的元素
                for (long index = 0; index < source.arraySize; index++) {
                    // Holes are skipped, and so are indices whose bit 1 is set; index 2 is written
                    // as Long 2 into an array target or as "2" into any other target.
                    if(source.arrayPart[(int)index] == JsValue.UNDEFINED_SENTINEL)continue;
                    int attrs = source.attributesOf(Long.valueOf(index));
                    if ((attrs & 2) != 0) continue;
                    if (target.pendingFlag) {
                        Object key = targetIsArray ? (Object) Long.valueOf(index) : "" + index;
                        JsValue value = source.getWithDefault(ectx, index, null);
                        target.assignProperty(key, value, target, ectx);
                    } else {
                        Object key = targetIsArray ? (Object) Long.valueOf(index) : "" + index;
                        JsValue value = source.getWithDefault(ectx, index, null);
                        target.putChecked(key, value, ectx);
                    }
                }
            }
            else if (source.type == 2) {
                // Each character is copied as a one-character string; for an array target the key
                // is an Integer, while array sources above use Long.
                String str = source.getStringValue();
                for (int j = 0; j < str.length(); j++) {
                    if (target.pendingFlag) {
                        Object key = targetIsArray ? (Object) Integer.valueOf(j) : "" + j;
                        target.assignProperty(key, new JsValue(str.substring(j, j + 1)), target, ectx);
                    } else {
                        Object key = targetIsArray ? (Object) Integer.valueOf(j) : "" + j;
                        target.putChecked(key, new JsValue(str.substring(j, j + 1)), ectx);
                    }
                }
            }else if (source.type == 8){
                // prototype 可枚举时才复制
                if(source.applyTo(ectx).type != 7 && (source.getPropertyTable().prototypeFlags & 2) == 0){
                    // Proxy targets receive the prototype as read, plain targets a
                    // JsValue.duplicate of it; the table-key copy below splits the same way.
                    if (target.pendingFlag) {
                        target.assignProperty("prototype", source.applyTo(ectx), target, ectx);
                    } else {
                        target.putChecked( "prototype", JsValue.duplicate(source.applyTo(ectx)), ectx);
                    }
                }
            }else if (source.type == 6 && source.subtype == 19) {
                // String wrappers copy characters read through getNamed for every index below
                // their length, with the same key forms as string primitives.
                int len = source.getNamed(ectx, "length").toInt();
                for (int j = 0; j < len; j++) {
                    if (target.pendingFlag) {
                        Object key = targetIsArray ? (Object) Integer.valueOf(j) : "" + j;
                        target.assignProperty(key, JsValue.duplicate(source.getNamed(ectx, "" + j)), target, ectx);
                    } else {
                        Object key = targetIsArray ? (Object) Integer.valueOf(j) : "" + j;
                        target.putChecked(key, JsValue.duplicate(source.getNamed(ectx, "" + j)), ectx);
                    }
                }
            }

            // 复制源对象的所有可枚举自有属性
            for (Object key : source.getTableMap().keySet()) {
                // After the type-specific part, every non-proxy source also copies table keys
                // whose bit 1 is clear; only String and JavaWrapper keys are copied, so numeric
                // table keys are skipped.
                int attrs = source.attributesOf(key);
                if ((attrs & 2) != 0) continue;
                if(key instanceof String){
                    if (target.pendingFlag) {
                        target.assignProperty(key, source.getWithDefault(ectx, key, null), target, ectx);
                    } else {
                        target.putChecked((String) key, JsValue.duplicate(source.getWithDefault(ectx, key, null)), ectx);
                    }
                }
                if(key instanceof JavaWrapper) {
                    if (target.pendingFlag) {
                        target.assignProperty(key, source.getWithDefault(ectx, key, null), target, ectx);
                    } else {
                        target.putChecked((JavaWrapper) key, JsValue.duplicate(source.getWithDefault(ectx, key, null)), ectx);
                    }
                }
            }
        }

        OpDispatcher.pushValue(target, ectx);
    }

    /** Object.entries：返回 [键, 值] 对组成的数组 */
    public static void entries(ExpressionContext ectx) {
        JsValue target = OpDispatcher.getArg(0, ectx);
        // Undefined and null raise; proxies get no special case here, and every other value is
        // boxed by coerceValue first.
        if (target.type == 10 || target.type == 7) {
            ErrorReporter.throwNativeError(ectx, 4, "Cannot convert undefined or null to object");
        }
        JsValue obj = coerceValue(ectx, target);
        JsValue result = JsValue.newArray(ectx);
        if (obj.type == 5) {
            for (long index = 0; index < obj.arraySize; index++) {
                int slot = (int) index;
                // Each pair is a two-element array of the index as a number and the stored element
                // itself, not a duplicate as in values().
                if (obj.arrayPart[slot] != JsValue.UNDEFINED_SENTINEL && (obj.attributesOf(Long.valueOf(index)) & 2) == 0) {
                    JsValue pair = JsValue.newPresizedArrayWithPrototype(2, ectx);
                    pair.append3(new JsValue(index));
                    pair.append3((JsValue) obj.arrayPart[slot]);
                    result.appendFast(pair);
                }
            }
        } else if (obj.type == 2) {
            String str = obj.getStringValue();
            for (int i = 0; i < str.length(); i++) {
                JsValue pair = JsValue.newPresizedArrayWithPrototype(2, ectx);
                pair.append3(new JsValue("" + i));
                pair.append3(new JsValue(str.substring(i, i + 1)));
                result.appendFast(pair);
            }
        } else if (obj.type == 8) {
            if (obj.applyTo(ectx).type != 7 && (obj.getPropertyTable().prototypeFlags & 2) == 0) {
                JsValue pair = JsValue.newPresizedArrayWithPrototype(2, ectx);
                pair.append3(new JsValue("prototype"));
                pair.append3(JsValue.duplicate(obj.applyTo(ectx)));
                result.appendFast(pair);
            }
        } else if (obj.type == 6) {
            // Unlike keys(), string wrappers do not return early and symbol wrappers get no case,
            // so their enumerable table keys are also paired below.
            if (obj.subtype == 19) {
                int len = obj.getNamed(ectx, "length").toInt();
                for (int i = 0; i < len; i++) {
                    JsValue pair = JsValue.newPresizedArrayWithPrototype(2, ectx);
                    pair.append3(new JsValue("" + i));
                    pair.append3(JsValue.duplicate(obj.getNamed(ectx, "" + i)));
                    result.appendFast(pair);
                }
            }
        }
        // Table keys with bit 1 clear give pairs: String keys keep their text, Number keys are
        // read as Long for a numeric first element, and other key types such as JavaWrapper are
        // skipped.
        for (Object key : obj.getTableMap().keySet()) {
            if ((obj.attributesOf(key) & 2) == 0) {
                if (key instanceof String) {
                    JsValue pair = JsValue.newPresizedArrayWithPrototype(2, ectx);
                    pair.append3(new JsValue((String) key));
                    pair.append3(JsValue.duplicate(obj.getWithDefault(ectx, key, null)));
                    result.appendFast(pair);
                    continue;
                }
                if (key instanceof Number) {
                    JsValue pair = JsValue.newPresizedArrayWithPrototype(2, ectx);
                    pair.append3(new JsValue(((Long) key).longValue()));
                    pair.append3(JsValue.duplicate(obj.getWithDefault(ectx, key, null)));
                    result.appendFast(pair);
                }
            }
        }
        OpDispatcher.pushValue(result, ectx);
    }

    /** 数组：把其中各子数组的元素拼成一个新数组（非数组元素被忽略）；对象：推入其展开结果 */
    public static void flatten(ExpressionContext ectx) {
        JsValue input = OpDispatcher.getArg(0, ectx);
        // Flattens exactly one level: [[1,2],3,[4]] gives [1,2,4] because 3 is not an array, and
        // [[[5]]] gives [[5]].
        if (input.type == 5) {
            List<JsValue> list = new ArrayList<>();
            for (int i = 0; i < input.arraySize; i++) {
                JsValue item = (JsValue) input.arrayPart[i];
                if (item.type == 5) {
                    for (int j = 0; j < item.arraySize; j++) {
                        list.add((JsValue) item.arrayPart[j]);
                    }
                }
            }
            OpDispatcher.pushValue(JsValue.fromList(list), ectx);
            return;
        }
        if (input.type == 6) {
            // Objects: the lazy table is materialized and its properties pushed as a new object.
            // Other types produce undefined.
            input.materializeLazy(ectx);
            // The data map is copied into a new HashMap before pushTable, so the pushed table does
            // not share the map object with the input; the values themselves are not copied.
            OpDispatcher.pushTable(new HashMap<>(input.getPropertyTable().getDataMap()), ectx);
            return;
        }
        OpDispatcher.pushUndefined(ectx);
    }

    /** Object.keys：返回可枚举自有属性的键 */
    public static void keys(ExpressionContext ectx) {
        JsValue obj = OpDispatcher.getArg(0, ectx);
        // Proxies are checked before undefined/null, so a proxy never reaches that error here.
        if (obj.pendingFlag) {
            OpDispatcher.pushValue(ProxyOps.ownKeysEnumable(obj, ectx, null), ectx);
            return;
        }
        if (obj.type == 10 || obj.type == 7) {
            ErrorReporter.throwNativeError(ectx, 4, "Cannot convert undefined or null to object");
        }
        JsValue result = JsValue.newArray(ectx);
        // Array indices are pushed as numbers, skipping holes and non-enumerable slots; string
        // primitives list every character index as a string.
        if (obj.type == 5) {
            for (long index = 0; index < obj.arraySize; index++) {
                if (obj.arrayPart[(int) index] != JsValue.UNDEFINED_SENTINEL && (obj.attributesOf(Long.valueOf(index)) & 2) == 0) {
                    result.appendFast(new JsValue(index));
                }
            }
        } else if (obj.type == 2) {
            String str = obj.getStringValue();
            for (int i = 0; i < str.length(); i++) {
                result.appendFast(new JsValue("" + i));
            }
        } else if (obj.type == 8) {
            if (obj.applyTo(ectx).type != 7 && (obj.getPropertyTable().prototypeFlags & 2) == 0) {
                result.appendFast(new JsValue("prototype"));
            }
        } else if (obj.type == 6) {
            if (obj.subtype == 19) {
                int len = obj.getNamed(ectx, "length").toInt();
                for (int i = 0; i < len; i++) {
                    result.appendFast(new JsValue("" + i));
                }
                OpDispatcher.pushValue(result, ectx);
                return;
            }
            if (obj.subtype == 22) {
                OpDispatcher.pushValue(result, ectx);
                return;
            }
        }
        for (Object key : obj.getTableMap().keySet()) {
            if ((obj.attributesOf(key) & 2) == 0) {
                if (key instanceof String) {
                    result.appendFast(new JsValue((String) key));
                    continue;
                }
                // Numeric table keys keep their number form: Long keys as long values and any
                // other Number read as Double; String keys stay strings and symbol keys are left
                // out.
                if (key instanceof Number) {
                    if (key instanceof Long) {
                        result.appendFast(new JsValue(((Long) key).longValue()));
                        continue;
                    }
                    result.appendFast(new JsValue(((Double) key).doubleValue()));
                }
            }
        }
        OpDispatcher.pushValue(result, ectx);
    }

    /** Object.values：返回可枚举自有属性的值 */
    public static void values(ExpressionContext ectx) {
        // Unlike keys(), a proxy argument is not forwarded to ProxyOps but boxed by coerceValue
        // like any other value.
        JsValue target = OpDispatcher.getArg(0, ectx);
        if (target.type == 10 || target.type == 7) {
            ErrorReporter.throwNativeError(ectx, 4, "Cannot convert undefined or null to object");
        }
        JsValue obj = coerceValue(ectx, target);
        JsValue result = JsValue.newArray(ectx);
        if (obj.type == 5) {
            for (long index = 0; index < obj.arraySize; index++) {
                int slot = (int) index;
                if (obj.arrayPart[slot] != JsValue.UNDEFINED_SENTINEL && (obj.attributesOf(Long.valueOf(index)) & 2) == 0) {
                    // Elements are duplicated before being added, whereas entries() adds the
                    // stored element itself.
                    result.appendFast(JsValue.duplicate((JsValue) obj.arrayPart[slot]));
                }
            }
        } else if (obj.type == 2) {
            String str = obj.getStringValue();
            for (int i = 0; i < str.length(); i++) {
                result.appendFast(new JsValue(str.substring(i, i + 1)));
            }
        } else if (obj.type == 8) {
            if (obj.applyTo(ectx).type != 7 && (obj.getPropertyTable().prototypeFlags & 2) == 0) {
                result.appendFast(JsValue.duplicate(obj.applyTo(ectx)));
            }
        } else if (obj.type == 6) {
            // String wrappers list their characters and then, with no early return, the values of
            // their enumerable string table keys.
            if (obj.subtype == 19) {
                int len = obj.getNamed(ectx, "length").toInt();
                for (int i = 0; i < len; i++) {
                    result.appendFast(JsValue.duplicate(obj.getNamed(ectx, "" + i)));
                }
            }
        }
        // Only String-typed enumerable keys contribute, so numeric and symbol table keys are left
        // out.
        for (Object key : obj.getTableMap().keySet()) {
            if ((obj.attributesOf(key) & 2) == 0 && key instanceof String) {
                result.appendFast(JsValue.duplicate(obj.getWithDefault(ectx, key, null)));
            }
        }
        OpDispatcher.pushValue(result, ectx);
    }

    /** 对象优先使用可调用的 toString 的非对象结果，否则使用 Java 端的字符串形式 */
    public static void toStringValue(ExpressionContext ectx) {
        JsValue obj = OpDispatcher.getArg(0, ectx);
        if (obj.pendingFlag) {
            // A proxy is replaced by its unwrapped value first, so the toString lookup below runs
            // on that unwrapped value.
            obj = ProxyOps.unwrapProxy(obj);
        }
        if (obj.isObjectType()) {
            JsValue toStrMethod = JsOperations.getProperty(ectx, obj, new JsValue("toString"));
            if (JsOperations.isCallable(ectx, toStrMethod)) {
                JsValue r = JsOperations.callFunction(ectx, toStrMethod, obj);
                if (!r.isObjectType()) {
                    OpDispatcher.pushValue(r, ectx);
                    return;
                }
            }
        }
        // Non-objects, objects without a callable toString, and object results of toString all
        // fall through to the Java-side string.
        OpDispatcher.pushString(obj.toString(), ectx);
    }

    public static void create(ExpressionContext ectx) {
        // The new object is an empty table whose parent is JsValue.duplicate of argument 0; no
        // check rejects non-object or null prototypes.
        JsValue main = JsValue.duplicate(OpDispatcher.getArg(0, ectx));
        JsValue create = JsValue.newTable();
        create.parent=main;
        if(OpDispatcher.getArgCount(ectx)==2) assignNothing(create, OpDispatcher.getArg(1, ectx), ectx);
        OpDispatcher.pushValue(create, ectx);
    }

    public static void hasOwn(ExpressionContext ectx) {
        JsValue obj = OpDispatcher.getArg(0, ectx);
        JsValue key = OpDispatcher.getArg(1, ectx);
        // The raw JsValue key goes to the property table's hasDataKey without toPropertyKey
        // conversion, unlike propertyIsEnumerable, and there is no proxy or undefined/null
        // handling.
        if (obj.getPropertyTable().hasDataKey(key)) {
            OpDispatcher.pushBoolean(true, ectx);
            return;
        }
        OpDispatcher.pushBoolean(false, ectx);
    }

    public static void identity(ExpressionContext ectx) {
        JsValue val = OpDispatcher.getArg(0, ectx);
        // Pushes argument 0 back unchanged.
        OpDispatcher.pushValue(val, ectx);
    }

    public static void newObject(ExpressionContext ectx) {
        // Pushes the shared Object prototype itself rather than a new object, so writes to the
        // result affect that prototype.
        OpDispatcher.pushValue(ectx.extension.getObjectPrototype(), ectx);
    }
    /**
     * 定义或修改对象属性（Object.defineProperty）
     *
     * @param ectx 表达式上下文
     */
    public static void defineProperty(ExpressionContext ectx) {
        JsValue obj = OpDispatcher.getArg(0, ectx);
        // 验证目标对象：原始类型、undefined、null 报错
        switch (obj.type) {
            case 1:
            case 2:
            case 3:
            case 4:
                ErrorReporter.throwNativeError(ectx, 4, "TypeError: Object.defineProperty called on non-object");
                break;
            case 7:
                ErrorReporter.throwNativeError(ectx, 4, "TypeError: Object.defineProperty called on non-object");
                break;
            case 10:
                ErrorReporter.throwNativeError(ectx, 4, "TypeError: Object.defineProperty called on non-object");
                break;
            default:
                break;
        }
        // 获取参数
        JsValue name = OpDispatcher.getArg(1, ectx);
        JsValue descriptor = OpDispatcher.getArg(2, ectx);
        // Proxy: 交给 Proxy 实现处理
        if (obj.pendingFlag) {
            // For proxies the value returned by ProxyOps.defineProperty is pushed instead of the
            // object.
            OpDispatcher.pushValue(ProxyOps.defineProperty(obj, name, descriptor, ectx, obj), ectx);
            return;
        }
        // defineOwnProperty receives the unconverted name and descriptor values, and the object is
        // pushed afterwards.
        obj.defineOwnProperty(name,descriptor,ectx);
        // 返回原对象
        OpDispatcher.pushValue(obj, ectx);
    }
    /**
     * Object.defineProperties：当前不处理属性定义，仅返回原对象
     *
     * @param ectx 表达式上下文
     */
    public static void defineProperties(ExpressionContext ectx) {
        JsValue obj = OpDispatcher.getArg(0, ectx);
        assignNothing(obj,OpDispatcher.getArg(1, ectx),ectx);
        // 返回原对象
        OpDispatcher.pushValue(obj, ectx);
    }
    /**
     * 检查第二个参数是否在第一个参数的原型链上
     *
     * @param ectx 表达式上下文
     */
    public static void isPrototypeOf(ExpressionContext ectx) {
        JsValue prototype = OpDispatcher.getArg(0, ectx);
        // initPrototype runs first so a lazily assigned parent is present before the walk. The
        // walk starts at argument 0's parent and compares by reference, so a value is never found
        // as its own prototype.
        prototype.initPrototype(ectx);
        JsValue obj = OpDispatcher.getArg(1, ectx);
        // 遍历原型链
        BaseTValue current = prototype.parent;
        while (current != null) {
            if (current == obj) {
                OpDispatcher.pushBoolean(true, ectx);
                return;
            }
            // 移动到下一个原型
            current = current.parent;
        }
        // 未找到匹配的原型
        OpDispatcher.pushBoolean(false, ectx);
    }
    /**
     * 设置对象的原型（Object.setPrototypeOf）
     *
     * @param ectx 表达式上下文
     */
    public static void setPrototypeOf(ExpressionContext ectx) {
        JsValue target = OpDispatcher.getArg(0, ectx);
        JsValue proto = OpDispatcher.getArg(1, ectx);
        // Proxy: 交给 Proxy 实现处理
        if (target.pendingFlag) {
            // Proxies are forwarded before any of the checks below.
            OpDispatcher.pushValue(ProxyOps.setPrototypeOf(target, proto, ectx, null, true), ectx);
            return;
        }
        // 检查目标对象是否为null或undefined
        if (TypeChecks.isNullish(target)) {
            ErrorReporter.throwNativeError(ectx, 4, "target is not an Object");
        }
        // 检查目标对象是否可扩展
        if (target.isExtensionLocked()) {
            ErrorReporter.throwNativeError(ectx, 4, "TypeError: #<Object> is not extensible");
        }
        // 检查原型是否有效(不允许非对象类型除了null)
        if (!proto.isObjectType() && proto.type != 10) {
            ErrorReporter.throwNativeError(ectx, 4, "Type(proto) is not Object and proto is not null");
        }
        // 检查目标是否不可变原型
        if (target.equals(ectx.extension.getObjectPrototype())) {
            ErrorReporter.throwNativeError(ectx, 4, "Immutable prototype object '#<Object>' cannot have their prototype set");
        }
        // 修改原型
        target.parent = JsValue.duplicate(proto);
        OpDispatcher.pushValue(target, ectx);
    }
    /**
     * 获取对象的原型（Object.getPrototypeOf）
     *
     * @param ectx 表达式上下文
     */
    public static void getPrototypeOf(ExpressionContext ectx) {
        JsValue obj = OpDispatcher.getArg(0, ectx);
        // null 或 undefined 应抛出 TypeError
        if (TypeChecks.isNullish(obj)) {
            ErrorReporter.throwNativeError(ectx, 4, "Cannot convert undefined or null to object");
        }
        // Proxy: 交给 Proxy 实现处理
        if (obj.pendingFlag) {
            OpDispatcher.pushValue(ProxyOps.getPrototypeOf(obj, ectx, null), ectx);
            return;
        }
        // initPrototype fills in a lazily assigned parent; only a Java null parent is reported as
        // null.
        obj.initPrototype(ectx);
        if (obj.parent == null) {
            // 没有原型时返回null
            OpDispatcher.pushNull(ectx);
        } else {
            OpDispatcher.pushValue(obj.parent, ectx);
        }
    }
    public static void ownKeys(ExpressionContext ectx) {
        // Lists own keys without looking at enumerability, and never lists JavaWrapper (symbol)
        // keys; proxies go to ProxyOps.ownKeys and undefined/null raise.
        JsValue thisVal = OpDispatcher.getArg(0, ectx);
        // Proxy: 交给 Proxy 实现处理
        if (thisVal.pendingFlag) {
            OpDispatcher.pushValue(ProxyOps.ownKeys(thisVal, ectx, null), ectx);
            return;
        }
        // 处理不同类型的输入
        if(thisVal.type==7 || thisVal.type==10){
            ErrorReporter.throwNativeError(ectx, 4, "Cannot convert undefined or null to object");
        }
        JsValue result;
        // 处理数组类型
        if (thisVal.type == 5) {
            result = JsValue.newArray(ectx);
            // Every index below arraySize is listed as a string, holes included, unlike keys(),
            // which skips holes; three elements give "0", "1", "2".
            for (int i = 0; i < thisVal.arraySize; i++) {
                result.appendFast(new JsValue(""+i));
            }
            // 处理紧凑数组的length属性
            boolean noKey = thisVal.isDense();
            // A dense array gets only "length" appended; otherwise its table keys are appended
            // through String.valueOf, and "length" is not added.
            if (noKey){
                result.appendFast(new JsValue("length"));
            }else{
                for (Object key : thisVal.getTableMap().keySet()) {
                    if(key instanceof JavaWrapper)continue;
                    result.appendFast(new JsValue(String.valueOf(key)));
                }
            }
        } else {
            if(thisVal.subtype==19){
                JsValue stringResult = JsValue.newArray(ectx);
                // The character count comes from the [[StringData]] slot's stringValue; that slot
                // and symbol keys are then skipped, and the remaining table keys are cast to
                // String.
                JsValue str = (JsValue) thisVal.stringKeyedMap().get("[[StringData]]");
                int len = str.stringValue.length();
                for (int i = 0; i < len; i++) {
                    stringResult.appendFast(new JsValue(""+i));
                }
                for (Object key : thisVal.getTableMap().keySet()) {
                    if(key instanceof JavaWrapper || key.equals("[[StringData]]"))continue;
                    stringResult.appendFast(new JsValue((String)key));
                }
                OpDispatcher.pushValue(stringResult, ectx);
                return;
            }
            // 处理普通属性
            result = JsValue.newArray(ectx);
            for (Object key : thisVal.getTableMap().keySet()) {
                if(key instanceof JavaWrapper) continue;
                // Numeric keys keep their number form; an Integer key is converted to double, so
                // key 3 becomes 3.0.
                if(key instanceof Number) {
                    if (key instanceof Long) result.appendFast(new JsValue(((Long) key).longValue()));
                    else if (key instanceof Double) result.appendFast(new JsValue(((Double) key).doubleValue()));
                    else result.appendFast(new JsValue(((Integer) key)*1d));
                }else result.appendFast(new JsValue((String)key));
            }
        }
        OpDispatcher.pushValue(result, ectx);
    }
    /**
     * 原型访问器：一个参数时返回其原型，否则将第二个参数设为第一个参数的原型
     *
     * @param ectx 表达式上下文，包含当前执行环境和调用信息
     */
    public static void prototypeAccessor(ExpressionContext ectx) {
        // With one argument, applyTo's result is pushed. With more, argument 1 is duplicated and
        // handed to pushArgument on argument 0, and this method pushes nothing onto the context.
        if(OpDispatcher.getArgCount(ectx)==1){
            OpDispatcher.pushValue(OpDispatcher.getArg(0, ectx).applyTo(ectx), ectx);
        }else{
            OpDispatcher.getArg(0, ectx).pushArgument(JsValue.duplicate(OpDispatcher.getArg(1, ectx)));
        }
    }
    /**
     * 通过设置扩展锁定标志实现类似Object.preventExtensions的效果。
     *
     * @param ectx 表达式上下文
     */
    public static void preventExtensions(ExpressionContext ectx) {
        // No type or proxy check: setExtensionLocked is called on whatever argument 0 is.
        JsValue obj = OpDispatcher.getArg(0, ectx);
        // The object is pushed onto the stack after the flag is set.
        obj.setExtensionLocked(true);
        OpDispatcher.pushValue(obj, ectx);
    }
    /**
     * 推入对象是否可扩展(扩展锁定标志取反)
     *
     * @param ectx 表达式上下文
     */
    public static void isExtensible(ExpressionContext ectx) {
        // Reads isExtensionLocked with no proxy dispatch; isExtensibleFlag below is the variant
        // that forwards proxies and reads the table flag directly.
        JsValue obj = OpDispatcher.getArg(0, ectx);
        OpDispatcher.pushBoolean(!obj.isExtensionLocked(), ectx);
    }
    /** IsExtensible(O) — 返回可扩展标志，Proxy 交给 Proxy 实现处理 */
    public static void isExtensibleFlag(ExpressionContext ectx) {
        JsValue obj = OpDispatcher.getArg(0, ectx);
        if (obj.pendingFlag) {
            // Proxies answer through ProxyOps.isExtensible; other values read extensionLocked from
            // their property table.
            OpDispatcher.pushBoolean(ProxyOps.isExtensible(obj, ectx, null), ectx);
            return;
        }
        OpDispatcher.pushBoolean(!obj.getPropertyTable().extensionLocked, ectx);
    }
    /**
     * 冻结指定对象：将对象标记为不可扩展并返回原对象。
     *
     * @param ectx 当前执行的表达式上下文
     */
    public static void freeze(ExpressionContext ectx) {
        JsValue obj = OpDispatcher.getArg(0, ectx);
        // 如果参数不是对象,直接返回true
        if (!obj.isObjectType()) {
            OpDispatcher.pushBoolean(true, ectx);
            return;
        }
        // Proxy: invoke preventExtensions trap
        if (obj.pendingFlag) {
            // For a proxy only the preventExtensions handling runs, and the proxy itself is
            // pushed.
            ProxyOps.preventExtensions(obj, ectx, null);
            OpDispatcher.pushValue(obj, ectx);
            return;
        }
        // 标记为不可扩展
        obj.getPropertyTable().extensionLocked = true;
        // 返回原对象
        OpDispatcher.pushValue(obj, ectx);
    }

    /**
     * 推入扩展对象表中的根原型
     * @param ectx 表达式上下文
     */
    public static void getObjectPrototype(ExpressionContext ectx) {
        // Pushes the same value that getIntrinsic and newObject push.
        OpDispatcher.pushValue(ectx.extension.getObjectPrototype(), ectx);
    }

    /**
     * 获取或设置对象的 constructor 属性。
     * 一个参数: 获取对象的构造函数(等同obj.constructor)
     * 否则: 将第二个参数设为对象的 constructor
     * @param ectx 表达式上下文
     */
    public static void setConstructor(ExpressionContext ectx) {
        if(OpDispatcher.getArgCount(ectx)==1){
            JsValue main = OpDispatcher.getArg(0, ectx);
            // initPrototype runs before the lookup so a lazily assigned parent is in place; a
            // missing constructor yields the undefined default.
            main.initPrototype(ectx);
            OpDispatcher.pushValue(main.getOrUndefined("constructor", JsValue.getUndefined(), ectx), ectx);
        }else {
            // With two or more arguments, argument 1 is duplicated and stored as constructor
            // through putChecked, and nothing is pushed in this branch.
            OpDispatcher.getArg(0, ectx).putChecked("constructor", JsValue.duplicate(OpDispatcher.getArg(1, ectx)), ectx);
        }
    }
}
