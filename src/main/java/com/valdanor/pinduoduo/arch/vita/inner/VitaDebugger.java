/*
 * Redirects component lookups to local debug copies in vita_debugger_folder under the
 * application's files directory. When enabled, each intercept method looks up a ScanCompInfo in
 * debugComponents by componentId. It then answers from that entry: a file path inside its
 * directory, the directory itself, its install time or its version. When disabled or unmatched,
 * the methods return null, 0 or 0.0.0.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.app.PddActivityThread;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.InterceptManager;
import com.valdanor.pinduoduo.arch.vita.model.ScanCompInfo;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VitaDebugger implements InterceptManager {

    /**
     * Resolved when the instance is built, so the current application must already exist by then.
     */
    private final File debugFolder = new File(PddActivityThread.currentApplication().getFilesDir(), "vita_debugger_folder");

    /**
     * Copy-on-write lists let lookups iterate without locking while entries change.
     */
    private final List<ScanCompInfo> debugComponents = new CopyOnWriteArrayList<>();

    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    /**
     * Volatile so that a change made on another thread is seen by the next lookup.
     */
    private volatile boolean enabled;

    /**
     * Linear scan returning the first entry whose componentId equals the argument; entries with a
     * null id are skipped.
     */
    private ScanCompInfo findDebugComponent(String componentId) {
        Iterator<ScanCompInfo> iterator = NullSafeOps.safeListIterator(debugComponents);
        while (iterator.hasNext()) {
            ScanCompInfo componentInfo = iterator.next();
            if (componentInfo != null && componentInfo.componentId != null
                    && NullSafeOps.safeStringEquals(componentInfo.componentId, componentId)) {
                return componentInfo;
            }
        }
        return null;
    }

    /**
     * dirName is resolved relative to debugFolder.
     */
    private File getComponentDir(ScanCompInfo componentInfo) {
        return new File(debugFolder, componentInfo.dirName);
    }

    /**
     * Returns a path only for an existing regular file. A missing file, or a directory at
     * relativePath, yields null.
     */
    @Override
    public String buildInterceptPath(String componentId, String relativePath) {
        if (!enabled) {
            return null;
        }
        ScanCompInfo componentInfo = findDebugComponent(componentId);
        if (componentInfo == null) {
            return null;
        }

        File targetFile = new File(getComponentDir(componentInfo), relativePath);
        boolean isFile = targetFile.isFile();
        if (!isFile) {
            return null;
        }

        Logger.i("Vita.VitaDebugger", "intercept file: %s", NullSafeOps.safeGetFilePath(targetFile));
        return targetFile.getAbsolutePath();
    }

    @Override
    public String getInterceptPath(String componentId) {
        if (!enabled) {
            return null;
        }
        ScanCompInfo componentInfo = findDebugComponent(componentId);
        if (componentInfo != null) {
            Logger.i("Vita.VitaDebugger", "intercept getComponentDir %s", componentId);
            return getComponentDir(componentInfo).getAbsolutePath();
        }
        return null;
    }

    @Override
    public long getInterceptTime(String componentId) {
        // Zero covers both the disabled and the unmatched case.
        if (!enabled) return 0L;
        ScanCompInfo componentInfo = findDebugComponent(componentId);
        return componentInfo != null ? componentInfo.getCompInstallTime() : 0L;
    }

    @Override
    public String getInterceptVersion(String componentId) {
        // Disabled or unmatched components report 0.0.0 rather than null.
        if (!enabled) return "0.0.0";
        ScanCompInfo componentInfo = findDebugComponent(componentId);
        return componentInfo != null ? componentInfo.getVersion() : "0.0.0";
    }

}
