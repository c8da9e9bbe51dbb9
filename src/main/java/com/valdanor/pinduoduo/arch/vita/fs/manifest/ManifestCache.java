/*
 * Resolves a component id to its parsed manifest and memoizes each result in a map. The key is
 * built from the installed component's unique name, version and flatSo flag, so a new installed
 * version gets a new entry instead of reusing the old one.
 */
package com.valdanor.pinduoduo.arch.vita.fs.manifest;

import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.key.ComponentKey;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ManifestCache {
    private final Map<ComponentKey, ComponentManifest> cache = new HashMap();
    // When set, the manifest is re-read on every call; the cached entry is only returned if reading fails.
    private final boolean cacheClosed = AbTest.isTrue("vita_close_use_cache_manifest_7160", false);

    /**
     * Returns null when the component is not installed locally. When reading throws, it returns
     * whatever was already cached for the key, which may itself be null.
     */
    public ComponentManifest loadManifest(String componentId) {
        LocalComponentInfo info = VitaContext.getFileManager().getLocalComponent(componentId);
        if (info == null) {
            return null;
        }
        ComponentKey componentKey = new ComponentKey(info.uniqueName, info.version, info.flatSo);
        ComponentManifest componentManifest = (ComponentManifest) NullSafeOps.safeMapGet(this.cache, componentKey);
        if (!this.cacheClosed && componentManifest != null) {
            return componentManifest;
        }
        try {
            // The manifest path is the component directory, then dirName, then uniqueName plus
            // ".manifest"; for example, uniqueName "a.b" is read from a.b.manifest inside that
            // subdirectory.
            Set<String> keepSet = ManifestReader.readKeepSet(new File(new File(VitaContext.getComponentDirectory(componentId), info.dirName), info.uniqueName + ".manifest"), info.uniqueName, info.version);
            componentManifest = new ComponentManifest(info.uniqueName, info.version, keepSet);
            // A successful read replaces any earlier entry for the same key, including when the
            // cache is being bypassed.
            this.cache.put(componentKey, componentManifest);
        } catch (Exception e) {
            VitaContext.getErrorReporter().onCaughtThrowable("readManifest", componentId, e);
        }
        return componentManifest;
    }
}
