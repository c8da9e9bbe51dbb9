/*
 * Holds the backup components for the running process and answers lookups, version checks and
 * unpack requests over them. The constructor runs init once. Init filters the factory's component
 * list and source map on two things: whether this is the Titan process, and whether an id is in
 * BACKUP_COMP_IDS. It then publishes both maps. Lookups go through getBackupComponentMap, so
 * lookup, version and availability answers agree on which ids exist. Unpacking is handed to the
 * load tracker's patcher for the component, and the listener is passed through for progress
 * reporting.
 */
package com.valdanor.pinduoduo.arch.vita.backup;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.model.VitaComponent;
import com.valdanor.pinduoduo.arch.vita.utils.ProcessUtil;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackupComponentStore implements BackupComponentManager {
    /**
     * These ids split components between processes: the Titan process keeps only these, and every
     * other process keeps everything except these. Being static, the list is shared by every
     * instance.
     */
    private static final List<String> BACKUP_COMP_IDS = new ArrayList<>();
    /**
     * Maps component id to component. It is built in init as a ConcurrentHashMap and stays null
     * until init assigns it.
     */
    private Map<String, VitaComponent> backupCompMap = null;
    /**
     * Maps component id to its source list, filtered by the same process rule as backupCompMap.
     */
    private Map<String, List<String>> backupSourcesMap = null;

    public BackupComponentStore() {
        init();
    }

    /**
     * Both maps are built in locals and the fields are set only at the end, so no reader sees a
     * half-filled map. Null components and components with a null id are skipped.
     */
    private void init() {
        // ComponentFactory returns a fresh empty list here, and with an empty list both maps come
        // out empty.
        List<VitaComponent> componentList = ComponentFactory.newComponentList();
        ConcurrentHashMap<String, VitaComponent> newConcurrentMap = new ConcurrentHashMap<>();
        boolean isTitanProcess = ProcessUtil.isTitanProcess();
        Iterator safeListIterator = NullSafeOps.safeListIterator(componentList);
        while (safeListIterator.hasNext()) {
            VitaComponent vitaComponent = (VitaComponent) safeListIterator.next();
            if (vitaComponent != null && vitaComponent.getCompId() != null) {
                // In that process only the listed components are kept, elsewhere they are left out
                if (isTitanProcess) {
                    if (BACKUP_COMP_IDS.contains(vitaComponent.getCompId())) {
                        NullSafeOps.safeMapPut(newConcurrentMap, vitaComponent.getCompId(), vitaComponent);
                    }
                } else if (!BACKUP_COMP_IDS.contains(vitaComponent.getCompId())) {
                    NullSafeOps.safeMapPut(newConcurrentMap, vitaComponent.getCompId(), vitaComponent);
                }
                // Logged for every non-null component with an id, including ones the process
                // filter dropped.
                Logger.i("Vita.VitaBackup", "compId: %s version: %s dir: %s", vitaComponent.getCompId(), vitaComponent.getVersion(), vitaComponent.getDirName());
            }
        }
        Map<String, List<String>> newComponentSourcesMap = ComponentFactory.newComponentSourcesMap();
        Map<String, List<String>> hashMap = new HashMap<>();
        // An empty source map leaves the result empty in either process.
        if (!newComponentSourcesMap.isEmpty()) {
            if (isTitanProcess) {
                // In the Titan process only listed ids that the source map has are copied, e.g.
                // listed {a,b} with sources for {b,c} gives {b}.
                Iterator safeListIterator2 = NullSafeOps.safeListIterator(BACKUP_COMP_IDS);
                while (safeListIterator2.hasNext()) {
                    String compId = (String) safeListIterator2.next();
                    if (newComponentSourcesMap.containsKey(compId)) {
                        NullSafeOps.safeMapPut(hashMap, compId, NullSafeOps.safeMapGet(newComponentSourcesMap, compId));
                    }
                }
            } else {
                // Other processes start from every entry and take the listed ids out, so the same
                // example gives {c}.
                hashMap.putAll(newComponentSourcesMap);
                Iterator safeListIterator3 = NullSafeOps.safeListIterator(BACKUP_COMP_IDS);
                while (safeListIterator3.hasNext()) {
                    String compId = (String) safeListIterator3.next();
                    if (newComponentSourcesMap.containsKey(compId)) {
                        hashMap.remove(compId);
                    }
                }
            }
        }
        this.backupCompMap = newConcurrentMap;
        this.backupSourcesMap = hashMap;
        Logger.i("Vita.VitaBackup", "setBackupCompResourcesMap, compsNew: %s, compSourcesMapNew: %s", newConcurrentMap, hashMap);
    }

    @Override
    public VitaComponent getComponent(String compId) {
        return NullSafeOps.safeMapGet(getBackupComponentMap(), compId);
    }

    /**
     * True when a backup exists and the installed copy is absent or older. The "0.0.0" from
     * getVersion means there is no backup. With no local record the backup counts; otherwise the
     * answer is VersionUtil.isVersionHigher of the backup version against the local one. Throws if
     * no module provider is registered.
     */
    @Override
    public boolean hasBackup(String compId) {
        String version = getVersion(compId);
        if (NullSafeOps.safeStringEquals("0.0.0", version)) {
            return false;
        }
        LocalComponentInfo localInfo = VitaContext.getModuleProvider().getFileStore().getComponent(compId);
        if (localInfo == null) {
            return true;
        }
        return VersionUtil.isVersionHigher(version, localInfo.version);
    }

    /**
     * Returns "0.0.0" for an id with no backup entry, and hasBackup reads that value as no backup.
     */
    @Override
    public String getVersion(String compId) {
        VitaComponent vitaComponent = NullSafeOps.safeMapGet(getBackupComponentMap(), compId);
        if (vitaComponent == null) {
            return "0.0.0";
        }
        return vitaComponent.getVersion();
    }

    @Override
    public boolean isBackupAvailable(String compId) {
        return getComponent(compId) != null;
    }

    /**
     * Checks the id against the manager registered in VitaContext, not against this instance. It
     * then converts the component to a LocalComponentInfo and returns the result of that
     * component's patcher unpacking it from assets. A null vitaComponent throws on getCompId.
     */
    @Override
    public boolean decompressComponent(VitaComponent vitaComponent, DecompressListener decompressListener) {
        if (VitaContext.getBackupComponentManager().getComponent(vitaComponent.getCompId()) == null) {
            Logger.i("Vita.VitaBackup", "vitaComponent is null");
            return false;
        }
        LocalComponentInfo localComponentInfo = LocalComponentInfo.fromVitaComponent(vitaComponent);
        return VitaContext.getLoadTracker().getComponentPatcher(vitaComponent.getCompId()).decompressAssetsComp(localComponentInfo, decompressListener);
    }

    /**
     * Returns the live field map. While the field is null, the error reporter is told and each
     * call gets a new empty HashMap, so writes to that map are not kept.
     */
    @Override
    public Map<String, VitaComponent> getBackupComponentMap() {
        Map<String, VitaComponent> map = this.backupCompMap;
        if (map != null) {
            return map;
        }
        VitaContext.getErrorReporter().onUnexpected("getNullBackupCompMap");
        return new HashMap<>();
    }
}
