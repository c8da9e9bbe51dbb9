/*
 * Holds the built-in components that apply to the current process and answers lookups, version
 * checks and decompression requests against them. The constructor builds both maps once. A titan
 * process keeps only the two components listed in TITAN_PRESET_COMPS, and any other process keeps
 * everything except those two. Unknown components report the version 0.0.0, which
 * isPresetNewerThanLocal treats as "not a preset". Decompression is delegated to the component
 * patch from the load tracker.
 */
package com.valdanor.pinduoduo.arch.vita.preset;

import com.valdanor.core.c.b_2;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.model.IVitaComponent;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.utils.ProcessUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VitaPresetImpl implements VitaPreset {

    /**
     * Sentinel version for a component that is not a preset.
     */
    private static final String EMPTY_VERSION = "0.0.0";
    private static final String TAG = "Vita.VitaPreset";

    /**
     * Both maps are assigned once in the constructor; the getters fall back to a new empty map and
     * report an error if either is still null.
     */
    private Map<String, IVitaComponent> mPresetCompMap = null;
    private Map<String, List<String>> mPresetCompResourcesMap = null;

    /**
     * Component keys that only the titan process keeps; every other process excludes them.
     */
    private static final List<String> TITAN_PRESET_COMPS = Arrays.asList("com.valdanor.pinduoduo.eventInfo", "com.valdanor.pinduoduo.secdtbase");

    public static final String TYPE_AUTO = "auto";

    public static final String TYPE_MANUAL_SYNC = "manual_sync";

    public static final String TYPE_MANUAL_ASYNC = "manual_async";

    public VitaPresetImpl() {
        setPresetCompForCurrentProc();
    }

    @Override
    public IVitaComponent getPresetComp(String compId) {
        return (IVitaComponent) SafeCalls.get(getPresetCompMap(), compId);
    }

    /**
     * False for non-presets, true when there is no local record, and otherwise the result of
     * comparing the preset version with the local version. A preset whose version string is
     * exactly 0.0.0 also yields false.
     */
    @Override
    public boolean isPresetNewerThanLocal(String compId) {
        String presetCompVersion = getPresetCompVersion(compId);
        // 非内置包直接返回 false 表示不需要 apply asset
        if (EMPTY_VERSION.equals(presetCompVersion)) {
            return false;
        }

        LocalComponentInfo localComp = VitaContext.getModuleProvider().getFileStore().getComponent(compId);
        if (localComp == null) {
            // 本地无数据，可以直接 apply asset
            return true;
        }
        //内置包 version 与本地 version 比较
        return VersionUtils.leftLargerRightVersion(presetCompVersion, localComp.version);
    }

    @Override
    public boolean isPresetComp(String compId) {
        IVitaComponent vitaComponent = getPresetComp(compId);
        return vitaComponent != null;
    }

    /**
     * Returns EMPTY_VERSION when the key is absent from the preset map.
     */
    @Override
    public String getPresetCompVersion(String compId) {
        IVitaComponent presetComp = (IVitaComponent) SafeCalls.get(getPresetCompMap(), compId);
        if (presetComp == null) {
            return EMPTY_VERSION;
        }
        return presetComp.version();
    }

    /**
     * For example, with components A and com.valdanor.pinduoduo.eventInfo, a titan process keeps
     * only eventInfo and any other process keeps only A. The resource map is filtered the same
     * way.
     */
    private void setPresetCompForCurrentProc() {
        List<IVitaComponent> vitaComponents = BuiltInInfo.createVitaComponents();

        Map<String, IVitaComponent> compsNew = new ConcurrentHashMap<>();

        boolean isTitanProcess = ProcessUtils.isTitanProcess();
        //筛选包内依赖
        Iterator<IVitaComponent> componentIterator = SafeCalls.iterator(vitaComponents);
        while (componentIterator.hasNext()) {
            IVitaComponent vitaComponent = componentIterator.next();
            // ConcurrentHashMap rejects null keys, so entries with no name are skipped before
            // insertion.
            if (vitaComponent == null || vitaComponent.uniqueName() == null) {
                continue;
            }
            // 目前 titan 依赖的 comp
            if (isTitanProcess) {
                if (TITAN_PRESET_COMPS.contains(vitaComponent.uniqueName())) {
                    SafeCalls.put(compsNew, vitaComponent.uniqueName(), vitaComponent);
                }
            } else {
                if (!TITAN_PRESET_COMPS.contains(vitaComponent.uniqueName())) {
                    SafeCalls.put(compsNew, vitaComponent.uniqueName(), vitaComponent);
                }
            }

            // Every non-null entry is logged, including those filtered out for this process.
            b_2.c(TAG, "compId: %s version: %s dir: %s", vitaComponent.uniqueName(), vitaComponent.version(), vitaComponent.dirName());
        }

        // 包内资源路径
        Map<String, List<String>> compResourcesMap = BuiltInInfo.createVitaPresetFileMap();
        Map<String, List<String>> compSourcesMapNew = new HashMap<>();
        if (compResourcesMap != null && !compResourcesMap.isEmpty()) {
            // titan 依赖的 comp 特殊处理
            if (isTitanProcess) {
                // Copies only the titan keys that are present in the source map.
                Iterator<String> TITAN_COMPS_ITERATOR = SafeCalls.iterator(TITAN_PRESET_COMPS);
                while (TITAN_COMPS_ITERATOR.hasNext()) {
                    String titanComp = TITAN_COMPS_ITERATOR.next();
                    if (compResourcesMap.containsKey(titanComp)) {
                        SafeCalls.put(compSourcesMapNew, titanComp, (List<String>) SafeCalls.get(compResourcesMap, titanComp));
                    }
                }
            } else {
                // Copies everything, then removes the titan keys.
                compSourcesMapNew.putAll(compResourcesMap);

                Iterator<String> TITAN_COMPS_ITERATOR = SafeCalls.iterator(TITAN_PRESET_COMPS);
                while (TITAN_COMPS_ITERATOR.hasNext()) {
                    String titanComp = TITAN_COMPS_ITERATOR.next();
                    if (compResourcesMap.containsKey(titanComp)) {
                        compSourcesMapNew.remove(titanComp);
                    }
                }
            }
        }
        mPresetCompMap = compsNew;
        mPresetCompResourcesMap = compSourcesMapNew;

        b_2.c(TAG, "setPresetCompResourcesMap, compsNew: %s, compSourcesMapNew: %s", compsNew, compSourcesMapNew);
    }

    @Override
    public Map<String, IVitaComponent> getPresetCompMap() {
        if (mPresetCompMap != null) {
            return mPresetCompMap;
        } else {
            VitaContext.getErrorReporter().onUnexpected("getNullPresetCompMap");
            return new HashMap<>();
        }
    }

    @Override
    public Map<String, List<String>> getPresetCompResourcesMap() {
        if (mPresetCompResourcesMap != null) {
            return mPresetCompResourcesMap;
        } else {
            VitaContext.getErrorReporter().onUnexpected("getNullPresetCompResourcesMap");
            return new HashMap<>();
        }
    }

    @Override
    public boolean decompressAssetComp(IVitaComponent vitaComp, VitaPresetListener listener) {
        // Looks up the preset through the global VitaContext instance and returns false when the
        // component is not a preset.
        IVitaComponent builtInComp = VitaContext.getVitaPreset().getPresetComp(vitaComp.uniqueName());

        if (builtInComp == null) {
            b_2.c(TAG, "vitaComponent is null");
            return false;
        }
        // Converts the passed component, not the looked-up preset, into the local record handed to
        // the patch decompressor together with the listener.
        LocalComponentInfo localComponentInfo = LocalComponentInfo.fromVitaComponent(vitaComp);
        return VitaContext.getLoadTracker().getComponentPatch(vitaComp.uniqueName()).decompressAssetsComp(localComponentInfo, listener);

    }
}
