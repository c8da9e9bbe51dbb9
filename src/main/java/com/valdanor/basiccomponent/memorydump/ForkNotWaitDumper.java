/*
 * Dumps the heap from a forked copy of the process: suspendAndFork returns 0 in the child, which
 * writes the hprof and exits, and a positive pid in the parent, which calls resume and returns its
 * result without passing the pid. A negative pid or an IOException gives false.
 */
package com.valdanor.basiccomponent.memorydump;

import android.os.Build;
import android.os.Debug;

import com.valdanor.core.log.Logger;

import java.io.IOException;

/**
 * 利用 fork 的方式，加上 Java/C 通信。能够一定程度上确保 dump 的过程，不影响 app 主进程运行
 */
class ForkNotWaitDumper implements HprofDumper {
    @Override
    public boolean dump(String filePath) {
        // Below Lollipop, or above MemoryDumper's ceiling (33 by default), this returns false
        // before any native call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
                Build.VERSION.SDK_INT > MemoryDumper.getMaxOsVersion()) {
            Logger.i("MD.ForkAndNotWait", "dump failed caused by version not supported!");
            return false;
        }

        try {
            Logger.i("MD.ForkAndNotWait", "before suspend and fork.");
            Java2C.init();
            int pid = Java2C.suspendAndFork();

            if (pid == 0) { /* 子进程 */
                try {
                    Debug.dumpHprofData(filePath);
                } finally {
                    Java2C.exitProcess();
                }
                return false;   /* 伪代码，实际不会走到 */
            } else if (pid > 0) { /* 父进程 */
                boolean result = Java2C.resume();
                Logger.i("MD.ForkAndNotWait", "notify from pid " + pid);
                return result;
            }
        } catch (IOException e) {
            Logger.e("MD.ForkAndNotWait", "dump failed caused by " + e.toString());
        }
        return false;
    }
}
