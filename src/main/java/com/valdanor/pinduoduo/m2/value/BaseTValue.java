/*
 * Stores, looks up, defines and deletes properties on script values, treating each instance as a
 * JsValue whose type code selects array, function, plain-object or string behaviour. Each value
 * keeps a lazily created PropertyTable with a data map of values, a slot map of getter, setter and
 * attribute flags, and flag fields for built-in keys; the parent field links values into a
 * prototype chain. Reads check built-in keys through slotIndexOf first, then the array part of
 * dense arrays, then walk the chain through getOwnFromTable. Writes go through putIndexed or
 * assignProperty into PropertyTable.assignChain, and defineOwnProperty validates descriptors
 * against the current attributes before changing values, accessors and flags. Arrays keep elements
 * in arrayPart while dense and move entries into the data map once a definition or out-of-range
 * write clears dense.
 */
package com.valdanor.pinduoduo.m2.value;

import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.el.v8.bridge.NumericParser;
import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.m2.m2function.ErrorReporter;
import com.valdanor.pinduoduo.m2.m2function.JavaWrapper;
import com.valdanor.pinduoduo.m2.a.ops.ArrayBuiltins;
import com.valdanor.pinduoduo.m2.a.ops.ArrayPrototype;
import com.valdanor.pinduoduo.m2.a.ops.ObjectBuiltins;

import java.util.HashMap;
import java.util.Map;

/**
 * BaseTValue 表示一个可存储属性的JavaScript对象值
 * <p>
 * 类型码：1 布尔，2 字符串，3 double，4 long，5 数组，6 对象，7 undefined，8 函数，10 null，11 JavaWrapper
 * <p>
 * 属性标志位：1 只读，2 不可枚举，4 不可配置
 */
public class BaseTValue {

    /**
     * Next value in the prototype chain. lookupProperty, getOrDefault, findInChain, hasInChain and
     * PropertyTable.assignChain follow it until they reach null.
     */
    public JsValue parent;
    /**
     * Created on first use by getPropertyTable. isDense, getGetter, getSetter and getFlags test it
     * for null first, so a value without a table reads as dense, with no accessors and with flags
     * 0.
     */
    public PropertyTable table;

    // 高16位为属性标志，低16位为内置属性编号
    protected static int pack(int attrs, int offset) {
        // Callers read the attributes back with s >>> 16 and the offset with 0xFFFF & s. For
        // example attrs 6 and offset 1 give (6 << 16) | 1 = 393217. The offsets slotIndexOf passes
        // (1, 7, 8, 10) are nonzero, so a packed value is nonzero whatever the attributes, and 0
        // can mean "not a built-in key".
        return (attrs << 16) | offset;
    }

    /**
     * Converts a value to a String, or to a JavaWrapper for wrapped results, with a string-first
     * preference. Scalars are formatted directly. Objects use a callable found under the key
     * stored in the global "toPrimitive" entry, and fall back to defaultValue with hint 2.
     */
    public static Object toPrimitive(JsValue v, ExpressionContext ctx) {
        if (v == null) return "null";
        if (v.type == 7) return "undefined";
        if (v.type == 10) return "null";
        if (v.type == 2) return v.getStringValue();
        // Java string concatenation formats the number, so long 5 gives "5" and double 1.5 gives
        // "1.5".
        if (v.type == 4) return v.longValue + "";
        if (v.type == 3) return v.doubleValue + "";
        // A JavaWrapper value (type 11) cannot be turned into a string, so this case reports a
        // native error of kind 4.
        if (v.type == 11) {
            ErrorReporter.throwNativeError(ctx, (byte) 4, "msg.not.a.string");
        }

        // The global object's "toPrimitive" value serves as a key into v. resolveKey goes through
        // normalizeKey with a null default, so a value without that key yields null and takes the
        // defaultValue path.
        JsValue defaultToPrimitive = v.resolveKey(ctx.extension.getGlobalObject().getNamed(ctx, "toPrimitive"), ctx);
        if (defaultToPrimitive != null) {
            JsValue result = v.callWithThis(defaultToPrimitive, ctx);
            // A wrapped result is handed back as its JavaWrapper rather than as text. This is why
            // callers such as toPropertyKey test the result with instanceof before treating it as
            // a String.
            if (result.type == 11) {
                return (JavaWrapper) result.payload;
            }
            return result.toString();
        } else {
            return v.defaultValue(2, ctx);
        }
    }

    /**
     * Updates only the accessor slots of key; callers write the value and flags separately. A
     * descriptor holding its own "value" clears both accessors, which makes the key a data
     * property. Otherwise the descriptor and its parents are searched for the first level that
     * holds "get" or "set".
     */
    private void applyDescriptor(ExpressionContext ctx, Object key, JsValue descriptor) {
        if (descriptor.hasKey("value")) {
            setGetterSlot(key, null);
            setSetterSlot(key, null);
        } else {
            JsValue current = descriptor;
            boolean flag = false;
            while (current != null) {
                if (current.hasKey("set") || current.hasKey("get")) {
                    // Only entries whose stored value is non-null are installed. The value is read
                    // from that level's table, but with the descriptor itself as the instance used
                    // for any getter.
                    if (current.getPropertyTable().getDataMap().get("set") != null) {
                        defineSetter(ctx, key, current.getPropertyTable().getProperty(descriptor, "set", ctx));
                    }

                    if (current.getPropertyTable().getDataMap().get("get") != null) {
                        defineGetter(ctx, key, current.getPropertyTable().getProperty(descriptor, "get", ctx));
                    }

                    // The undefined placeholder matters. PropertyTable.assignChain looks for a
                    // setter or getter only where the data entry has type 7, and getOwnProperty
                    // runs a getter only when the key is in the data map.
                    getPropertyTable().getDataMap().put(key, JsValue.getUndefined());
                    flag = true;
                    JsValue obj = (JsValue) this;
                    // Putting an accessor on a dense array turns the array sparse. The current
                    // arraySize is first copied into a "length" data entry, so the length survives
                    // the switch.
                    if (obj.type == 5 && isDense()) {
                        setLength(new JsValue(obj.arraySize), ctx);
                        setDense(false);
                    }
                    break;
                }
                current = current.parent;
            }

            // When no level of the descriptor chain holds "get" or "set", both accessors are
            // cleared and the key ends up as a plain data property.
            if (!flag) {
                setGetterSlot(key, null);
                setSetterSlot(key, null);
            }
        }
    }

    /**
     * Creates the slot on demand. An existing slot keeps its flags and getter, and only the setter
     * is replaced.
     */
    private void setSetterSlot(Object key, JsValue setter) {
        PropertyTable.Slot slot = getPropertyTable().getSlotMap().get(key);
        if (slot == null) {
            slot = new PropertyTable.Slot();
            slot.setter = setter;
            getPropertyTable().slotMap.put(key, slot);
        } else {
            slot.setter = setter;
        }
    }

    /**
     * Mirrors setSetterSlot: only the getter changes, and the flags and setter of an existing slot
     * are kept.
     */
    private void setGetterSlot(Object key, JsValue getter) {
        PropertyTable.Slot slot = getPropertyTable().getSlotMap().get(key);
        if (slot == null) {
            slot = new PropertyTable.Slot();
            slot.getter = getter;
            getPropertyTable().slotMap.put(key, slot);
        } else {
            slot.getter = getter;
        }
    }

    private void defineGetter(ExpressionContext ctx, Object key, JsValue getterValue) {
        // Only a function (type 8) or undefined (type 7) is accepted. An undefined getter later
        // makes getPropertyWithReceiver return undefined without calling anything.
        if (getterValue.type != 8 && getterValue.type != 7) {
            ErrorReporter.throwNativeError(ctx, (byte) 4, "Getter must be a function");
        }
        setGetterSlot(key, getterValue);
    }

    private void defineSetter(ExpressionContext ctx, Object key, JsValue setterValue) {
        // Same rule as defineGetter. An undefined setter makes PropertyTable.assignProperty ignore
        // writes to the key.
        if (setterValue.type != 8 && setterValue.type != 7) {
            ErrorReporter.throwNativeError(ctx, (byte) 4, "TypeError: Setter must be a function");
        }
        setSetterSlot(key, setterValue);
    }

    /**
     * A set bit marks a negative attribute (1 read-only, 2 non-enumerable, 4 non-configurable), so
     * true clears the bit and false sets it. Fields absent from the descriptor leave their bit
     * alone. Example: current 7 with {enumerable: true, writable: true} gives 7 & ~2 = 5, then 5 &
     * ~1 = 4, so only non-configurable remains.
     */
    private int applyAttributes(ExpressionContext ctx, int current, Object key, JsValue descriptor) {
        // A missing field is recognised because the UNDEFINED_SENTINEL passed as the default comes
        // back by identity.
        JsValue ev = descriptor.getOrUndefined("enumerable", JsValue.UNDEFINED_SENTINEL, ctx);
        if (ev != JsValue.UNDEFINED_SENTINEL) {
            if (ev.toBoolean()) {
                current = current & ~2;
            } else {
                current = current | 2;
            }
        }

        JsValue wv = descriptor.getOrUndefined("writable", JsValue.UNDEFINED_SENTINEL, ctx);
        if (wv != JsValue.UNDEFINED_SENTINEL) {
            if (wv.toBoolean()) {
                current = current & ~1;
            } else {
                current = current | 1;
            }
        }

        JsValue cv = descriptor.getOrUndefined("configurable", JsValue.UNDEFINED_SENTINEL, ctx);
        if (cv != JsValue.UNDEFINED_SENTINEL) {
            if (cv.toBoolean()) {
                current = current & ~4;
            } else {
                current = current | 4;
            }
        }
        return current;
    }

