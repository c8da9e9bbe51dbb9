/*
 * Loads the crashAvoid native library once, when the class is initialized, and exposes its
 * package-private native entry points, which enable hooks or return a symbol array. Catching
 * Throwable keeps a load failure from breaking class initialization; the failure is logged and
 * loaded stays false.
 */
package com.valdanor.pinduoduo.apm.avoid;

import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.station.util.SoLoaderUtil;

public class AvoidHelper {
    private static boolean loaded;

    static {
        try {
            SoLoaderUtil.loadSo("crashAvoid");
            loaded = true;
        } catch (Throwable e) {
            Log2.warnWithCause("Papm.Aovid", "load crashAvoid fail.", e);
        }
    }

    static native void checkHook();

    static native void enableHookCompileMethod();

    static native void enableHookJitCompileMethod_();

    static native void enableHookUnsafeLogFatalForThreadSuspendAllTimeout(long[] syms);

    static native void enableHookEglSetDamageRegionKHR();

    static native void enableHookAssertNoErrors();

    static native void enableHookPthreadExit();

    static native void enableHookLogHeapCorruption();

    static native void enableHookeEglCreateWindowSurface();

    static native long[] obtainSymbols();
}
