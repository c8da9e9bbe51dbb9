/*
 * Resolves the leak and leak_600 directory paths under the Papm directory once, when the class
 * loads. The leak_600 directory is created on demand, and the leak directory can be deleted with
 * everything inside it.
 */
package com.valdanor.pinduoduo.apm.leak;

import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.io.File;

public class LeakFileDirs {
    private static String leakDirPath;
    private static String leak600DirPath;

    static {
        // Any failure here is swallowed, which leaves both paths null.
        try {
            leakDirPath = PapmContext.getInstance().getPapmDir() + File.separator + "leak" + File.separator;
            leak600DirPath = PapmContext.getInstance().getPapmDir() + File.separator + "leak_600" + File.separator;
        } catch (Throwable ignored) {
        }
    }

    public static File getLeak600Dir() {
        File d = new File(leak600DirPath);
        if (!NullSafeOps.safeFileExists(d)) {
            d.mkdirs();
        }

        return d;
    }

    /**
     * Removes the whole leak directory tree, not just its files.
     */
    public static void deleteLeakDir() {
        File d = new File(leakDirPath);
        if (NullSafeOps.safeFileExists(d)) {
            FileUtils.deleteRecursively(d);
        }
    }
}