    /**
     * Works like lookupProperty, but the chain walk starts at cursor. getElement passes parent,
     * because it has already checked the own data map. Each level reads with this value as the
     * instance, so inherited getters run on receiver when it is given and on this value otherwise.
     */
    private JsValue findInChain(ExpressionContext ctx, Object key, JsValue defSet, JsValue receiver, JsValue cursor) {
        int s = slotIndexOf(key);
        if (s == 0) {
            while (cursor != null) {
                JsValue candidate = cursor.getOwnFromTable((JsValue) this, key, receiver, ctx);
                if (candidate != null) return candidate;
                cursor = cursor.parent;
            }
            return defSet;
        }
        // Built-in keys never walk the chain; their value comes from getSpecialValue.
        Object raw = getSpecialValue(0xFFFF & s, ctx);
        return (JsValue) raw;
    }

    /**
     * A built-in key cannot be removed from a table, so deleting one stores 32768 in its flag
     * field, and getSpecialValue then answers function length and name with UNDEFINED_SENTINEL.
     * The assignment replaces the whole field. An array length whose flags were 6 becomes 32768,
     * with none of the low three attribute bits left set.
     */
    private void markBuiltinAttributes(Object key) {
        final JsValue obj = (JsValue) this;
        if (obj.type == 8) {
            String name = (String) key;
            switch (name) {
                case "length":
                    getPropertyTable().lengthFlags = 32768;
                    break;
                case "prototype":
                    getPropertyTable().prototypeFlags = 32768;
                    break;
                case "name":
                    getPropertyTable().nameFlags = 32768;
                    break;
                default:
                    break;
            }
        } else if (obj.type == 5 && key.equals("length")) {
            getPropertyTable().lengthFlags = 32768;
        }
    }

    /**
     * Builds a plain object (type 6) whose "constructor" entry is a function value (type 8)
     * carrying tpl as its payload, and whose parent is proto.
     */
    public static JsValue createFunctionObject(ScriptContext.FunctionTemplate tpl, JsValue proto) {
        JsValue f = new JsValue();
        f.type = 6;

        JsValue ctorRef = new JsValue();
        ctorRef.type = 8;
        ctorRef.payload = tpl;

        // If the put fails, the failure is only logged. The object is still returned, and the
        // flags for "constructor" are still set.
        try {
            f.getPropertyTable().getDataMap().put("constructor", ctorRef);
        } catch (Exception e) {
            PLog.e("BaseTValue", "put constructor fail");
        }

        // Flags 2 mark "constructor" as non-enumerable while it stays writable and configurable.
        f.setFlags("constructor", 2);
        f.parent = proto;
        return f;
    }

    /**
     * Normalises a key value. With isarray true, integral numbers come back as Long so that the
     * array branches, which test instanceof Number, can use them; otherwise they become decimal
     * strings. Strings stay strings and booleans become "true" or "false". Other types go through
     * toPrimitive, and JavaWrapper results pass through unchanged.
     */
    public static Object toPropertyKey(JsValue k, ExpressionContext ctx, boolean isarray) {
        if (k.type == 4) {
            if (isarray) return k.longValue;
            return k.longValue + "";
        }
        if (k.type == 3) {
            double dv = k.doubleValue;
            // An integral double converts like a long: 3.0 rounds to 3, so the result is 3L or
            // "3", and -0.0 rounds to 0 and gives 0 or "0". NaN rounds to 0, which is not equal to
            // NaN, so it goes to toPrimitive as "NaN". Infinity rounds to Long.MAX_VALUE, whose
            // double differs from Infinity, so it becomes "Infinity". 3.5 becomes "3.5".
            long lv = Math.round(dv);
            if (lv == dv) {
                if (isarray) return lv;
                return lv + "";
            }
            return toPrimitive(k, ctx);


        }
        if (k.type == 11) {
            return k.payload;
        }
        if (k.type == 2) {
            Object sp = k.getStringValue();
            // A string that parses as an index is rebuilt from the parsed number. Even with
            // isarray true the result is a String, so string keys never reach the Long-keyed array
            // branches.
            long idx = NumericParser.parseIndex((String) sp);
            if (idx >= 0) return idx + "";
            return sp;
        } else if (k.type == 1) {
            return k.boolValue ? "true" : "false";
        }
        // Objects, null, undefined and functions fall through to here. After toPrimitive the same
        // index parsing as for strings is applied to the String result.
        Object sp = toPrimitive(k, ctx);
        if (sp instanceof JavaWrapper) return sp;
        long idx = NumericParser.parseIndex((String) sp);
        if (idx >= 0) return idx + "";
        return sp; // String
    }

    /**
     * 按类型将 JsValue 转换为原始值。
     * 规则：
     * - STRING：返回字符串值。
     * - LONG：返回字符串键。
     * - DOUBLE：若为整数返回其整数字符串；否则走 toPrimitive。
     * - JAVA：返回其原始 key。
     * - BOOLEAN：返回 "true" / "false"。
     * - 其他：走 toPrimitive。
     */
    public static Object toPrimitiveByType(JsValue k, ExpressionContext ctx) {
        // Unlike toPropertyKey it never returns a Long and does not reparse string keys as
        // indices, so "007" stays "007" here.
        switch (k.type) {
            case 2:
                return k.getStringValue();
            case 4:
                return k.longValue + "";
            case 3:
                double dv = k.doubleValue;
                long lv = Math.round(dv);
                if (lv == dv) return lv + "";
                return toPrimitive(k, ctx);
            case 11:
                return k.payload;
            case 1:
                return k.boolValue ? "true" : "false";
            default:
                Object scalar = toPrimitive(k, ctx);
                if (scalar instanceof JavaWrapper) return scalar;
                return scalar;
        }
    }

    /**
     * JsValue keys become Long for arrays and String for everything else. Raw Number keys are
     * turned into strings only when this value is not an array. The read uses a null default, so a
     * miss returns null.
     */
    public JsValue normalizeKey(ExpressionContext ctx, Object key) {
        if (key instanceof JsValue) {
            key = BaseTValue.toPropertyKey((JsValue) key, ctx, this.isArrayLike());
        } else if (key instanceof Number) {
            if (!this.isArrayLike()) key = String.valueOf(key);
        }
        return getWithDefault(ctx, key, null);
    }

    public JsValue getWithDefault(ExpressionContext ctx, Object key, JsValue dv) {
        // No receiver is passed, so any getter found runs with the value that owns the lookup as
        // this.
        return getElement(ctx, key, dv, null);
    }

    /**
     * Reads only this value's data map, with no accessors, no array part and no chain. A key
     * mapped to null counts as absent.
     */
    public JsValue getOwnValue(Object key, JsValue defaultIfNotFound) {
        JsValue result = getPropertyTable().getDataMap().get(key);
        return (result == null) ? defaultIfNotFound : result;
    }

    public boolean isArrayLike() {
        return ((JsValue) this).type == 5;
    }

    /**
     * For arrays with numeric keys the order is: a registered getter for the index, then the dense
     * element, then the own data map, then the chain from parent. Every other case goes through
     * getPropertySlow.
     */
    public JsValue getElement(ExpressionContext ctx, Object key, JsValue defaultToIfNotFound, JsValue receiver) {
        final JsValue obj = (JsValue) this;
        if (obj.type == 5) {
            boolean isLuaValue = key instanceof JsValue;
            Object propKey = key;
            if (isLuaValue) {
                propKey = BaseTValue.toPropertyKey((JsValue) key, ctx, true);
            }
            if (propKey instanceof Number) {
                // Numbers that are not valid indices map to -1. They skip the getter and the array
                // part but are still looked up in the own map and on the chain under their numeric
                // form.
                long idxCheck = NumericParser.numberToIndex((Number) propKey, -1);
                if (idxCheck >= 0) {
                    JsValue registeredGetter = this.getGetter(propKey);
                    if (registeredGetter != null) {
                        // An undefined getter yields a fresh undefined. A function getter is
                        // called with no arguments and the array as this, and any other type
                        // reports a kind 4 error.
                        if (registeredGetter.type == 7) return JsValue.newUndefined();
                        if (registeredGetter.type != 8) {
                            ErrorReporter.throwNativeError(ctx, (byte) 4,
                                    "'get' property of one property in 'Properties' is\n    a number primitive");
                        }
                        return ctx.invokeFunction(registeredGetter, null, obj);
                    }
                    int idx = (int) idxCheck;
                    // A hole holds UNDEFINED_SENTINEL. An index at a hole or past arraySize falls
                    // through, so a sparse entry in the data map or an inherited value can supply
                    // it.
                    if (idx >= 0 && idx < obj.arraySize && obj.arrayPart[idx] != JsValue.UNDEFINED_SENTINEL) {
                        return (JsValue) obj.arrayPart[idx];
                    }
                }
                JsValue ownLookup = getOwnValue(propKey, null);
                if (ownLookup != null) {
                    return ownLookup;
                }
                JsValue accessResult = findInChain(ctx, propKey, defaultToIfNotFound, receiver, parent);
                // Keys may have been stored as strings, for example through a non-array path. So
                // when the numeric form misses, the lookup is retried with the string form of the
                // same JsValue key. That retry is possible only when the caller passed a
                // JsValue.
                if (accessResult == defaultToIfNotFound && isLuaValue) {
                    Object fallbackKey = BaseTValue.toPropertyKey((JsValue) key, ctx, false);
                    JsValue fallbackValue = getOwnValue(fallbackKey, null);
                    if (fallbackValue != null) {
                        return fallbackValue;
                    }
                    return findInChain(ctx, fallbackKey, defaultToIfNotFound, receiver, parent);
                }
                return accessResult;
            }
        }

        // Non-array values, and array keys that are not numeric (such as "length" or any string),
        // take the slow path.
        return getPropertySlow(ctx, key, defaultToIfNotFound, receiver);
    }

    public JsValue getPropertySlow(ExpressionContext ctx, Object key, JsValue defaultToIfNotFound, JsValue receiver) {
        // Pending lazy entries are copied into the data map first, so the lookup below can find
        // them.
        materializeLazy(ctx);
        return lookupProperty(ctx, key, defaultToIfNotFound, receiver);
    }

