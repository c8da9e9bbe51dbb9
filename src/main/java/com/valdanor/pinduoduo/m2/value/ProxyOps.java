/*
 * Implements proxy objects on top of JsValue. A proxy is a JsValue with pendingFlag set, and its
 * parent slot holds a ProxySlots payload with the target, the handler and a revoked flag. Each
 * operation looks up its trap on the handler. A lookup result of null, the sentinel, or type 10 or
 * 7 counts as "no trap", and the operation then acts on a plain target directly or recurses when
 * the target is itself a proxy. A type-8 trap is invoked with the handler as this, and its answer
 * is checked against the target, with native error kind 4 raised on failure. The getXxxResult,
 * getSetWrapper and hasW entry points accept a proxy or an object whose parent is a proxy, and
 * return a TrapResult telling the caller either the trap's answer or which target to operate on.
 */
package com.valdanor.pinduoduo.m2.value;

import com.valdanor.el.v8.bridge.ValueHelper;
import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.m2.a.ops.ArrayPrototype;
import com.valdanor.pinduoduo.m2.a.ops.ObjectBuiltins;
import com.valdanor.pinduoduo.m2.m2function.ErrorReporter;
import com.valdanor.pinduoduo.m2.m2function.JavaWrapper;

/**
 * Static helpers only. Every method given a proxy casts wrapper.parent.payload to ProxySlots, so
 * passing a value that is not a proxy ends in a cast or null-pointer exception rather than a
 * native error.
 */
public class ProxyOps {
    // 有效的 ECMAScript 判定
    // [[GetPrototypeOf]]()
    public static JsValue getPrototypeOf(JsValue wrapper, ExpressionContext context, JsValue extra) {
        // Target and handler are read from the shared ProxySlots, and the trap is looked up before
        // the revoked flag is tested. The handler lookup therefore still happens on a revoked
        // proxy before the error is raised.
        JsValue target = ((ProxySlots) wrapper.parent.payload).target;
        JsValue handler = ((ProxySlots) wrapper.parent.payload).handler;
        JsValue trap = handler.getOrUndefined("getPrototypeOf", null, context);
        if (((ProxySlots)wrapper.parent.payload).revoked) {
            ErrorReporter.throwNativeError(context, 4, "proxy has been revoked");
        }
        // No trap means the prototype is read straight from a plain target's parent slot, and a
        // null parent is reported as JsValue.getNull(). A target that is itself a proxy recurses,
        // so a chain of proxies without this trap resolves to the innermost target's prototype.
        if (trap == null || trap.type == 10 || trap.type == 7) {
            if (!target.pendingFlag) {
               if(target.parent == null)return JsValue.getNull();
               else return target.parent;
            } else {
                return getPrototypeOf(target,context, extra);
            }
        } else if (trap.type == 8) {
            // The trap receives the target as its only argument, and the handler is this.
            JsValue result = context.invokeFunction(trap, new JsValue[]{target}, handler);
            // The trap result is rejected when its type is 1, 2, 3, 4, 11 or 7. Every other type
            // reaches the extensibility check below.
            if(result.type==1||result.type==2||result.type==4||result.type==3||result.type==11||result.type==7){
                ErrorReporter.throwNativeError(context, 4,
                    "'getPrototypeOf' on proxy: trap returned neither object nor null");
            }
            // For an extension-locked target, the result must be the very same JsValue instance as
            // target.parent because the comparison uses !=. An equal but separate value fails. A
            // target with no prototype (parent null) can therefore never pass this check with a
            // non-null result.
            if (target.getPropertyTable().extensionLocked&&result!=target.parent) {
                ErrorReporter.throwNativeError(context, 4, "'getPrototypeOf' on proxy: proxy target is non-extensible but the trap did not return its actual prototype");
            }
            return result;
        } else {
            ErrorReporter.throwNativeError(context, 4, "handler getPrototypeOf is not a function");
        }
        // Reached only if throwNativeError returns instead of throwing.
        return null;
    }

    // [[SetPrototypeOf]]()
    public static JsValue setPrototypeOf(
        JsValue wrapper, JsValue proto, ExpressionContext context, JsValue extra,
        boolean throw_boolean) {
        // Same layout as getPrototypeOf. The throw_boolean flag only decides what a falsy trap
        // answer does, not how other failures are reported.
        JsValue target = ((ProxySlots) wrapper.parent.payload).target;
        JsValue handler = ((ProxySlots) wrapper.parent.payload).handler;
        JsValue trap = handler.getOrUndefined("setPrototypeOf", null, context);
        if (((ProxySlots)wrapper.parent.payload).revoked) {
            ErrorReporter.throwNativeError(context, 4, "proxy has been revoked");
        }
        if (trap == null || trap.type == 10 || trap.type == 7) {
            if (!target.pendingFlag) {
                // The lock test uses isExtensionLocked, and the error is raised whatever
                // throw_boolean says.
                if (target.isExtensionLocked()) {
                    ErrorReporter.throwNativeError(context, 4, "target is not extensible at Function.setPrototypeOf");
                }
                // Stores a duplicate of proto, so the target's prototype slot does not share the
                // caller's JsValue instance.
                target.parent = JsValue.duplicate(proto);
               // The no-trap path answers with an undefined value, while the trap path answers
               // with true or false. Callers that test the result must allow for both.
               return JsValue.newUndefined();
            } else {
                // A proxy target gets the same proto and throw_boolean, so its own handler's
                // setPrototypeOf trap decides.
                return setPrototypeOf(target,proto,context,extra,throw_boolean);
            }
        } else if (trap.type == 8) {
            // The trap is called with (target, proto). A falsy answer throws when throw_boolean is
            // set and returns false when it is not. Only a truthy answer goes on to the invariant
            // check.
            if (!context.invokeFunction(trap, new JsValue[]{target, proto},
                handler).toBoolean()) {
                if (throw_boolean) {
                    ErrorReporter.throwNativeError(context, 4, "'setPrototypeOf' on proxy: trap returned falsish ");
                } else {
                    return JsValue.getFalse();
                }
            }
            // After a truthy answer, a non-extensible target requires proto to equal its current
            // prototype. For a proxy target that prototype comes from getPrototypeOf on it, which
            // may run its trap. Otherwise it is target.parent, compared with proto.equals.
            if (!isTargetExtensible(target,context)) {
                if (!proto.equals(target.pendingFlag?getPrototypeOf(target,context,null):target.parent)) {
                    ErrorReporter.throwNativeError(context, 4,
                        "如果 target 不可扩展，原型参数必须与 Object.getPrototypeOf(target) 的值相同。");
                }
            }
            // Returns true for a trap that succeeded and passed the check.
            return JsValue.getTrue();
        } else {
            ErrorReporter.throwNativeError(context, 4, "handler setPrototypeOf is not a function");
        }
        return null;
    }

