/*
 * Builds the script Reflect object, implements its operations over JsValue targets, and routes
 * Reflect native calls by index to M2Bridge. createReflectObject builds the object once, caches it
 * on the context extension, and gives it a "Reflect" toStringTag and one function per name in
 * PROXY_TRAPS. Most operations require an object target, and construct, set and defineProperty
 * unwrap a proxy target through ProxyOps when its trap does not answer. Boolean outcomes are
 * wrapped in a new JsValue.
 */
package com.valdanor.pinduoduo.m2.value;

import com.valdanor.el.v8.bridge.ArrayLikeUtils;
import com.valdanor.el.v8.bridge.ValueHelper;
import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.m2.a.ops.ObjectBuiltins;
import com.valdanor.pinduoduo.m2.m2function.ErrorReporter;
import com.valdanor.pinduoduo.m2.m2function.JavaWrapper;
import com.valdanor.pinduoduo.m2.m2function.M2Bridge;

/**
 * Dispatcher for Reflect builtin native calls.
 */
public class NativeReflectDispatch {

    /**
     * Thirteen names; each name's position is passed to JsValue.newFunction as its index, so
     * reordering changes the index each Reflect function carries, while dispatch has cases 0 to
     * 12.
     */
    private static String[] PROXY_TRAPS = new String[]{"apply", "construct", "defineProperty", "deleteProperty", "get", "set", "has", "getOwnPropertyDescriptor", "getPrototypeOf", "setPrototypeOf", "isExtensible", "ownKeys", "preventExtensions"};

    /**
     * Returns the cached object when present; otherwise the toStringTag is made non-writable,
     * non-enumerable and configurable, the parent is set to the Object prototype, and each trap
     * name becomes a writable, non-enumerable, configurable function before the object is cached.
     */
    public static JsValue createReflectObject(ExpressionContext c) {
        JsValue obj = c.extension.getReflectObject();
        if (obj != null)
            return obj;
        obj = JsValue.newObject(c);
        ValueHelper.createDescriptorBuilder(c.extension.getSymbolConstructor().getNamed(c, "toStringTag")).setWritable(false).setEnumerable(false).setConfigurable(true).setValue(new JsValue("Reflect")).define(obj, c);
        obj.parent = c.extension.getObjectPrototype();
        for (int i = 0; i < PROXY_TRAPS.length; i++) {
            String key = PROXY_TRAPS[i];
            ValueHelper.createDescriptorBuilder(new JsValue(key)).setWritable(true).setEnumerable(false).setConfigurable(true).setValue(JsValue.newFunction(10, key, i, "Reflect", c.extension.getFunctionPrototype(), 0)).define(obj, c);
        }
        c.extension.setReflectObject(obj);
        return obj;
    }

    public static JsValue reflectApply(ExpressionContext c, JsValue target, JsValue newThis, JsValue argArr) {
        if (target.type != 8)
            ErrorReporter.throwNativeError(c, 4, "'target' is not callable");
        // The array-like argument list is converted by ArrayLikeUtils.toArgumentArray before the
        // call.
        JsValue[] argArray = ArrayLikeUtils.toArgumentArray(c, argArr);
        return c.invokeFunction(target, argArray, newThis);
    }

    public static JsValue reflectConstruct(ExpressionContext c, JsValue target, JsValue argArr, JsValue newTarget) {
        // A trap result is returned as is; otherwise the call goes on with the proxy's unwrapped
        // target.
        if (ProxyOps.isProxy(target, c)) {
            ProxyOps.TrapResult pr = ProxyOps.getConstructResult(target, argArr, newTarget, c);
            if (pr.trapped)
                return pr.result;
            target = pr.target;
        }
        // With no newTarget the target doubles as it, and both must be type 8.
        if (newTarget == null)
            newTarget = target;
        if (target.type != 8 || newTarget.type != 8)
            ErrorReporter.throwNativeError(c, 4, "target or newTarget is not an constructor");
        JsValue newThis = JsValue.newObject(c);
        // The new object's prototype comes from newTarget.applyTo, so a distinct newTarget changes
        // the prototype but not the function that runs.
        newThis.parent = newTarget.applyTo(c);
        JsValue[] argArray = ArrayLikeUtils.toArgumentArray(c, argArr);
        JsValue result = c.invokeFunction(target, argArray, newThis);
        String resultType = ObjectBuiltins.typeOf(result);
        // The function's own result wins only when it is a non-null object or a function; a
        // constructor returning 5 or null yields newThis instead.
        if ((resultType.equals("object") && result.type != 10) || resultType.equals("function"))
            return result;
        return newThis;
    }