    /**
     * The walk starts at this value and climbs through parent. Each level reads with this value as
     * the instance, so getters found anywhere run on receiver when one is given, and on this value
     * otherwise.
     */
    public JsValue lookupProperty(ExpressionContext ctx, Object key, JsValue defaultToIfNotFound, JsValue receiver) {
        if (key instanceof JsValue) {
            key = BaseTValue.toPropertyKey((JsValue) key, ctx, false);
        }
        int s = slotIndexOf(key);
        if (s == 0) {
            BaseTValue cursor = this;
            while (cursor != null) {
                JsValue candidate = cursor.getOwnFromTable((JsValue) this, key, receiver, ctx);
                if (candidate != null) return candidate;
                cursor = cursor.parent;
            }
            return defaultToIfNotFound;
        }
        // Built-in keys are answered by getSpecialValue without consulting the chain. For a
        // built-in offset that the value's type does not handle, the result is null.
        Object raw = getSpecialValue(0xFFFF & s, ctx);
        return (JsValue) raw;
    }

    /**
     * Reads one character of a string value as a new one-character string value. A registered
     * getter for that index takes priority. Example: on "abc", key 1 or "1" gives "b", while key 5
     * or "x" returns null so the caller can fall back.
     */
    public JsValue getCharAt(ExpressionContext ctx, Object key) {
        if (key instanceof Number) {
            // Casting an Object to int unboxes through Integer, so a numeric key must be an
            // Integer; a Long key would raise ClassCastException.
            int numericIdx = (int) key;
            if (numericIdx >= 0 && numericIdx < ((JsValue) this).stringValue.length()) {
                JsValue registeredGetter = this.getGetter(key);
                if (registeredGetter != null) {
                    if (registeredGetter.type == 7) return JsValue.newUndefined();
                    if (registeredGetter.type != 8) {
                        ErrorReporter.throwNativeError(ctx, (byte) 4,
                                "'get' property of one property in 'Properties' is\n    a number primitive");
                    }
                    return ctx.invokeFunction(registeredGetter, null, ((JsValue) this));
                }
                return new JsValue(((JsValue) this).stringValue.substring(numericIdx, numericIdx + 1));
            }
        } else if (key instanceof String) {
            String strKey = (String) key;
            // Strings that do not parse as an index give -1 and skip straight to the null result.
            if (NumericParser.parseIndexOr(strKey, -1) != -1) {
                int idx = (int) NumericParser.parseIndexOr(strKey, -1);
                if (idx >= 0 && idx < ((JsValue) this).stringValue.length()) {
                    JsValue registeredGetter = this.getGetter(key);
                    if (registeredGetter != null) {
                        if (registeredGetter.type == 7) return JsValue.newUndefined();
                        if (registeredGetter.type != 8) {
                            ErrorReporter.throwNativeError(ctx, (byte) 4,
                                    "'get' property of one property in 'Properties' is\n    a number primitive");
                        }
                        return ctx.invokeFunction(registeredGetter, null, ((JsValue) this));
                    }
                    return new JsValue(((JsValue) this).stringValue.substring(idx, idx + 1));
                }
            }
        }
        return null;
    }

    public JsValue getOrUndefined(Object key, JsValue defaultIfNotFound, ExpressionContext ctx) {
        // The cast assumes a JsValue result. This holds for table lookups and for the defaults
        // callers pass.
        return (JsValue) getOrDefault(key, defaultIfNotFound, ctx);
    }

    /**
     * Same walk as lookupProperty, but the key is used exactly as given and no receiver is passed.
     * Keys must therefore already be normalised, as the descriptor field names used by
     * applyAttributes and the is*Desc methods are. The default is returned by identity, which lets
     * callers compare the result with == against a sentinel.
     */
    public Object getOrDefault(Object key, Object defaultIfNotFound, ExpressionContext ctx) {
        int s = slotIndexOf(key);
        if (s == 0) {
            BaseTValue cursor = this;
            while (cursor != null) {
                JsValue candidate = cursor.getOwnFromTable((JsValue) this, key, null, ctx);
                if (candidate != null) return candidate;
                cursor = cursor.parent;
            }
            return defaultIfNotFound;
        }
        Object raw = getSpecialValue(0xFFFF & s, ctx);
        return raw;
    }

    public JsValue getNamed(ExpressionContext ctx, String name) {
        // Reads a string key through getElement with a null default, so a missing name returns
        // null.
        return getWithDefault(ctx, name, null);
    }

    /**
     * Own-only lookup that never walks the chain. For arrays, "length" comes from ArrayPrototype,
     * and an index is checked against its getter, the dense element and then the data map before
     * the default is returned.
     */
    public JsValue getOwnProperty(Object key, JsValue defaultIfNotFound, ExpressionContext ctx) {
        final JsValue obj = (JsValue) this;
        if (obj.type == 5) {
            if ("length".equals(key)) {
                return ArrayPrototype.getLengthValue(obj, ctx);
            } else if (key instanceof Number) {
                long idxCheck = NumericParser.numberToIndex((Number) key, -1);
                if (idxCheck >= 0) {
                    JsValue registeredGetter = this.getGetter(key);
                    if (registeredGetter != null) {
                        if (registeredGetter.type == 7) return JsValue.newUndefined();
                        if (registeredGetter.type != 8) {
                            ErrorReporter.throwNativeError(ctx, (byte) 4,
                                    "'get' property of one property in 'Properties' is\n    a number primitive");
                        }
                        return ctx.invokeFunction(registeredGetter, null, obj);
                    }
                    int idx = (int) idxCheck;
                    if (idx >= 0 && idx < obj.arraySize && obj.arrayPart[idx] != JsValue.UNDEFINED_SENTINEL) {
                        return (JsValue) obj.arrayPart[idx];
                    }
                    JsValue ownLookup = getOwnValue(key, null);
                    if (ownLookup != null) return ownLookup;
                    return defaultIfNotFound;
                }
            }
        }
        // Other keys are read only when they appear in the data map, so an accessor is visible
        // here only if its key also has a data entry, such as the placeholder that applyDescriptor
        // stores.
        if (this.getPropertyTable().hasDataKey(key)) {
            return this.getPropertyTable().getProperty(obj, key, ctx);
        }
        return defaultIfNotFound;
    }

    public boolean putChecked(Object key, JsValue value, ExpressionContext ctx) {
        // A write without a receiver, so setters found on the chain run with this value.
        return putIndexed(key, value, null, ctx);
    }

    public void putSlot(Object key, JsValue value) {
        // Raw write into the data map. It bypasses flags, setters, locking and the array part.
        getPropertyTable().getDataMap().put(key, value);
    }

    /**
     * Stores the length as a "length" data entry. A locked value ignores the call silently.
     */
    public void setLength(JsValue newSizeValue, ExpressionContext ctx) {
        if (isExtensionLocked()) return;

        int s = slotIndexOf("length");
        if (s == 0) {
            // With no built-in length, the "length" key's own read-only flag blocks the write.
            int existingFlags = attributesOf("length");
            if ((existingFlags & 1) != 0) {
                ErrorReporter.throwNativeError(ctx, (byte) 4, "Cannot redefine property:" + "length");
            }
            // When strictMode is false, adding a key that is not yet in the data map is refused.
            // assignProperty, putStrict, putIndexed and validateRedefine apply the same rule. New
            // tables start with strictMode true.
            if (!this.getPropertyTable().hasDataKey("length") && !this.getPropertyTable().strictMode) {
                ErrorReporter.throwNativeError(ctx, (byte) 4, "Strict Mode:Cannot redefine property:" + "length");
                return;

            }
            // The value is duplicated so that later changes to the caller's JsValue cannot alter
            // the stored length.
            putSlot("length", JsValue.duplicate(newSizeValue));
        } else {
            // For a built-in length, a locked value is left alone, and the data entry is written
            // only while the read-only bit of the packed attributes is clear. Reads of array
            // length still go through ArrayPrototype.getLengthValue.
            if (this.isLocked()) return;
            int attrs = s >>> 16;
            if ((attrs & 1) == 0) {
                putSlot("length", JsValue.duplicate(newSizeValue));
            }
        }
    }

    /**
     * Runs the same checks as setLength but only reports whether a length write may go ahead. With
     * defining true the read-only check is skipped.
     */
    public boolean checkLengthRedefine(ExpressionContext ctx, boolean defining) {
        if (isExtensionLocked()) {
            return false;
        }
        int s = slotIndexOf("length");
        int curAttr;
        if (s == 0) {
            curAttr = attributesOf("length");
        } else {
            if (this.isLocked()) {
                return false;
            }
            curAttr = s >>> 16;
        }
        // After reporting an error the method returns false, so callers that continue afterwards
        // still see a refusal.
        if (!defining && (curAttr & 1) != 0) {
            ErrorReporter.throwNativeError(ctx, (byte) 4, "Cannot redefine property:" + "length");
            return false;
        }
        if (!this.getPropertyTable().hasDataKey("length") &&
                !this.getPropertyTable().strictMode) {
            ErrorReporter.throwNativeError(ctx, (byte) 4, "Strict Mode:Cannot redefine property:" + "length");
            return false;
        }
        return true;
    }

