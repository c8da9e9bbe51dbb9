/*
 * Wraps a value held by a native script engine as a Java object that keeps a long handle and two
 * type codes, and offers factories, typed readers and lazy conversion into Java maps, arrays,
 * functions and nodes. Most factories take a pooled instance from the VMState's ObjectPool, get a
 * native handle through a wrapper that picks the @FastNative or plain JNI entry by the volatile
 * useFastNative flag, and tag the instance with its type codes. Readers that build children cache
 * the result in cachedObject. Later, recycle releases those children's handles in one batch before
 * returning this instance to the pool. free releases this value's own handle and then recycles it,
 * and both skip persistent values.
 */
package xmg.mobilebase.lego.c_m2;

import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.m2.value.LegoAbFlags;

import dalvik.annotation.optimization.FastNative;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import xmg.mobilebase.lego.utils.NodeBuilder;
import xmg.mobilebase.lego.utils.ObjectPool;
import xmg.mobilebase.lego.ops.JsValue;

public class VMTValue implements JsValue {
    // -2 string, -1 object, 0 undefined, 1 null, 2 integer, 3 boolean, 4 double
    protected short valueType;
    // JS class id of object values (1 map, 2 array, 5 string, 16 java object, 34 node)
    protected short subType;
    /**
     * Lazily built Java view of the value: a String, Map, VMTValue[], JSFunction, Node or fetched
     * Java object. Readers check it before calling native code, and recycle clears it.
     */
    private Object cachedObject;
    /**
     * When true, recycle and free both return at once, so neither the handle nor the instance is
     * given up.
     */
    public boolean persistent;
    /**
     * Handle of the native value. 0 means already released or cleared: free returns at once, and
     * recycle does not hand the instance back to the pool.
     */
    public long nativeHandle;

    public static volatile boolean useFastNative;

    private static long nativeUndefined(long ptr) {
        if (useFastNative) {
            return createUndefinedFastNative(ptr);
        } else {
            return createUndefinedNative(ptr);
        }
    }

    private static long nativeNull(long ptr) {
        if (useFastNative) {
            return createNullFastNative(ptr);
        } else {
            return createNullNative(ptr);
        }
    }

    private static long nativeClone(long ptr, long handle, boolean persistent) {
        if (useFastNative) {
            return cloneFastNative(ptr, handle, persistent);
        } else {
            return cloneNative(ptr, handle, persistent);
        }
    }

    private static void nativeRelease(long handle, long ptr) {
        if (useFastNative) {
            releaseFastNative(handle, ptr);
        } else {
            releaseNative(handle, ptr);
        }
    }

    private static void nativeReleaseBatch(long[] handle, long ptr) {
        if (useFastNative) {
            releaseBatchFastNative(handle, ptr);
        } else {
            releaseBatchNative(handle, ptr);
        }
    }

    private static void nativeReleaseBatchNoFree(long[] handle, long ptr) {
        if (useFastNative) {
            releaseBatchNoFreeFastNative(handle, ptr);
        } else {
            releaseBatchNoFreeNative(handle, ptr);
        }
    }

    private static short nativeClassId(long handle) {
        if (useFastNative) {
            return getJSClassIdFastNative(handle);
        } else {
            return getJSClassIdNative(handle);
        }
    }

    private static long nativeGetLong(long handle) {
        if (useFastNative) {
            return getLongFastNative(handle);
        } else {
            return getLongNative(handle);
        }
    }

    private static double nativeGetDouble(long handle) {
        if (useFastNative) {
            return getDoubleFastNative(handle);
        } else {
            return getDoubleNative(handle);
        }
    }

    private static Object nativeGetObject(long handle) {
        if (useFastNative) {
            return getObjectFastNative(handle);
        } else {
            return getObjectNative(handle);
        }
    }

    /**
     * The holders are two-dimensional so the native side can place its output arrays at index 0,
     * which is where getMapWithFlag and getArrayWithFlag read them.
     */
    private static int nativeGetJSObject(long handle, long ptr, String[][] keys, long[][] handles, short[][] subTypes, boolean deep) {
        if (useFastNative) {
            return getJSObjectFastNative(handle, ptr, keys, handles, subTypes, deep);
        } else {
            return getJSObjectNative(handle, ptr, keys, handles, subTypes, deep);
        }
    }