    public static JsValue reflectSet(ExpressionContext c, JsValue target, JsValue key, JsValue value) {
        if (!target.isObjectType()) 
            ErrorReporter.throwNativeError(c, 4, "target is not an Object");
        // The object check runs before proxy unwrapping here; a trapped result becomes a boolean,
        // otherwise defineOwnProperty runs on the unwrapped target with the key converted by
        // ArrayLikeUtils.toObjectValue.
        if (ProxyOps.isProxy(target, c)) {
            ProxyOps.TrapResult pr = ProxyOps.getDefinePropertyResult(target, key, value, c);
            if (pr.trapped)
                return new JsValue(pr.result.toBoolean());
            target = pr.target;
        }
        return new JsValue(target.defineOwnProperty(ArrayLikeUtils.toObjectValue(c, key), value, c));
    }

    public static JsValue reflectGet(ExpressionContext c, JsValue target, JsValue key) {
        // A pending target goes straight to ProxyOps.deleteProperty with a null receiver, skipping
        // the object check; otherwise the boolean from target.deleteProperty is returned.
        if (target.pendingFlag)
            return ProxyOps.deleteProperty(target, key, c, null);
        if (!target.isObjectType()) 
            ErrorReporter.throwNativeError(c, 4, "target is not an Object");
        return new JsValue(target.deleteProperty(ArrayLikeUtils.toObjectValue(c, key), c));
    }

    public static JsValue reflectDeleteProperty(ExpressionContext c, JsValue target, JsValue key, JsValue receiver) {
        if (!target.isObjectType()) 
            ErrorReporter.throwNativeError(c, 4, "target is not an Object");
        // A receiver that is given but is not an object makes the call return false without
        // touching the target; a null receiver is passed on to getElement.
        if (receiver == null || receiver.isObjectType()) {} else return new JsValue(false);
        // The key is turned into a property key using the target's array-likeness, and undefined
        // is passed as getElement's default.
        return target.getElement(c, BaseTValue.toPropertyKey(ArrayLikeUtils.toObjectValue(c, key), c, target.isArrayLike()), JsValue.getUndefined(), receiver);
    }

    public static JsValue reflectDefineProperty(ExpressionContext c, JsValue target, JsValue key, JsValue value, JsValue receiver) {
        // Here proxy unwrapping runs before the object check, so the check applies to the
        // unwrapped target; a trapped result is returned unchanged.
        if (ProxyOps.isProxy(target, c)) {
            ProxyOps.TrapResult pr = ProxyOps.getSetWrapper(target, key, value, c);
            if (pr.trapped)
                return pr.result;
            target = pr.target;
        }
        if (!target.isObjectType()) 
            ErrorReporter.throwNativeError(c, 4, "target is not an Object");
        if (receiver == null || receiver.isObjectType()) {} else return new JsValue(false);
        // The boolean from putIndexed is returned, with the same receiver rule as above.
        return new JsValue(target.putIndexed(BaseTValue.toPropertyKey(ArrayLikeUtils.toObjectValue(c, key), c, target.isArrayLike()), value, receiver, c));
    }

    public static JsValue reflectGetOwnPropertyDescriptor(ExpressionContext c, JsValue target, JsValue key) {
        if (!target.isObjectType()) 
            ErrorReporter.throwNativeError(c, 4, "target is not an Object");
        return ObjectBuiltins.ownPropertyDescriptor(c, target, key);
    }

    public static JsValue reflectGetPrototypeOf(ExpressionContext c, JsValue target) {
        if (!target.isObjectType()) 
            ErrorReporter.throwNativeError(c, 4, "target is not an Object");
        JsValue proto = target.parent;
        // A missing parent is reported as a new null value, not a Java null.
        return proto == null ? JsValue.newNull() : proto;
    }

    public static JsValue reflectSetPrototypeOf(ExpressionContext c, JsValue target, JsValue proto) {
        if (!target.isObjectType()) 
            ErrorReporter.throwNativeError(c, 4, "target is not an Object");
        if (proto.isObjectType() || proto.type == 10) {} else ErrorReporter.throwNativeError(c, 4, "Type(proto) is not Object and proto is not null");
        // Checks run in this order: setting the current prototype again returns true even on a
        // non-extensible target; then self-reference, a locked table, and a proto whose parent is
        // the target each return false before the parent is replaced.
        if (target.parent != null && target.parent.equals(proto))
            return new JsValue(true);
        if (target.equals(proto))
            return new JsValue(false);
        boolean isExtensible = !target.getPropertyTable().extensionLocked;
        if (!isExtensible)
            return new JsValue(false);
        if (target.equals(proto.parent))
            return new JsValue(false);
        target.parent = JsValue.duplicate(proto);
        return new JsValue(true);
    }