    /**
     * Main write path. It returns false for a locked value, handles numeric array indices itself,
     * and sends every other write to assignProperty.
     */
    public boolean putIndexed(Object key, JsValue value, JsValue receiver, ExpressionContext ctx) {
        if (isExtensionLocked()) {
            return false;
        }
        final JsValue container = (JsValue) this;
        if (container.type == 5) {
            long idxCheck = -1;
            Object propKey = key;
            if (key instanceof JsValue) {
                propKey = BaseTValue.toPropertyKey((JsValue) key, ctx, true);
            }
            if (propKey instanceof Number) {
                long nc = NumericParser.numberToIndex((Number) propKey, -1);
                long lenSnapshot = ArrayPrototype.lengthOf(container, ctx);
                // With strictMode false, writing at or past the current length is reported as an
                // error. Example: length 3 with index 5.
                if (nc >= lenSnapshot && !this.getPropertyTable().strictMode) {
                    ErrorReporter.throwNativeError(ctx, (byte) 4, "Strict Mode:Cannot redefine property:" + propKey);
                }
                if (nc >= 0) {
                    idxCheck = nc;
                    int flags = attributesOf(propKey);
                    // Dense writes stay in arrayPart, which grows with holes as needed. Example:
                    // arraySize 2 and index 4 call ensureCapacity(5) and append holes at 2, 3 and
                    // 4, then store at 4. Indices 2 and 3 stay holes that read through the data
                    // map and the chain.
                    if (isDense() && idxCheck < ArrayBuiltins.MAX_INT_INDEX) {
                        if ((flags & 1) != 0) {
                            ErrorReporter.throwNativeError(ctx, (byte) 4, "Cannot redefine property:" + propKey);
                        }
                        if (container.subtype == 23) {
                            int index = (int) idxCheck;
                            // 该子类型越界写入时存入属性表，不扩容
                            if (index < container.arraySize) {
                                container.arrayPart[index] = value;
                            } else {
                                // The entry is keyed by the boxed Long index, the form
                                // toPropertyKey produces, so getElement's getOwnValue lookup with
                                // a JsValue key finds it.
                                container.getPropertyTable().getDataMap().put(idxCheck, value);
                            }
                            return true;
                        }
                        int index = (int) idxCheck;
                        container.ensureCapacity(index + 1);
                        for (int j = container.arraySize; j <= index; j++) {
                            container.appendFast(JsValue.UNDEFINED_SENTINEL);
                        }
                        container.arrayPart[index] = value;
                        return true;
                    }
                    {
                        // Sparse writes extend the stored length first. Example: length 3 and
                        // index 7 set length to 8.
                        if (idxCheck >= lenSnapshot) {
                            JsValue len = new JsValue(idxCheck + 1);
                            setLength(len, ctx);
                        }
                        setDense(false);
                        getPropertyTable().putProperty(container, propKey, value, ctx);
                        // Any stale dense copy of the index is turned into a hole. Otherwise
                        // getElement would keep returning it ahead of the new data-map value.
                        if (idxCheck < container.arraySize) {
                            container.arrayPart[(int) idxCheck] = JsValue.UNDEFINED_SENTINEL;
                        }
                        return true;
                    }
                }
            }
            // A non-index write on a dense array saves the current arraySize as the "length" entry
            // and switches the array to sparse before the named property is stored.
            if (isDense()) {
                if (container.arrayPart != null) {
                    JsValue len = new JsValue(container.arraySize);
                    setLength(len, ctx);
                }
                setDense(false);
            }
        } else {
            // 懒加载提前执行
            materializeLazy(ctx);
        }
        // Arrays reach here only for non-index keys; all other values reach here after
        // materialisation.
        return assignProperty(key, value, receiver, ctx);
    }

    public void materializeLazy(ExpressionContext ctx) {
        // Applies only to plain objects (type 6) whose table still has pending entries, marked by
        // any lazyIndex other than -1.
        if (((JsValue) this).type == 6) {
            PropertyTable table = this.table;
            if (table != null && table.lazyIndex != -1) {
                if (this.table.names != null) {
                    for (int i = 0; i < this.table.names.length; i++) {
                        String n = this.table.names[i];
                        if (n != null) {
                            // Each pending value is duplicated and written through assignProperty,
                            // so setters, read-only flags and the strictMode rule apply just as
                            // for ordinary writes.
                            this.assignProperty(n, JsValue.duplicate(this.table.values[i]), null, ctx);
                        }
                    }
                    this.table.names = null;
                }
                // values and lazyIndex are reset even when names is null, which makes
                // materialisation run at most once per table.
                this.table.values = null;
                this.table.lazyIndex = -1;
            }
        }
    }

    public boolean assignProperty(Object key, JsValue value, JsValue receiver, ExpressionContext ctx) {
        // JsValue keys are converted with isarray false, so numeric keys become strings on this
        // path.
        Object ck = (key instanceof JsValue) ? BaseTValue.toPropertyKey((JsValue) key, ctx, false) : key;

        int s = slotIndexOf(ck);
        if (s == 0) {
            // A non-built-in key is refused here only when it is new and strictMode is false;
            // otherwise the write goes down the prototype chain with receiver.
            if (!this.getPropertyTable().hasDataKey(ck) && !this.table.strictMode) {
                ErrorReporter.throwNativeError(ctx, (byte) 4, "Strict Mode:Cannot redefine property:" + ck);
                return false;
            }
            this.table.assignChain((JsValue) this, ck, value, receiver, ctx);
        } else {
            // For a built-in key, a locked value returns false. A read-only attribute instead
            // skips the write and still returns true. For the offsets slotIndexOf produces (1, 7,
            // 8, 10), the masks 0xFFF and 0xFFFF give the same offset.
            if (this.isLocked()) {
                return false;
            }
            int attrs = s >>> 16;
            if ((attrs & 1) == 0) {
                this.setSpecialValue(0xFFF & s, value, ctx);
            }
        }
        return true;
    }

    // 写入时使用 receiver（若提供）：沿链查找访问器/数据属性
    public boolean putStrict(Object key, JsValue value, JsValue receiver, ExpressionContext ctx) {
        // Unlike assignProperty, the key is used exactly as given, without toPropertyKey.
        if (isExtensionLocked()) {
            return false;
        }
        final JsValue obj = (JsValue) this;
        if (obj.type == 5) {
            long nc = -1;
            long lenSnapshot = ArrayPrototype.lengthOf(obj, ctx);
            if (nc >= lenSnapshot && !this.getPropertyTable().strictMode) {
                ErrorReporter.throwNativeError(ctx, (byte) 4, "Strict Mode:Cannot redefine property:" + key);
            }

            // A dense array gets its current arraySize saved as the "length" entry, but here dense
            // stays true.
            if (isDense()) {
                if (obj.arrayPart != null) {
                    JsValue len = new JsValue(obj.arraySize);
                    setLength(len, ctx);
                }
            }
        }

        // After the array step, built-in and ordinary keys follow the same rules as
        // assignProperty.
        int s = slotIndexOf(key);
        if (s == 0) {
            if (!this.getPropertyTable().hasDataKey(key) && !this.getPropertyTable().strictMode) {
                ErrorReporter.throwNativeError(ctx, (byte) 4, "Strict Mode:Cannot redefine property:" + key);
                return false;
            }
            this.getPropertyTable().assignChain(obj, key, value, receiver, ctx);
        } else {
            if (this.isLocked()) {
                return false;
            }
            int attrs = s >>> 16;
            if ((attrs & 1) == 0) {
                this.setSpecialValue(0xFFF & s, value, ctx);
            }
        }
        return true;
    }

    public void defineOwn(Object key, JsValue value, int attrs) {
        // Sets the flags and writes the value without any lock, read-only or strictMode check.
        setFlags(key, attrs);
        putSlot(key, value);
    }

    public void defineHidden(String name, JsValue value) {
        // Flags 2 make the entry non-enumerable while it stays writable and configurable.
        defineOwn(name, value, 2);
    }

    public void defineStaticMethod(int type, String key, int argCount, JsValue constructor, int attribute) {
        // If building the function value fails, the error is logged and the key is simply not
        // defined.
        try {
            defineHidden(key, JsValue.newFunction(type, key, argCount, null, constructor, attribute));
        } catch (Exception e) {
            Log.e("initStaticMethod", "error");
        }
    }

    /**
     * JsValue keys are unwrapped first. Numbers become Double, so that the array index branch can
     * recognise them. Any other type becomes null.
     */
    public boolean deleteProperty(Object key, ExpressionContext ctx) {
        // The key is converted before the lock check, so a key of another type becomes null and
        // goes through the remaining checks as null.
        if (key instanceof JsValue) {
            switch (((JsValue) key).type) {
                case 2:
                    key = ((JsValue) key).getStringValue();
                    break;
                case 3:
                case 4:
                    key = ((JsValue) key).toDouble();
                    break;
                case 11:
                    key = ((JsValue) key).payload;
                    break;
                default:
                    key = null;
            }
        }
        // A locked value refuses every deletion and returns false.
        if (isExtensionLocked()) return false;

        final JsValue container = (JsValue) this;
        if (container.type == 5 && key instanceof Number) {
            long idxKey = NumericParser.numberToIndex((Number) key, -1);
            if (idxKey >= 0) {
                // A non-configurable array index makes the call return false without reporting an
                // error. The named-key path below reports one instead.
                if ((attributesOf(key) & 4) != 0) {
                    return false;
                }
                if (idxKey < container.arraySize) {
                    // The dense element becomes a hole, so hasOwn and getElement stop seeing it.
                    container.arrayPart[(int) idxKey] = JsValue.UNDEFINED_SENTINEL;
                }
                if (!container.isDense()) {
                    if ((attributesOf(key) & 4) != 0) {
                        ErrorReporter.throwNativeError(ctx, (byte) 4, "Strict Mode:Cannot delete property " + key.toString());

                    }

                    // Sparse arrays also drop the data entry and its slot, with its accessors and
                    // flags.
                    getPropertyTable().removeEntry(key);
                }
                return true;
            }
        }
        // For other keys, bit 4 (non-configurable) leads to a kind 4 error report.
        if ((attributesOf(key) & 4) != 0) {
            ErrorReporter.throwNativeError(ctx, (byte) 4, "Strict Mode:Cannot delete property " + key.toString());

        }
        int s = slotIndexOf(key);
        // A built-in key is not removed. markBuiltinAttributes flags it as deleted instead.
        // Ordinary keys lose both their value and their slot.
        if (s != 0) {
            markBuiltinAttributes(key);
        } else {
            getPropertyTable().removeEntry(key);
        }
        return true;

    }

    /**
     * Built-in keys take the attribute half of their packed value. Other keys take their slot
     * flags, where 0 means writable, enumerable and configurable.
     */
    public int attributesOf(Object key) {
        int s = slotIndexOf(key);
        if (s != 0) return s >>> 16;
        return getFlags(key);
    }

    public int attributesOfName(JsValue name) {
        // Only string and JavaWrapper names are looked up. Any other type uses a null key, which
        // gives 0 unless a slot is stored under null.
        Object key = null;
        if (name.type == 2) key = name.getStringValue();
        else if (name.type == 11) key = name.payload;
        int s = slotIndexOf(key);
        if (s != 0) return s >>> 16;
        return getFlags(key);
    }