    private static int nativeGetJSArray(long handle, long ptr, long[][] handles, short[][] subTypes, boolean deep) {
        if (useFastNative) {
            return getJSArrayFastNative(handle, ptr, handles, subTypes, deep);
        } else {
            return getJSArrayNative(handle, ptr, handles, subTypes, deep);
        }
    }

    private static long nativeGetJSFunction(long handle, long ptr) {
        if (useFastNative) {
            return getJSFunctionFastNative(handle, ptr);
        } else {
            return getJSFunctionNative(handle, ptr);
        }
    }

    /**
     * Takes an instance from the state's ObjectPool instead of allocating one; recycle hands
     * instances back through recycleValue.
     */
    private static VMTValue obtain(VMState state) {
        ObjectPool objectPool = state.getObjectPool();
        return objectPool.obtainValue();
    }

    private static long nativeCreateFromLong(long ptr, long v) {
        if (useFastNative) {
            return createFastNative(ptr, v);
        } else {
            return createNative(ptr, v);
        }
    }

    private static long nativeCreateFromBoolean(long ptr, boolean v) {
        if (useFastNative) {
            return createFastNative(ptr, v);
        } else {
            return createNative(ptr, v);
        }
    }

    private static long nativeCreateFromDouble(long ptr, double v) {
        if (useFastNative) {
            return createFastNative(ptr, v);
        } else {
            return createNative(ptr, v);
        }
    }

    private static long nativeCreateFromString(long ptr, String v) {
        if (useFastNative) {
            return createFastNative(ptr, v);
        } else {
            return createNative(ptr, v);
        }
    }

    private static long nativeCreateFromObjectMap(long ptr, String[] keys, long[] values) {
        if (useFastNative) {
            return createFastNative(ptr, keys, values);
        } else {
            return createNative(ptr, keys, values);
        }
    }

    private static long nativeCreateFromArray(long ptr, long[] values) {
        if (useFastNative) {
            return createFastNative(ptr, values);
        } else {
            return createNative(ptr, values);
        }
    }

    private static long nativeCreateFromIntString(long ptr, int clazz, String content) {
        if (useFastNative) {
            return createFastNative(ptr, clazz, content);
        } else {
            return createNative(ptr, clazz, content);
        }
    }

    private static long nativeCreateFromObject(long ptr, Object v) {
        if (useFastNative) {
            return createFastNative(ptr, v);
        } else {
            return createNative(ptr, v);
        }
    }


    /**
     * Wraps a handle the native side already created. Only negative types, the string and object
     * kinds, ask native for the class id: t = -1 with a map handle looks up the id (1), while t =
     * 2 makes no native call.
     */
    public static VMTValue fromTypeAndHandle(VMState state, short t, long h) {
        VMTValue v = obtain(state);
        v.valueType = t;
        v.nativeHandle = h;
        // negative types are objects, their class id comes from the native side
        if (t < 0) {
            v.subType = nativeClassId(h);
        }
        return v;
    }

    /**
     * Creates a native integer (type 2) from the long.
     */
    public static VMTValue fromLong(VMState state, long v) {
        VMTValue value = obtain(state);
        value.nativeHandle = nativeCreateFromLong(state.getNativePtr(), v);
        value.valueType = 2;
        return value;
    }

    public static VMTValue fromDouble(VMState state, double v) {
        VMTValue value = obtain(state);
        value.nativeHandle = nativeCreateFromDouble(state.getNativePtr(), v);
        value.valueType = 4;
        return value;
    }

    /**
     * Tags h as an array (class id 2) without a native lookup, unlike fromFunctionHandle, which
     * asks native for the id.
     */
    public static VMTValue fromArrayHandle(VMState state, long h) {
        VMTValue value = obtain(state);
        value.nativeHandle = h;
        value.valueType = -1;
        value.subType = 2;
        return value;
    }

    /**
     * Same as fromArrayHandle but tagged as a map (class id 1).
     */
    public static VMTValue fromMapHandle(VMState state, long h) {
        VMTValue value = obtain(state);
        value.nativeHandle = h;
        value.valueType = -1;
        value.subType = 1;
        return value;
    }

    public static VMTValue fromFunctionHandle(VMState state, long h) {
        VMTValue value = obtain(state);
        value.nativeHandle = h;
        value.valueType = -1;
        value.subType = nativeClassId(h);
        return value;
    }

