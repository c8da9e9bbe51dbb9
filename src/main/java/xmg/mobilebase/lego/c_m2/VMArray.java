/*
 * Reads the elements of a VM array through static native accessors, each passed the pair
 * (nativeHandle, arrayPtr) as its first two arguments. The typed getters return raw values, and
 * getStringAt turns a null string into "". getArrayAt and getValueAt wrap a nonzero element
 * pointer in a new VMArray or VMTValue, and return null for a zero pointer. release frees the
 * array natively but leaves both fields as they are.
 */
package xmg.mobilebase.lego.c_m2;

public class VMArray extends VMTValue {
    long arrayPtr;

    /**
     * The first argument is stored in the field arrayPtr and the second in nativeHandle, so
     * callers must pass them in that order. The type tags set below are the same for every
     * instance.
     */
    public VMArray(long ptr, long arrayPtr) {
        this.arrayPtr = ptr;
        this.nativeHandle = arrayPtr;

        this.valueType = -1;
        this.subType = 2;
    }

    public int getLength() {
        return getLengthNative(nativeHandle, arrayPtr);
    }

    public long getLongAt(int index) {
        return getLongAtNative(nativeHandle, arrayPtr, index);
    }

    public int getIntAt(int index) {
        return getIntAtNative(nativeHandle, arrayPtr, index);
    }

    public boolean getBooleanAt(int index) {
        return getBooleanAtNative(nativeHandle, arrayPtr, index);
    }

    public double getDoubleAt(int index) {
        return getDoubleAtNative(nativeHandle, arrayPtr, index);
    }

    public String getStringAt(int index) {
        String s = getStringAtNative(nativeHandle, arrayPtr, index);
        return s == null ? "" : s;
    }

    public VMArray getArrayAt(int index) {
        // The child keeps this array's arrayPtr and takes the returned element pointer as its
        // nativeHandle.
        long arrayPtr = getJSArrayAtNative(nativeHandle, this.arrayPtr, index);
        return arrayPtr != 0L ? new VMArray(this.arrayPtr, arrayPtr) : null;
    }

    public VMTValue getValueAt(VMState state, int index) {
        long ptr = getValueAtNative(nativeHandle, arrayPtr, index);
        return ptr != 0L ? VMTValue.fromTypeAndHandle(state, getTypeAtNative(nativeHandle, arrayPtr, index), ptr) : null;
    }

    public void release(VMState state) {
        releaseSelfNative(nativeHandle, arrayPtr);
    }

    private static native short getTypeAtNative(long statePtr, long vm, int index);
    private static native int getLengthNative(long statePtr, long vm);
    private static native long getJSArrayAtNative(long statePtr, long vm, int index);
    private static native long getValueAtNative(long statePtr, long vm, int index);
    private static native long getLongAtNative(long statePtr, long vm, int index);
    private static native boolean getBooleanAtNative(long statePtr, long vm, int index);
    private static native int getIntAtNative(long statePtr, long vm, int index);
    private static native double getDoubleAtNative(long statePtr, long vm, int index);
    private static native String getStringAtNative(long statePtr, long vm, int index);

    private static native void releaseSelfNative(long statePtr, long vm);

    public static native void registerJniInterface();
}
