/*
 * Same forked hprof dump as the not-wait variant, except the parent hands the child pid to
 * resumeAndWait and returns that call's result. The child runs exitProcess in finally, so it ends
 * even if writing the file throws.
 */
package com.valdanor.basiccomponent.memorydump;

import android.os.Build;
import android.os.Debug;

import com.valdanor.core.log.Logger;

import java.io.IOException;

public class ForkWaitDumper implements HprofDumper {
    @Override
    public boolean dump(String filePath) {
        // With the default ceiling of 33, SDK 21 through 33 pass; anything else returns false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
                Build.VERSION.SDK_INT > MemoryDumper.getMaxOsVersion()) {
            Logger.i("MD.ForkAndWait", "dump failed caused by version not supported!");
            return false;
        }

        try {
            Logger.i("MD.ForkAndWait", "before suspend and fork.");
            Java2C.init();
            // A negative return falls through to the final false.
            int pid = Java2C.suspendAndFork();

            if (pid == 0) { /* 子进程 */
                try {
                    Debug.dumpHprofData(filePath);
                } finally {
                    Java2C.exitProcess();
                }
                return false;   /* 伪代码，实际不会走到 */
            } else if (pid > 0) { /* 父进程 */
                boolean result = Java2C.resumeAndWait(pid);
                Logger.i("MD.ForkAndWait", "notify from pid " + pid);
                return result;
            }
        } catch (IOException e) {
            Logger.e("MD.ForkAndWait", "dump failed caused by " + e.toString());
        }
        return false;
    }
}