    /**
     * With LegoAbFlags.isUseConstantVariable on, one of two shared ValueConstants instances is
     * returned instead of a new native boolean, so every caller gets the same object for the same
     * input.
     */
    public static VMTValue fromBoolean(VMState state, boolean v) {
        if (LegoAbFlags.isUseConstantVariable()) {
            return v ? ValueConstants.threeValueA : ValueConstants.threeValueB;
        } else {
            VMTValue value = obtain(state);
            value.nativeHandle = nativeCreateFromBoolean(state.getNativePtr(), v);
            value.valueType = 3;
            return value;
        }
    }

    /**
     * The int is widened to long and stored as an integer (type 2), the same as fromLong.
     */
    public static VMTValue fromInt(VMState state, int v) {
        VMTValue value = obtain(state);
        value.nativeHandle = nativeCreateFromLong(state.getNativePtr(), v);
        value.valueType = 2;
        return value;
    }

    /**
     * The float is widened to double, so fromFloat(1.5f) and fromDouble(1.5) both give a type 4
     * value holding 1.5.
     */
    public static VMTValue fromFloat(VMState state, float v) {
        VMTValue value = obtain(state);
        value.nativeHandle = nativeCreateFromDouble(state.getNativePtr(), v);
        value.valueType = 4;
        return value;
    }

    /**
     * A null string yields undefined, not an empty string; otherwise the value is a string (type
     * -2, class id 5).
     */
    public static VMTValue fromString(VMState state, String str) {
        if (str == null)
            return undefined(state);
        VMTValue value = obtain(state);
        value.nativeHandle = nativeCreateFromString(state.getNativePtr(), str);
        value.valueType = -2;
        value.subType = 5;
        return value;
    }

    /**
     * Builds a native object from the map's entries and takes them over. Each entry's handle is
     * copied into a pooled array and the entry's VMTValue is recycled, and the map itself goes
     * back to the pool. The caller must not use the map or its values afterwards.
     */
    public static VMTValue fromMap(VMState state, Map<String, VMTValue> map) {
        if (map == null)
            return undefined(state);
        VMTValue value = obtain(state);
        ObjectPool pool = state.getObjectPool();
        String[] keys = pool.obtainStringArray(map.size());
        long[] lValues = pool.obtainLongArray(map.size());
        int i = 0;
        // Keys and handles are filled in the same iteration, so keys[i] always pairs with
        // lValues[i].
        for (Map.Entry<String, VMTValue> entry : map.entrySet()) {
            keys[i] = entry.getKey();
            VMTValue v = entry.getValue();
            lValues[i] = v.nativeHandle;
            // recycle zeroes v.nativeHandle, which is why the handle is copied out first.
            v.recycle(state);
            i++;
        }

        value.nativeHandle = nativeCreateFromObjectMap(state.getNativePtr(), keys, lValues);
        value.valueType = -1;
        value.subType = 1;

        // The scratch arrays go back to the pool only after the native call has consumed them.
        pool.recycleStringArray(keys);
        pool.recycleLongArray(lValues);
        pool.recycleMap(map);

        return value;
    }

    /**
     * With the constant flag on, every call returns the shared ValueConstants.zeroValue; null
     * inputs to the other factories also end up here.
     */
    public static VMTValue undefined(VMState state) {
        if (LegoAbFlags.isUseConstantVariable()) {
            return ValueConstants.zeroValue;
        }
        VMTValue value = obtain(state);
        value.nativeHandle = nativeUndefined(state.getNativePtr());
        value.valueType = 0;
        return value;
    }

    /**
     * With the constant flag on, the shared ValueConstants.oneValue is returned; otherwise a new
     * native null of type 1 is made.
     */
    public static VMTValue nullValue(VMState state) {
        if (LegoAbFlags.isUseConstantVariable()) {
            return ValueConstants.oneValue;
        } else {
            VMTValue value = obtain(state);
            value.nativeHandle = nativeNull(state.getNativePtr());
            value.valueType = 1;
            return value;
        }
    }

    /**
     * Same ownership rule as fromMap: each element's handle moves into the new native array in
     * order, and the element is recycled. The Java array itself is not returned to the pool.
     */
    public static VMTValue fromArray(VMState state, VMTValue[] array) {
        if (array == null)
            return undefined(state);
        VMTValue value = obtain(state);

        ObjectPool pool = state.getObjectPool();
        long[] lValues = pool.obtainLongArray(array.length);
        for (int i = 0; i < array.length; i++) {
            VMTValue v = array[i];
            lValues[i] = v.nativeHandle;
            v.recycle(state);
        }

        value.nativeHandle = nativeCreateFromArray(state.getNativePtr(), lValues);
        value.valueType = -1;
        value.subType = 2;

        pool.recycleLongArray(lValues);

        return value;
    }


