/*
 * Hands out one ComponentPatcher per component id and creates the shared patch work directory that
 * every patcher writes into. Patchers are built lazily on first request and kept in a concurrent
 * map for the life of the manager, so later requests for the same id return the same instance.
 */
package com.valdanor.pinduoduo.arch.vita.patch;

import android.app.PddActivityThread;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.storage.Storage;
import com.valdanor.pinduoduo.storage.StorageScope;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ComponentPatchManager {

    /**
     * Resolved once when the class loads; each patcher uses a subdirectory named after its
     * component id as its work area.
     */
    private static final File patchDir = new File(Storage.getFilesDir(PddActivityThread.getApplication(), StorageScope.VITA), "patch");

    private final Map<String, ComponentPatcher> componentPatchers;


    public ComponentPatchManager() {
        componentPatchers = new ConcurrentHashMap<>();

        // The mkdirs result is only logged, so construction goes ahead even if the directory could
        // not be created.
        if (!NullSafeOps.safeFileExists(patchDir)) {
            Logger.i("Vita.ComponentPatchManager", "make patch dir result: %b", patchDir.mkdirs());
        }
    }

    public ComponentPatcher getComponentPatcher(String compId) {
        // The unlocked first read is safe alongside writes made under other compId locks, since
        // the map is concurrent.
        ComponentPatcher patcher = NullSafeOps.safeMapGet(componentPatchers, compId);
        if (patcher != null) {
            return patcher;
        }

        // Interning makes equal id strings share one monitor, so two threads asking for the same
        // new id serialize here. The second map read stops the later thread from building a second
        // patcher. Keeping one instance per id matters because ComponentPatcher synchronizes its
        // patch methods on the instance.
        synchronized (compId.intern()) {
            patcher = NullSafeOps.safeMapGet(componentPatchers, compId);
            if (patcher == null) {
                patcher = new ComponentPatcher(compId, patchDir);
                NullSafeOps.safeMapPut(componentPatchers, compId, patcher);
            }
            return patcher;
        }
    }
}