    /**
     * Own existence check. For a dense array only the array part decides an index, so a data-map
     * entry for that index is ignored. For a sparse array either the array part or the data map
     * counts. Built-in keys like "length" are not reported.
     */
    public final boolean hasOwn(Object key, ExpressionContext ctx) {
        JsValue obj = (JsValue) this;
        if (obj.type == 5) {
            // Only Number keys count as indices here. A string such as "2" goes to the data map
            // check.
            long idxCheck = (key instanceof Number) ? NumericParser.numberToIndex((Number) key, -1) : -1;
            if (idxCheck >= 0) {
                boolean exists = (idxCheck < obj.arraySize) &&
                        (obj.arrayPart[(int) idxCheck] != JsValue.UNDEFINED_SENTINEL);
                if (obj.isDense()) {
                    return exists;
                }
                if (exists) return true;
            }
        }
        if (getPropertyTable().hasDataKey(key)) return true;
        return false;
    }

    public final boolean hasKey(String name) {
        // Checks the data map only, so keys known only through the array part or as built-ins give
        // false.
        return getPropertyTable().hasDataKey(name);
    }

    // 以 inst 作为 this 读取自身属性
    public final JsValue getFromReceiver(JsValue inst, Object key, ExpressionContext ctx) {
        // Passes no receiver, so a getter runs with inst as this. A missing key returns null.
        return getOwnFromTable(inst, key, null, ctx);
    }

    /**
     * This is the own lookup used by chain walks. It returns null for "not here" so the walk
     * continues. Array length and array slots come first. Proxies delegate to
     * ProxyOps.getPropertyValue, and an undefined result from that becomes null. Everything else
     * goes to the table, running its getter with receiver, or with inst when there is no receiver.
     */
    final JsValue getOwnFromTable(JsValue inst, Object key, JsValue receiver,
                                   ExpressionContext ctx) {
        final JsValue obj = (JsValue) this;
        // Array "length" and indices are answered before the table is consulted.
        if (obj.type == 5) {
            long idxCheck = -1;
            if (key instanceof String) {
                if ("length".equals(key)) {
                    return ArrayPrototype.getLengthValue(obj, ctx);
                }
            } else if (key instanceof Number) {
                idxCheck = NumericParser.numberToIndex((Number) key, -1);
            }
            if (idxCheck >= 0) {
                boolean exists = (idxCheck < obj.arraySize) &&
                        (obj.arrayPart[(int) idxCheck] != JsValue.UNDEFINED_SENTINEL);
                if (exists) {
                    return (JsValue) obj.arrayPart[(int) idxCheck];
                }
                // On a dense array a missing index returns a fresh undefined instead of null. This
                // ends any chain walk, so dense arrays do not inherit indexed values.
                if (obj.isDense()) {
                    return JsValue.newUndefined();
                }
            }
        }
        // Proxy values need a String or JavaWrapper key, because the key is cast to one of them to
        // build the JsValue for ProxyOps.
        if (obj.pendingFlag) {
            // The result slot starts as undefined, so a lookup that writes nothing reads as "not
            // here" and the walk continues.
            JsValue[] data = new JsValue[]{JsValue.UNDEFINED};
            ProxyOps.getPropertyValue(obj,
                    key instanceof String ? new JsValue((String) key) : new JsValue((JavaWrapper) key),
                    data, ctx, inst);
            return data[0].type == 7 ? null : data[0];
        }

        return getPropertyTable().getPropertyWithReceiver(inst, key, receiver, ctx);
    }

    public boolean isExtensionLocked() {
        // The same flag that isLocked reads. While it is set, writes, deletions, length changes
        // and new definitions are refused.
        return getPropertyTable().extensionLocked;
    }

    public void setExtensionLocked(boolean value) {
        getPropertyTable().extensionLocked = value;
    }

    // 内置属性：数组 length 为 1；函数 length 为 7、name 为 8、prototype 为 10
    public int slotIndexOf(Object key) {
        // Built-ins exist only for String keys on functions (type 8) and arrays (type 5). Every
        // other key or type returns 0 and is treated as an ordinary table property.
        if (key instanceof String) {
            final JsValue obj = (JsValue) this;
            if (obj.type == 8) {
                String name = (String) key;
                switch (name) {
                    case "length":
                        return pack(getPropertyTable().lengthFlags, 7);
                    case "prototype":
                        return pack(getPropertyTable().prototypeFlags, 10);
                    case "name":
                        return pack(getPropertyTable().nameFlags, 8);
                    default:
                        break;
                }
            } else if (((JsValue) this).type == 5 && key.equals("length")) {
                return pack(getPropertyTable().lengthFlags, 1);
            }
        }
        return 0;
    }

    /**
     * This returns the value of a built-in by offset. Function length is paramCount - 2 for
     * template functions, and for lambdas it is the stored "length" or 0. A flags value with bit
     * 32768 set, produced after a deletion via markBuiltinAttributes, yields the sentinel instead.
     */
    public Object getSpecialValue(int offset, ExpressionContext ctx) {
        // Plain objects and undefined values (types 6 and 7), and any type without built-ins,
        // answer every offset with a fresh undefined.
        final JsValue obj = (JsValue) this;
        switch (obj.type) {
            case 5:
                if (offset == 1) {
                    return ArrayPrototype.getLengthValue(obj, ctx);
                }
                break;
            case 6:
            case 7:
                return JsValue.newUndefined();
            case 8:
                switch (offset) {
                    case 7:
                        // Bit 32768 in a flag field means the built-in was deleted.
                        if ((getPropertyTable().lengthFlags & 32768) == 0) {
                            if (!obj.isNativeFunction()) {
                                ScriptContext.FunctionTemplate ro = (ScriptContext.FunctionTemplate) obj.payload;
                                // Example: a template whose code has paramCount 4 reports length
                                // 2.
                                return new JsValue(ro.code.paramCount - 2);
                            } else {
                                // Native functions read their own "length" data entry, and 0 when
                                // it is missing.
                                return getOwnValue("length", new JsValue(0L));
                            }
                        }
                        return JsValue.UNDEFINED_SENTINEL;
                    case 8:
                        if ((getPropertyTable().nameFlags & 32768) == 0) {
                            if (obj.isNativeFunction()) {
                                return new JsValue(obj.getFunctionName());
                            } else {
                                // Non-native functions get a fixed string rather than a name taken
                                // from their template.
                                return new JsValue("上层函数，位置未知name");
                            }
                        }
                        return JsValue.UNDEFINED_SENTINEL;
                    case 9:
                        return JsValue.newUndefined();
                    case 10:
                        // toWrapper returns null in this class, so a function's prototype reads as
                        // null here.
                        return toWrapper(ctx);
                    default:
                        break;
                }
                break;
            default:
                return JsValue.newUndefined();
        }
        // Built-in offsets that the value's type does not handle come back as null.
        return null;
    }