    /**
     * A 0 handle from native parsing yields undefined. Any other result is tagged as a map (class
     * id 1) without asking native for its class id.
     */
    public static VMTValue fromJsonStr(VMState state, String jsonStr) {
        long h = fromJsonStrNative(state.getNativePtr(), jsonStr);
        if (h == 0) {
            return undefined(state);
        }
        VMTValue value = obtain(state);
        value.nativeHandle = h;
        value.valueType = -1;
        value.subType = 1;
        return value;
    }

    // values alternate key and value: [key0, value0, key1, value1, ...]
    public static VMTValue fromKeyValues(VMState state, Object[] values) {
        if (values == null)
            return undefined(state);
        VMTValue value = obtain(state);

        ObjectPool pool = state.getObjectPool();
        // Integer division drops a trailing unpaired element: 5 entries give 2 pairs, and
        // values[4] is ignored.
        String[] keys = pool.obtainStringArray(values.length / 2);
        long[] lValues = pool.obtainLongArray(values.length / 2);
        for (int i = 0; i < values.length / 2; i++) {
            int idx = i * 2;
            // Even slots must be Strings and odd slots VMTValues, or these casts throw
            // ClassCastException.
            keys[i] = (String) values[idx];
            VMTValue v = (VMTValue) values[idx + 1];
            lValues[i] = v.nativeHandle;
            // As in fromMap, each value's handle is handed to the new object and its wrapper is
            // recycled.
            v.recycle(state);
        }

        value.nativeHandle = nativeCreateFromObjectMap(state.getNativePtr(), keys, lValues);
        value.valueType = -1;
        value.subType = 1;

        pool.recycleStringArray(keys);
        pool.recycleLongArray(lValues);

        return value;
    }

    /**
     * Null becomes undefined. Any other object is wrapped natively and tagged with class id 16,
     * which isJavaObject and getObject rely on.
     */
    public static VMTValue fromJavaObject(VMState state, Object object) {
        if (object == null)
            return undefined(state);
        VMTValue value = obtain(state);
        value.nativeHandle = nativeCreateFromObject(state.getNativePtr(), object);
        value.valueType = -1;
        value.subType = 16;
        return value;
    }

    /**
     * Stores type 5, then reads the class id back from native after creation.
     */
    public static VMTValue fromIntString(VMState state, int clazz, String content) {
        VMTValue value = obtain(state);

        value.nativeHandle = nativeCreateFromIntString(state.getNativePtr(), clazz, content);
        value.valueType = 5;

        value.subType = nativeClassId(value.nativeHandle);

        return value;
    }


    /**
     * Allocates with new rather than from the pool and passes deep through to the native clone;
     * both type codes are copied from this value.
     */
    public VMTValue copy(VMState state, boolean deep) {
        VMTValue value = new VMTValue();
        value.nativeHandle = nativeClone(state.getNativePtr(), this.nativeHandle, deep);
        value.valueType = this.valueType;
        value.subType = this.subType;
        return value;
    }

    /**
     * Reads a string from a raw handle, with no VMTValue wrapper needed.
     */
    public static String readString(long h) {
        return useFastNative ? getStringFastNative(h) : getStringNative(h);
    }


    @Override
    public short getType() {
        return valueType;
    }

    @Override
    public short getSubType() {
        return subType;
    }

    @Override
    public long getHandle() {
        return nativeHandle;
    }

