/*
 * Keeps the record of locally installed components: parsed entries are cached in memory, and each
 * is persisted as JSON in a per-component key-value store, with a matching store of update
 * timestamps. The first call to ensurePrepared either loads that per-component store or, once
 * only, migrates a legacy JSON list from the general "Vita" store into it. Each method that
 * changes or removes a record stamps a new update time. Most of them also hold the VLock write
 * lock, notify in-process listeners with fromCurrentProcess true, and send an app-package
 * broadcast. The receiver in other processes replays that broadcast to their listeners with false.
 * getComponent compares the stored timestamp with the one last seen, so it can drop cache entries
 * that another process has changed.
 */
package com.valdanor.pinduoduo.arch.vita.fs.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.fs.lock.VLock;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.storage.ExtendedPreferences;
import com.valdanor.pinduoduo.arch.vita.utils.AbSwitchUtil;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ReceiverUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtil;
import com.valdanor.pinduoduo.basekit.commonutil.ProcessUtils;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class LocalCompInfoManagerImpl implements LocalComponentManager {
    private static final String TAG = "Vita.LocalCompInfoManagerImpl";
    /**
     * Built during class initialisation, so VitaContext must already hold the application when
     * this class is first loaded. Both the sender and the receiver filter use this action, which
     * makes it the channel shared between the app's processes.
     */
    private static final String UPDATE_ACTION = VitaContext.getApplication().getPackageName() + ".vita_update";

    /**
     * A lock file under the Vita root directory. The methods that add, update and remove records
     * take its write lock around their read-modify-write and notify steps.
     */
    private final VLock lock = VLock.getInstance(new File(VitaContext.getVitaRootDir(), "mmkv.vlock"));
    /**
     * Read and written only inside the synchronized ensurePrepared.
     */
    private boolean prepared = false;

    private final ExtendedPreferences kvStore;
    private final ExtendedPreferences compInfoStore;
    private final ExtendedPreferences updateTimeStore;
    /**
     * Cache of parsed records keyed by uniqueName. getComponent hands out these same instances, so
     * mutating one changes the cache until it is re-saved or invalidated.
     */
    private final Map<String, LocalComponentInfo> compInfoMap = new ConcurrentHashMap<>();
    /**
     * The update-time string this process last saw or wrote for each id. A mismatch with
     * updateTimeStore marks the cached record as stale.
     */
    private final Map<String, String> updateTimeMap = new ConcurrentHashMap<>();

    /**
     * Guarded by synchronizing on the set itself. HashSet collapses duplicate registrations and
     * admits null, which is why every dispatch loop skips null entries.
     */
    private final Collection<ComponentListener> listeners = new HashSet<>();

    public LocalCompInfoManagerImpl() {
        long now = SystemClock.elapsedRealtime();
        // The general store holds the legacy "_vita_component_list" JSON and the migration flag.
        // The other two stores are keyed by component id.
        kvStore = VitaContext.getDelegate().createFetcher("Vita", true, null);
        compInfoStore = VitaContext.getDelegate().createFetcher("vita_local_comp_v2", true, null);
        updateTimeStore = VitaContext.getDelegate().createFetcher("vita_last_update_comp_time_v2", true, null);

        // Registered once per instance, before any preparation. Incoming events are only
        // dispatched to whatever listeners exist when they are handled.
        registerUpdateReceiver();

        Logger.i(TAG, "[acquire MMKV] cost: %d", SystemClock.elapsedRealtime() - now);

        // A built-in listener that only logs add, upgrade, downgrade, remove and property events.
        // It is the first entry in the set, so these events are logged even when no other listener
        // is registered.
        registerListener(new ComponentListener() {
            @Override
            public void onCompUpgrade(LocalComponentInfo oldCompInfo, LocalComponentInfo newCompInfo, boolean fromCurrentProcess) {
                Logger.i(LocalCompInfoManagerImpl.TAG, "onCompUpgrade, old: %s, new: %s, fromCurrentProcess: %s", oldCompInfo, newCompInfo, Boolean.valueOf(fromCurrentProcess));
            }

            @Override
            public void onCompDowngrade(LocalComponentInfo oldCompInfo, LocalComponentInfo newCompInfo, boolean fromCurrentProcess) {
                Logger.i(LocalCompInfoManagerImpl.TAG, "onCompDowngrade, old: %s, new: %s, fromCurrentProcess: %s", oldCompInfo, newCompInfo, Boolean.valueOf(fromCurrentProcess));
            }

            @Override
            public void onCompAdd(LocalComponentInfo compInfo, boolean fromCurrentProcess) {
                Logger.i(LocalCompInfoManagerImpl.TAG, "onCompAdd: %s, fromCurrentProcess: %s", compInfo, Boolean.valueOf(fromCurrentProcess));
            }

            @Override
            public void onCompRemove(LocalComponentInfo compInfo, boolean fromCurrentProcess) {
                Logger.i(LocalCompInfoManagerImpl.TAG, "onCompRemove: %s, fromCurrentProcess: %s", compInfo, Boolean.valueOf(fromCurrentProcess));
            }

            @Override
            public void onPropertyChange(LocalComponentInfo compInfo, boolean fromCurrentProcess) {
                Logger.i(LocalCompInfoManagerImpl.TAG, "onPropertyChange: %s, fromCurrentProcess: %s", compInfo, Boolean.valueOf(fromCurrentProcess));
            }
        });
    }

    /**
     * Runs on an I/O thread after preparation. When the forbid-mode switch is on, each stored
     * component that the installer reports as forbidden is reported with tag 48 and removed
     * through the Vita manager. getAllComponents returns a fresh list, so removals made during the
     * loop do not disturb the iteration.
     */
    private void verifyForbidModeComps() {
        if (!AbSwitchUtil.isForbidModeEnabled()) {
            Logger.i(TAG, "disable forbid mode when init");
            return;
        }
        Logger.i(TAG, "process hit forbid mode comps when init");
        for (LocalComponentInfo comp : getAllComponents()) {
            if (VitaContext.getModuleProvider().getInstaller().isForbidden(comp.uniqueName)) {
                Logger.w(TAG, "found hit forbid mode comp when init, compId: %s", comp.uniqueName);
                VitaContext.getModuleProvider().getReporter().reportTagMessage(comp.uniqueName, 48,
                        "found hit forbid mode comp when init");
                VitaContext.getVitaManager().removeComponent(comp.uniqueName);
            }
        }
    }

    private List<LocalComponentInfo> loadComponentList(boolean uninstallIgnored) {
        String string = kvStore.getString("_vita_component_list", null);
        if (TextUtils.isEmpty(string)) {
            return new ArrayList();
        }
        List<LocalComponentInfo> list = JSONFormatUtils.fromJson2List(string, LocalComponentInfo.class);
        ArrayList arrayList = new ArrayList();
        // Removing through the iterator filters the parsed list in place, so the list returned is
        // the same object that was parsed.
        Iterator it = list.listIterator();
        while (it.hasNext()) {
            LocalComponentInfo localCompInfo = (LocalComponentInfo) it.next();
            if (localCompInfo == null || localCompInfo.uniqueName == null) {
                it.remove();
            } else if (CompIdUtils.isIgnoredComp(localCompInfo.uniqueName)) {
                arrayList.add(localCompInfo);
                it.remove();
            }
        }
        if (uninstallIgnored) {
            ThreadPool.getInstance().ioTask(ThreadBiz.BS, "DefaultLocalCompInfoManager#uninstall", () -> {
                uninstallComps(arrayList);
            });
        }
        Logger.i(TAG, "return localComp size: %s", NullSafeOps.safeListSize(list));
        return list;
    }

    /**
     * Copies the set under its lock, so callbacks run without holding it. A listener that
     * registers another listener during dispatch then only changes the set, not the copy being
     * iterated.
     */
    private List<ComponentListener> snapshotListeners() {
        List<ComponentListener> arrayList;
        synchronized (listeners) {
            arrayList = new ArrayList<>(listeners);
        }
        return arrayList;
    }

    /**
     * Removes each component through the Vita manager by getCompId and logs its MD5 form.
     */
    private static void uninstallComps(List<LocalComponentInfo> list) {
        Iterator it = NullSafeOps.safeListIterator(list);
        while (it.hasNext()) {
            LocalComponentInfo localCompInfo = (LocalComponentInfo) it.next();
            VitaContext.getVitaManager().removeComponent(localCompInfo.getCompId());
            Logger.i(TAG, "remove comp: %s", localCompInfo.getCompIdMd5());
        }
    }

    /**
     * Receives the events sent by broadcastComponentEvent. Echoes from this same process are
     * dropped, because the sender already notified its own listeners with fromCurrentProcess true.
     * The other events are turned into the matching listener callback with fromCurrentProcess
     * false.
     */
    private void registerUpdateReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UPDATE_ACTION);
        ReceiverUtils.registerReceiverSafely(VitaContext.getApplication(), new BroadcastReceiver() {
            private void handleBroadcast(Intent intent) {
                try {
                    String processName = (String) intent.getSerializableExtra("sub_process_name");
                    // The sender's process name travels in "sub_process_name". Equal names mean
                    // the broadcast came from this process.
                    if (TextUtils.equals(processName, ProcessUtils.getProcessName(VitaContext.getApplication().getApplicationContext()))) {
                        Logger.d(LocalCompInfoManagerImpl.TAG, "onReceive broadcast from current process");
                        return;
                    }
                    // Every event type needs the new info. A broadcast without it is ignored.
                    LocalComponentInfo newInfo = (LocalComponentInfo) intent.getSerializableExtra("comp_info");
                    if (newInfo == null) {
                        Logger.w(LocalCompInfoManagerImpl.TAG, "onReceive broadcast with null comp info");
                        return;
                    }
                    LocalComponentInfo oldInfo = (LocalComponentInfo) intent.getSerializableExtra("old_comp_info");
                    String eventType = (String) intent.getSerializableExtra("intent_key_event_type");
                    Logger.i(LocalCompInfoManagerImpl.TAG, "onReceive broadcast from process: %s, eventType: %s, with oldComp: %s, newComp: %s", processName, eventType, oldInfo, newInfo);
                    // Same rule as containsComponent: no old record means an add. When
                    // VersionUtil.isVersionLower(old, new) holds it is an upgrade, when
                    // isVersionHigher holds it is a downgrade, and when neither holds (for
                    // example, the same version reinstalled) no callback fires.
                    if (TextUtils.equals(eventType, "upgrade_type_event")) {
                        for (ComponentListener componentListener : snapshotListeners()) {
                            if (componentListener == null) {
                            } else if (oldInfo != null) {
                                if (VersionUtil.isVersionLower(oldInfo.version, newInfo.version)) {
                                    componentListener.onCompUpgrade(oldInfo, newInfo, false);
                                } else if (VersionUtil.isVersionHigher(oldInfo.version, newInfo.version)) {
                                    componentListener.onCompDowngrade(oldInfo, newInfo, false);
                                }
                            } else {
                                componentListener.onCompAdd(newInfo, false);
                            }
                        }
                    } else if (TextUtils.equals(eventType, "remove_event")) {
                        for (ComponentListener componentListener2 : snapshotListeners()) {
                            if (componentListener2 == null) {
                            } else {
                                componentListener2.onCompRemove(newInfo, false);
                            }
                        }
                    } else if (TextUtils.equals(eventType, "update_event")) {
                        for (ComponentListener componentListener3 : snapshotListeners()) {
                            if (componentListener3 == null) {
                            } else {
                                componentListener3.onPropertyChange(newInfo, false);
                            }
                        }
                    } else if (TextUtils.equals(eventType, "update_abs_files_dir_event") && oldInfo != null) {
                        for (ComponentListener componentListener4 : snapshotListeners()) {
                            if (componentListener4 == null) {
                            } else {
                                componentListener4.onAbsFilesDirUpdate(oldInfo, newInfo, false);
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.e(LocalCompInfoManagerImpl.TAG, "updateLocalComponentList exception", e);
                }
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                // A null intent is only logged, so nothing is dispatched for it.
                if (intent == null) {
                    Logger.w(LocalCompInfoManagerImpl.TAG, "receive null intent");
                    return;
                }
                // Moves extra parsing and listener callbacks onto a pool thread, off the thread
                // that delivers onReceive.
                ThreadPool.getInstance().computeTask(ThreadBiz.BS,
                        "DefaultLocalCompInfoManager#onReceiveUpdate", () -> handleBroadcast(intent));
            }
        }, intentFilter);
    }

    /**
     * Sends one event to the app's own package. newInfo and oldInfo travel as serialized extras,
     * and the receiver reads them back with getSerializableExtra. The sending process also
     * receives this broadcast and drops it by process name.
     */
    private void broadcastComponentEvent(LocalComponentInfo oldInfo, LocalComponentInfo newInfo, String eventType) {
        String processName = ProcessUtils.getProcessName(VitaContext.getApplication().getApplicationContext());
        Intent action = new Intent()
                .setPackage(NullSafeOps.safeGetPackageName(VitaContext.getApplication().getApplicationContext()))
                .setAction(UPDATE_ACTION);
        action.putExtra("intent_key_event_type", eventType)
                .putExtra("comp_info", newInfo)
                .putExtra("old_comp_info", oldInfo)
                .putExtra("sub_process_name", processName);
        Logger.i(TAG, "sendBroadcast from process: %s, eventType: %s, with comp: %s", processName, eventType, newInfo);
        ReceiverUtils.sendBroadcastSafely(
                VitaContext.getApplication(), action);
    }

    /**
     * Writes through to the cache, the JSON store and the update time. Null records and records
     * with an empty uniqueName are ignored. When serialization yields empty JSON, only the
     * in-memory map changes: nothing is persisted and no timestamp is recorded.
     */
    private void saveComponent(LocalComponentInfo localComponentInfo) {
        if (localComponentInfo == null || TextUtils.isEmpty(localComponentInfo.uniqueName)) {
            return;
        }
        NullSafeOps.safeMapPut(compInfoMap,
                localComponentInfo.uniqueName, localComponentInfo);
        String json = LocalComponentInfo.toJson(localComponentInfo);
        if (TextUtils.isEmpty(json)) {
        } else {
            compInfoStore.putString(localComponentInfo.uniqueName, json);
            // The new timestamp is also what tells other processes, in getComponent, that their
            // cached copy is stale.
            recordUpdateTime(localComponentInfo.uniqueName);
            Logger.i(TAG, "setLocalComp: %s", localComponentInfo);
        }
    }

    /**
     * Chooses between two start-up paths using the presence of the migration flag. With the flag
     * set, each key of the per-component store is loaded through getComponent, which also fills
     * the cache. Without it, the legacy list is copied entry by entry into the per-component store
     * and the flag is written. The legacy list itself is left in place.
     */
    private void prepareComponents() {
        Logger.i(TAG, "[prepare] start prepare localComponentInfo");
        long now = SystemClock.elapsedRealtime();
        List<LocalComponentInfo> arrayList = new ArrayList<>();
        // Only the presence of the key is tested; its boolean value is never read.
        if (kvStore.hasKey("vita_has_migrate_comp_info_v3")) {
            String[] allKeys = compInfoStore.getAllKeys();
            if (allKeys != null) {
                for (String compId : allKeys) {
                    // The nested ensurePrepared call returns at once, because prepared was already
                    // set true before this method ran.
                    LocalComponentInfo component = getComponent(compId);
                    if (component != null) {
                        arrayList.add(component);
                        Logger.i(TAG, "init local comp: %s", component);
                    }
                }
            }
        } else {
            Iterator it = NullSafeOps.safeListIterator(loadComponentList(true));
            while (it.hasNext()) {
                LocalComponentInfo localCompInfo = (LocalComponentInfo) it.next();
                String json = LocalComponentInfo.toJson(localCompInfo);
                // Entries that serialize to empty JSON are skipped entirely, so they are neither
                // cached nor stored.
                if (!TextUtils.isEmpty(json)) {
                    NullSafeOps.safeMapPut(compInfoMap,
                            localCompInfo.uniqueName, localCompInfo);
                    compInfoStore.putString(localCompInfo.uniqueName, json);
                    recordUpdateTime(localCompInfo.uniqueName);
                    Logger.i(TAG, "migrate and init local comp: %s", localCompInfo);
                }
            }
            // Written after the loop. If the process stops partway through, the next start repeats
            // the migration and simply overwrites the keys already copied.
            kvStore.putBoolean("vita_has_migrate_comp_info_v3", true);
        }
        // The verification calls getAllComponents, which waits on the synchronized ensurePrepared.
        // The check therefore cannot run until the preparing thread has left that method.
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "LocalCompInfoManager#verify", () -> {
            verifyForbidModeComps();
        });
        Logger.i(TAG, "[prepare] parse component_list json cost: %d", SystemClock.elapsedRealtime() - now);
    }

    /**
     * Stores the current wall-clock millis as a string both locally and persistently. Updating the
     * local map too keeps this process's own writes from invalidating its own cache entries on the
     * next getComponent.
     */
    private void recordUpdateTime(String compId) {
        String updateTime = String.valueOf(System.currentTimeMillis());
        NullSafeOps.safeMapPut(updateTimeMap, compId, updateTime);
        updateTimeStore.putString(compId, updateTime);
    }

    @Override
    public Collection<LocalComponentInfo> getAllComponents() {
        ensurePrepared();
        List<LocalComponentInfo> arrayList = new ArrayList<>();
        // A null key array from the store is treated as empty.
        String[] allKeysString = compInfoStore.getAllKeys();
        if (allKeysString == null) {
            allKeysString = new String[0];
        }
        HashSet hashSet = new HashSet(compInfoMap.keySet());
        hashSet.addAll(new HashSet(Arrays.asList(allKeysString)));
        for (Object obj : hashSet) {
            String compId = (String) obj;
            LocalComponentInfo component = getComponent(compId);
            if (component == null) {
            } else {
                arrayList.add(component);
            }

        }
        Logger.i(TAG, "getAllLocalComps from map and mmkv: %s with total size: %s", allKeysString.length, NullSafeOps.safeListSize(arrayList));
        return arrayList;
    }

    @Override
    public LocalComponentInfo getComponent(String compId) {
        ensurePrepared();
        if (TextUtils.isEmpty(compId)) {
            return null;
        }
        // Another process changed this component since it was cached: drop the cached copy
        String storedUpdateTime = updateTimeStore.getRawString(compId);
        // Example: this process last saw time T1 for X and another process saved X at T2. The
        // strings differ, so the cached X is dropped and T2 is adopted before the JSON is re-read.
        // When both values are absent they count as equal, and the cache is kept.
        if (!NullSafeOps.safeStringEquals(storedUpdateTime, (String) NullSafeOps.safeMapGet(updateTimeMap, compId))) {
            compInfoMap.remove(compId);
            NullSafeOps.safeMapPut(updateTimeMap, compId, storedUpdateTime);
        }
        LocalComponentInfo cachedInfo = NullSafeOps.safeMapGet(compInfoMap, compId);
        if (cachedInfo != null) {
            return cachedInfo;
        }
        String compInfoJson = compInfoStore.getRawString(compId);
        if (TextUtils.isEmpty(compInfoJson)) {
            return null;
        }
        LocalComponentInfo storedInfo = LocalComponentInfo.fromJson(compInfoJson);
        if (storedInfo == null) {
            return null;
        }
        NullSafeOps.safeMapPut(compInfoMap, compId, storedInfo);
        return storedInfo;
    }

    @Override
    public boolean containsComponent(LocalComponentInfo compInfo) {
        ensurePrepared();
        LocalComponentInfo oldInfo;
        lock.lockWrite("addLocalComponent");
        try {
            // Read before saving so the previous record is available for the version comparison
            // and the broadcast.
            oldInfo = getComponent(compInfo.uniqueName);
            compInfo.setInstallTime(System.currentTimeMillis());
            saveComponent(compInfo);
            broadcastComponentEvent(oldInfo, compInfo, "upgrade_type_event");
            Iterator it = NullSafeOps.safeListIterator(snapshotListeners());
            while (it.hasNext()) {
                ComponentListener componentListener = (ComponentListener) it.next();
                if (componentListener == null) {
                } else if (oldInfo != null) {
                    if (VersionUtil.isVersionLower(oldInfo.version, compInfo.version)) {
                        componentListener.onCompUpgrade(oldInfo, compInfo, true);
                    } else if (VersionUtil.isVersionHigher(oldInfo.version, compInfo.version)) {
                        componentListener.onCompDowngrade(oldInfo, compInfo, true);
                    }
                } else {
                    componentListener.onCompAdd(compInfo, true);
                }
            }
        } finally {
            lock.unlockWrite("addLocalComponent");
        }
        Logger.i(TAG, "addLocalComponent: %s", compInfo.uniqueName);
        return true;
    }

    @Override
    public LocalComponentInfo findComponentByName(String compId) {
        ensurePrepared();
        lock.lockWrite("removeLocalComponent");
        LocalComponentInfo component = getComponent(compId);
        if (component == null) {
            lock.unlockWrite("removeLocalComponent");
            Logger.w(TAG, "removeLocalComponent failed, local doest not contains comp: %s", compId);
            return null;
        }
        compInfoMap.remove(compId);
        compInfoStore.remove(compId);
        // The timestamp stays in updateTimeStore after removal, so other processes see a changed
        // time, drop their cached copy and then find no JSON.
        recordUpdateTime(compId);
        // The Throwable puts the caller's stack into the log.
        Logger.i(TAG, "uninstall comp: " + compId, new Throwable());
        Iterator it = NullSafeOps.safeListIterator(snapshotListeners());
        while (it.hasNext()) {
            ComponentListener componentListener = (ComponentListener) it.next();
            if (componentListener == null) {
            } else {
                componentListener.onCompRemove(component, true);
            }
        }
        broadcastComponentEvent(component, component, "remove_event");
        lock.unlockWrite("removeLocalComponent");
        Logger.i(TAG, "removeLocalComponent, comp: %s", compId);
        return component;
    }

    @Override
    public LocalComponentInfo findComponent(String compId, String version) {
        if (TextUtils.isEmpty(version)) {
            return findComponentByName(compId);
        }
        ensurePrepared();
        lock.lockWrite("removeLocalComponent");
        LocalComponentInfo component = getComponent(compId);
        if (component == null || !TextUtils.equals(component.getCompVersion(), version)) {
            lock.unlockWrite("removeLocalComponent");
            Logger.w(TAG, "removeLocalComponent failed, local doest not contains comp: %s, or not expect version: %s", compId, version);
            return null;
        }
        compInfoMap.remove(compId);
        compInfoStore.remove(compId);
        recordUpdateTime(compId);
        Logger.i(TAG, "uninstall comp: " + compId + ",version:" + version, new Throwable());
        Iterator it = NullSafeOps.safeListIterator(snapshotListeners());
        while (it.hasNext()) {
            ComponentListener componentListener = (ComponentListener) it.next();
            if (componentListener == null) {
            } else {
                componentListener.onCompRemove(component, true);
            }
        }
        broadcastComponentEvent(component, component, "remove_event");
        lock.unlockWrite("removeLocalComponent");
        Logger.i(TAG, "removeLocalComponent, comp: %s, version: %s", compId, version);
        return component;
    }

    @Override
    public boolean deleteComponentVersion(String compId, String version, String newDirName) {
        ensurePrepared();
        lock.lockWrite("updateLocalCompWithAbsFilesDir");
        LocalComponentInfo localComponent = getComponent(compId);
        if (localComponent == null) {
            lock.unlockWrite("updateLocalCompWithAbsFilesDir");
            Logger.w(TAG, "updateLocalCompWithAbsFilesDir, comp: %s, local do not exist", compId);
            return false;
        }
        if (!TextUtils.equals(localComponent.version, version)) {
            lock.unlockWrite("updateLocalCompWithAbsFilesDir");
            Logger.w(TAG, "updateLocalCompWithAbsFilesDir, comp: %s, local version: %s, target version: %s", compId, localComponent.version, version);
            return false;
        }
        // A copy is needed because localComponent is the cached instance and is changed in place.
        // The copy keeps the old directory so listeners can see it.
        LocalComponentInfo localCompInfo = LocalComponentInfo.copyLocalComponentInfo(localComponent);
        localComponent.setAbsFilesDir(newDirName);
        saveComponent(localComponent);
        // When the copy is null, local listeners are skipped. The broadcast still goes out with
        // null old info, and receivers ignore that event.
        if (localCompInfo != null) {
            Iterator it = NullSafeOps.safeListIterator(snapshotListeners());
            while (it.hasNext()) {
                ComponentListener componentListener = (ComponentListener) it.next();
                if (componentListener == null) {
                } else {
                    componentListener.onAbsFilesDirUpdate(localCompInfo, localComponent, true);
                }
            }
        }
        broadcastComponentEvent(localCompInfo, localComponent, "update_abs_files_dir_event");
        lock.unlockWrite("updateLocalCompWithAbsFilesDir");
        Logger.i(TAG, "updateLocalCompWithAbsFilesDir, comp: %s, version: %s", compId, version);
        return true;
    }

    @Override
    public boolean removeComponent(LocalComponentInfo compInfo) {
        ensurePrepared();
        lock.lockWrite("updateLocalCompWithDir");
        LocalComponentInfo component = getComponent(compInfo.uniqueName);
        if (component == null) {
            lock.unlockWrite("updateLocalCompWithDir");
            Logger.w(TAG, "updateLocalCompWithDir, comp: %s, local do not exist", compInfo.uniqueName);
            return false;
        }
        LocalComponentInfo localCompInfo = LocalComponentInfo.copyLocalComponentInfo(component);
        component.dirName = compInfo.dirName;
        component.useNewDir = compInfo.useNewDir;
        saveComponent(component);
        if (localCompInfo != null) {
            Iterator it = NullSafeOps.safeListIterator(snapshotListeners());
            while (it.hasNext()) {
                ComponentListener componentListener = (ComponentListener) it.next();
                if (componentListener == null) {
                } else {
                    componentListener.onPropertyChange(component, true);
                }
            }
        }
        broadcastComponentEvent(localCompInfo, component, "update_event");
        lock.unlockWrite("updateLocalCompWithDir");
        Logger.i(TAG, "updateLocalCompWithDir, compInfo: %s", compInfo);
        return true;
    }

    @Override
    public boolean deleteComponents(Collection<LocalComponentInfo> components) {
        ensurePrepared();
        if (components.size() == 0) {
            return false;
        }
        lock.lockWrite("updateLocalComponents");
        LocalComponentInfo localCompInfo2;
        for (LocalComponentInfo compInfo : components) {
            localCompInfo2 = getComponent(compInfo.uniqueName);
            // Skips ids that are not stored and records in which schemas, upgradeType,
            // basicInfoMd5, mcmGroupEnName, minAppVersion and maxAppVersion all match. Example: if
            // only maxAppVersion differs, all six fields are copied and the record is saved with a
            // fresh timestamp.
            if (localCompInfo2 == null || !(!Objects.equals(localCompInfo2.schemas, compInfo.schemas) || localCompInfo2.upgradeType != compInfo.upgradeType || !Objects.equals(localCompInfo2.basicInfoMd5, compInfo.basicInfoMd5) || !Objects.equals(localCompInfo2.mcmGroupEnName, compInfo.mcmGroupEnName) || !Objects.equals(localCompInfo2.minAppVersion, compInfo.minAppVersion) || !Objects.equals(localCompInfo2.maxAppVersion, compInfo.maxAppVersion))) {
                continue;
            }
            // The copy keeps the pre-merge values for the log line and for the broadcast's old
            // info.
            LocalComponentInfo localCompInfo = LocalComponentInfo.copyLocalComponentInfo(localCompInfo2);
            if (localCompInfo == null) {
                continue;
            }
            localCompInfo2.upgradeType = compInfo.upgradeType;
            localCompInfo2.mcmGroupEnName = compInfo.mcmGroupEnName;
            localCompInfo2.basicInfoMd5 = compInfo.basicInfoMd5;
            localCompInfo2.schemas = compInfo.schemas;
            localCompInfo2.minAppVersion = compInfo.minAppVersion;
            localCompInfo2.maxAppVersion = compInfo.maxAppVersion;
            saveComponent(localCompInfo2);
            Logger.i(TAG, "updateLocalComps\uff1a" + localCompInfo.schemas + " -> " + localCompInfo2.schemas + ", " + localCompInfo.upgradeType + " -> " + localCompInfo2.upgradeType + ", " + localCompInfo.basicInfoMd5 + " -> " + localCompInfo2.basicInfoMd5 + ", " + localCompInfo.mcmGroupEnName + " -> " + localCompInfo2.mcmGroupEnName + ", " + localCompInfo.minAppVersion + " -> " + localCompInfo2.minAppVersion + ", " + localCompInfo.maxAppVersion + " -> " + localCompInfo2.maxAppVersion);
            broadcastComponentEvent(localCompInfo, localCompInfo2, "update_event");
            Iterator it = NullSafeOps.safeListIterator(snapshotListeners());
            while (it.hasNext()) {
                ComponentListener componentListener = (ComponentListener) it.next();
                if (componentListener == null) {
                } else {
                    componentListener.onPropertyChange(compInfo, true);
                }
            }
        }
        lock.unlockWrite("updateLocalComponents");
        Logger.i(TAG, "updateLocalComponents, comps size: %s", components.size());
        return true;
    }

    @Override
    public void notifyStateChange(String compId, boolean isFileSeparatePatching, Boolean isUsedFileSeparatePatch) {
        ensurePrepared();
        Logger.i(TAG, "updateFileSeparateInfo");
        LocalComponentInfo component = getComponent(compId);
        if (component == null) {
            Logger.w(TAG, "updateFileSeparateInfo, comp: %s, local do not exist", compId);
            return;
        }
        boolean oldFileSeparatePatching = component.isFileSeparatePatching;
        boolean oldUsedFileSeparatePatch = component.isUsedFileSeparatePatch;
        component.isFileSeparatePatching = isFileSeparatePatching;
        // A null isUsedFileSeparatePatch keeps the current value. Example: (true, null) sets
        // isFileSeparatePatching to true and leaves isUsedFileSeparatePatch as it was.
        component.isUsedFileSeparatePatch = isUsedFileSeparatePatch == null ? component.isUsedFileSeparatePatch : UnboxGuard.unboxBoolean(isUsedFileSeparatePatch);
        saveComponent(component);
        Logger.i(TAG, "updateFileSeparateInfo, compId: %s, isFileSeparatePatching: %s -> %s, isUsedFileSeparatePatch: %s -> %s", compId, Boolean.valueOf(oldFileSeparatePatching), Boolean.valueOf(component.isFileSeparatePatching), Boolean.valueOf(oldUsedFileSeparatePatch), Boolean.valueOf(component.isUsedFileSeparatePatch));
    }

    @Override
    public void registerListener(ComponentListener componentListener) {
        synchronized (listeners) {
            listeners.add(componentListener);
        }
    }

    /**
     * Every public query and update calls this first. The first caller runs prepareComponents
     * while concurrent callers block on the monitor. Setting prepared before preparing lets the
     * nested getComponent calls, which come back here on the same thread, return at once.
     */
    public synchronized void ensurePrepared() {
        if (prepared) {
            return;
        }
        prepared = true;
        prepareComponents();
    }

}
