/*
 * Represents every script value as one mutable object whose type code picks which fields matter:
 * boolValue, longValue, doubleValue, stringValue, payload, or the array storage arrayPart and
 * arraySize. Static factories and the shared NULL, UNDEFINED, TRUE and FALSE instances build
 * values, and initPrototype fills the inherited parent link on demand. Number values marked as not
 * owned are scratch values that storeInto overwrites in place rather than reallocating. Values
 * convert to and from Parser.Node trees and to booleans, numbers and strings. equals and hashCode
 * treat long and double numbers alike, so equal numbers work as the same map key.
 */
package com.valdanor.pinduoduo.m2.value;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.m2.m2function.ErrorReporter;
import com.valdanor.pinduoduo.m2.m2function.JavaWrapper;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsValue extends BaseTValue implements xmg.mobilebase.lego.ops.LegoValue {
    // false marks a temporary number value that may be overwritten in place
    public boolean owned = true;
    /**
     * Holds array elements, and for toHashMap also alternating keys and values; slots from
     * arraySize up to the array length are spare capacity.
     */
    public Object[] arrayPart;
    /**
     * Count of live elements in arrayPart, which can be smaller than arrayPart.length after
     * allocArray or ensureCapacity.
     */
    public int arraySize;

    /*
     * Type codes: 1 boolean, 2 string, 3 double, 4 long, 5 array, 6 table,
     * 7 undefined, 8 function, 9 user data, 10 null, 11 Java object.
     */
    public int type;
    // Table subtype: 16 error, 18 boolean, 19 string, 20 number
    public int subtype;
    /**
     * Meaningful only when type is 1.
     */
    public boolean boolValue;
    /**
     * Holds a value reference for callers; nothing in this class reads or writes it.
     */
    public JsValue linkedValue;

    public JsValue() {
    }

    public static final JsValue NULL;
    static {
        NULL = new JsValue();
        NULL.type = 10;
    }

    public static final JsValue UNDEFINED;
    static {
        UNDEFINED = new JsValue();
        UNDEFINED.type = 7;
    }

    public static final JsValue TRUE;
    public static final JsValue FALSE;
    static {
        TRUE = new JsValue(true);
        FALSE = new JsValue(false);
    }

    /**
     * Kept distinct from UNDEFINED so callers can test by identity; normalizeUndefined maps it
     * back to UNDEFINED before it escapes.
     */
    public static final JsValue UNDEFINED_SENTINEL = new JsValue();
    static {
        UNDEFINED_SENTINEL.type = 7;
    }

    public static List<WeakReference<JsValue>> valueRefs = new ArrayList<>();
    public static boolean valueRefsEnabled = false;
    /**
     * Both empty arrays are told apart by identity: ensureCapacity gives NO_TABLE, set by
     * resetArray, a first capacity of at least 10, while EMPTY_ARRAY from allocArray(0) grows only
     * to the requested size.
     */
    private static final Object[] EMPTY_ARRAY = new Object[0];
    private static final Object[] NO_TABLE = new Object[0];

    public JsValue(JsValue[] array) {
        this.type = 5;
        // setArray copies the argument, so later writes to the caller's array do not show through.
        this.setArray(array);
        this.getPropertyTable();
    }

    public JsValue(JsValue[] array, boolean flag) {
        this.type = 5;
        this.setArray(array);
        this.getPropertyTable();
    }

    public JsValue(boolean z) {
        this.type = 1;
        this.boolValue = z;
    }

    /**
     * An int argument, as in new JsValue(propertyLength) in newFunction, widens to this long
     * overload and gives type 4, not a double.
     */
    public JsValue(long l) {
        this.type = 4;
        this.longValue = l;
    }

    public JsValue(double d) {
        this.type = 3;
        this.doubleValue = d;
    }

    public JsValue(String str) {
        this.type = 2;
        this.stringValue = str;
    }

    /**
     * Chosen whenever the static argument type is Object, so a String held in an Object variable
     * becomes user data of type 9, not a string of type 2.
     */
    public JsValue(Object obj) {
        this.type = 9;
        this.payload = obj;
    }

    public JsValue(JavaWrapper value) {
        this.type = 11;
        this.payload = value;
    }

    /**
     * Owned values are returned as they are; a temporary must be a long or double, since
     * cloneNumber throws IllegalStateException for any other type.
     */
    public static JsValue ownedCopy(JsValue value) {
        return value.owned ? value : cloneNumber(value);
    }

    /**
     * Writes value into slots[index] without letting a temporary be shared by two slots. An owned
     * value is stored by reference. A temporary is copied into a fresh temporary when the slot
     * holds an owned value, so that value is never mutated. Otherwise the temporary already in the
     * slot is overwritten in place through assignNumber. When value is not owned, slots[index]
     * must be non-null, because its owned flag is read.
     */
    public static void storeInto(JsValue value, JsValue[] slots, int index) {
        if (value.owned) {
            slots[index] = value;
        } else {
            JsValue current = slots[index];
            if (current.owned) {
                slots[index] = copyAsTemp(value);
            } else {
                assignNumber(value, current);
            }

        }
    }

    public static JsValue duplicate(JsValue tValue) {
        return ownedCopy(tValue);
    }

    public static JsValue normalizeUndefined(JsValue tValue) {
        return tValue == UNDEFINED_SENTINEL ? UNDEFINED : ownedCopy(tValue);
    }

    /**
     * Builds a type 8 function whose FunctionTemplate payload records length, name, paramCount and
     * boundThis, with isNative set to true. The separate propertyLength becomes the visible
     * "length" property as a long value, while getFunctionIndex returns the template's length.
     */
    public static JsValue newFunction(int length, String name, int paramCount, Object boundThis, JsValue parent, int propertyLength) {
        JsValue value = new JsValue();
        value.type = 8;
        value.parent = parent;

        ScriptContext.FunctionTemplate proto = new ScriptContext.FunctionTemplate();
        proto.isNative = true;
        proto.length = length;
        proto.name = name;
        proto.paramCount = paramCount;
        proto.boundThis = boundThis;

        value.putSlot("name", new JsValue(name));
        value.getPropertyTable().nameFlags = 3;

        value.putSlot("length", new JsValue(propertyLength));

        // Reads the table field directly, relying on the putSlot and getPropertyTable calls above
        // having set it.
        value.table.lengthFlags = 3;
        value.payload = proto;

        return value;
    }

    /**
     * Only the extension's object prototype is taken from env; env must be non-null.
     */
    public static JsValue newUserdata(Object data, ExpressionContext env) {
        JsValue value = new JsValue();
        value.type = 9;
        value.payload = data;
        value.parent = env.extension.getObjectPrototype();

        return value;
    }

    public static JsValue newTable() {
        JsValue value = new JsValue();
        value.type = 6;
        value.table = new PropertyTable();
        return value;
    }

    /**
     * Reads arrayPart as alternating keys and values, e.g. [k1, v1, k2, v2] gives {k1=v1, k2=v2};
     * arraySize is expected to be even, and a later duplicate key replaces the earlier entry.
     */
    public static HashMap<JsValue, JsValue> toHashMap(JsValue tValue) {
        HashMap<JsValue, JsValue> result = new HashMap<>();

        if (tValue == null) {
            return result;
        }

        for (int i = 0; i < tValue.arraySize; i+=2) {
            result.put((JsValue) tValue.arrayPart[i], (JsValue) tValue.arrayPart[i+1]);
        }
        return result;
    }

    /**
     * Like cloneNumber, but the copy stays a temporary, so storeInto may later overwrite it in
     * place.
     */
    private static JsValue copyAsTemp(JsValue source) {
        switch (source.type) {
            case 4:
                JsValue copy = new JsValue(source.longValue);
                copy.owned = false;
                return copy;
            case 3:
                copy = new JsValue(source.doubleValue);
                copy.owned = false;
                return copy;
            default:
                throw new IllegalStateException("只需对number类型的TValue做拷贝");
        }
    }

    private static JsValue cloneNumber(JsValue source) {
        switch (source.type) {
            case 4:
                return new JsValue(source.longValue);
            case 3:
                return new JsValue(source.doubleValue);
            default:
                throw new IllegalStateException("只需对number类型的TValue做拷贝");
        }
    }

    /**
     * setLongValue and setDoubleValue also set the type code, so a temporary that held a double
     * becomes a long when a long is assigned to it.
     */
    private static void assignNumber(JsValue source, JsValue target) {
        switch (source.type) {
            case 4:
                target.setLongValue(source.longValue);
                break;
            case 3:
                target.setDoubleValue(source.doubleValue);
                break;
            default:
                throw new IllegalStateException("只能对number左值类型的TValue对拷写入");
        }
    }

    /**
     * Lets a long and a double count as the same kind, so equals can compare the long 2 with the
     * double 2.0.
     */
    private boolean isSameKind(JsValue other) {
        return type == other.type ? true : this.isNumber() && other.isNumber();
    }

    public Object payload;

    public String stringValue;
    public double doubleValue;
    public long longValue;

    /**
     * Gives no prototype; callers that need one can call initPrototype.
     */
    public static JsValue fromMap(Map<JsValue, JsValue> map) {
        JsValue result = new JsValue();
        result.type = 6;
        if (map != null) {
            result.getPropertyTable().copyEntries(map);
        }
        return result;
    }

    public static JsValue newObject(ExpressionContext context) {
        JsValue result = new JsValue();
        result.type = 6;
        result.parent = context.extension.getObjectPrototype();
        return result;
    }

    // The list holds keys and values alternately
    public static JsValue fromKeyValueList(List<JsValue> list, ExpressionContext context) {
        JsValue result = new JsValue();
        result.type = 6;
        // A null or odd-sized list yields an empty table rather than failing; with an even list a
        // later duplicate key overwrites the earlier value through Map.put.
        if (list != null && list.size() % 2 == 0) {
            result.table = new PropertyTable();
            for (int i = 0; i < list.size(); i += 2) {
                // Keys pass through toPropertyKey before storage, so the data map holds converted
                // keys rather than the JsValue keys themselves.
                Object key = toPropertyKey(list.get(i), context, false);
                result.getPropertyTable().getDataMap().put(key, list.get(i + 1));
            }
        } else {
            result.table = new PropertyTable();
        }
        result.parent = context.extension.getObjectPrototype();
        return result;
    }

    public static JsValue newArray(ExpressionContext context) {
        JsValue result = new JsValue();
        result.type = 5;
        // resetArray installs NO_TABLE, so the first append grows the array to a capacity of 10.
        result.resetArray();
        result.parent = context.extension.getArrayPrototype();
        return result;
    }

    public static JsValue newPresizedArray(int size) {
        JsValue result = new JsValue();
        result.type = 5;
        // Only capacity is reserved and arraySize stays 0, so elements must be added with
        // appendFast or append3, not read by index.
        result.allocArray(size);
        return result;
    }

    public static JsValue newPresizedArrayWithPrototype(int size, ExpressionContext context) {
        JsValue result = new JsValue();
        result.type = 5;
        result.allocArray(size);
        result.parent = context.extension.getArrayPrototype();
        return result;
    }

    /**
     * Does not use context, so the array gets no prototype, unlike newPresizedArrayWithPrototype.
     */
    public static <E> JsValue fromElements(E[] elements, ExpressionContext context) {
        JsValue result = new JsValue();
        result.type = 5;
        result.setArray(elements);
        return result;
    }

    public static JsValue fromList(List<JsValue> list) {
        JsValue result = new JsValue();
        result.getPropertyTable();
        result.type = 5;
        if (list != null) {
            // list.toArray already returns a new array, and setArray copies it again, so the
            // result never shares storage with the list.
            result.setArray(list.toArray());
        } else {
            result.resetArray();
        }
        return result;
    }

    public static JsValue newJavaObject(String value, JsValue parent) {
        JsValue result = new JsValue();
        result.type = 11;
        result.payload = new JavaWrapper(value);
        result.parent = parent;
        return result;
    }

    public static JsValue newJavaObjectWithPrototype(String value, ExpressionContext context) {
        JsValue result = new JsValue();
        result.type = 11;
        result.payload = new JavaWrapper(value);
        result.parent = context.extension.getJavaObjectPrototype();
        return result;
    }

    /**
     * A symbol value (type 11) with the given description, e.g. "Symbol.iterator", whose
     * prototype is proto.
     */
    public static JsValue newNamed(String description, JsValue proto) {
        JsValue value = new JsValue(new JavaWrapper(description));
        value.parent = proto;
        return value;
    }

    public static JsValue newUndefined() {
        JsValue result = new JsValue();
        result.type = 7;
        return result;
    }

    public static JsValue newNull() {
        JsValue result = new JsValue();
        result.type = 10;
        return result;
    }

    public static JsValue getNull() {
        return NULL;
    }

    public static JsValue getUndefined() {
        return UNDEFINED;
    }

    public static JsValue getTrue() {
        return TRUE;
    }

    public static JsValue getFalse() {
        return FALSE;
    }

    public String getStringValue() {
        // Never returns null; a string value whose stringValue is null reads as the empty string.
        return stringValue == null ? "" : stringValue;
    }

    public void setStringValue(String value) {
        this.stringValue = value;
    }

    //TODO: 待废弃
    @Deprecated
    public HashMap<JsValue, JsValue> stringKeyedMap() {
        HashMap<JsValue, JsValue> result = new HashMap<>();
        if (getPropertyTable().getDataMap() != null) {
            for (Map.Entry<Object, JsValue> entry : getPropertyTable().getDataMap().entrySet()) {
                // Only String and JavaWrapper keys are kept; keys of any other class are left out
                // of the result.
                if (entry.getKey() instanceof String) {
                    result.put(new JsValue((String) entry.getKey()), entry.getValue());
                } else if (entry.getKey() instanceof JavaWrapper) {
                    result.put(new JsValue((JavaWrapper) entry.getKey()), entry.getValue());
                }
            }
        }
        return result;
    }

    public Map<Object, JsValue> getTableMap() {
        return getPropertyTable().getDataMap();
    }

    /**
     * A missing payload counts as native, which is why toString can print "nativeFuc:null".
     */
    public boolean isNativeFunction() {
        if (payload == null) {
            return true;
        }

        // This getter and the ones below cast payload to FunctionTemplate, so calling them on a
        // non-function value with another payload type throws ClassCastException.
        ScriptContext.FunctionTemplate proto = (ScriptContext.FunctionTemplate) payload;
        return proto.isNative;
    }

    public String getFunctionName() {
        ScriptContext.FunctionTemplate proto = (ScriptContext.FunctionTemplate) payload;
        return proto.name;
    }

    public int getFunctionIndex() {
        ScriptContext.FunctionTemplate proto = (ScriptContext.FunctionTemplate) payload;
        return proto.length;
    }


    public int getFunctionArgCount() {
        ScriptContext.FunctionTemplate proto = (ScriptContext.FunctionTemplate) payload;
        return proto.paramCount;
    }

    public Object getFunctionData() {
        ScriptContext.FunctionTemplate proto = (ScriptContext.FunctionTemplate) payload;
        return proto.boundThis;
    }

    public JsValue applyTo(ExpressionContext context) {
        ScriptContext.FunctionTemplate proto = (ScriptContext.FunctionTemplate) payload;
        // Delegates to the template, passing this function value along with context.
        return proto.getProtoObject(context, this);
    }

    public void pushArgument(JsValue argument) {
        ScriptContext.FunctionTemplate proto = (ScriptContext.FunctionTemplate) payload;
        proto.setProto(argument);
    }

    @Override
    public BaseTValue toWrapper(ExpressionContext context) {
        return this.applyTo(context);
    }

    /**
     * Holds a flag for callers; nothing in this class reads or writes it.
     */
    public boolean pendingFlag;

    // Arrays, tables, functions and user data are reference types
    public boolean isObjectType() {
        // Any type code outside 1 to 11 throws, so a value built with a bad code fails here rather
        // than being treated as a primitive.
        switch (this.type) {
            case 1:
            case 2:
            case 3:
            case 4:
                return false;
            case 5:
            case 6:
                return true;
            case 7:
                return false;
            case 8:
            case 9:
                return true;
            case 10:
            case 11:
                return false;
            default:
                throw new RuntimeException("unknown TValue type");
        }
    }

    public void setLongValue(long paramLong) {
        this.longValue = paramLong;
        this.type = 4;
    }

    public void setDoubleValue(double paramDouble) {
        this.doubleValue = paramDouble;
        this.type = 3;
    }

    public void initPrototype(ExpressionContext context) {
        // An existing prototype is never replaced, so calling this more than once is harmless.
        if (this.parent != null) {
            return;
        }

        switch (this.type) {
            case 1:
                this.parent = context.getAccessor().getBooleanPrototype(context);
                break;
            case 4:
            case 3:
                this.parent = context.getAccessor().getNumberPrototype(context);
                break;
            case 2:
                this.parent = context.getAccessor().getStringPrototype(context);
                break;
            case 6:
                // Tables get a prototype only for the boxed subtypes 18, 19 and 20; plain tables
                // and error tables keep a null parent here.
                switch (this.subtype) {
                    case 18:
                        this.parent = context.getAccessor().getBooleanPrototype(context);
                        break;
                    case 19:
                        this.parent = context.getAccessor().getStringPrototype(context);
                        break;
                    case 20:
                        this.parent = context.getAccessor().getNumberPrototype(context);
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                this.parent = context.extension.getArrayPrototype();
                break;
            case 11:
                this.parent = context.extension.getJavaObjectPrototype();
                break;
            case 8:
                this.parent = context.extension.getFunctionPrototype();
                break;
            default:
                break;
        }

    }

    public void allocArray(int size) {
        // Does not touch arraySize, so any previously live count stays in effect over the new,
        // empty storage.
        arrayPart = size > 0 ? new Object[size] : EMPTY_ARRAY;
    }

    public void resetArray() {
        arrayPart = NO_TABLE;
    }

    public <E> void setArray(E... array) {
        arrayPart = Arrays.copyOf(array, array.length);
        arraySize = arrayPart.length;
    }

    public void ensureCapacity(int minCapacity) {
        // A never-allocated array, marked by NO_TABLE, starts at a capacity of at least 10, e.g.
        // ensureCapacity(1) gives 10 slots, while EMPTY_ARRAY grows only to 1.
        if (arrayPart == NO_TABLE) {
            minCapacity = Math.max(10, minCapacity);
        }

        if (minCapacity > arrayPart.length) {
            int oldCapacity = arrayPart.length;

            // Grows by half again, e.g. 10 becomes 15; when old capacity is near the int limit the
            // sum can overflow to a negative number, and the check below then falls back to
            // minCapacity.
            int newCapacity = (int) (oldCapacity + (oldCapacity >> 1));

            if (newCapacity < minCapacity) {
                newCapacity = minCapacity;
            }

            // Caps growth at Integer.MAX_VALUE - 8 unless the caller needs more, in which case
            // Integer.MAX_VALUE is used.
            if (newCapacity > (Integer.MAX_VALUE - 8)) {
                if (minCapacity > (Integer.MAX_VALUE - 8)) {
                    newCapacity = Integer.MAX_VALUE;
                } else {
                    newCapacity = Integer.MAX_VALUE - 8;
                }
            }

            Object[] oldElements = arrayPart;
            arrayPart = new Object[newCapacity];
            System.arraycopy(oldElements, 0, arrayPart, 0, oldElements.length);
        }
    }

    @SuppressWarnings("unchecked")

    public <T> T[] toTypedArray(T[] array) {
        // Follows the java.util.Collection toArray(T[]) contract. A too-small array yields a new
        // array of the argument's runtime class. A larger one receives a null just after the last
        // element.
        if (array.length < arraySize) {
            return (T[]) Arrays.copyOf(arrayPart, arraySize, array.getClass());
        }
        System.arraycopy(arrayPart, 0, array, 0, arraySize);
        if (array.length > arraySize) {
            array[arraySize] = null;
        }
        return array;
    }

    /**
     * Grows storage when needed, so it is the append to use when capacity is unknown.
     */
    public <E> void append3(E e) {
        ensureCapacity(arraySize + 1);
        arrayPart[arraySize++] = e;
    }

    @SuppressWarnings("unchecked")

    public <E> void appendFast(E e) {
        // No capacity check: the caller must have reserved room through allocArray or
        // ensureCapacity, otherwise an ArrayIndexOutOfBoundsException is thrown.
        arrayPart[arraySize++] = e;
    }

    /**
     * Removes the half-open range [fromIndex, toIndex). For example, with size 5, removeRange(1,
     * 3) moves elements 3 and 4 down to 1 and 2, sets the size to 3, and nulls slots 3 and 4 so
     * they hold no stale references.
     */
    public void removeRange(int fromIndex, int toIndex) {
        if (toIndex < fromIndex) {
            throw new IndexOutOfBoundsException("toIndex < fromIndex");
        }
        int numMoved = arraySize - toIndex;
        System.arraycopy(arrayPart, toIndex,
                arrayPart, fromIndex, numMoved);
        int newSize = arraySize - (toIndex - fromIndex);
        for (int i = newSize; i < arraySize; i++) {
            arrayPart[i] = null;
        }
        arraySize = newSize;
    }

    /**
     * Converts this value to a boolean following JS truthiness.
     */
    public boolean toBoolean() {
        switch (this.type) {
            case 1:
                return this.boolValue;
            case 4:
                return this.longValue == 0 ? false : true;
            case 3:
                // NaN and both zeros are false, so 0.0, -0.0 and NaN are falsy while 0.5 is
                // truthy.
                return Double.isNaN(this.doubleValue) ? false : this.doubleValue == 0 ? false : true;
            case 2:
                // Only the empty string is false; any other string, even "0" or "false", is true.
                return this.getStringValue() == null ? false : this.getStringValue().length() == 0 ? false : true;
            case 7:
                return false;
            case 10:
                return false;
            // Arrays, tables, functions, user data and Java objects are always true, even when
            // empty.
            default:
                return true;
        }
    }

    public double toDouble() {
        switch (this.type) {
            case 1:
                return this.boolValue ? 1 : 0;
            case 4:
                return this.longValue;
            case 3:
                return this.doubleValue;
            // Strings, null, undefined and every non-number type give 0; no string parsing happens
            // here.
            default:
                return 0;
        }
    }

    public float toFloat() {
        return (float) toDouble();
    }

    public int toInt() {
        switch (this.type) {
            case 1:
                return this.boolValue ? 1 : 0;
            case 4:
                return (int) this.longValue;
            case 3:
                // The Java narrowing cast truncates toward zero, maps NaN to 0 and clamps
                // out-of-range values, e.g. 3e9 becomes 2147483647.
                return (int) this.doubleValue;
            default:
                // Non-number types return the raw longValue field truncated to int, not a
                // converted value.
                return (int) this.longValue;
        }
    }

    public long toLong() {
        switch (this.type) {
            case 1:
                return this.boolValue ? 1 : 0;
            case 4:
                return this.longValue;
            case 3:
                return (long) Double.valueOf(this.doubleValue).longValue();
            default:
                return this.longValue;
        }
    }

    public String joinElements(Collection<Object[]> marked, String divideStr) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < this.arraySize; i++) {
            JsValue item = (JsValue) this.arrayPart[i];
            switch (item.type) {
                case 5:
                    // marked holds the arrayPart of every array being joined, so an array nested
                    // inside itself is rendered as an empty element rather than recursing without
                    // end.
                    if (marked.contains(item.arrayPart)) {
                        result.append(divideStr);
                    } else {
                        marked.add(item.arrayPart);
                        result.append(item.joinElements(marked, divideStr)).append(divideStr);
                        marked.remove(item.arrayPart);
                    }
                    break;
                case 7:
                // Null and undefined elements contribute only the divider, i.e. an empty element.
                case 10:
                    result.append(divideStr);
                    break;
                default:
                    result.append(item.toString()).append(divideStr);
                    break;
            }
        }

        if (this.arraySize > 0)

        {
            // Drops the trailing divider; e.g. [1, [2, 3], null] with "," builds "1,2,3,," and
            // leaves "1,2,3,".
            result.delete(result.length() - divideStr.length(), result.length());
        }

        return result.toString();
    }

    public boolean isNumber() {
        return this.type == 4 || this.type == 3;
    }

    public boolean isNaNValue() {
        return this.type == 3 && Double.isNaN(doubleValue);
    }

    public boolean isIntegerValue() {
        if (this.type == 4) {
            return true;
        } else {
            // Doubles outside the int range never count as integral, e.g. 3e9 casts to 2147483647
            // and fails the comparison.
            return this.type == 3 && this.doubleValue == ((int) doubleValue);
        }
    }

    /**
     * The inverse of toParserNode: scalars, lists and maps are converted, functions and user data
     * keep their payload under the same type code.
     */
    public static JsValue fromParserNode(Parser.Node node) {
        // Lists and maps are converted recursively but get no prototype, since fromList and
        // fromMap do not set parent.
        switch (node.type) {
            case 1:
                return new JsValue(node.boolValue);
            case 2:
                return new JsValue(node.getString());
            case 3:
                return new JsValue(node.numberValue);
            case 4:
                return new JsValue(node.longValue);
            case 5: {
                List<JsValue> items = new ArrayList<>();
                if (node.listValue != null) {
                    for (Parser.Node item : node.listValue) {
                        items.add(fromParserNode(item));
                    }
                }
                return fromList(items);
            }
            case 6: {
                Map<JsValue, JsValue> entries = new HashMap<>();
                if (node.mapValue != null) {
                    for (Map.Entry<Parser.Node, Parser.Node> entry : node.mapValue.entrySet()) {
                        entries.put(fromParserNode(entry.getKey()), fromParserNode(entry.getValue()));
                    }
                }
                return fromMap(entries);
            }
            case 7:
                return newUndefined();
            case 10:
                return newNull();
            default: {
                JsValue value = new JsValue();
                // Copies the node's type code unchanged, so codes 8, 9 and 11 keep their meaning
                // with userData as the payload.
                value.type = node.type;
                value.payload = node.userData;
                return value;
            }
        }
    }

    public Parser.Node toParserNode() {
        Parser.Node node = new Parser.Node();
        node.type = type;
        switch (node.type) {
            case 1:
                node.boolValue = boolValue;
                break;
            case 4:
                node.longValue = longValue;
                // Both numeric fields are filled for numbers; for a double the long field holds
                // the truncated value, e.g. 2.7 gives 2.
                node.numberValue = longValue;
                break;
            case 3:
                node.numberValue = doubleValue;
                node.longValue = (long) doubleValue;
                break;
            case 2:
                node.setString(this.getStringValue());
                break;
            case 5:
                node.listValue = new ArrayList<>();
                // Converts each element twice, so listValue and listValueCopy hold separate node
                // objects with no shared children.
                node.listValueCopy = new ArrayList<>();
                if (this.arrayPart != null) {
                    for (int i = 0; i < arraySize; ++i) {
                        JsValue item = (JsValue) this.arrayPart[i];
                        node.listValue.add(item.toParserNode());
                        node.listValueCopy.add(item.toParserNode());
                    }
                }
                break;
            case 6:
                node.mapValue = new HashMap<>();
                if (getPropertyTable().getDataMap() != null) {
                    for (Map.Entry<Object, JsValue> entry : getPropertyTable().getDataMap().entrySet()) {
                        // Each table key is cast to String, so a table with non-string keys throws
                        // ClassCastException here.
                        node.mapValue.put(new Parser.Node((String) entry.getKey()), entry.getValue().toParserNode());
                    }
                }
                break;
            default:
                node.userData = this.payload;
                break;
        }
        return node;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof JsValue) {
            JsValue other = (JsValue) o;
            if (!this.isSameKind(other)) return false;
            switch (type) {
                case 1:
                    return other.boolValue == this.boolValue;
                case 4:
                    // A double operand is compared exactly, so the long 1 equals the double 1.0
                    // but not the double 1.9.
                    return other.type == 3 ? this.longValue == other.doubleValue
                            : this.longValue == other.longValue;
                case 3:
                    return this.doubleValue == (other.type == 4 ?
                            other.longValue : other.doubleValue);
                case 2:
                    return this.stringValue == null ?
                            other.stringValue == null :
                            this.stringValue.equals(other.getStringValue());
                case 6:
                    // Tables and arrays compare by identity of their storage, not by contents, so
                    // two separately built tables with equal entries are unequal.
                    return this.getPropertyTable() == other.getPropertyTable();
                case 5:
                    // Values that share arrayPart but have different live sizes are unequal.
                    return this.arrayPart == other.arrayPart && this.arraySize == other.arraySize;
                case 10:
                case 7:
                    // isSameKind has already required matching types, so null equals only null and
                    // undefined equals only undefined.
                    return true;
                case 11:
                    return other.payload == this.payload;
                case 9:
                    return other.payload == this.payload;
                case 8:
                    return other.payload == this.payload;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        switch (type) {
            case 1:
                return System.identityHashCode(this.boolValue ? JsValue.TRUE : JsValue.FALSE);
            case 4:
                // Longs hash through Double so they match equals, e.g. the long 1 and the double
                // 1.0 give the same hash.
                return (Double.valueOf(this.longValue)).hashCode();
            case 3:
                return (Double.valueOf(this.doubleValue)).hashCode();
            case 2:
                return this.getStringValue().hashCode();
            case 6:
                // Mirrors equals: the table's own hashCode stands in for its identity comparison.
                return this.getPropertyTable().hashCode();
            case 9:
                // User data hashes by payload identity, as equals compares payloads.
                return System.identityHashCode(this.payload);
            case 11:
                // payload.hashCode agrees with the identity check in equals, since the same
                // payload object always yields the same hash.
                return this.payload.hashCode();
            case 5:
                // Hashes the whole backing array, including the spare capacity slots beyond
                // arraySize.
                return Arrays.hashCode(this.arrayPart);
            case 7:
                return System.identityHashCode(JsValue.UNDEFINED);
            case 10:
                return System.identityHashCode(JsValue.NULL);
            case 8:
                return this.payload.hashCode();
        }
        return super.hashCode();
    }

    @Override
    public String toString() {
        switch (type) {
            case 1:
                return boolValue ? "true" : "false";
            case 4:
                return String.valueOf(longValue);
            case 3: {
                // NaN % 1.0 and Infinity % 1.0 are NaN, so those values fall through to
                // String.valueOf and print as "NaN" and "Infinity".
                if (doubleValue % 1.0 == 0) {
                    // Integral doubles print without a decimal point or exponent, e.g. 3.0 gives
                    // "3", -0.0 gives "0", and 1e21 gives all 22 digits.
                    return new BigDecimal(doubleValue).toPlainString();
                } else{
                    // Fractions use Java's own double formatting, e.g. 0.5 gives "0.5".
                    return String.valueOf(doubleValue);
                }
            }
            case 2:
                return getStringValue();
            case 6: {

                // Subtype 16 marks an error table, which ErrorReporter formats; every other table
                // prints as a generic object.
                if (this.subtype == 16) {
                    return ErrorReporter.errorToString(this,null);
                } else {
                    return "[object Object]";
                }
            }
            case 11:
                return ((JavaWrapper) payload).toString();
            case 5: {
                Collection<Object[]> tmp = new ArrayList<>();

                // Seeding marked with this array's own storage makes a self-reference print as an
                // empty element.
                tmp.add(this.arrayPart);
                return this.joinElements(tmp, ",");
            }
            case 10:
                return "null";
            case 7:
                return "undefined";
            case 9:
                return "[object Object]";
            case 8:
                // Native functions print their name after "nativeFuc:", a null payload gives
                // "nativeFuc:null", and non-native functions print just "f".
                return this.isNativeFunction() ? "nativeFuc:" + (payload == null ? null : this.getFunctionName()) : "f";
        }

        return super.toString();
    }
}