    /**
     * Children go first, then this instance. For a cached map or array, every child handle is
     * collected, each child is recycled, and the handles are released in one native batch call; a
     * cached String, JSFunction or Node is only dropped. This value's own native handle is cleared
     * here but not released; free releases it before calling recycle.
     */
    @Override
    public void recycle(VMState state) {
        if (persistent) {
            return;
        }
        if (cachedObject instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) cachedObject;
            if (!map.isEmpty()) {
                ObjectPool pool = state.getObjectPool();
                long[] handles = pool.obtainLongArray(map.size());
                Iterator<?> iterator = map.values().iterator();
                int i = 0;
                while (iterator.hasNext()) {
                    VMTValue value = (VMTValue) iterator.next();
                    handles[i] = value.nativeHandle;
                    value.recycle(state);
                    i++;
                }
                // Map children use the plain batch release, while array children below use the
                // NoFree variant.
                nativeReleaseBatch(handles, state.getNativePtr());
                pool.recycleLongArray(handles);
            }
        } else if (cachedObject instanceof VMTValue[]) {
            VMTValue[] values = (VMTValue[]) cachedObject;
            if (values.length > 0) {
                ObjectPool pool = state.getObjectPool();
                long[] handles = pool.obtainLongArray(values.length);
                for (int i = 0; i < values.length; i++) {
                    VMTValue value = values[i];
                    handles[i] = value.nativeHandle;
                    value.recycle(state);
                }
                nativeReleaseBatchNoFree(handles, state.getNativePtr());
                pool.recycleLongArray(handles);
            }
        }
        cachedObject = null;

        // A value whose handle is already 0 is not pooled again, so a second recycle call cannot
        // put the same instance into the pool twice.
        if (nativeHandle == 0) {
            return;
        }
        nativeHandle = 0;

