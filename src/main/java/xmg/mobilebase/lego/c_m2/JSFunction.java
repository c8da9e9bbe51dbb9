package xmg.mobilebase.lego.c_m2;

import java.lang.ref.WeakReference;

public class JSFunction extends RefCountedCallback {
    private long nativePtr;
    private final WeakReference<VMState> stateRef;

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
