/*
 * Loads the "legonative" library once, then runs its one-time initialization, which returns four
 * native handles that are stored on the shared ValueConstants objects. loadNativeLibrary has to
 * run before initialize, because initialize calls a native method from that library. Both steps
 * keep process-wide state in volatile static flags, so each returns early once it has succeeded.
 */
package xmg.mobilebase.lego.c_m2.bridge;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.lego.v8.context.LegoCrashReporter;
import com.valdanor.pinduoduo.lego.v8.utils.LegoUtils;
import com.valdanor.pinduoduo.m2.value.LegoAbFlags;
import xmg.mobilebase.lego.c_m2.ValueConstants;

/**
 * Manages native library loading and initialization.
 */
public class VmBinder {

    /**
     * Set only after System.loadLibrary returns without throwing; a failed load leaves it false,
     * so the next call tries again.
     */
    private static volatile boolean loaded;
    /**
     * Only the first load failure goes to the error and crash reporters; later failures are only
     * logged.
     */
    private static volatile boolean reportLoadError = true;
    private static volatile boolean nativeInited;

    /**
     * Loads the native library
     * @return true if library is loaded
     */
    public static boolean loadNativeLibrary() {
        if (loaded) return true;
        try {
            System.loadLibrary("legonative");
            loaded = true;
        } catch (Throwable e) {
            PLog.e("VmBinder", "lego so load error", e);
            if (reportLoadError) {
                reportLoadError = false;
                LegoUtils.reportError(131001, "cm2 so load error: " + e.getMessage());
                LegoCrashReporter.reportError(e);
            }
        }

        return loaded;
    }

    /**
     * Checks if the native library is loaded
     * @return true if loaded
     */
    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Initializes the VM native component
     */
    public static void initialize() {
        // nativeInited becomes true only when initNative returns true, so after a failure each
        // call runs initNative again.
        if (nativeInited) return;
        // The native side fills four handles, copied in order to ValueConstants' zeroValue, oneValue,
        // threeValueA and threeValueB.
        long[] cs = new long[4];
        // With this flag on, the native call and the four handle writes run under the class lock,
        // so two threads that both pass the early check run them one after the other instead of
        // interleaved.
        if (LegoAbFlags.hasPreStaticObjInit()) {
            synchronized (VmBinder.class) {
                // The array starts zeroed, so any handle the native side does not fill is stored
                // as 0; the handles are copied even when initNative returns false.
                nativeInited = initNative(LegoAbFlags.isUseConstantVariable(), cs);
                ValueConstants.zeroValue.nativeHandle = cs[0];
                ValueConstants.oneValue.nativeHandle = cs[1];
                ValueConstants.threeValueA.nativeHandle = cs[2];
                ValueConstants.threeValueB.nativeHandle = cs[3];
                checkInitResult();
            }

        } else {
            nativeInited = initNative(LegoAbFlags.isUseConstantVariable(), cs);
            ValueConstants.zeroValue.nativeHandle = cs[0];
            ValueConstants.oneValue.nativeHandle = cs[1];
            ValueConstants.threeValueA.nativeHandle = cs[2];
            ValueConstants.threeValueB.nativeHandle = cs[3];
            checkInitResult();
        }
    }

    private static void checkInitResult() {
        // A failed init throws only when the check flag is on; otherwise the caller continues with
        // nativeInited still false.
        if (!nativeInited && LegoAbFlags.isCheckInitNative()) {
            throw new RuntimeException("initNative failed, please check");
        }
    }

    private static native boolean initNative(boolean b, long[] cs);
    private static native void destroyNative();
}
