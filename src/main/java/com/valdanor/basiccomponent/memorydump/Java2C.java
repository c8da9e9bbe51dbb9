/*
 * Static native calls used by the fork dumpers and cropHprof; MemoryDumper loads native libraries
 * before it calls into them.
 */
package com.valdanor.basiccomponent.memorydump;

public class Java2C {
    static native void init();

    static native int suspendAndFork();

    static native boolean resumeAndWait(int pid);

    static native void nCropHprof(String filePathIn, String filePathOut, boolean delete);

    static native void exitProcess();

    static native boolean resume();

    static native boolean isARM64();
}
