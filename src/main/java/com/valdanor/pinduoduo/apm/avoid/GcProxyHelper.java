/*
 * Declares private native entry points for garbage collection and heap trimming: nProxy methods
 * that report a boolean, pause and drop methods that take a delay and a limit, and two logging
 * switches. The class has no static initializer. Its natives therefore resolve only if a library
 * that defines them has already been loaded through this class loader; otherwise a call throws
 * UnsatisfiedLinkError.
 */
package com.valdanor.pinduoduo.apm.avoid;

public class GcProxyHelper {

    private static boolean loaded;

    private static native boolean nProxyRequestConcurrentGC();

    private static native boolean nProxyConcurrentGCTaskRun();

    private static native boolean nProxyRequestTrim();

    private static native boolean nProxyHeapTrimTaskRun();

    private static native boolean nProxyCollectorTransitionTaskRun();

    private static native boolean nProxyRequestCollectorTransition();

    private static native boolean nProxyWaitForGcToCompleteLocked();

    private static native boolean nProxyRequestConcurrentGCAndSaveObject();

    private static native boolean nProxyCollectGarbageInternal();

    private static native void nPauseConcurrentGCTaskRun(int delay, int limits);

    private static native void nDropRequestConcurrentGC(int delay, int limits);

    private static native void nDropRequestTrim(int delay, int limits);

    private static native void nDropRequestCollectorTransition(int delay, int limits);

    private static native void nDropRequestConcurrentGCAndSaveObject(int delay, int limits);

    private static native void nEnableXLogProxyLog(boolean enable);

    private static native void nEnableLogcatProxyLog(boolean enable);
}
