/*
 * Loads the crashAvoid native library when the class is initialized and wraps one of its native
 * fixes, for thread exit, in a guarded public call; the other natives are package-private. The
 * public method checks the loaded flag first, so after a failed load the call becomes a logged
 * no-op that returns false instead of a native call.
 */
package com.valdanor.pinduoduo.apm.avoid;

import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.station.util.SoLoaderUtil;

public class MiscInlineFix {
    private static boolean loaded;

    static {
        try {
            SoLoaderUtil.loadSo("crashAvoid");
            loaded = true;

        } catch (Throwable e) {
            Log2.warnWithCause("Papm.MiscInlineFix", "crashAvoid load failed", e);
        }
    }

    static native void nFixAddLiveBytesAndScanRefCrash();

    static native void nFixThreadExitCallbackCrash();

    static native void nCheckGcForNative(int tracePointer, int length, int offset);

    static native void nDisableJitCompileTask();

    static native boolean nSetIdealFootprintInit();

    static native void nSetIdealFootprint(long footprint);

    static native String nDumpThreadState(long tid);

    static native void nSetNativeThreadSuspendTimeoutLogLevel();

    static native void nFixArtThreadDumpCrash();

    static native void nSetJVMTIAllowed(boolean allowed);

    static native void nEnableJVMTI();

    static native void nFixApplyProxy();

    static native void nFixDecStrongCrash();

    static native void nLogSwapBuffer();

    /**
     * Returns true only when the library loaded and the native fix was invoked.
     */
    public static boolean fixThreadExitCrash() {
        if (!isLoaded()) {
            return false;
        }
        MiscInlineFix.nFixThreadExitCallbackCrash();
        return true;
    }

    private static boolean isLoaded() {
        if (!loaded) {
            Log2.info("Papm.MiscInlineFix", "MiscInlineFix not init, return!");
            return false;
        }
        return true;
    }


}
