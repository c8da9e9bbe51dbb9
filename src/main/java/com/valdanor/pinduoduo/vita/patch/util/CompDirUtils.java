package com.valdanor.pinduoduo.vita.patch.util;

/**
 * Where a component is stored: in a folder of its own named by its component id (an independent
 * store), or in a versioned folder.
 */
public class CompDirUtils {

    public static boolean isIndependentStore(String dirName, String compId) {
        return dirName != null && dirName.equals(compId);
    }
}