        ObjectPool pool = state.getObjectPool();
        pool.recycleValue(this);
    }

    /**
     * Order matters: the native release needs nativeHandle, which recycle zeroes. The 0 check also
     * makes a second free do nothing.
     */
    @Override
    public void free(VMState state) {
        if (this.nativeHandle == 0L) {
            return;
        }
        if (persistent) {
            return;
        }
        nativeRelease(this.nativeHandle, state.getNativePtr());
        recycle(state);
    }

    /**
     * Doubles (type 4) are read as double and cast, which truncates toward zero: 3.9 gives 3 and
     * -3.9 gives -3. Every other type goes through the native long getter.
     */
    @Override
    public long asLong() {
        if (valueType == 4) {
            return (long) nativeGetDouble(nativeHandle);
        }
        return nativeGetLong(nativeHandle);
    }

    /**
     * Same split as asLong. Casting a long to int keeps only the low 32 bits, so 4294967297
     * becomes 1.
     */
    @Override
    public int asInt() {
        if (valueType == 4) {
            return (int) nativeGetDouble(nativeHandle);
        }
        return (int) nativeGetLong(nativeHandle);
    }

    /**
     * True when the native long reading is non-zero, whatever the value type.
     */
    @Override
    public boolean asBoolean() {
        return nativeGetLong(nativeHandle) != 0L;
    }

    /**
     * Integers (type 2) are read as long and widened; every other type uses the native double
     * getter.
     */
    @Override
    public double asDouble() {
        if (valueType == 2) {
            return nativeGetLong(nativeHandle);
        }
        return nativeGetDouble(nativeHandle);
    }

    /**
     * Same split as asDouble, with the double narrowed to float.
     */
    @Override
    public float asFloat() {
        if (valueType == 2) {
            return nativeGetLong(nativeHandle);
        }
        return (float) nativeGetDouble(this.nativeHandle);
    }

    /**
     * The first successful read caches the String, so later calls skip JNI until recycle clears
     * the cache. Non-string types return "" without caching, and a null from native also becomes
     * "".
     */
    public String asString() {
        if (cachedObject instanceof String) {
            return (String) cachedObject;
        }
        if (valueType != -2) {
            return "";
        }
        String s = readString(this.nativeHandle);
        if (s == null) {
            s = "";
        }
        this.cachedObject = s;
        return s;
    }

    /**
     * Nodes (class id 34) are built through getNode. Values that are not Java objects (class id
     * 16) return null. A Java object is fetched from native once and then cached.
     */
    public Object getObject(VMState vmState) {
        if (this.isNode()) {
            return getNode(vmState);
        }
        if (!this.isJavaObject()) {
            return null;
        }
        if (this.cachedObject == null) {
            this.cachedObject = nativeGetObject(this.nativeHandle);
        }

        return this.cachedObject;
    }

    /**
     * If native serialization of the element succeeds, NodeBuilder.build reads the result from the
     * state and the Node is cached. On failure null is returned and nothing is cached, so the next
     * call tries again.
     */
    public Object getNode(VMState vmState) {
        if (cachedObject instanceof Node) {
            return cachedObject;
        }
        if (VMState.serializeCreateElement(this.nativeHandle, vmState.getNativePtr())) {
            cachedObject = NodeBuilder.build(vmState);
            return cachedObject;
        }
        return null;
    }


    @Override
    public Map<String, VMTValue> getMap(VMState state) {
        return getMapWithFlag(state, false);
    }

    /**
     * Only map values (type -1, class id 1) are converted. The native call fills the pool's shared
     * holders, with keys, handles and types at index 0 of each, and returns the count. Each pair
     * then becomes a pooled VMTValue through fromTypeAndHandle.
     */
    public Map<String, VMTValue> getMapWithFlag(VMState state, boolean deep) {
        if (!isMapValue()) {
            return null;
        }

        // Once cached, the map is returned whatever deep flag later calls pass.
        if (cachedObject instanceof Map) {
            return (Map<String, VMTValue>) cachedObject;
        }
        ObjectPool pool = state.getObjectPool();
        String[][] keysHolder = pool.getStringArrayHolder();
        long[][] handlesHolder = pool.getLongArrayHolder();
        short[][] typesHolder = pool.getShortArrayHolder();

        int size = nativeGetJSObject(nativeHandle, state.getNativePtr(), keysHolder, handlesHolder, typesHolder, deep);

        // An empty or failed read returns a new empty map that is not cached, so each such call
        // asks native again.
        if (size <= 0) {
            return new HashMap<>(0);
        }

        // A capacity of twice the size keeps the table under the default 0.75 load factor: 10
        // entries with capacity 20 stay below the resize threshold.
        HashMap<String, VMTValue> map = new HashMap<>(size * 2);
        for (int i = 0; i < size; i++) {
            map.put(keysHolder[0][i], fromTypeAndHandle(state, typesHolder[0][i], handlesHolder[0][i]));
        }
        // Caching makes recycle responsible for releasing these child handles.
        cachedObject = map;
        return map;
    }

    /**
     * Wraps the handle from the native function lookup in a JSFunction bound to this state and
     * caches it for later calls.
     */
    @Override
    public JSFunction getJSFunction(VMState vmState) {
        if (cachedObject instanceof JSFunction) {
            return (JSFunction) cachedObject;
        }
        JSFunction function = new JSFunction(nativeGetJSFunction(nativeHandle, vmState.getNativePtr()), vmState);
        cachedObject = function;
        return function;
    }

    @Override
    public VMTValue[] getArray(VMState state) {
        return getArrayWithFlag(state, false);
    }

    /**
     * Works like getMapWithFlag but by position. Here an empty or failed read returns null rather
     * than an empty array, and nothing is cached.
     */
    public VMTValue[] getArrayWithFlag(VMState state, boolean deep) {
        if (cachedObject instanceof VMTValue[]) {
            return (VMTValue[]) cachedObject;
        }
        ObjectPool pool = state.getObjectPool();
        long[][] handlesHolder = pool.getLongArrayHolder();
        short[][] typesHolder = pool.getShortArrayHolder();

        int size = nativeGetJSArray(nativeHandle, state.getNativePtr(), handlesHolder, typesHolder, deep);

        if (size <= 0) {
            return null;
        }

        VMTValue[] array = new VMTValue[size];
        for (int i = 0; i < size; i++) {
            array[i] = fromTypeAndHandle(state, typesHolder[0][i], handlesHolder[0][i]);
        }
        cachedObject = array;
        return array;
    }

    /**
     * Only arrays (class id 2) and maps (class id 1) have a size. Asking for it builds and caches
     * the children, so recycle later releases them. Everything else, and a null or empty read,
     * gives 0.
     */
    @Override
    public int size(VMState state) {
        if (this.subType == 2) {
            VMTValue[] values = getArray(state);
            if (values != null) {
                return values.length;
            }
        } else if (this.subType == 1) {
            Map<String, VMTValue> map = getMap(state);
            if (map != null) {
                return map.size();
            }
        }
        return 0;
    }

    /**
     * Only integers and doubles count; booleans (type 3) are not numbers here.
     */
    @Override
    public boolean isNumber() {
        return valueType == 2 || valueType == 4;
    }

    @Override
    public boolean isArray() {
        return this.valueType == -1 && this.subType == 2;
    }

    @Override
    public boolean isJavaObject() {
        return valueType == -1 && subType == 16;
    }

    @Override
    public boolean isNode() {
        return valueType == -1 && subType == 34;
    }

    @Override
    public boolean isMapValue() {
        return valueType == -1 && subType == 1;
    }

    /**
     * True only for the object kind with one of the listed class ids.
     */
    @Override
    public boolean isTypedArray() {
        if (valueType == -1) {
            switch (subType) {
                case 9:
                case 10:
                case 11:
                case 13:
                case 29:
                case 30:
                case 31:
                    return true;
            }
        }
        return false;
    }

    /**
     * The createFastNative and createNative overloads take the VM pointer and return the handle
     * that the factories store in nativeHandle; the plain versions below mirror these.
     */
    @FastNative
    private static native long createFastNative(long ptr, boolean v);

    @FastNative
    private static native long createFastNative(long ptr, long v);

    @FastNative
    private static native long createFastNative(long ptr, double v);

    @FastNative
    private static native long createFastNative(long ptr, String v);

    @FastNative
    private static native long createFastNative(long ptr, String[] keys, long[] values);

    @FastNative
    private static native long createFastNative(long ptr, long[] values);

    @FastNative
    private static native long createFastNative(long ptr, int clazz, String content);

    @FastNative
    private static native long createFastNative(long ptr, Object obj);

    @FastNative
    private static native long cloneFastNative(long ptr, long h, boolean deep);

    private static native long createNative(long ptr, boolean v);

    private static native long createNative(long ptr, long v);

    private static native long createNative(long ptr, double v);

    private static native long createNative(long ptr, String v);

    private static native long createNative(long ptr, String[] keys, long[] values);

    private static native long createNative(long ptr, long[] values);

    private static native long createNative(long ptr, int clazz, String content);

    private static native long createNative(long ptr, Object obj);

    private static native long cloneNative(long ptr, long h, boolean deep);

    @FastNative
    private static native long createUndefinedFastNative(long ptr);

    @FastNative
    private static native long createNullFastNative(long ptr);

    private static native long createUndefinedNative(long ptr);

    private static native long createNullNative(long ptr);

    /**
     * Release entry points take the handle or handles first and the VM pointer second, the reverse
     * of the create calls.
     */
    @FastNative
    private static native void releaseFastNative(long h, long ptr);

    @FastNative
    private static native void releaseBatchFastNative(long[] values, long ptr);

    @FastNative
    private static native void releaseBatchNoFreeFastNative(long[] values, long ptr);

    private static native void releaseBatchNoFreeNative(long[] values, long ptr);

    private static native void releaseNative(long h, long ptr);

    private static native void releaseBatchNative(long[] values, long ptr);

    @FastNative
    private static native short getJSClassIdFastNative(long h);

    private static native short getJSClassIdNative(long h);

    @FastNative
    private static native long getLongFastNative(long h);

    private static native long getLongNative(long h);

    @FastNative
    private static native double getDoubleFastNative(long h);

    private static native double getDoubleNative(long h);

    @FastNative
    private static native Object getObjectFastNative(long h);

    private static native Object getObjectNative(long h);

    private static native String getStringNative(long h);

    @FastNative
    private static native String getStringFastNative(long h);

    // (h, ptr, keys, values, type, deep)
    @FastNative
    private static native int getJSObjectFastNative(long h, long ptr, String[][] keys, long[][] values, short[][] types, boolean deep);

    // (h, ptr, keys, values, type, deep)
    private static native int getJSObjectNative(long h, long ptr, String[][] keys, long[][] values, short[][] types, boolean deep);

    /**
     * Fills holder[0] with each element's handle and type and returns the element count, which
     * getArrayWithFlag reads.
     */
    @FastNative
    private static native int getJSArrayFastNative(long h, long ptr, long[][] values, short[][] types, boolean deep);

    private static native int getJSArrayNative(long h, long ptr, long[][] values, short[][] types, boolean deep);

    @FastNative
    private static native long getJSFunctionFastNative(long h, long ptr);

    private static native long getJSFunctionNative(long h, long ptr);

    /**
     * Parses JSON inside the VM; fromJsonStr treats a 0 result as failure.
     */
    private static native long fromJsonStrNative(long ptr, String jsonStr);

    /**
     * Returns nothing, so its output goes into the passed array.
     */
    public static native void getStringArray(long h, long ptr, String[] str);

    public static native String getJSONString(long h, long ptr);

    public static native void registerJniInterface();

    public static native float[] getFloatArray(long h, long ptr);
}