    public static JsValue reflectHas(ExpressionContext c, JsValue target, JsValue key) {
        if (!target.isObjectType()) 
            ErrorReporter.throwNativeError(c, 4, "target is not an Object");
        return new JsValue(hasProperty(c, key, target));
    }

    private static boolean hasProperty(ExpressionContext c, JsValue key, JsValue target) {
        if (target.type == 5) {
            // String keys go through parseArrayIndex, which may give null, and other keys through
            // toInt; for an array of size 3, key "2" returns true at once, while "5" falls through
            // to the prototype-chain lookup.
            Integer i = key.type == 2 ? ValueHelper.parseArrayIndex(key.getStringValue()) : key.toInt();
            if (i != null && i < target.arraySize) return true;
        }
        return target.hasInChain(key, c);
    }

    public static JsValue reflectIsExtensible(ExpressionContext c, JsValue target) {
        if (!target.isObjectType()) 
            ErrorReporter.throwNativeError(c, 4, "target is not an Object");
        return new JsValue(!target.getPropertyTable().extensionLocked);
    }

    public static JsValue reflectOwnKeys(ExpressionContext c, JsValue target) {
        // Pending targets are answered by ProxyOps.ownKeysFiltered without the object check.
        if (target.pendingFlag)
            return ProxyOps.ownKeysFiltered(target, c, null);
        if (!target.isObjectType()) 
            ErrorReporter.throwNativeError(c, 4, "target is not an Object");
        JsValue arr = JsValue.newArray(c);
        // Keys are appended in a fixed order: "prototype" for type 8 targets, then array indices
        // whose slot is not UNDEFINED_SENTINEL, then the property table keys in their iteration
        // order.
        if (target.type == 8) arr.append3(new JsValue("prototype"));
        if (target.type == 5) {
            for (int i = 0; i < target.arraySize; i++) {
                if (target.arrayPart[i] != JsValue.UNDEFINED_SENTINEL)
                    arr.append3(new JsValue(i));
            }
        }
        for (Object key : target.getTableMap().keySet()) {
            if (key instanceof String) {
                arr.append3(new JsValue((String) key));
            } else if (key instanceof JavaWrapper) {
                arr.append3(new JsValue((JavaWrapper) key));
            } else if (key instanceof Number) {
                if (key instanceof Long) {
                    arr.append3(new JsValue(((Long) key).longValue()));
                } else {
                    arr.append3(new JsValue(((Double) key).doubleValue()));
                }
            }
        }
        return arr;
    }

    public static JsValue reflectPreventExtensions(ExpressionContext c, JsValue target) {
        if (!target.isObjectType()) 
            ErrorReporter.throwNativeError(c, 4, "target is not an Object");
        // The flag is set with no condition, so the result is always true.
        target.getPropertyTable().extensionLocked = true;
        return new JsValue(true);
    }

    public static void dispatch(int type, String name, ExpressionContext c) {
        // Each index 0 to 12 passes itself, the context and c.getHost() to a different M2Bridge
        // method; any other index only logs the name.
        switch (type) {
            case 0:
                M2Bridge.callTriple(type, c, c.getHost());
                break;
            case 1:
                M2Bridge.callTripleOptional(type, c, c.getHost());
                break;
            case 2:
                M2Bridge.callTripleRequired(type, c, c.getHost());
                break;
            case 3:
                M2Bridge.callPair(type, c, c.getHost());
                break;
            case 4:
                M2Bridge.callPairOptional(type, c, c.getHost());
                break;
            case 5:
                M2Bridge.callQuad(type, c, c.getHost());
                break;
            case 6:
                M2Bridge.callPairOrGroup(type, c, c.getHost());
                break;
            case 7:
                M2Bridge.callSingleOrGroup(type, c, c.getHost());
                break;
            case 8:
                M2Bridge.callSingleOrFlag(type, c, c.getHost());
                break;
            case 9:
                M2Bridge.callPairOrFlag(type, c, c.getHost());
                break;
            case 10:
                M2Bridge.callSingleOrHandle(type, c, c.getHost());
                break;
            case 11:
                M2Bridge.callSingleValue(type, c, c.getHost());
                break;
            case 12:
                M2Bridge.callSingleOrResolve(type, c, c.getHost());
                break;
            default:
                LegoLog.error("lego", "NativeReflect not do " + name);
                break;
        }
    }
}
