package xmg.mobilebase.lego.c_m2;

import java.lang.ref.WeakReference;

public class JSFunction extends RefCountedCallback {
    private long nativePtr;
    private final WeakReference<VMState> stateRef;
    /**
     * Set for functions that outlive a single call (the page's entry functions, timer callbacks):
     * native code then keeps the function after a call instead of deleting it.
     */
    public boolean keepAlive;

    public JSFunction(long ptr, VMState state) {
        this.nativePtr = ptr;
        this.stateRef = new WeakReference<>(state);
    }

    public long getNativePtr() {
        return nativePtr;
    }

    public VMState getState() {
        return stateRef.get();
    }

    public long getFunctionId() {
        return nativePtr;
    }

    public VMState getVmState() {
        return getState();
    }

    public void setPersistent(boolean persistent) {
        keepAlive = persistent;
    }

    public void setRetained(boolean retained) {
        keepAlive = retained;
    }

    /**
     * Drops this holder's reference; the native function is released once no reference is left.
     */
    public void release(VMState state) {
        finishSuccess(state);
    }

    /**
     * After a call made through the wrapper path, a function that is not kept alive is released.
     */
    public void releaseIfTemporary(VMState state) {
        if (!keepAlive) {
            release(state);
        }
    }

    /**
     * On the no-FFI path native code has already deleted a function that is not kept alive, so
     * only the pointer is cleared here.
     */
    public void releaseAfterCall(VMState state) {
        if (!keepAlive) {
            nativePtr = 0L;
        }
    }

    /**
     * Native release needs a live state; if the state is already collected, the pointer is only
     * cleared. Clearing nativePtr keeps a second call from releasing twice.
     */
    @Override
    public void onSuccess(VMState state) {
        VMState myState = getState();
        if (myState == null) {
            nativePtr = 0L;
            return;
        }
        if (nativePtr != 0L) {
            releaseNative(myState.getNativePtr(), nativePtr);
            nativePtr = 0L;
            stateRef.clear();
        }
    }

    /**
     * The pointer is dropped without releasing the native reference.
     */
    @Override
    public void onFailure(VMState state) {
        VMState myState = getState();
        nativePtr = 0L;
        if (myState != null) {
            stateRef.clear();
        }
    }

    private static native void releaseNative(long statePtr, long fcPtr);
}