    // [[preventExtensions]]()
    public static JsValue preventExtensions(JsValue wrapper, ExpressionContext context,
        JsValue extra) {
        // A plain target with no trap is locked by setting extensionLocked on its property table.
        // An exception there is printed, and the method still returns null.
        JsValue target = ((ProxySlots) wrapper.parent.payload).target;
        JsValue handler = ((ProxySlots) wrapper.parent.payload).handler;
        JsValue trap = handler.getOrUndefined("preventExtensions", null, context);
        if (((ProxySlots)wrapper.parent.payload).revoked) {
            ErrorReporter.throwNativeError(context, 4, "proxy has been revoked");
        }
        // Every non-throwing path ends in null, so the outcome is seen only through the target's
        // lock state or a raised error.
        if (trap == null || trap.type == 10 || trap.type == 7) {
            if (!target.pendingFlag) {
                try {
                    target.getPropertyTable().extensionLocked = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A proxy target is forwarded, so its handler's preventExtensions trap, if any, is
                // the one consulted.
                return preventExtensions(target,context,extra);
            }
        } else if (trap.type == 8) {
            // A falsy trap answer always throws. There is no non-throwing variant here, unlike
            // setPrototypeOf.
            if (!context.invokeFunction(trap, new JsValue[]{target}, handler).toBoolean()) {
                ErrorReporter.throwNativeError(context, 4, "TypeError: 'preventExtensions' on proxy: trap returned falsish");
            }
            // A truthy answer is accepted only if the target is now non-extensible, judged through
            // isTargetExtensible. The trap itself must therefore have locked the target, since
            // this path never sets the lock.
            if (isTargetExtensible(target,context)) {
                ErrorReporter.throwNativeError(context, 4, "TypeError:  trap returned truish but the proxy target is extensible");
            }
        } else {
            ErrorReporter.throwNativeError(context, 4, "handler preventExtensions is not a function");
        }
        return null;
    }

    // 判断目标是否可扩展，目标本身是代理时走代理的判定
    private static boolean isTargetExtensible(JsValue target, ExpressionContext context) {
        // For a proxy target this defers to isExtensible on it, which runs its trap if present.
        // Otherwise it negates isExtensionLocked. For example, a plain target whose table is
        // locked gives false.
        boolean returnVal;
        if (target.pendingFlag) {
            returnVal = isExtensible(target, context, null);
        } else {
            returnVal = !target.isExtensionLocked();
        }
        return returnVal;
    }

    // [[isExstensible]]()
    public static boolean isExtensible(JsValue wrapper, ExpressionContext context, JsValue extra) {
        // Answers the extensibility of the proxy.
        JsValue target = ((ProxySlots) wrapper.parent.payload).target;
        JsValue handler = ((ProxySlots) wrapper.parent.payload).handler;
        JsValue trap = handler.getOrUndefined("isExtensible", null,context);
        if (((ProxySlots)wrapper.parent.payload).revoked) {
            ErrorReporter.throwNativeError(context, 4, "proxy has been revoked");
        }
        // With no trap, a plain target's answer is the negation of its property table's
        // extensionLocked field, and a proxy target recurses.
        if (trap == null || trap.type == 10 || trap.type == 7) {
            if (!target.pendingFlag) {
                return !target.getPropertyTable().extensionLocked;
            } else {
                return isExtensible(target,context,extra);
            }
        } else if (trap.type == 8) {
            // The trap's answer, taken through toBoolean, must equal the target's real
            // extensibility. That value is computed recursively through isExtensible when the
            // target is a proxy. A falsy answer for an extensible target, or a truthy one for a
            // locked target, throws.
            JsValue result = context.invokeFunction(trap, new JsValue[] {target},handler);
            if ((target.pendingFlag?isExtensible(target,context,null):!target.getPropertyTable().extensionLocked)!=result.toBoolean()) {
                ErrorReporter.throwNativeError(context, 4, "'isExtensible' on proxy: trap result does not reflect extensibility of proxy target");
            }
            return result.toBoolean();
        } else {
            ErrorReporter.throwNativeError(context, 4, "handler isExtensible is not a function");
        }
        // Reached only if throwNativeError returns, and then reports the proxy's own table lock
        // state.
        return !wrapper.getPropertyTable().extensionLocked;
    }

    // [[Set]] 设置 length，目标对象的属性不可写时不可被代理修改。
    public static void set(JsValue wrapper, JsValue value, ExpressionContext context,
        JsValue extra) {
        JsValue target = ((ProxySlots) wrapper.parent.payload).target;
        JsValue handler = ((ProxySlots) wrapper.parent.payload).handler;
        JsValue trap = handler.getOrUndefined("set", null, context);
        // With no set trap, the "length" descriptor comes from getOwnPropertyDescriptorOf, which
        // can itself run the handler's getOwnPropertyDescriptor trap. Only a writable entry that
        // is present and falsy blocks the write. A missing entry, null from getOwnValue, lets it
        // through.
        if (trap == null || trap.type == 10 || trap.type == 7) {
            JsValue lengthDes = ((ProxyOps
                .getOwnPropertyDescriptorOf(wrapper, new JsValue("length"), context, handler)))
                .getOwnValue("writable", null);
            if (lengthDes != null) {
                if (!lengthDes.toBoolean()) {
                    ErrorReporter.throwNativeError(context, 4, "attr is not writable");
                }
            }
            // Even without a set trap, a defineProperty entry on the same handler takes over
            // whenever the lookup is not null, whatever its type. It is invoked with (target,
            // "length", descriptor), and the descriptor marks the value enumerable, writable and
            // configurable. The method then returns without touching the target.
            trap = handler.getOrUndefined("defineProperty", null, context);
            if (trap != null) {
                JsValue config = JsValue.newTable();
                config.putSlot("value", value);
                config.putSlot("enumerable", JsValue.getTrue());
                config.putSlot("writable", JsValue.getTrue());
                config.putSlot("configurable", JsValue.getTrue());
                context
                    .invokeFunction(trap, new JsValue[] {target, new JsValue("length"), config},
                        handler);
                return;
            }

            // Otherwise a plain target has its array length set through
            // ArrayPrototype.setArrayLength. A proxy target repeats this whole procedure with its
            // own handler.
            if(!target.pendingFlag)ArrayPrototype.setArrayLength(target, value, context);
            else set(target,value,context,extra);
        } else if (trap.type == 8) {
            // A set trap gets (target, "length", value) with no receiver argument. Its answer is
            // ignored, so a falsy answer does not raise an error.
            context.invokeFunction(trap, new JsValue[] {target, new JsValue("length"), value},
                handler);
        } else {
            ErrorReporter.throwNativeError(context, 4, String.format(
                "TypeError: '%s' returned for property 'set' of object '#<Object>' is not a function",
                trap.toString()));
        }
    }

    /**
     * Keyed counterpart of set. It runs the same writable check, the same defineProperty takeover
     * and the same set trap, but for the given index instead of "length".
     */
    public static void setI(JsValue wrapper, Object index, JsValue value, JsValue alternative,
        ExpressionContext context, JsValue thisValue) {
        JsValue target = ((ProxySlots) wrapper.parent.payload).target;
        JsValue handler = ((ProxySlots) wrapper.parent.payload).handler;
        JsValue trap = handler.getOrUndefined("set", null, context);
        JsValue keyLuaValue;
        // The key may arrive as a JsValue, a String or a JavaWrapper. Any other type makes the
        // final cast throw ClassCastException.
        if (index instanceof JsValue) {
            keyLuaValue = (JsValue) index;
        } else if (index instanceof String) {
            keyLuaValue = new JsValue((String) index);
        } else {
            keyLuaValue = new JsValue((JavaWrapper) index);
        }
        // The writable check uses the converted key, so a key given as a String or JavaWrapper is
        // looked up as a JsValue.
        if (trap == null || trap.type == 10 || trap.type == 7) {
            JsValue lengthDes = ((ProxyOps.getOwnPropertyDescriptorOf(wrapper,
                keyLuaValue, context, handler))).getOwnValue("writable", null);
            if (lengthDes != null) {
                if (!lengthDes.toBoolean()) {
                    ErrorReporter.throwNativeError(context, 4, "attr is not writable");
                }
            }
            trap = handler.getOrUndefined("defineProperty", null, context);
            // As in set, any non-null defineProperty lookup replaces the write, with a descriptor
            // that is enumerable, writable and configurable.
            if (trap != null) {
                JsValue config = JsValue.newTable();
                config.putSlot("value", value);
                config.putSlot("enumerable", JsValue.getTrue());
                config.putSlot("writable", JsValue.getTrue());
                config.putSlot("configurable", JsValue.getTrue());
                context.invokeFunction(trap,
                    new JsValue[] {target, (keyLuaValue), config}, handler);
                return;
            }
            // A plain target receives the original index object, not the converted key, and
            // thisValue is passed as the receiver. A proxy target restarts setI with every
            // argument unchanged.
            if(!target.pendingFlag)target.putIndexed(index, value, thisValue, context);
            else setI(target,index,value,alternative,context,thisValue);
        } else if (trap.type == 8) {
            // The set trap is given target, key, value and alternative as its four arguments. Its
            // answer is ignored.
            context.invokeFunction(trap,
                new JsValue[] {target, (keyLuaValue), value, alternative}, handler);
        } else {
            ErrorReporter.throwNativeError(context, 4, String
                .format("TypeError: '%s' returned for property 'set' of object '#<Object>' is not a function",
                    trap.toString()));
        }
    }

    // [[DELETE]]()
    public static JsValue deleteProperty(JsValue wrapper, JsValue key, ExpressionContext context,
        JsValue extra) {
        JsValue target = ((ProxySlots) wrapper.parent.payload).target;
        JsValue handler = ((ProxySlots) wrapper.parent.payload).handler;
        JsValue trap = handler.getOrUndefined("deleteProperty", null, context);
        if (((ProxySlots)wrapper.parent.payload).revoked) {
            ErrorReporter.throwNativeError(context, 4, "proxy has been revoked");
        }
        if (trap == null || trap.type == 10 || trap.type == 7) {
            // With no trap, a plain target's own boolean delete result is turned into the shared
            // true or false value.
            if (!target.pendingFlag) {
                return target.deleteProperty(key, context) ? JsValue.getTrue()
                    : JsValue.getFalse();
            } else {
                return deleteProperty(target,key,context,extra);
            }
        } else if (trap.type == 8) {
            // down walks through nested proxy targets to the innermost value without pendingFlag.
            // The own-property and attribute checks below then read real storage instead of
            // another proxy.
            JsValue down = target;
            while(down.pendingFlag) {
                down = ((ProxySlots) down.parent.payload).target;
            }
            // When the innermost object owns the key, a truthy trap answer is validated. The
            // target must be extensible, and the key's attributes must not have bit 4 set, the bit
            // this code reports as non-configurable. For example, attributes 6 fail because 6 & 4
            // is 4, while attributes 2 pass.
            if (down.hasOwn(key, context)) {
                if (context.invokeFunction(trap, new JsValue[] {target, key}, handler)
                    .toBoolean()) {
                    if (!isTargetExtensible(target,context)) {
                        ErrorReporter.throwNativeError(context, 4, "'deleteProperty' on proxy: trap returned truish for property 'prop' but the proxy target is non-extensible");
                    }
                    if ((down.attributesOfName(key) & 4) != 0) {
                        ErrorReporter.throwNativeError(context, 4, "'deleteProperty' on proxy: trap returned truish for property 'prop'  which is non-configurable in the proxy target");
                    }
                    return JsValue.getTrue();
                } else {
                    // A falsy trap answer for an owned key is returned as false without further
                    // checks.
                    return JsValue.getFalse();
                }
            } else {
                // For a key the innermost object lacks, the trap's answer is returned unchecked.
                return context.invokeFunction(trap, new JsValue[] {target, key}, handler).toBoolean()
                    ? JsValue.getTrue()
                    : JsValue.getFalse();
            }
        } else {
            ErrorReporter.throwNativeError(context, 4, "handler delete is not a function");
        }
        // Reached only if throwNativeError returns.
        return JsValue.getTrue();
    }

    /**
     * Entry point for has checks. It runs hasTrap on the value when the value is a proxy, or on
     * its parent when only the parent is. Otherwise it returns trapped false with the value itself
     * as target, telling the caller to perform an ordinary lookup.
     */
    public static TrapResult hasW(JsValue wrapper, JsValue key, ExpressionContext context) {
        if (wrapper.pendingFlag) {
            return hasTrap(wrapper,key,context);
        } else if (wrapper.parent != null && wrapper.parent.pendingFlag) {
            return hasTrap(wrapper.parent, key, context);
        } else {
        TrapResult result = new TrapResult();
        result.target = wrapper;
        return result;
        }
    }

    public static TrapResult hasTrap(JsValue wrapper, JsValue key, ExpressionContext context) {
        // Builds the TrapResult for a has check. Callers read trapped first, and only a trapped
        // result carries an answer.
        TrapResult result = new TrapResult();
        JsValue target = ((ProxySlots) wrapper.parent.payload).target;
        JsValue handler = ((ProxySlots) wrapper.parent.payload).handler;
        if (((ProxySlots)wrapper.parent.payload).revoked) {
            ErrorReporter.throwNativeError(context, 4, "proxy has been revoked");
        }
        // UNDEFINED_SENTINEL as the default lets an absent trap be told apart by identity (==)
        // from any stored value, including an undefined one.
        JsValue trap = handler.getOrUndefined("has", JsValue.UNDEFINED_SENTINEL, context);
        // The target is set before branching, so a no-trap result names the target at this level.
        // A proxy target then hands back the deeper level's result.
        result.target = target;
        if (trap == JsValue.UNDEFINED_SENTINEL || trap.type == 10 || trap.type == 7) {
              // A proxy target recurses, so the TrapResult returned describes the first level down
              // the chain that has a trap, or the innermost plain target.
              if (target.pendingFlag) {
                return hasTrap(target,key,context);
              } else {
                  return result;
              }
        } else if (trap.type == 8) {
            // The trap's answer is taken through toBoolean and wrapped as a new boolean JsValue,
            // so result.result.boolValue is always meaningful when trapped is true.
            result.trapped = true;
            result.result =
                new JsValue(context.invokeFunction(trap,new JsValue[]{target, key},handler).toBoolean());
            // 不变性
            if (!result.result.boolValue && target.getOrUndefined(key, JsValue.UNDEFINED_SENTINEL, context) != JsValue.UNDEFINED_SENTINEL) {
                if (target.getPropertyTable().extensionLocked || !isConfigurable(target,key,context)) {
                    ErrorReporter.throwNativeError(context, 4, "proxy target is not extensible");
                }
            }
            return result;
        } else
             {
                ErrorReporter.throwNativeError(context, 4, String
                        .format("TypeError: '%s' returned for property 'has' of object '#<Object>' is not a function",
                                trap.toString()));
            }
        // Reached only if throwNativeError returns, with trapped still false.
        return result;
    }

    private static JsValue createProxy(JsValue arg0, JsValue arg1, ExpressionContext context){
        // Builds the proxy value. The new JsValue copies the target's type, is marked with
        // pendingFlag, and gets a parent JsValue wrapping new ProxySlots. That parent is what
        // every other method casts.
        JsValue wrapper = new JsValue();
        // Copying the type makes the proxy report the same type code as its target. A proxy of a
        // type-8 target therefore passes the type-8 test in call.
        wrapper.type = arg0.type;
        wrapper.parent = arg0.parent;
        wrapper.pendingFlag = true;
        // Target and handler are stored through JsValue.duplicate before being placed in the
        // shared ProxySlots.
        ProxySlots slots = new ProxySlots(JsValue.duplicate(arg0), JsValue.duplicate(arg1));
        wrapper.parent = new JsValue(slots);
        return wrapper;
    }

    // 读取 length
    public static JsValue getLength(JsValue obj,ExpressionContext context, JsValue argumentList2) {
        JsValue target = ((ProxySlots) obj.parent.payload).target;
        JsValue handler = ((ProxySlots) obj.parent.payload).handler;
        JsValue trap = handler.getOrUndefined("get", null, context);
        // With no get trap, a plain type-2 target reports the length of its string form from
        // ValueHelper.toStringValue. Any other plain target goes through
        // ArrayPrototype.getLengthValue, and a proxy target recurses.
        if (trap == null || trap.type == 10 || trap.type == 7) {
            if (!target.pendingFlag) {
                if(target.type==2)return new JsValue(ValueHelper.toStringValue(target).length());
                return ArrayPrototype.getLengthValue(target,context);
            } else {
                return getLength(target,context,argumentList2);
            }
        } else if (trap.type == 8) {
            // The get trap is called with (target, "length", obj), so the receiver it sees is this
            // proxy.
            return context.invokeFunction(trap, new JsValue[] {target, new JsValue("length"), obj},
                handler);
        } else {
            ErrorReporter.throwNativeError(context, 4, String
                .format(
                    "TypeError: '%s' returned for property 'get' of object '#<Object>' is not a function",
                    trap.toString()));
        }
        // Reached only if throwNativeError returns.
        return JsValue.newUndefined();
    }

    // 函数调用 apply
    public static JsValue apply(JsValue wrapper, JsValue[] arguments, JsValue thisValue,
        ExpressionContext context) {
        JsValue tmpTarget = ((ProxySlots) wrapper.parent.payload).target;
        JsValue handler = ((ProxySlots) wrapper.parent.payload).handler;
        if (((ProxySlots)wrapper.parent.payload).revoked) {
            ErrorReporter.throwNativeError(context, 4, "proxy has been revoked");
        }
        JsValue trap = handler.getOrUndefined("apply", JsValue.UNDEFINED_SENTINEL, context);
        // Without an apply trap, the target is invoked directly with the caller's arguments and
        // thisValue. There is no separate recursion step here: a proxy target goes to
        // invokeFunction as it is.
        if( trap==JsValue.UNDEFINED_SENTINEL||trap.type==10||trap.type==7 ){
            return context
            .invokeFunction(tmpTarget, arguments, thisValue);
        } else if(trap.type==8){
            // With a trap, the arguments are packed into one array-like value by
            // JsValue.fromElements, and the trap gets (target, thisValue, argsArray) with the
            // handler as this.
            return context
            .invokeFunction(trap, new JsValue[] {tmpTarget, thisValue, JsValue.fromElements(arguments, context)},
                    handler);
        } else {
            ErrorReporter.throwNativeError(context, 4, String.format("TypeError: '%s' returned for property 'apply' of object '#<Object>' is not a function",trap.toString()));
            // Ends this path if throwNativeError returns, because the method must return or throw
            // on every path.
            throw new IllegalStateException("never arrive here");
        }
    }

    // [[OWNKEYS]]
    public static JsValue ownKeys(JsValue wrapper, ExpressionContext context, JsValue extra) {
        JsValue tmpTarget = ((ProxySlots) wrapper.parent.payload).target;
        JsValue handler = ((ProxySlots) wrapper.parent.payload).handler;
        JsValue trap = handler.getOrUndefined("ownKeys", null, context);
        // With no trap, a plain target's keys come from NativeReflectDispatch.reflectOwnKeys. Any
        // exception there is printed and null is returned.
        if (trap == null || trap.type == 10 || trap.type == 7) {
            if (!tmpTarget.pendingFlag) {
                JsValue rvalue = null;
                try {
                    rvalue = NativeReflectDispatch.reflectOwnKeys(context,tmpTarget);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return rvalue;
            } else {
                return ownKeys(tmpTarget,context, extra);
            }
        } else if (trap.type == 8) {
            JsValue res = context.invokeFunction(trap, new JsValue[] {tmpTarget}, handler);
            // The trap answer must have type 5, and each element must have type 2 or 11. The list
            // is then returned as given, with no duplicate or completeness check against the
            // target.
            if (res.type != 5) {
                ErrorReporter.throwNativeError(context, 4, " CreateListFromArrayLike called on non-object");
            } else {
                for (int i = 0; i < res.arraySize; ++i) {
                    if(!(((JsValue)res.arrayPart[i]).type==2||((JsValue)res.arrayPart[i]).type==11)){
                        ErrorReporter.throwNativeError(context, 4, " is not a valid property name");
                    }
                }
            }
            return res;
        } else {
            ErrorReporter.throwNativeError(context, 4, "handler ownKeys is not a function");
        }

        return null;
    }

    // [[DefineProperty]]
    public static JsValue defineProperty(JsValue wrapper, JsValue key, JsValue desc,
        ExpressionContext context, JsValue extra) {
        JsValue target = ((ProxySlots) wrapper.parent.payload).target;
        JsValue handler = ((ProxySlots) wrapper.parent.payload).handler;
        if (((ProxySlots)wrapper.parent.payload).revoked) {
            ErrorReporter.throwNativeError(context, 4, "proxy has been revoked");
        }
        JsValue trap =
            handler.getOrUndefined("defineProperty", null, context);
        if (trap == null || trap.type == 10 || trap.type == 7) {
            // With no trap on a plain target, defineOwnProperty gets the key unconverted and null
            // is returned. The trap path returns the trap's own result instead.
            if (!target.pendingFlag) {
                target.defineOwnProperty( key, desc, context);
                return null;
            } else {
                return defineProperty(target,key,desc,context,extra);
            }
        } else {
            // With any trap present, defining a new key on a non-extensible target is reported
            // before the trap is called.
            if (!isTargetExtensible(target, context)
                && !target.hasOwn(BaseTValue.toPropertyKey(key, context, target.type == 5), context)) {
                ErrorReporter.throwNativeError(context, 4,
                    "TypeError:  the proxy target is extensible in defineProperty");
            }
            // Reached for every trap entry, after the non-extensible check above. Only type 8 is
            // invoked, and any other type falls through to the error.
            if (trap.type == 8) {
                JsValue result = context
                    .invokeFunction(trap, new JsValue[] {target, key, desc}, handler);
                // A truthy trap answer makes this method also define the property on the target.
                // It uses the key converted by BaseTValue.toPropertyKey, whose third argument is
                // true only for a type-5 target. A falsy answer leaves the target untouched, and
                // the raw trap result is returned either way.
                if (result.toBoolean()) {
                    target.defineOwnProperty(
                        BaseTValue.toPropertyKey(key, context, target.type == 5), desc, context);
                }
                return result;
            }
            ErrorReporter.throwNativeError(context, 4, "handler defineProperty is not a function");
            // Reached only if throwNativeError returns.
            return null;
        }
    }

    private static TrapResult defineOwnPropertyTrap(JsValue wrapper, JsValue key, JsValue desc,
        ExpressionContext context) {
        // TrapResult form of defineProperty, reached through getDefinePropertyResult. With no trap
        // it returns trapped false and the innermost target, so the caller defines the property
        // itself. With a trap it only calls and validates it, and never writes to the target.
        TrapResult result = new TrapResult();
        JsValue target = ((ProxySlots) wrapper.parent.payload).target;
        JsValue handler = ((ProxySlots) wrapper.parent.payload).handler;
        if (((ProxySlots)wrapper.parent.payload).revoked) {
            ErrorReporter.throwNativeError(context, 4, "proxy has been revoked");
        }
        JsValue trap =
            handler.getOrUndefined("defineProperty", JsValue.UNDEFINED_SENTINEL, context);
            result.target = target;
        // An absent trap on a proxy target recurses, so a chain of trap-less proxies resolves to
        // the innermost plain target.
        if (trap == JsValue.UNDEFINED_SENTINEL || trap.type == 10 || trap.type == 7) {
            if (!target.pendingFlag) {
                return result;
            } else {
                return defineOwnPropertyTrap(target,key,desc,context);
            }
        } else if (trap.type == 8) {
            result.trapped = true;
            result.result = new JsValue(context
                .invokeFunction(trap, new JsValue[] {target, key, desc}, handler).toBoolean());
            // After a truthy answer, a descriptor whose configurable entry is type 1 and false
            // requires that the target's own descriptor does not report configurable as type 1
            // true. For example, {configurable:false} on a target property that is
            // configurable:true throws, while it passes when the target property is also
            // non-configurable.
            if (result.result.boolValue) {
                JsValue conf = desc.getOrUndefined("configurable", null, context);
                if (conf != null) {
                    if (conf.type == 1 && !conf.boolValue) {
                        JsValue targetProp =
                            ObjectBuiltins.ownPropertyDescriptor(context, target, key).getNamed(context, "configurable");
                        if (targetProp != null) {
                            if (targetProp.type == 1 && targetProp.boolValue) {
                                ErrorReporter.throwNativeError(context, 4, String.format(
                                    "'defineProperty' on proxy: trap returned truish for defining non-configurable property '%s' which is either non-existent or configurable in the proxy target",
                                    key.toString()));
                            }
                        }
                    }
                }
            }
            // Returned with trapped true and the boolean answer, whether or not the descriptor
            // carried a configurable entry.
            return result;
        } else {
            ErrorReporter.throwNativeError(context, 4, String.format(
                "TypeError: '%s' returned for property 'defineProperty' of object '#<Object>' is not a function",
                trap.toString()));
        }
        return result;
    }

    private static boolean isConfigurable(JsValue target, JsValue prop, ExpressionContext context) {
        // Returns the truthiness of the configurable entry of the target's own descriptor. With no
        // descriptor at all (null), the key counts as configurable.
        JsValue configurable = ObjectBuiltins.ownPropertyDescriptor(context, target, prop);
        if (configurable != null) {
            configurable = configurable.getOrUndefined("configurable", null, context);
            return configurable.toBoolean();
        }
        return true;
    }

    public static JsValue getOwnPropertyDescriptorTrap(JsValue wrapper, ExpressionContext context,
        JsValue optionVal) {
        JsValue target = ((ProxySlots) wrapper.parent.payload).target;
        JsValue handler = ((ProxySlots) wrapper.parent.payload).handler;
        JsValue trap =
            handler.getOrUndefined("getOwnPropertyDescriptor", null, context);
        if (((ProxySlots)wrapper.parent.payload).revoked) {
            ErrorReporter.throwNativeError(context, 4, "proxy has been revoked");
        }
        // With no trap, a plain target yields ObjectBuiltins.buildPropertyDescriptors for all its
        // properties, and a proxy target recurses.
        if (trap == null || trap.type == 10 || trap.type == 7) {
            if (!target.pendingFlag) {
                return ObjectBuiltins.buildPropertyDescriptors(target, context);
            } else {
                return getOwnPropertyDescriptorTrap(target,context,optionVal);
            }
        } else if (trap.type == 8) {
            // With a trap, keys come from reflectOwnKeys on the proxy itself. Each key's
            // descriptor is fetched through getOwnPropertyDescriptorOf, which runs the trap once
            // per key, and is defined on a fresh table under the same key.
            JsValue keys = NativeReflectDispatch.reflectOwnKeys(context,wrapper);
            JsValue descs = JsValue.newTable();
            for (int i = 0; i < keys.arraySize; ++i) {
                descs.defineOwnProperty((JsValue) keys.arrayPart[i], ProxyOps
                    .getOwnPropertyDescriptorOf(wrapper, (JsValue) keys.arrayPart[i], context, handler),
                    context);
            }
            return descs;
        } else {
            ErrorReporter.throwNativeError(context, 4,
                "handler getOwnPropertyDescriptor is not a function");
        }
        return null;
    }

    public static JsValue getOwnPropertyDescriptorOf(JsValue wrapper, JsValue key,
        ExpressionContext context, JsValue optionVal) {
        JsValue target = ((ProxySlots) wrapper.parent.payload).target;
        JsValue handler = ((ProxySlots) wrapper.parent.payload).handler;
        JsValue trap = handler.getOrUndefined("getOwnPropertyDescriptor", null, context);
        if (((ProxySlots)wrapper.parent.payload).revoked) {
            ErrorReporter.throwNativeError(context, 4, "proxy has been revoked");
        }
        if (trap == null || trap.type == 10 || trap.type == 7) {
            // With no trap, a plain target answers with ObjectBuiltins.ownPropertyDescriptor, and
            // a proxy target recurses.
            if (!target.pendingFlag) {
                return ObjectBuiltins.ownPropertyDescriptor(context, target, key);
            } else {
                return getOwnPropertyDescriptorOf(target,key,context,optionVal);
            }
        } else if (trap.type == 8) {
            // The trap is called with (target, key), and the target's own descriptor is fetched
            // right after for the comparisons below.
            JsValue desc = context.invokeFunction(trap, new JsValue[] {target, key}, handler);
            JsValue targetDesc = ObjectBuiltins.ownPropertyDescriptor(context, target, key);
            // With a trap, an existing property of a non-extensible target cannot be reported as
            // absent.
            if(desc.type == 7 && targetDesc.type != 7 && target.getPropertyTable().extensionLocked){
                ErrorReporter.throwNativeError(context, 4, "'preventExtensions' on proxy: trap returned truish but the proxy target is extensible");
            }
            // The descriptor is read from the target. A missing
            // configurable field defaults to true.
            if(desc.type == 7 && targetDesc.type != 7 && !targetDesc.getOwnValue("configurable",JsValue.getTrue()).toBoolean()){
                ErrorReporter.throwNativeError(context, 4, "如果属性作为目标对象的不可配置的属性存在，则该属性无法报告为不存在。");
            }
            // Only trap results of type 6 or 7 are accepted. This type check runs after the two
            // checks above, which only react when the trap result has type 7.
            if (desc.type != 6 && desc.type != 7) {
                ErrorReporter.throwNativeError(context, 4,
                    "'getOwnPropertyDescriptor' on proxy: trap returned neither object");
            }
            return desc;
        } else {
            ErrorReporter.throwNativeError(context, 4,
                "handler getOwnPropertyDescriptor is not a function");
        }
        return null;
    }

    // 读取属性值，结果写入 values[0]
    public static boolean getPropertyValue(JsValue wrapper, JsValue arg1, JsValue[] values,
        ExpressionContext context, JsValue optionVal) {
        JsValue target = ((ProxySlots) wrapper.parent.payload).target;
        JsValue handler = ((ProxySlots) wrapper.parent.payload).handler;
        JsValue trap = handler.getOrUndefined("get", null, context);
        if (((ProxySlots)wrapper.parent.payload).revoked) {
            ErrorReporter.throwNativeError(context, 4, "proxy has been revoked");
        }
        if (trap == null || trap.type == 10 || trap.type == 7) {
            if (!target.pendingFlag) {
                // The receiver given to getElement is optionVal when supplied, otherwise this
                // proxy, so the read sees the caller's receiver instead of the target.
                JsValue receiver = optionVal != null ? optionVal : wrapper;
                // The key is converted by BaseTValue.toPropertyKey with the type-5 flag, and
                // JsValue.UNDEFINED is the fallback. The value is stored through duplicate into
                // values[0], which the caller must size to at least one slot.
                values[0] = JsValue.duplicate(target.getElement(context, BaseTValue.toPropertyKey(arg1,context,target.type==5), JsValue.UNDEFINED, receiver));
                return true;

            } else {
                // optionVal is forwarded unchanged. When it is null, the receiver at the inner
                // level becomes the inner proxy, not this outer one.
                return getPropertyValue(target,arg1,values,context,optionVal);
            }
        } else if (trap.type == 8) {
            // The get trap always gets this proxy as receiver, whatever optionVal holds, and its
            // answer is stored through duplicate.
            values[0] = JsValue.duplicate(context.invokeFunction(trap, new JsValue[] {target, arg1, wrapper},
                handler));
        } else {
            ErrorReporter.throwNativeError(context, 4, String.format(
                "TypeError: '%s' returned for property 'has' of object '#<Object>' is not a function",
                trap.toString()));
        }
        // Every path that does not throw returns true, so the boolean carries no found or
        // not-found information.
        return true;
    }

    public static boolean isProxy(JsValue value, ExpressionContext context) {
        // A value counts as a proxy when it carries pendingFlag itself or its parent does. These
        // are the same two cases the TrapResult entry points dispatch on.
        return value.pendingFlag || value.parent != null && value.parent.pendingFlag;
    }

    // [[OWNsymbolKEYS]]
    public static JsValue ownsymbolKeys(JsValue target, ExpressionContext arg1, JsValue optionVal) {
        JsValue tmpTarget = ((ProxySlots) target.parent.payload).target;
        JsValue handler = ((ProxySlots) target.parent.payload).handler;
        JsValue trap = handler.getOrUndefined("ownKeys", null, arg1);
        if (trap == null || trap.type == 10 || trap.type == 7) {
            // With no trap, only keys of the target's table map that are JavaWrapper instances are
            // collected, each wrapped in a new JsValue. An exception is printed and null returned.
            if (!tmpTarget.pendingFlag) {
                try {
                    JsValue rvalue = JsValue.newArray(arg1);
                    for(Object s:tmpTarget.getTableMap().keySet()){
                        if(s instanceof JavaWrapper){
                            rvalue.append3(new JsValue((JavaWrapper)s));
                        }
                    }
                    return rvalue;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                // A proxy target is handed to ownKeys for the inner level.
                return ownKeys(tmpTarget,arg1, optionVal);
            }
        } else if (trap.type == 8) {
            JsValue[] targetAndAttr = new JsValue[] {tmpTarget};
            // With a trap, its raw result is returned without the type checks that ownKeys
            // applies.
            return arg1.invokeFunction(trap, targetAndAttr, handler);
        } else {
            ErrorReporter.throwNativeError(arg1, 4, "handler ownKeys is not a function");
        }
        return null;
    }

    public static JsValue ownKeysEnumable(JsValue wrapper, ExpressionContext context, JsValue receiver) {
        JsValue target = ((ProxySlots) wrapper.parent.payload).target;
        JsValue handler = ((ProxySlots) wrapper.parent.payload).handler;
        JsValue trap = handler.getOrUndefined("ownKeys", null, context);
        if (trap == null || trap.type == 10 || trap.type == 7) {
            if (!target.pendingFlag) {
                try {
                    // With no trap, a plain target of type 7 or 10 raises an error before any key
                    // is read.
                    if (target.type == 7 || target.type == 10) {
                        ErrorReporter.throwNativeError(context, 4,
                            "Cannot convert undefined or null to object");
                    }
                    JsValue rvalue;
                    // A type-5 target lists indices 0 to arraySize-1 as numbers. A dense array
                    // then adds "length", while a non-dense one appends its non-JavaWrapper table
                    // keys cast to String. For example, a dense array of size 2 yields [0, 1,
                    // "length"].
                    if (target.type == 5) {
                        rvalue = JsValue.newArray(context);
                        for (int i = 0; i < target.arraySize; i++) {
                            rvalue.append3(new JsValue(i));
                        }
                        if (target.isDense()) {
                            rvalue.append3(new JsValue("length"));
                        } else {
                            for (Object key : (target.getTableMap().keySet())) {
                                if (key instanceof JavaWrapper) {
                                    continue;
                                }
                                rvalue.append3(new JsValue(((String) key)));
                            }
                        }
                    } else {
                        // 字符串包装对象：先列出各字符下标
                        if (target.subtype == 19) {
                            JsValue strings = JsValue.newArray(context);
                            // Indices come from the length of the string stored under
                            // [[StringData]] in stringKeyedMap, emitted as strings. The remaining
                            // non-JavaWrapper table keys follow, with [[StringData]] itself
                            // skipped. For example, string data of length 3 with table key "x"
                            // gives "0", "1", "2", "x".
                            for(int i=0,length = ((JsValue) target.stringKeyedMap().get("[[StringData]]")).stringValue.length();i<length;++i){
                                strings.append3(new JsValue(""+i));
                            }
                            for (Object key : target.getTableMap().keySet()) {
                                if (key instanceof JavaWrapper || key.equals("[[StringData]]")) {
                                    continue;
                                }
                                strings.append3(new JsValue(((String) key)));
                            }
                            return strings;
                        }
                        rvalue = JsValue.newArray(context);
                        for (Object key : target.getTableMap().keySet()) {
                            if (key instanceof JavaWrapper) {
                                continue;
                            }
                            // Numeric table keys keep their kind. Long stays long and Double stays
                            // double, while any other Number is treated as an Integer and
                            // converted to a double.
                            if (key instanceof Number) {
                                if (key instanceof Long) {
                                    rvalue.append3(new JsValue((long) key));
                                } else if (key instanceof Double) {
                                    rvalue.append3(new JsValue((double) key));
                                } else {
                                    rvalue.append3(
                                        new JsValue(Double.valueOf(((int) key)).doubleValue()));
                                }
                            } else {
                                rvalue.append3(new JsValue(((String) key)));
                            }
                        }
                    }
                    return rvalue;
                } catch (Exception e) {
                    // Any exception while listing, such as a failed cast of a key, is printed and
                    // turns the result into null.
                    e.printStackTrace();
                }
                return null;
            } else {
                // A proxy target delegates to ownKeys for the inner level.
                return ownKeys(target,context, receiver);
            }
        } else if (trap.type == 8) {
            // With a trap, its raw result is returned with no checks.
            return context.invokeFunction(trap, new JsValue[] {target}, handler);
        } else {
            ErrorReporter.throwNativeError(context, 4,
                "handler ownKeys is not a function");
        }
        return null;
    }

    public static JsValue ownKeysFiltered(JsValue wrapper, ExpressionContext context, JsValue receiver) {
        JsValue target = ((ProxySlots) wrapper.parent.payload).target;
        JsValue handler = ((ProxySlots) wrapper.parent.payload).handler;
        JsValue trap = handler.getOrUndefined("ownKeys", null, context);
        if (((ProxySlots)wrapper.parent.payload).revoked) {
            ErrorReporter.throwNativeError(context, 4, "proxy has been revoked");
        }
        // With no trap, a plain target of type 10 or 7 raises an error. Every other type builds a
        // list of keys whose attributes lack bit 2.
        if (trap == null || trap.type == 10 || trap.type == 7) {
            if (!target.pendingFlag) {
                try {
                    if (target.type == 10 || target.type == 7) {
                        ErrorReporter.throwNativeError(context, 4,
                            "Cannot convert undefined or null to object");
                    }
                    JsValue rvalue = JsValue.newArray(context);
                    if (target.type == 5) {
                        // Type-5 targets contribute every index whose slot is not the sentinel and
                        // whose attributes lack bit 2. For example, slots [a, sentinel, c] with no
                        // bit-2 attributes give 0 and 2. The table keys are then appended as well.
                        for (long i = 0; i < target.arraySize; ++i) {
                            if (target.arrayPart[(int) i] == JsValue.UNDEFINED_SENTINEL)
                                continue;
                            if ((target.attributesOf(Long.valueOf(i)) & 2) != 0) {
                                continue;
                            }
                            rvalue.append3(new JsValue(i));
                        }
                    } else if (target.type == 2) {
                        // Type-2 targets contribute one string index per character, "0" up to
                        // length-1, before the table keys.
                        String data = target.getStringValue();
                        for(int i = 0; i < data.length(); ++i){
                            rvalue.append3(new JsValue(""+i));
                        }
                    } else if (target.type == 8) {
                        // Type-8 targets add "prototype" when applyTo does not give a type-7 value
                        // and prototypeFlags lacks bit 2.
                        if (target.applyTo(context).type != 7
                            && (((target.getPropertyTable().prototypeFlags
                                & 2) == 0)))
                            rvalue.append3(new JsValue("prototype"));
                    } else if (target.type == 6) {
                        // A type-6 target with subtype 19 returns right after listing string
                        // indices up to its length property, and subtype 22 returns an empty list.
                        // Neither reaches the table-key loop.
                        if (target.subtype == 19){
                            for(int i=0,size=target.getNamed(context, "length").toInt();i<size;++i){
                                rvalue.append3(new JsValue(""+i));
                            }
                            return rvalue;
                        }
                        else if (target.subtype == 22) {
                            return rvalue;
                        }
                    }
                    // The table keys of every other case are appended when their attributes lack
                    // bit 2. String and JavaWrapper keys are wrapped, Long keys stay long, other
                    // Numbers become doubles, and keys of any other class are dropped.
                    for (Object key : target.getTableMap().keySet()) {
                        if ((((target.attributesOf(key)) & 2) != 0)) {
                            continue;
                        } else {
                            if (key instanceof String) {
                                rvalue.append3(new JsValue(((String) key)));
                            } else if (key instanceof JavaWrapper) {
                                rvalue.append3(new JsValue(((JavaWrapper) key)));
                            } else if (key instanceof Number) {
                                if (key instanceof Long) {
                                    rvalue.append3(new JsValue(((long) key)));
                                } else {
                                    rvalue.append3(
                                        new JsValue(((Number) key).doubleValue()));
                                }
                            }
                        }
                    }
                    return rvalue;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            } else {
                return ownKeys(target,context, receiver);
            }
        } else if (trap.type == 8) {
            JsValue list =
                context.invokeFunction(trap, new JsValue[] {target}, handler);
            // The trap answer must have type 5 with only type-2 or type-11 elements.
            if (list.type == 5) {
                for (int i = 0; i < list.arraySize; ++i) {
                    if (!(((JsValue) list.arrayPart[i]).type == 2
                        || ((JsValue) list.arrayPart[i]).type == 11)) {
                        ErrorReporter.throwNativeError(context, 4,
                            " is not a valid property name");
                    }
                }
                // unwrapped follows nested proxy targets down to the innermost plain value, so the
                // attribute and key lookups below read real storage.
                JsValue unwrapped = target;
                while (true) {
                    if (unwrapped.pendingFlag) {
                        unwrapped = ((ProxySlots) unwrapped.parent.payload).target;
                    } else
                        break;
                }
                // When the target is extension-locked, every key from
                // ObjectBuiltins.enumerableKeysOf(unwrapped) must appear in the trap list, and
                // that target key list is returned instead of the trap's. For example, target keys
                // [a, b] and trap list [b, a, c] pass and return [a, b].
                if (target.isExtensionLocked()) {
                    JsValue all = ObjectBuiltins.enumerableKeysOf(unwrapped, context);
                    if (!containsAllKeys(list,all)) {
                        ErrorReporter.throwNativeError(context, 4,
                            "proxy keys error");
                    }
                    return all;
                } else {
                    // For an extensible target, the trap list must have no duplicates, and entries
                    // whose attributes on the innermost object have bit 2 set are dropped. For
                    // example, [x, y, x] throws, and [x, y] with y flagged keeps only x.
                    if (!hasNoDuplicates(list)) {
                        ErrorReporter.throwNativeError(context, 4,
                            "dupilicate keys");
                    }
                    JsValue filtered = JsValue.newArray(context);
                    for (int i = 0; i < list.arraySize; ++i) {
                        if ((unwrapped.attributesOfName((JsValue) list.arrayPart[i])
                            & 2) != 0) {
                            continue;
                        }
                        filtered.append3(list.arrayPart[i]);
                    }
                    return filtered;
                }
            } else {
                ErrorReporter.throwNativeError(context, 4,
                    " CreateListFromArrayLike called on non-object");
            }
        } else {
            ErrorReporter.throwNativeError(context, 4,
                "handler ownKeys is not a function");
        }
        return null;
    }

    /**
     * Compares every pair with equals, so the cost grows with the square of the list length. An
     * empty or one-element list has no duplicates.
     */
    private static boolean hasNoDuplicates(JsValue list) {
        for(int i=0;i<list.arraySize;++i){
            for(int j=i+1;j<list.arraySize;++j){
                if(list.arrayPart[i].equals(list.arrayPart[j]))return false;
            }
        }
        return true;
    }

    private static boolean containsAllKeys(JsValue list, JsValue all) {
        // A list shorter than all cannot cover it, so this returns false at once.
        if(list.arraySize<all.arraySize)return false;
        // For each element of all, the inner loop breaks on a match and returns false on reaching
        // the last list index without one. For example, all=[a, b] and list=[b, c, a] match a at
        // the last index and b at index 0, giving true.
        for(int i=0;i<all.arraySize;++i){
            for(int j=0;j<list.arraySize;++j){
                if(list.arrayPart[j].equals(all.arrayPart[i])){
                    break;
                }
                if(j==list.arraySize-1)return false;
            }
        }
        return true;
    }

    /**
     * Per-proxy state, referenced from the proxy's parent slot. The revoke function changes
     * revoked on this same object, and the operations that test revoked read it here.
     */
    public static class ProxySlots {

        public JsValue target;
        public JsValue handler;
        /**
         * Starts false. Only call's case 1 sets it, and nothing in this class clears it.
         */
        public boolean revoked = false;

        public ProxySlots(JsValue target, JsValue handler) {
            this.target = target;
            this.handler = handler;
        }
    }

    /**
     * Follows target links until one lacks pendingFlag and returns that value, ignoring the
     * revoked flag. The value passed in must itself be a proxy.
     */
    public static JsValue unwrapProxy(JsValue arg) {
        JsValue target = ((ProxySlots) arg.parent.payload).target;
        if(target.pendingFlag)return unwrapProxy(target);
        return target;
    }

    public static void createProxyFunction(ExpressionContext context) {
        JsValue arg0 = (OpDispatcher.getArg(0, context));
        JsValue arg1 = (OpDispatcher.getArg(1, context));
        // The proxy is refused when the target or the handler has type 1, 2, 3, 4, 7, 10 or 11.
        // Other types, including 5, 6 and 8, are accepted.
        if (arg0.type == 1 || arg0.type == 4 || arg0.type == 3 || arg0.type == 10 || arg0.type == 2
            || arg0.type == 11 || arg0.type == 7
            || arg1.type == 1 || arg1.type == 4 || arg1.type == 3 || arg1.type == 10 || arg1.type == 2
            || arg1.type == 11 || arg1.type == 7) {
            ErrorReporter.throwNativeError(context, 4, "Cannot create proxy with a non-object as target or handler");
        }
        // The new proxy is pushed as the native call's result.
        OpDispatcher.pushValue(createProxy(arg0, arg1, context), context);
    }

    public static void installProxy(ExpressionContext context) {
        // Builds the native Proxy constructor value: type 8, a FunctionTemplate payload marked
        // native and named "Proxy", with its parent set to the context extension's function
        // prototype.
        JsValue wrapper = new JsValue();
        ScriptContext.FunctionTemplate template = new ScriptContext.FunctionTemplate();
        wrapper.payload = template;
        template.isNative = true;
        // Module id 11 (the template's length) routes native calls on this function to ProxyOps.call,
        // the same id used for the revoke function in createRevocable.
        template.length = 11;
        template.name = "Proxy";
        wrapper.type = 8;
        wrapper.parent = context.extension.getFunctionPrototype();
        // The constructor is pushed as the result.
        OpDispatcher.pushValue(wrapper, context);
    }

    public static void createRevocable(ExpressionContext context) {
        // The proxy is built exactly as in createProxyFunction, but without the argument type
        // checks.
        JsValue wrapper = createProxy(OpDispatcher.getArg(0, context), OpDispatcher.getArg(1, context), context);
        // The revoke function is created with id 11 and given the proxy as an argument. Call's
        // case 1 later casts its data argument back to a proxy to set revoked on the shared
        // ProxySlots.
        JsValue functionWrapper = JsValue.newFunction(11, "",
                1, wrapper, context.extension.getFunctionPrototype(), 0);
        // The result object carries the two slots "proxy" and "revoke".
        JsValue rvalue = JsValue.newObject(context);
        rvalue.putSlot("proxy", wrapper);
        rvalue.putSlot("revoke", functionWrapper);
        OpDispatcher.pushValue(rvalue, context);
    }

    public static void call(JsValue argumentList2, ExpressionContext context, int id, Object data) {
        switch (id) {
            // Case 0 runs a proxy function as the receiver of call. Argument 0 is this and the
            // rest are parameters. For example, three arguments (t, x, y) give thisValue t and
            // parameters [x, y].
            case 0: {
                if (argumentList2.type != 8) {
                    ErrorReporter.throwNativeError(context, 4, "call on not a function");
                }
                // With no arguments, this becomes a fresh JsValue and the parameter array is
                // empty.
                int pn = OpDispatcher.getArgCount(context);
                JsValue thisValue =
                    pn > 0 ? OpDispatcher.getArg(0, context) : new JsValue();
                JsValue[] parameters = new JsValue[Math.max(pn - 1, 0)];
                for (int i = 0; i < parameters.length; ++i) {
                    parameters[i] = (OpDispatcher.getArg(i + 1, context));
                }
                JsValue target = ((ProxySlots) argumentList2.parent.payload).target;
                JsValue handler = ((ProxySlots) argumentList2.parent.payload).handler;
                if (((ProxySlots)argumentList2.parent.payload).revoked) {
                    ErrorReporter.throwNativeError(context, 4, "proxy has been revoked");
                }
                JsValue trap = handler.getOrUndefined("apply", JsValue.UNDEFINED_SENTINEL, context);
                // As in apply, a missing trap invokes the target directly, and a type-8 trap gets
                // (target, thisValue, argsArray). The result is pushed instead of returned.
                if (trap == JsValue.UNDEFINED_SENTINEL || trap.type == 10 ||
                    trap.type == 7) {
                    OpDispatcher.pushValue(context.invokeFunction(target, parameters, thisValue), context);
                } else if (trap.type == 8) {
                    OpDispatcher.pushValue(context.invokeFunction(trap,
                        new JsValue[] {target, thisValue, JsValue.fromElements(parameters, context)}, handler), context);
                } else {
                    ErrorReporter.throwNativeError(context, 4, String.format(
                        "TypeError: '%s' returned for property 'apply' of object '#<Object>' is not a function",
                        trap.toString()));
                }
                break;
            }
            // Case 1 is the revoke action. It reads argument 0 without using it, marks the
            // ProxySlots of the proxy held in data as revoked, and pushes undefined. Calling it
            // again just sets the flag again. Other ids match no case and push nothing.
            case 1: {
                OpDispatcher.getArg(0, context);
                ((ProxySlots) ((JsValue)data).parent.payload).revoked = true;
                OpDispatcher.pushUndefined(context);
                break;
            }
        }
    }

    /**
     * Calls constructTrap on ctx, or on its prototype when only the prototype is the proxy.
     */
    public static TrapResult getConstructResult(JsValue ctx, JsValue arguments, JsValue newTarget,
        ExpressionContext context) {
        if (ctx.pendingFlag) {
            return constructTrap(ctx,arguments,newTarget,context);
        }else if (ctx.parent != null && ctx.parent.pendingFlag) {
            return constructTrap(ctx.parent, arguments, newTarget, context);
        }
        // A non-proxy returns trapped false with the value itself as target, so the caller
        // constructs normally.
        TrapResult result = new TrapResult();
        result.target = ctx;
        return result;
    }

    private static TrapResult constructTrap(JsValue wrapper, JsValue arguments, JsValue newTarget,
    ExpressionContext context) {
        TrapResult result = new TrapResult();
        JsValue target = ((ProxySlots) wrapper.parent.payload).target;
        JsValue handler = ((ProxySlots) wrapper.parent.payload).handler;
        if(((ProxySlots)wrapper.parent.payload).revoked){
            ErrorReporter.throwNativeError(context, 4, "proxy has been revoked");
        }
        JsValue trap = handler.getOrUndefined("construct", JsValue.UNDEFINED_SENTINEL, context);
        result.target = target;
        // With no construct trap, a plain target returns trapped false with that target, and a
        // proxy target recurses.
        if (trap == JsValue.UNDEFINED_SENTINEL || trap.type == 10 || trap.type == 7) {
            if (!target.pendingFlag) {
                return result;
            } else {
                return constructTrap(target,arguments, newTarget,context);
            }
        } else {
            if (trap.type == 8) {
                result.trapped = true;
                // The trap gets (target, arguments, newTarget) as passed. Its raw result is stored
                // without the boolean wrapping used by the other trap results and without any type
                // check.
                result.result = context.invokeFunction(trap, new JsValue[] {target,arguments,newTarget}, handler);
            } else {
                ErrorReporter.throwNativeError(context, 4,
                        String.format(
                                "TypeError: '%s' returned for property 'construct' of object '#<Object>' is not a function",
                                trap.toString()));
            }
        }
        return result;
    }

    public static TrapResult getDefinePropertyResult(JsValue ctx, JsValue key, JsValue desc,
            ExpressionContext context) {
        // Dispatches to defineOwnPropertyTrap on the proxy, or on the parent when only the parent
        // is one. A plain value gets trapped false and itself as target.
        if (ctx.pendingFlag) {
            return defineOwnPropertyTrap(ctx, key, desc,context);
        } else if (ctx.parent != null && ctx.parent.pendingFlag) {
            return defineOwnPropertyTrap(ctx.parent,key, desc, context);
        }
        TrapResult result = new TrapResult();
        result.target = ctx;
        return result;
    }

    public static TrapResult getSetWrapper(JsValue ctx, JsValue key, JsValue value,
            ExpressionContext context) {
        // ctx itself is passed as receiver in both branches, so when only ctx's parent is a proxy,
        // the set trap still sees ctx as receiver.
        if (ctx.pendingFlag) {
            return setTrap(ctx, key, value, ctx, context);
        }else if (ctx.parent != null && ctx.parent.pendingFlag) {
            return setTrap(ctx.parent, key, value, ctx, context);
        }
        TrapResult result = new TrapResult();
        result.target = ctx;
        return result;
    }

    private static TrapResult setTrap(JsValue wrapper, JsValue key, JsValue value,
        JsValue receiver, ExpressionContext context) {
        TrapResult result = new TrapResult();
        JsValue target = ((ProxySlots) wrapper.parent.payload).target;
        JsValue handler = ((ProxySlots) wrapper.parent.payload).handler;
        JsValue trap = handler.getOrUndefined("set", JsValue.UNDEFINED_SENTINEL, context);
        result.target = target;
        // Without a trap, a proxy target recurses and keeps the original receiver. A plain target
        // falls through and returns trapped false with that target.
        if (trap == JsValue.UNDEFINED_SENTINEL || trap.type == 10 || trap.type == 7) {
            if (target.pendingFlag) {
                return setTrap(target, key, value, receiver, context);
            }
        } else if (trap.type == 8) {
            result.trapped = true;
            // The trap gets (target, key, value, receiver), and its answer is stored as a boolean
            // JsValue with no invariant check against the target.
            result.result = new JsValue(context
                .invokeFunction(trap, new JsValue[] {target, key, value, receiver}, handler).toBoolean());
        } else {
            ErrorReporter.throwNativeError(context, 4, String.format(
                "TypeError: '%s' returned for property 'has' of object '#<Object>' is not a function",
                trap.toString()));
        }
        return result;
    }

    public static TrapResult getPreventExtensionsResult(JsValue key, ExpressionContext context) {
        // key here is the object to be made non-extensible. It is dispatched like the other entry
        // points, on itself or on its proxy parent.
        if (key.pendingFlag) {
            return preventExtensionsTrap(key,context);
        }else if (key.parent != null && key.parent.pendingFlag) {
            return preventExtensionsTrap(key.parent,context);
        }
        TrapResult result = new TrapResult();
        result.target = key;
        return result;
    }

    private static TrapResult preventExtensionsTrap(JsValue wrapper, ExpressionContext context) {
        TrapResult result = new TrapResult();
        JsValue target = ((ProxySlots) wrapper.parent.payload).target;
        JsValue handler = ((ProxySlots) wrapper.parent.payload).handler;
        if (((ProxySlots)wrapper.parent.payload).revoked) {
            ErrorReporter.throwNativeError(context, 4, "proxy has been revoked");
        }
        JsValue trap =
            handler.getOrUndefined("preventExtensions", JsValue.UNDEFINED_SENTINEL , context);
            result.target = target;
            if (trap == JsValue.UNDEFINED_SENTINEL || trap.type == 10 ||
                trap.type == 7) {
                if (!target.pendingFlag) {
                    return result;
                } else {
                    // A proxy target is forwarded to preventExtensionsTrap, so the inner handler's
                    // preventExtensions trap is the one consulted.
                    return preventExtensionsTrap(target,context);
                }
            } else if (trap.type == 8) {
                result.trapped = true;
                result.result = new JsValue(context
                    .invokeFunction(trap, new JsValue[] {target}, handler).toBoolean());
                // A truthy answer passes only if the target's table is already extension-locked.
                // This method never locks the target itself, so a trap that returns true but
                // leaves the target extensible causes an error.
                if (!target.getPropertyTable().extensionLocked&&result.result.boolValue) {
                    ErrorReporter.throwNativeError(context, 4, "'preventExtensions' on proxy: trap returned truish but the proxy target is extensible");
                }
                return result;
            } else {
                ErrorReporter.throwNativeError(context, 4, String.format(
                    "TypeError: '%s' returned for property 'preventExtensions' of object '#<Object>' is not a function",
                    trap.toString()));
            }
        return result;
    }

    private static TrapResult isExtensibleTrap(JsValue wrapper, ExpressionContext context) {
        TrapResult result = new TrapResult();
        JsValue target = ((ProxySlots) wrapper.parent.payload).target;
        JsValue handler = ((ProxySlots) wrapper.parent.payload).handler;
        if (((ProxySlots)wrapper.parent.payload).revoked) {
            ErrorReporter.throwNativeError(context, 4, "proxy has been revoked");
        }
        JsValue trap =
            handler.getOrUndefined("isExtensible", JsValue.UNDEFINED_SENTINEL , context);
            result.target = target;
            if (trap == JsValue.UNDEFINED_SENTINEL || trap.type == 10 ||
            trap.type == 7) {
                if (!target.pendingFlag) {
                    return result;
                } else {
                    return isExtensibleTrap(target,context);
                }
            } else if (trap.type == 8) {
                result.trapped = true;
                result.result = new JsValue(context
                    .invokeFunction(trap, new JsValue[] {target}, handler).toBoolean());
                // The trap's boolean must equal the target table's extensibility, meaning not
                // locked. Unlike isExtensible, a proxy target is judged by its own table here
                // rather than recursively.
                if(!target.getPropertyTable().extensionLocked!=result.result.boolValue){
                    ErrorReporter.throwNativeError(context, 4, "'isExtensible' on proxy: trap result does not reflect extensibility of proxy target");
                }
                return result;
            } else {
                ErrorReporter.throwNativeError(context, 4, String.format(
                    "TypeError: '%s' returned for property 'deleteProperty' of object '#<Object>' is not a function",
                    trap.toString()));
            }
        return result;
    }

    // trap 调用结果
    public static class TrapResult {
        /**
         * True only when a type-8 trap ran. Then result holds its answer, and the caller must use
         * that instead of operating on target.
         */
        public boolean trapped;
        // 不为空则表示有结果
        public JsValue result;
        /**
         * The level at which trap lookup stopped. It is the innermost plain target when no trap
         * ran, or the target whose handler's trap did run.
         */
        public JsValue target;
    }

}