    /**
     * Writes a built-in without descriptor processing. For array length, undefined or a
     * non-integral double is reported as an error of kind 1 before ArrayPrototype.setArrayLength
     * runs.
     */
    protected void setSpecialValue(int offset, JsValue value, ExpressionContext ctx) {
        final JsValue obj = (JsValue) this;
        switch (obj.type) {
            case 5:
                if (offset == 1) {
                    if (value.type == 7) {
                        ErrorReporter.throwNativeError(ctx, (byte) 1, " Invalid array length");
                    } else if (value.type == 3) {
                        double v = value.doubleValue;
                        // The int cast also rejects doubles outside int range. 2.5 casts to 2 and
                        // 3e9 to Integer.MAX_VALUE, neither equals the original, so both are
                        // rejected, while 3.0 passes.
                        if ((int) v != v) {
                            ErrorReporter.throwNativeError(ctx, (byte) 1, " Invalid array length");
                        }
                    }
                    ArrayPrototype.setArrayLength(obj, value, ctx);
                }
                break;
            case 8:
                switch (offset) {
                    case 8: {
                        ((ScriptContext.FunctionTemplate) obj.payload).name = value.getStringValue();
                        break;
                    }
                    case 7: {
                        // A function's length is stored as a data entry through assignChain, so
                        // setters on the chain see the write.
                        getPropertyTable().putProperty(obj, "length", value, ctx);
                        break;
                    }
                    case 10: {
                        if ((getPropertyTable().prototypeFlags & 1) == 0) {
                            // A prototype write happens only while prototypeFlags has no read-only
                            // bit, and a failure in pushArgument is only logged.
                            try {
                                ((JsValue) this).pushArgument(value);
                            } catch (Exception e) {
                                Log.e("setInstanceIdValue", "error");
                            }
                        }
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Variant used by defineOwnProperty. Array length goes to ArrayPrototype.truncateArrayLong
     * after the same validation, and function name and length go through
     * PropertyTable.assignProperty. That path honours an own setter and reports an error for a
     * getter-only key.
     */
    protected void setSpecialValueChecked(int offset, JsValue value, ExpressionContext ctx) {
        final JsValue obj = (JsValue) this;
        switch (obj.type) {
            case 5:
                if (offset == 1) {
                    if (value.type == 7) {
                        ErrorReporter.throwNativeError(ctx, (byte) 1, " Invalid array length");
                    } else if (value.type == 3) {
                        double v = value.doubleValue;
                        if ((int) v != v) {
                            ErrorReporter.throwNativeError(ctx, (byte) 1, " Invalid array length");
                        }
                    }
                    ArrayPrototype.truncateArrayLong(obj, value, ctx);
                }
                break;
            case 8:
                switch (offset) {
                    case 8: {
                        getPropertyTable().assignProperty(obj, "name", value, ctx);
                        break;
                    }
                    case 7: {
                        getPropertyTable().assignProperty(obj, "length", value, ctx);
                        break;
                    }
                    case 10: {
                        if ((getPropertyTable().prototypeFlags & 1) == 0) {
                            try {
                                ((JsValue) this).pushArgument(value);
                            } catch (Exception e) {
                                Log.e("setInstanceIdValue", "error");
                            }
                        }
                        break;
                    }
                }
                break;
        }
    }

    public void setAttributes(Object key, int flags) {
        // Built-in attributes are written only when they differ from the current ones. Ordinary
        // keys always get their slot flags replaced.
        int s = slotIndexOf(key);
        if (s != 0) {
            int offset = (0xFFFF & s);
            int cur = s >>> 16;
            if (flags != cur) {
                setSpecialAttributes(offset, flags);
            }
        } else {
            setFlags(key, flags);
        }
    }

    protected void setSpecialAttributes(int offset, int flags) {
        // The whole flag field for the offset is replaced. This also clears the deleted bit 32768
        // unless the caller sets it again.
        final JsValue obj = (JsValue) this;
        if (obj.type == 8) {
            switch (offset) {
                case 7:
                    getPropertyTable().lengthFlags = flags;
                    break;
                case 8:
                    getPropertyTable().nameFlags = flags;
                    break;
                case 10:
                    getPropertyTable().prototypeFlags = flags;
                    break;
                default:
                    break;
            }
        } else if (obj.type == 5) {
            if (offset == 1) {
                getPropertyTable().lengthFlags = flags;
            }

        }
    }

    // 以当前对象作为 this 调用 fn
    public JsValue callWithThis(JsValue fn, ExpressionContext ctx) {
        // The function is called with no arguments.
        return ctx.invokeFunction(fn, null, (JsValue) this);
    }

    public JsValue resolveKey(JsValue name, ExpressionContext ctx) {
        return normalizeKey(ctx, name);
    }

    // Implement ToPrimitive default per JS: try toString then valueOf (when hint is string), and vice versa.
    public Object defaultValue(int hint, ExpressionContext ctx) {
        // Hint 2 tries toString first and valueOf second, and any other hint reverses the order. A
        // method that is missing, is not a function, or returns an object is skipped.
        for (int i = 0; i < 2; i++) {
            boolean useToString = (hint == 2 ? (i == 0) : (i == 1));
            Object key = useToString ? "toString" : "valueOf";
            JsValue fn = getWithDefault(ctx, key, JsValue.UNDEFINED_SENTINEL);
            if (fn.type == 8) {
                JsValue result = ctx.invokeFunction(fn, null, (JsValue) this);
                if (result != null) {
                    // Scalar results, including undefined and null, are returned as their string
                    // form. A wrapped Java object is returned as its JavaWrapper.
                    if (result.type == 1 ||
                            result.type == 2 ||
                            result.type == 3 ||
                            result.type == 4 ||
                            result.type == 7 ||
                            result.type == 10) {
                        return result.toString();
                    } else if (result.type == 11) {
                        return (JavaWrapper) result.payload;
                    }
                }
            }
        }
        // Reached only when neither method gave a usable result. The null return covers the case
        // where reporting the error does not end the call.
        ErrorReporter.throwNativeError(ctx, (byte) 4, "msg.default.value undefined");
        return null;
    }

    public boolean isStrictMode() {
        return getPropertyTable().strictMode;
    }

    public boolean isDense() {
        // A value without a table counts as dense, and no table is created just to ask.
        if (table == null) return true;
        return getPropertyTable().dense;
    }

    public void setDense(boolean dense) {
        // Creates the table if needed.
        getPropertyTable().dense = dense;
    }

    public PropertyTable getPropertyTable() {
        // New tables start dense, unlocked, with strictMode true, lengthFlags 6 and empty maps,
        // which are themselves created on first use.
        if (table == null) {
            table = new PropertyTable();
        }
        return table;
    }

    // Property descriptor API (for Object.defineProperty and friends)

    protected boolean hasValueField(JsValue pd, ExpressionContext ctx) {
        // A descriptor counts as a data descriptor when "value" or "writable" is present anywhere
        // on its chain, inherited fields included.
        return pd.hasInChain("value", ctx) || pd.hasInChain("writable", ctx);
    }

    protected boolean hasAccessorField(JsValue pd, ExpressionContext ctx) {
        // A descriptor counts as an accessor descriptor when "get" or "set" is present anywhere on
        // its chain.
        return pd.hasInChain("get", ctx) || pd.hasInChain("set", ctx);
    }

    protected boolean sameValue(JsValue a, JsValue b) {
        // A null b means the new descriptor omitted the field, because callers read it with a null
        // default, so an omitted field never counts as a change. A present b with a null a counts
        // as different.
        if (b == null) return true;
        if (a == null) return false;
        // When b is a double, NaN in a matches only NaN in b. Every other case is decided by
        // JsValue.equals.
        if (b.type == 3 && Double.isNaN(a.doubleValue)) {
            return Double.isNaN(b.doubleValue);
        }
        return a.equals(b);
    }

    protected void validateDescriptor(ExpressionContext ctx, final JsValue pd) {
        // Any get or set present must be a function or undefined, and a descriptor may not mix
        // value or writable with get or set.
        boolean isAccessor = hasAccessorField(pd, ctx);
        if (isAccessor) {
            JsValue getter = pd.getOrUndefined("get", JsValue.getUndefined(), ctx);
            if (getter.type != 7 && getter.type != 8) {
                ErrorReporter.throwNativeError(ctx, (byte) 4, "getter notFunctionError");
            }
            JsValue setter = pd.getOrUndefined("set", JsValue.getUndefined(), ctx);
            if (setter.type != 7 && setter.type != 8) {
                ErrorReporter.throwNativeError(ctx, (byte) 4, "setter notFunctionError");
            }
        }
        if (hasValueField(pd, ctx) && isAccessor) {
            ErrorReporter.throwNativeError(ctx, (byte) 4, "msg.both.data.and.accessor.desc");
        }
    }

    protected void validateRedefine(ExpressionContext ctx, Object propKey, JsValue obj, final JsValue pd) {
        // A missing own key is reported as non-extensible only when strictMode is false; otherwise
        // any new definition passes this check.
        if (!obj.hasOwn(propKey, ctx)) {
            if (!obj.getPropertyTable().strictMode) {
                ErrorReporter.throwNativeError(ctx, (byte) 4, "msg.not.extensible");
            }
        } else {
            // Flags come from the key's slot, so an index that has never been given flags counts
            // as 0, meaning fully configurable.
            int attr = obj.getFlags(propKey);
            boolean isConfigurable = (attr & 4) == 0;
            boolean isWritable = (attr & 1) == 0;
            boolean isEnu = (attr & 2) == 0;
            JsValue propertyDescriptor = ObjectBuiltins.toPropertyDescriptor(obj, propKey, ctx);
            // Only non-configurable properties are restricted. They cannot become configurable,
            // and their enumerability must match the descriptor. isEnumerableDesc treats an absent
            // field as false, so on an enumerable property "enumerable" must be given as true.
            if (!isConfigurable) {
                if (isConfigurableDesc(pd, ctx)) {
                    ErrorReporter.throwNativeError(ctx, (byte) 4, "msg.change.configurable.false.to.true");
                }
                if (isEnu != isEnumerableDesc(pd, ctx)) {
                    ErrorReporter.throwNativeError(ctx, (byte) 4, "msg.change.enumerable.with.configurable.false");
                }
                boolean rv = hasValueField(pd, ctx);
                boolean ra = hasAccessorField(pd, ctx);
                if (rv || ra) {
                    // Data to data: if the property is non-writable, the descriptor may not make
                    // it writable or change its value.
                    if (rv && hasValueField(propertyDescriptor, ctx)) {
                        if (!isWritable) {
                            if (isWritableDesc(pd, ctx)) {
                                ErrorReporter.throwNativeError(ctx, (byte) 4,
                                        "msg.change.writable.false.to.true.with.writable.false");
                            }
                            if (!sameValue(propertyDescriptor.getFromReceiver(propertyDescriptor, "value", ctx),
                                    pd.getWithDefault(ctx, "value", null))) {
                                ErrorReporter.throwNativeError(ctx, (byte) 4, "msg.change.value.with.writable.false");
                            }
                        }
                    } else if (ra && hasAccessorField(propertyDescriptor, ctx)) {
                        if (!sameValue(propertyDescriptor.getFromReceiver(propertyDescriptor, "set", ctx),
                                pd.getWithDefault(ctx, "set", null))) {
                            ErrorReporter.throwNativeError(ctx, (byte) 4, "msg.change.setter.with.configurable.false");
                        }
                        if (!sameValue(propertyDescriptor.getFromReceiver(propertyDescriptor, "get", ctx),
                                pd.getWithDefault(ctx, "get", null))) {
                            ErrorReporter.throwNativeError(ctx, (byte) 4, "msg.change.getter.with.configurable.false");
                        }
                    } else {
                        if (hasValueField(propertyDescriptor, ctx)) {
                            ErrorReporter.throwNativeError(ctx, (byte) 4,
                                    "msg.change.property.data.to.accessor.with.configurable.false");
                        }
                        ErrorReporter.throwNativeError(ctx, (byte) 4,
                                "msg.change.property.accessor.to.data.with.configurable.false");
                    }
                }
            }
        }
    }

    /**
     * Applies the same non-configurable rules as validateRedefine. The caller supplies the current
     * flags and the current descriptor, so built-ins can pass their packed attributes.
     */
    protected void validateExisting(ExpressionContext ctx, int attr, JsValue propertyDescriptor,
                                    final JsValue pd) {
        boolean isConfigurable = (attr & 4) == 0;
        boolean isWritable = (attr & 1) == 0;
        boolean isEnu = (attr & 2) == 0;
        if (!isConfigurable) {
            if (isConfigurableDesc(pd, ctx)) {
                ErrorReporter.throwNativeError(ctx, (byte) 4, "msg.change.configurable.false.to.true");
            }
            if (isEnu != isEnumerableDesc(pd, ctx)) {
                ErrorReporter.throwNativeError(ctx, (byte) 4, "msg.change.enumerable.with.configurable.false");
            }
            boolean rv = hasValueField(pd, ctx);
            boolean ra = hasAccessorField(pd, ctx);
            if (rv || ra) {
                if (rv && hasValueField(propertyDescriptor, ctx)) {
                    if (!isWritable) {
                        if (isWritableDesc(pd, ctx)) {
                            ErrorReporter.throwNativeError(ctx, (byte) 4,
                                    "msg.change.writable.false.to.true.with.writable.false");
                        }
                        if (!sameValue(propertyDescriptor.getFromReceiver(propertyDescriptor, "value", ctx),
                                pd.getWithDefault(ctx, "value", null))) {
                            ErrorReporter.throwNativeError(ctx, (byte) 4, "msg.change.value.with.writable.false");
                        }
                    }
                } else if (ra && hasAccessorField(propertyDescriptor, ctx)) {
                    if (!sameValue(propertyDescriptor.getFromReceiver(propertyDescriptor, "set", ctx),
                            pd.getWithDefault(ctx, "set", null))) {
                        ErrorReporter.throwNativeError(ctx, (byte) 4, "msg.change.setter.with.configurable.false");
                    }
                    if (!sameValue(propertyDescriptor.getFromReceiver(propertyDescriptor, "get", ctx),
                            pd.getWithDefault(ctx, "get", null))) {
                        ErrorReporter.throwNativeError(ctx, (byte) 4, "msg.change.getter.with.configurable.false");
                    }
                } else {
                    if (hasValueField(propertyDescriptor, ctx)) {
                        ErrorReporter.throwNativeError(ctx, (byte) 4,
                                "msg.change.property.data.to.accessor.with.configurable.false");
                    }
                    ErrorReporter.throwNativeError(ctx, (byte) 4,
                            "msg.change.property.accessor.to.data.with.configurable.false");
                }
            }
        }
    }

    public boolean defineOwnProperty(Object key, final JsValue input, ExpressionContext ctx) {
        // Numeric JsValue keys become Long for arrays and strings for everything else.
        Object propKey = key;
        if (key instanceof JsValue) {
            propKey = BaseTValue.toPropertyKey((JsValue) key, ctx, isArrayLike());
        }
        validateDescriptor(ctx, input);

        final JsValue obj = (JsValue) this;
        // Attributes of a new property start with all three negative bits set. Example: defining a
        // new "x" with {value: 1, enumerable: true} stores 7 & ~2 = 5, so it is enumerable but
        // read-only and non-configurable.
        int defaultFlags = 7;

        if (obj.type == 5) {
            if (propKey instanceof Number) {
                long idxCheck = NumericParser.numberToIndex((Number) propKey, -1);
                Long idxKey = idxCheck;
                if (idxCheck >= 0L) {
                    validateRedefine(ctx, idxKey, obj, input);
                    // Defining an index at or past the current length is refused while the length
                    // is read-only. Example: length 3 with index 3.
                    if (idxCheck >= ArrayPrototype.getLengthValue(obj, ctx).toDouble()
                            && (getPropertyTable().lengthFlags & 1) != 0) {
                        ErrorReporter.throwNativeError(ctx, (byte) 4, "Cannot redefine property:" + idxCheck);
                    }
                    int attrs = hasOwn(idxKey, ctx) ?
                            getFlags(idxKey) :
                            defaultFlags;
                    // Attributes are computed and the accessor slots updated before setFlags
                    // stores the result.
                    attrs = applyAttributes(ctx, attrs, idxKey, input);
                    applyDescriptor(ctx, idxKey, input);
                    setFlags(idxKey, attrs);

                    // A dense array grows with holes up to the index. When the descriptor carries
                    // a value, the element stays in arrayPart and the definition ends here.
                    if (obj.isDense() && idxCheck < ArrayBuiltins.MAX_INT_INDEX) {
                        int index = (int) idxCheck;
                        obj.ensureCapacity(index + 1);
                        for (int i = obj.arraySize; i <= index; i++) {
                            obj.appendFast(JsValue.UNDEFINED_SENTINEL);
                        }
                        JsValue vSrc = input.getOrUndefined("value", JsValue.UNDEFINED_SENTINEL, ctx);
                        if (vSrc != JsValue.UNDEFINED_SENTINEL) {
                            obj.arrayPart[index] = vSrc;
                            return true;
                        }
                    }

                    // Otherwise the array turns sparse. An index past the end raises the stored
                    // length to index + 1, and a dense array in range saves its current length
                    // first.
                    long len = ArrayPrototype.lengthOf(obj, ctx);
                    if (idxCheck >= len) {
                        JsValue newLenVal = new JsValue(idxCheck + 1);
                        setLength(newLenVal, ctx);
                    } else if (isDense()) {
                        JsValue lv = new JsValue(len);
                        setLength(lv, ctx);
                    }
                    JsValue nv = input.getWithDefault(ctx, "value", JsValue.UNDEFINED_SENTINEL);
                    if (idxCheck < obj.arraySize) {
                        // When no value is given, the existing dense element moves into the data
                        // map, so a flags-only redefinition keeps the element. Its array slot then
                        // becomes a hole so the map entry is the one read.
                        if (nv == JsValue.UNDEFINED_SENTINEL) {
                            nv = JsValue.normalizeUndefined((JsValue) obj.arrayPart[(int) idxCheck]);
                        }
                        obj.arrayPart[(int) idxCheck] = JsValue.UNDEFINED_SENTINEL;
                    }
                    setDense(false);
                    // Stored under the boxed Long index, the same key form getElement and
                    // putIndexed use.
                    table.getDataMap().put(idxKey, nv);
                    return true;
                }
            }
            // A non-index definition on a dense array freezes the length into a data entry and
            // switches the array to sparse.
            if (isDense()) {
                setLength(new JsValue(obj.arraySize), ctx);
                setDense(false);
            }
        }

        int s = slotIndexOf(propKey);
        if (s == 0) {
            // A locked value refuses new and existing ordinary keys alike, before any validation
            // runs.
            boolean extensionLocked = getPropertyTable().extensionLocked;
            if (extensionLocked) {
                return false;
            }
            if (!input.isObjectType()) {
                ErrorReporter.throwNativeError(ctx, (byte) 4,
                        "description is undefined but type is" + input.type);
            }
            validateRedefine(ctx, propKey, obj, input);
            JsValue vSrc = input.getOrUndefined("value", JsValue.UNDEFINED_SENTINEL, ctx);
            int attrs = hasOwn(propKey, ctx) ?
                    getFlags(propKey) :
                    defaultFlags;
            attrs = applyAttributes(ctx, attrs, propKey, input);

            // With no value, an existing entry is kept and a new key gets an undefined
            // placeholder, so the key exists in the data map for hasOwn and getOwnProperty.
            if (vSrc != JsValue.UNDEFINED_SENTINEL) {
                getPropertyTable().getDataMap().put(propKey, vSrc);
            } else {
                if (!getPropertyTable().hasDataKey(propKey)) {
                    getPropertyTable().getDataMap().put(propKey, JsValue.getUndefined());
                }
            }
            // The accessor update runs after the value write, so a data descriptor clears any old
            // accessors. The flags are written last.
            applyDescriptor(ctx, propKey, input);

            setFlags(propKey, attrs);
        } else {
            int offset = (0xFFFF & s);
            int a = s >>> 16;
            // Array length accepts a value even when its read-only bit is set, leaving the
            // restrictions to validateExisting and to the length truncation itself.
            if (obj.type == 5 && (propKey instanceof String) && propKey.equals("length")) {
                int curt = a;
                JsValue propertyDescriptor = ObjectBuiltins.toPropertyDescriptor(obj,
                        propKey, ctx);
                validateExisting(ctx, curt, propertyDescriptor, input);

                JsValue vSrc = input.getOrUndefined("value",
                        JsValue.UNDEFINED_SENTINEL, ctx);
                if (vSrc != JsValue.UNDEFINED_SENTINEL) {
                    setSpecialValueChecked(offset, vSrc, ctx);
                }
            } else {

                int curt = a;
                JsValue propertyDescriptor = ObjectBuiltins.toPropertyDescriptor(obj,
                        propKey, ctx);
                validateExisting(ctx, curt, propertyDescriptor, input);

                JsValue vSrc = input.getOrUndefined("value",
                        JsValue.UNDEFINED_SENTINEL, ctx);
                // Other built-ins take a new value only while their read-only bit is clear.
                if (vSrc != JsValue.UNDEFINED_SENTINEL && ((a & 1) == 0)) {
                    setSpecialValueChecked(offset, vSrc, ctx);
                }
            }

            applyDescriptor(ctx, propKey, input);
            // The new attributes are applied after the value write, so a descriptor such as
            // {value: v, writable: false} stores v first and then marks it read-only.
            int na = applyAttributes(ctx, a, propKey, input);

            setAttributes(propKey, na);
        }

        return true;
    }

    public void setFlags(Object key, int flags) {
        // Replaces the flags and keeps any getter and setter already in the slot.
        PropertyTable.Slot slot = getPropertyTable().getSlotMap().get(key);
        if (slot == null) {
            slot = new PropertyTable.Slot();
            slot.flags = flags;
            getPropertyTable().slotMap.put(key, slot);
        } else {
            slot.flags = flags;
        }
    }

    public JsValue getGetter(Object key) {
        // Reads without creating a table or slot map, so probing a key does not allocate.
        PropertyTable table = this.table;
        if (table == null) {
            return null;
        }
        Map<Object, PropertyTable.Slot> slots = table.slotMap;
        if (slots == null) {
            return null;
        }
        PropertyTable.Slot slot = slots.get(key);
        if (slot == null) {
            return null;
        }
        return slot.getter;
    }

    public JsValue getSetter(Object key) {
        // Same allocation-free read as getGetter, for the setter.
        PropertyTable table = this.table;
        if (table == null) {
            return null;
        }
        Map<Object, PropertyTable.Slot> slots = table.slotMap;
        if (slots == null) {
            return null;
        }
        PropertyTable.Slot slot = slots.get(key);
        if (slot == null) {
            return null;
        }
        return slot.setter;
    }

    public int getFlags(Object key) {
        // Returns 0, meaning no negative attributes, when no table or slot exists.
        PropertyTable table = this.table;
        if (table == null) {
            return 0;
        }
        Map<Object, PropertyTable.Slot> slots = table.slotMap;
        if (slots == null) {
            return 0;
        }
        PropertyTable.Slot slot = slots.get(key);
        if (slot == null) {
            return 0;
        }
        return slot.flags;
    }

    public boolean isEnumerableDesc(JsValue pd, ExpressionContext ctx) {
        // An absent field counts as false, and the lookup includes the descriptor's chain.
        JsValue ev = pd.getOrUndefined("enumerable", null, ctx);
        if (ev == null) {
            return false;
        } else {
            return ev.toBoolean();
        }
    }

    public boolean isConfigurableDesc(JsValue pd, ExpressionContext ctx) {
        // Same rule as isEnumerableDesc: a missing "configurable" counts as false.
        JsValue ev = pd.getOrUndefined("configurable", null, ctx);
        if (ev == null) {
            return false;
        } else {
            return ev.toBoolean();
        }
    }

    public boolean isWritableDesc(JsValue pd, ExpressionContext ctx) {
        // A missing "writable" counts as false.
        JsValue ev = pd.getOrUndefined("writable", null, ctx);
        if (ev == null) {
            return false;
        } else {
            return ev.toBoolean();
        }
    }

    public final boolean isLocked() {
        // Reads the same field as isExtensionLocked.
        return getPropertyTable().extensionLocked;
    }

    public BaseTValue toWrapper(ExpressionContext ctx) {
        // getSpecialValue uses this for a function's prototype, and in this class it yields null.
        return null;
    }

    public boolean hasInChain(Object key, ExpressionContext ctx) {
        // The own level checks the data map only, while ancestors use hasOwn, which also counts
        // array elements. Example: a dense array's own element is not found here, but the same
        // element on a parent is.
        if (key instanceof JsValue) {
            key = BaseTValue.toPropertyKey((JsValue) key, ctx, false);
        }
        if (getPropertyTable().hasDataKey(key)) {
            return true;
        }
        for (BaseTValue cursor = parent; cursor != null; cursor = cursor.parent) {
            if (cursor.hasOwn(key, ctx)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Backing store for one value's properties: values in the data map; accessors and flags in
     * slots keyed the same way; flag fields for built-ins; the lock, dense and strict switches;
     * and pending lazy name and value pairs.
     */
    public static class PropertyTable {
        /**
         * Pending lazy values. materializeLazy duplicates the value at index i for the non-null
         * names[i], then clears both arrays.
         */
        public JsValue values[];
        public String names[];
        private Map<Object, JsValue> dataMap;//属性数据
        private Map<Object, Slot> slotMap;//属性描述符映射
        /**
         * True while array elements live in arrayPart. Cleared by sparse writes, accessor
         * definitions and non-index definitions on arrays.
         */
        public boolean dense;
        public boolean extensionLocked;
        /** Set by Object.seal (ObjectBuiltins.seal) together with extensionLocked. */
        public boolean sealed;
        /**
         * When false, writes and definitions that would add a key absent from the data map are
         * refused.
         */
        public boolean strictMode;
        public int lazyIndex; //-1:已经物化了
        // 属性特性标志
        public int lengthFlags;
        /**
         * Attribute bits for the built-in length, name and prototype keys, using the same bits as
         * slot flags. The value 32768 marks a built-in as deleted.
         */
        public int nameFlags;
        public int prototypeFlags;
        public int extraFlags;

        public PropertyTable() {
            this.lazyIndex = -1;
            this.prototypeFlags = 0;
            this.extraFlags = 0;
            this.nameFlags = 0;
            // The built-in length starts non-enumerable and non-configurable but writable (6).
            // Name and prototype start with no negative bits (0).
            this.lengthFlags = 6;
            this.strictMode = true;
            this.extensionLocked = false;
            this.dense = true;

        }
        // 属性描述符存储结构
        public static class Slot {
            /**
             * Accessor pair and flags for one key. A slot can exist without a data entry, for
             * example after setFlags on a key that has no value.
             */
            public JsValue getter;
            public JsValue setter;
            int flags;
        }

        public void setMap(Map<Object, JsValue> map) {
            // The table keeps the given map itself rather than a copy, so later changes through
            // either reference are shared.
            dataMap = map;
        }

        public Map<Object, JsValue> getDataMap() {
            // Created on first use, so tables without properties carry no maps.
            if (dataMap == null) {
                dataMap = new HashMap<>();
            }
            return dataMap;
        }

        public Map<Object, Slot> getSlotMap() {
            if (slotMap == null) {
                slotMap = new HashMap<>();
            }
            return slotMap;
        }

        @Deprecated
        public void copyEntries(Map<JsValue, JsValue> entries) {
            // Copies only string and JavaWrapper keys; entries with any other key type are
            // skipped. Values are stored as given.
            for (Map.Entry<JsValue, JsValue> entry : entries.entrySet()) {
                JsValue k = entry.getKey();
                switch (k.type) {
                    case 2:
                        getDataMap().put(k.getStringValue(), entry.getValue());
                        break;
                    case 11:
                        getDataMap().put(k.payload, entry.getValue());
                        break;
                }
            }
        }

        public void putProperty(JsValue inst, Object key, JsValue value, ExpressionContext ctx) {
            // A chain-aware write with no separate this value, so setters run with inst.
            assignChain(inst, key, value, null, ctx);
        }

        public void assignProperty(JsValue inst, Object key, JsValue value,
                                   ExpressionContext ctx) {
            // Checks only this table's own slot. An undefined setter ignores the write, a function
            // setter is called with the value and inst as this, and a getter without a setter is
            // reported as an error. The read-only flag is not consulted on this path.
            JsValue setter = getSetterOf(key);
            if (!TypeChecks.isNullish(setter)) {
                JsValue[] args = new JsValue[]{value};
                if (setter.type == 7) return;
                if (setter.type != 8) {
                    ErrorReporter.throwNativeError(ctx, (byte) 4,
                            "'set' property of one property in 'Properties' is\n    a number primitive ");
                }
                ctx.invokeFunction(setter, args, inst);
            } else {
                JsValue getter = getGetterOf(key);
                if (!TypeChecks.isNullish(getter)) {
                    ErrorReporter.throwNativeError(ctx, (byte) 4, " Cannot set property which has only a getter");
                }
                getDataMap().put(key, value);
            }
        }

        // 赋值沿原型链进行，并支持 setter，调用时以 thisValue（若无则当前 inst）作为 this
        public void assignChain(JsValue inst, Object key, JsValue value, JsValue thisValue,
                                ExpressionContext ctx) {
            // Walks from inst up the chain. A proxy level takes over the whole write, and a level
            // whose data entry is the undefined placeholder with accessors decides the write
            // through its setter.
            JsValue cursor = inst;
            while (cursor != null) {
                if (cursor.pendingFlag) {
                    ProxyOps.setI(cursor, key, value, thisValue, ctx, inst);
                    return;
                }
                JsValue existing = (JsValue) cursor.getTableMap().get(key);
                if (existing != null && existing.type == 7) {
                    JsValue setterA = cursor.getPropertyTable().getSetterOf(key);
                    JsValue getterB = cursor.getPropertyTable().getGetterOf(key);
                    if (setterA != null || getterB != null) {
                        if (setterA != null) {
                            if (!TypeChecks.isNullish(setterA)) {
                                JsValue[] args = new JsValue[]{value};
                                if (setterA.type != 8) {
                                    ErrorReporter.throwNativeError(ctx, (byte) 4,
                                            "'set' property of one property in 'Properties' is\n    a number primitive ");
                                }
                                // The setter runs on thisValue when given, otherwise on inst. Once
                                // an accessor level is found the method returns without writing
                                // any data.
                                ctx.invokeFunction(setterA, args, thisValue != null ? thisValue : inst);
                            } else if (TypeChecks.isNullish(setterA) && !TypeChecks.isNullish(getterB)) {
                                ErrorReporter.throwNativeError(ctx, (byte) 4, " Cannot set property which has only a getter");
                            }
                        }
                        return;
                    }
                }
                cursor = cursor.parent;
            }
            // When no accessor handles the write, inst's own read-only bit is checked, and the
            // value is stored in this table's data map, shadowing any inherited entry.
            if ((inst.getFlags(key) & 1) != 0) {
                ErrorReporter.throwNativeError(ctx, (byte) 4, "Cannot redefine property:" + key);
            }
            getDataMap().put(key, value);
        }

        public boolean hasDataKey(Object key) {
            // Uses containsKey, so a key mapped to null still counts as present.
            return getDataMap().containsKey(key);
        }

        private JsValue getSetterOf(Object key) {
            // Checks the field directly so that a lookup on a table without slots does not create
            // the slot map.
            if (slotMap == null) return null;
            Slot slot = getSlotMap().get(key);
            if (slot == null) return null;
            else return slot.setter;
        }

        private JsValue getGetterOf(Object key) {
            // Same allocation-free check as getSetterOf, for the getter.
            if (slotMap == null) {
                return null;
            }
            Slot slot = getSlotMap().get(key);
            if (slot == null) return null;
            else return slot.getter;
        }

        public JsValue getProperty(JsValue inst, final Object key, ExpressionContext ctx) {
            // Reads with no receiver, so a getter runs with inst as this.
            return getPropertyWithReceiver(inst, key, null, ctx);
        }

        public JsValue getPropertyWithReceiver(JsValue inst, final Object key, JsValue receiver,
                                                ExpressionContext ctx) {
            // A getter wins over the data map. An undefined getter yields a fresh undefined, a
            // non-function reports an error, and an absent key returns null.
            JsValue getter = getGetterOf(key);
            if (getter != null) {
                if (getter.type == 7) return JsValue.newUndefined();
                if (getter.type != 8) {
                    ErrorReporter.throwNativeError(ctx, (byte) 4,
                            "'get' property of one property in 'Properties' is\n    a number primitive");
                }
                return ctx.invokeFunction(getter, null, receiver != null ? receiver : inst);
            }
            JsValue res = (JsValue) getDataMap().get(key);
            return res;
        }

        public void removeEntry(Object key) {
            // The value and its slot are removed together, so a key added again starts with no
            // accessors and flags 0.
            getDataMap().remove(key);
            getSlotMap().remove(key);
        }


    }


}
