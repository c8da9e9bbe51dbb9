/*
 * Builds, per process, the set of built-in backup components and their resource lists, then
 * answers lookups against them. The constructor reads BuiltInInfo once. In the titan process it
 * keeps only ids listed in TITAN_BACKUP_COMPS, and in any other process it keeps every other id.
 * Both filtered maps are stored in fields that the query methods read. Version checks compare the
 * backup against the file store's local copy. Decompression goes to the load tracker's patch for
 * that component.
 */
package com.valdanor.pinduoduo.arch.vita.backup;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.model.IVitaComponent;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.utils.ProcessUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VitaBackupImpl implements VitaBackup {
    private static final String TAG = "Vita.VitaBackup";
    public static final String TYPE_AUTO = "auto";
    public static final String TYPE_MANUAL_SYNC = "manual_sync";
    public static final String TYPE_MANUAL_ASYNC = "manual_async";
    /**
     * Sentinel that getBackupCompVersion returns when an id has no backup entry;
     * isBackupNewerThanLocal treats it as "no backup".
     */
    private static final String EMPTY_VERSION = "0.0.0";
    /**
     * Ids that belong to the titan process; both filter passes in setBackupCompForCurrentProc
     * split components and resources on membership here.
     */
    private static final List<String> TITAN_BACKUP_COMPS = new ArrayList<>();
    /**
     * Set once by the constructor; the getters fall back to a fresh empty map and report an error
     * while it is null.
     */
    private Map<String, IVitaComponent> mBackupCompMap = null;
    private Map<String, List<String>> mBackupCompResourcesMap = null;

    public VitaBackupImpl() {
        setBackupCompForCurrentProc();
    }

    @Override
    public IVitaComponent getBackupComp(String compId) {
        // Goes through getBackupCompMap rather than the field, so a null field is reported instead
        // of being dereferenced. isBackupComp treats a null result as "not a backup component".
        return SafeCalls.get(getBackupCompMap(), compId);
    }

    @Override
    public boolean isBackupNewerThanLocal(String compId) {
        String backupVersion = getBackupCompVersion(compId);
        // The sentinel means no backup exists, so there is nothing newer. A backup whose own
        // version string is "0.0.0" is treated the same way.
        if (SafeCalls.equals(EMPTY_VERSION, backupVersion)) {
            return false;
        }

        LocalComponentInfo localComp = VitaContext.getModuleProvider().getFileStore().getComponent(compId);
        // With no local copy, any backup counts as newer, so the backup wins.
        if (localComp == null) {
            return true;
        }

        // Otherwise the result comes from VersionUtils.leftLargerRightVersion with the backup
        // version on the left and the local version on the right, for example backup "2.1.0"
        // against local "2.0.5".
        return VersionUtils.leftLargerRightVersion(backupVersion, localComp.version);
    }

    @Override
    public boolean isBackupComp(String compId) {
        return getBackupComp(compId) != null;
    }

    @Override
    public String getBackupCompVersion(String compId) {
        IVitaComponent backupComp = SafeCalls.get(getBackupCompMap(), compId);

        return backupComp == null ? EMPTY_VERSION : backupComp.version();
    }

    /**
     * Runs only from the constructor and fills both fields from BuiltInInfo. Components go into a
     * ConcurrentHashMap keyed by uniqueName. Resource lists go into a HashMap with the same
     * per-process filter.
     */
    private void setBackupCompForCurrentProc() {
        List<IVitaComponent> propertySet = BuiltInInfo.createVitaComponents();

        ConcurrentHashMap<String, IVitaComponent> compsNew = new ConcurrentHashMap<>();

        boolean isTitanProcess = ProcessUtils.isTitanProcess();

        Iterator<IVitaComponent> titanBackupCompIt = SafeCalls.iterator(propertySet);

        while (titanBackupCompIt.hasNext()) {
            IVitaComponent vitaComponent = titanBackupCompIt.next();

            // uniqueName is the map key and is used in the membership test, so entries without one
            // are dropped before either.
            if (vitaComponent == null || vitaComponent.uniqueName() == null) {
                continue;
            }

            // The titan process keeps only titan components; other processes keep everything else
            if (isTitanProcess) {
                if (TITAN_BACKUP_COMPS.contains(vitaComponent.uniqueName())) {
                    SafeCalls.put(compsNew, vitaComponent.uniqueName(), vitaComponent);
                }
            } else {
                if (!TITAN_BACKUP_COMPS.contains(vitaComponent.uniqueName())) {
                    SafeCalls.put(compsNew, vitaComponent.uniqueName(), vitaComponent);
                }
            }

            // Logs every non-null component read, including those the process filter just skipped.
            Logger.info(TAG, "compId: %s version: %s dir: %s", vitaComponent.uniqueName(), vitaComponent.version(), vitaComponent.dirName());
        }

        Map<String, List<String>> compSourcesMap = BuiltInInfo.createVitaBackupFileMap();
        Map<String, List<String>> compSourcesMapNew = new HashMap<>();

        // When BuiltInInfo gives a null or empty resource map, the resource field ends up as an
        // empty map, not null.
        if (compSourcesMap != null && !compSourcesMap.isEmpty()) {
            if (isTitanProcess) {
                // Titan: copies only the listed titan ids that have resources. For example, with
                // titan ids [a] and resources {a, b}, the result keeps only a.
                Iterator<String> titanCompsIt = SafeCalls.iterator(TITAN_BACKUP_COMPS);
                while (titanCompsIt.hasNext()) {
                    String titanComp = titanCompsIt.next();

                    if (compSourcesMap.containsKey(titanComp)) {
                        SafeCalls.put(compSourcesMapNew, titanComp, SafeCalls.get(compSourcesMap, titanComp));
                    }
                }
            } else {
                // Non-titan: copies everything, then removes the titan ids. With the same input as
                // above, the result keeps only b.
                compSourcesMapNew.putAll(compSourcesMap);

                Iterator<String> titanSourcesIt = SafeCalls.iterator(TITAN_BACKUP_COMPS);
                while (titanSourcesIt.hasNext()) {
                    String titanCompId = titanSourcesIt.next();

                    if (compSourcesMap.containsKey(titanCompId)) {
                        compSourcesMapNew.remove(titanCompId);
                    }
                }
            }
        }

        // Both fields are assigned only after both maps are fully built, so readers never see a
        // half-filled map through them.
        mBackupCompMap = compsNew;
        mBackupCompResourcesMap = compSourcesMapNew;

        Logger.info(TAG, "setBackupCompResourcesMap, compsNew: %s, compSourcesMapNew: %s", compsNew, compSourcesMapNew);
    }

    @Override
    public Map<String, IVitaComponent> getBackupCompMap() {
        // Reads the field once into a local, so the null check and the return see the same
        // reference.
        Map<String, IVitaComponent> mBackupCompMap = this.mBackupCompMap;
        if (mBackupCompMap != null) {
            return mBackupCompMap;
        }

        // The fallback map is not stored, so every later call while the field is null reports
        // again and gets a new empty map.
        VitaContext.getErrorReporter().onUnexpected("getNullBackupCompMap");

        return new HashMap<>();
    }

    @Override
    public Map<String, List<String>> getBackupCompResourcesMap() {
        Map<String, List<String>> mBackupCompResourcesMap = this.mBackupCompResourcesMap;
        if (mBackupCompResourcesMap != null) {
            return mBackupCompResourcesMap;
        }

        VitaContext.getErrorReporter().onUnexpected("getNullBackupCompResourcesMap");

        return new HashMap<>();
    }

    @Override
    public boolean decompressAssetComp(IVitaComponent vitaComponent, VitaBackupListener vitaBackupListener) {
        // Checks through the registered VitaContext backup instance, not this object. A component
        // with no backup entry returns false without calling any listener method.
        IVitaComponent backupCompInfo = VitaContext.getVitaBackup().getBackupComp(vitaComponent.uniqueName());

        if (backupCompInfo == null) {
            Logger.info(TAG, "vitaComponent is null");

            return false;
        }

        // The local info is built from the passed-in component, not from the backup entry found
        // above.
        LocalComponentInfo info = LocalComponentInfo.fromVitaComponent(vitaComponent);

        // The result and all listener callbacks come from the component patch that the load
        // tracker returns for this component's name.
        return VitaContext.getLoadTracker().getComponentPatch(vitaComponent.uniqueName()).decompressAssetsComp(info, vitaBackupListener);
    }

}
