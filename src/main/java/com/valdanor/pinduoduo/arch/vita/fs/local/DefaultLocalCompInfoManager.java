/*
 * Keeps the registry of locally installed components. The full list is stored as one JSON array
 * under a single key of an MMKV store, and mirrored in a concurrent in-memory map keyed by
 * uniqueName. The map is loaded lazily by ensureNonEmpty, which every public accessor calls first.
 * Each write takes the file lock, re-reads the stored list, changes it and commits it. Only then
 * does it update the map, notify listeners with fromCurrentProcess true, and broadcast an intent.
 * The receiver applies that intent in the app's other processes, with fromCurrentProcess false.
 */
package com.valdanor.pinduoduo.arch.vita.fs.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.fs.lock.VLock;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;
import com.valdanor.pinduoduo.arch.vita.utils.BroadcastUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ProcessUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtils;
import com.valdanor.pinduoduo.basekit.commonutil.ProcessUtils;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPoolManager;
import com.valdanor.pinduoduo.util.StringUtil;
import com.valdanor.pinduoduo.vita.patch.util.Md5Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Public reads go to the in-memory map. Writes go through readLocalCompsFromMMKV and
 * writeLocalCompsToMMKV while mmkvLock is held, so the stored list is always rebuilt from its
 * latest committed value and not from this process's map.
 */
public class DefaultLocalCompInfoManager implements LocalCompInfoManager {

    /**
     * The action is prefixed with the package name, and sendBroadcast also limits the intent to
     * the app package, so only this app's own processes receive these updates.
     */
    private static final String CROSS_PROCESS_UPDATE_ACTION =
            VitaContext.getApplication().getPackageName() + ".vita_update";
    private static final String INTENT_KEY_COMP_INFO = "comp_info";
    private static final String INTENT_KEY_PROCESSNAME = "sub_process_name";
    private static final String INTENT_KEY_EVENT_TYPE = "intent_key_event_type";
    /**
     * These three event types travel under INTENT_KEY_EVENT_TYPE. Update covers add, upgrade or
     * downgrade, remove covers uninstall, and the third carries metadata-only changes from
     * updateLocalComp and updateLocalComps.
     */
    private static final String UPDATE_EVENT = "update_event";
    private static final String REMOVE_EVENT = "remove_event";
    private static final String UPGRADE_TYPE_EVENT = "upgrade_type_event";
    private static final String MMKV_VITA_MMAP_ID = "Vita";
    /**
     * The single key whose value is the whole component list as a JSON array; every write replaces
     * the entire array.
     */
    private static final String KEY_COMPONENT_LIST = "_vita_component_list";
    private static final String TAG = "Vita.DefaultLocalCompInfoManager";
    private final IVitaMMKV mmkv;
    /**
     * A lock backed by a file in the shared lock directory. Every write method holds it across its
     * read, modify and commit of the stored list.
     */
    private final VLock mmkvLock = VLock.get(new File(VitaContext.getLockFileDir(), "mmkv.vlock"));
    /**
     * Guarded by the instance monitor in ensureNonEmpty. It is set before loading starts, so the
     * load runs at most once, even if it throws.
     */
    private boolean isLocalCompMapInited = false;
    // key 是组件 uniqueName，value 是组件信息
    private final Map<String, LocalComponentInfo> localComponentMap = new ConcurrentHashMap<>();
    /**
     * A plain HashSet, so every access synchronizes on the set itself. Notifications iterate over
     * a copy from collectListeners, which lets a listener add or remove listeners during a
     * callback.
     */
    private final Collection<Listener> listeners = new HashSet<>();

    /**
     * The constructor opens the store and registers the receiver but does not load the map.
     * Loading waits for the first call that reaches ensureNonEmpty.
     */
    public DefaultLocalCompInfoManager() {
        long startTime = SystemClock.elapsedRealtime();
        mmkv = VitaContext.getDelegate().createFetcher(MMKV_VITA_MMAP_ID, true, null);
        // The receiver is live from construction. If a broadcast arrives before the map is loaded,
        // its entry goes into the map and is later overwritten by any stored entry with the same
        // name when initLocalCompMap runs.
        setupReceiver();
        Logger.info(TAG, "[acquire MMKV] cost: %d", SystemClock.elapsedRealtime() - startTime);
        // This built-in listener only logs each event. It stays registered for the life of the
        // instance, so the listener set is never empty.
        addListener(new Listener() {
            @Override
            public void onCompAdd(LocalComponentInfo newInfo, boolean fromCurrentProcess) {
                Logger.info(TAG, "onCompAdd: %s, fromCurrentProcess: %s", newInfo, fromCurrentProcess);

            }

            @Override
            public void onCompUpgrade(LocalComponentInfo oldInfo, LocalComponentInfo newInfo, boolean fromCurrentProcess) {
                Logger.info(TAG, "onCompUpgrade, old: %s, new: %s, fromCurrentProcess: %s",
                        oldInfo, newInfo, fromCurrentProcess);

            }

            @Override
            public void onCompDowngrade(LocalComponentInfo oldInfo, LocalComponentInfo newInfo, boolean fromCurrentProcess) {
                Logger.info(TAG, "onCompDowngrade, old: %s, new: %s, fromCurrentProcess: %s",
                        oldInfo, newInfo, fromCurrentProcess);

            }

            @Override
            public void onCompRemove(LocalComponentInfo oldInfo, boolean fromCurrentProcess) {
                Logger.info(TAG, "onCompRemove: %s, fromCurrentProcess: %s", oldInfo, fromCurrentProcess);

            }
        });
    }

    private void setupReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(CROSS_PROCESS_UPDATE_ACTION);
        BroadcastUtils.registerReceiver(VitaContext.getApplication(), new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (intent == null) {
                    Logger.warn(TAG, "receive null intent");
                    return;
                }
                // The intent's handling runs as a pool task, so the receiver callback returns at
                // once. Map updates and listener calls happen on that pool thread.
                ThreadPoolManager.instance().runTask(ThreadBiz.BS, "DefaultLocalCompInfoManager#onReceiveUpdate", () -> {
                    try {
                        String from =
                                (String) intent.getSerializableExtra(INTENT_KEY_PROCESSNAME);
                        String curProcessName =
                                ProcessUtils.getCurrentProcessName(VitaContext.getApplication().getApplicationContext());
                        // The sender stamps its own process name. That process has already updated
                        // its map and notified its listeners, so its own copy of the broadcast is
                        // dropped here.
                        if (TextUtils.equals(from, curProcessName)) {
                            Logger.debug(TAG, "onReceive broadcast from current process");
                            return;
                        }
                        LocalComponentInfo updateInfo = (LocalComponentInfo) intent.getSerializableExtra(INTENT_KEY_COMP_INFO);
                        if (updateInfo == null) {
                            Logger.warn(TAG, "onReceive broadcast with null comp info");
                            return;
                        }
                        String eventType = (String) intent.getSerializableExtra(INTENT_KEY_EVENT_TYPE);
                        Logger.info(TAG, "onReceive broadcast from process: %s, eventType: %s, with comp: %s",
                                from,
                                eventType, updateInfo
                        );
                        // The received object replaces the map entry. The previous entry decides
                        // which callback runs: with no previous entry the callback is onCompAdd.
                        // When VersionUtils.largerVersion(old, new) returns true it is
                        // onCompUpgrade, and otherwise onCompDowngrade.
                        if (TextUtils.equals(eventType, UPDATE_EVENT)) {
                            LocalComponentInfo oldInfo = (LocalComponentInfo) SafeCalls.get(localComponentMap, updateInfo.uniqueName);
                            localComponentMap.put(updateInfo.uniqueName, updateInfo);
                            Collection<Listener> listenerCollection = collectListeners();
                            for (Listener it : listenerCollection) {
                                if (it == null) continue;
                                if (oldInfo != null) {
                                    if (VersionUtils.largerVersion(oldInfo.version, updateInfo.version)) {
                                        it.onCompUpgrade(oldInfo, updateInfo, false);
                                    } else {
                                        it.onCompDowngrade(oldInfo, updateInfo, false);
                                    }
                                } else {
                                    it.onCompAdd(updateInfo, false);
                                }
                            }
                        } else if (TextUtils.equals(eventType, REMOVE_EVENT)) {
                            // Listeners are called only if this process actually held the entry.
                            // They receive the broadcast object, not the map entry that was
                            // removed.
                            LocalComponentInfo infoOld = localComponentMap.remove(updateInfo.uniqueName);
                            if (infoOld != null) {
                                Collection<Listener> listenerCollection = collectListeners();
                                for (Listener it : listenerCollection) {
                                    if (it == null) continue;
                                    it.onCompRemove(updateInfo, false);
                                }
                            }
                        } else if (TextUtils.equals(eventType, UPGRADE_TYPE_EVENT)) {
                            // Copies five metadata fields onto the existing map object in place,
                            // keeping its version and other fields. No listener is called, and a
                            // name this process does not hold is ignored.
                            LocalComponentInfo oldInfo = (LocalComponentInfo) SafeCalls.get(localComponentMap, updateInfo.uniqueName);
                            if (oldInfo != null) {
                                Logger.info(TAG, "updateLocalComponentList lastVersion: %s", oldInfo.version);
                                oldInfo.upgradeType = updateInfo.upgradeType;
                                oldInfo.mcmGroupEnName = updateInfo.mcmGroupEnName;
                                oldInfo.schemas = updateInfo.schemas;
                                oldInfo.isFileSeparatePatching = updateInfo.isFileSeparatePatching;
                                oldInfo.isUsedFileSeparatePatch = updateInfo.isUsedFileSeparatePatch;
                                localComponentMap.put(oldInfo.uniqueName, oldInfo);
                            }
                        }
                    } catch (Exception cex) {
                        Logger.error(TAG, "updateLocalComponentList exception", cex);
                    }
                });
            }

        }, filter);
    }

    /**
     * The info is put as a Serializable extra, which is why the receiver reads it back with
     * getSerializableExtra. The sending process also receives it and drops it by process name.
     */
    private void sendBroadcast(LocalComponentInfo info, String eventType) {
        Intent intent = new Intent();
        String curProcessName =
                ProcessUtils.getCurrentProcessName(VitaContext.getApplication().getApplicationContext());
        intent
                .setPackage(SafeCalls.getPackageName(VitaContext.getApplication().getApplicationContext()))
                .setAction(CROSS_PROCESS_UPDATE_ACTION)
                .putExtra(INTENT_KEY_EVENT_TYPE, eventType)
                .putExtra(INTENT_KEY_COMP_INFO, info)
                .putExtra(INTENT_KEY_PROCESSNAME, curProcessName);
        Logger.info(TAG, "sendBroadcast from process: %s, eventType: %s, with comp: %s",
                curProcessName,
                eventType, info
        );
        BroadcastUtils.sendBroadcast(VitaContext.getApplicationContext2(), intent);
    }

    @Override
    public Collection<LocalComponentInfo> getAllLocalComps() {
        ensureNonEmpty();
        // Returns a snapshot list, so later map changes do not alter it. Its elements are the same
        // objects held in the map.
        return new ArrayList<>(localComponentMap.values());
    }

    @Override
    public LocalComponentInfo getLocalComp(String compId) {
        ensureNonEmpty();
        // A null or empty id returns null without looking up the map.
        if (StringUtil.isEmpty(compId)) { return null; }
        return (LocalComponentInfo) SafeCalls.get(localComponentMap, compId);
    }

    /**
     * The new info is stamped with its install time and placed first in the rebuilt list. Every
     * stored entry with the same name is dropped, so duplicates collapse into one; for example,
     * stored [A, B] plus a new B' becomes [B', A]. The map, the broadcast and the listeners are
     * touched only when the commit succeeds.
     */
    @Override
    public boolean addOrUpgradeLocalComp(LocalComponentInfo newInfo) {
        ensureNonEmpty();
        // The lock is released in the finally block, so a throw in between does not leave it
        // held.
        mmkvLock.lockWrite("addLocalComponent");
        boolean result;
        try {
            newInfo.setInstallTime(System.currentTimeMillis());
            // Passing false only filters the list; it does not queue background uninstalls for
            // matched entries.
            List<LocalComponentInfo> originComponents = readLocalCompsFromMMKV(false);
            List<LocalComponentInfo> nextComponents = new ArrayList<>();
            nextComponents.add(newInfo);
            Iterator<LocalComponentInfo> iterator = SafeCalls.iterator(originComponents);

            while (iterator.hasNext()) {
                LocalComponentInfo each = iterator.next();
                if (!TextUtils.equals(each.uniqueName, newInfo.uniqueName)) {
                    nextComponents.add(each);
                }
            }
            result = writeLocalCompsToMMKV(nextComponents);
            if (result) {
                // The old map entry is captured before it is overwritten, because it decides
                // between onCompAdd and onCompUpgrade or onCompDowngrade.
                LocalComponentInfo lastCompInfo = (LocalComponentInfo) SafeCalls.get(localComponentMap, newInfo.uniqueName);
                SafeCalls.put(localComponentMap, newInfo.uniqueName, newInfo);
                sendBroadcast(newInfo, UPDATE_EVENT);
                Collection<Listener> listenerCollection = collectListeners();
                for (Listener it : listenerCollection) {
                    if (it == null) continue;
                    if (lastCompInfo != null) {
                        if (VersionUtils.largerVersion(lastCompInfo.version, newInfo.version)) {
                            it.onCompUpgrade(lastCompInfo, newInfo, true);
                        } else {
                            it.onCompDowngrade(lastCompInfo, newInfo, true);
                        }
                    } else {
                        it.onCompAdd(newInfo, true);
                    }
                }
            }
        } finally {
            mmkvLock.unlockWrite("addLocalComponent");
        }
        // A false result means the JSON was empty or the commit failed; in that case the map,
        // broadcasts and listeners are left untouched.
        Logger.info(TAG, "addLocalComponent: %s, result: %s", newInfo.uniqueName, result);
        return result;
    }

    @Override
    public LocalComponentInfo removeLocalComp(String uniqueName) {
        ensureNonEmpty();
        mmkvLock.lockWrite("removeLocalComponent");
        List<LocalComponentInfo> originComponents = readLocalCompsFromMMKV(false);
        List<LocalComponentInfo> nextComponents = new ArrayList<>();
        LocalComponentInfo removeInfo = null;
        Iterator<LocalComponentInfo> iterator = SafeCalls.iterator(originComponents);
        while (iterator.hasNext()) {
            LocalComponentInfo each = iterator.next();
            if (!TextUtils.equals(each.uniqueName, uniqueName)) {
                nextComponents.add(each);
            } else {
                removeInfo = each;
            }
        }

        // The lock must be released on this early return as well, since no finally block covers
        // this method.
        if (removeInfo == null) {
            mmkvLock.unlockWrite("removeLocalComponent");
            Logger.warn(TAG, "removeLocalComponent failed, local doest not contains comp: %s", uniqueName);
            return null;
        }
        boolean result = writeLocalCompsToMMKV(nextComponents);
        // The new Throwable puts the caller's stack trace into the error log for every uninstall.
        Logger.error("vita", "uninstall comp: " + uniqueName, new Throwable());

        LocalComponentInfo compInfoInMem = localComponentMap.remove(uniqueName);
        if (compInfoInMem != null) {
            Collection<Listener> listenerCollection = collectListeners();
            for (Listener it : listenerCollection) {
                if (it == null) continue;
                it.onCompRemove(compInfoInMem, true);
            }
        } else {
            // The stored list had the component but the map did not, so no listener is notified
            // and the mismatch is reported instead.
            VitaContext.getErrorReporter().onCompUnexpected("memLocalDiffWhenRemove", uniqueName);
        }
        // The broadcast carries the stored entry that was removed, so other processes drop the
        // same name.
        sendBroadcast(removeInfo, REMOVE_EVENT);
        mmkvLock.unlockWrite("removeLocalComponent");
        Logger.info(TAG, "removeLocalComponent, comp: %s, result: %s", uniqueName, result);
        return removeInfo;
    }

    @Override
    public boolean updateLocalComp(LocalComponentInfo newInfo) {
        ensureNonEmpty();
        mmkvLock.lockWrite("updateLocalComponent");
        boolean result;
        List<LocalComponentInfo> originComponents = readLocalCompsFromMMKV(false);
        boolean localExist = false;

        Iterator<LocalComponentInfo> iterator = SafeCalls.iterator(originComponents);
        while (iterator.hasNext()) {
            LocalComponentInfo each = iterator.next();
            if (TextUtils.equals(each.uniqueName, newInfo.uniqueName)) {
                each.upgradeType = newInfo.upgradeType;
                each.mcmGroupEnName = newInfo.mcmGroupEnName;
                each.isFileSeparatePatching = newInfo.isFileSeparatePatching;
                each.isUsedFileSeparatePatch = newInfo.isUsedFileSeparatePatch;
                localExist = true;
            }
        }

        if (!localExist) {
            mmkvLock.unlockWrite("updateLocalComponent");
            Logger.warn(TAG, "updateLocalComponent, comp: %s, local do not exist", newInfo.uniqueName);
            return false;
        }
        result = writeLocalCompsToMMKV(originComponents);
        if (result) {
            LocalComponentInfo info = (LocalComponentInfo) SafeCalls.get(localComponentMap, newInfo.uniqueName);
            if (info != null) {
                info.upgradeType = newInfo.upgradeType;
                info.mcmGroupEnName = newInfo.mcmGroupEnName;
                info.isFileSeparatePatching = newInfo.isFileSeparatePatching;
                info.isUsedFileSeparatePatch = newInfo.isUsedFileSeparatePatch;
            }
            if (info != null)
                sendBroadcast(info, UPGRADE_TYPE_EVENT);
        }
        mmkvLock.unlockWrite("updateLocalComponent");
        Logger.info(TAG, "updateLocalComponent, comp: %s, result: %s", newInfo.uniqueName, result);
        return result;
    }

    @Override
    public boolean updateLocalComps(Collection<LocalComponentInfo> newInfos) {
        ensureNonEmpty();

        mmkvLock.lockWrite("updateLocalComponents");
        boolean result;
        List<LocalComponentInfo> originComponents = readLocalCompsFromMMKV(false);
        boolean localExist = false;
        Iterator<LocalComponentInfo> iterator = SafeCalls.iterator(originComponents);
        while (iterator.hasNext()) {
            LocalComponentInfo each = iterator.next();
            for (LocalComponentInfo newInfo : newInfos) {
                if (TextUtils.equals(each.uniqueName, newInfo.uniqueName)) {
                    boolean schemasChanged;
                    // When either list is null, the schemas count as changed only if exactly one
                    // side is null. Otherwise both lists are sorted in place, so order is ignored;
                    // for example, ["b","a"] and ["a","b"] both sort to ["a","b"] and compare
                    // equal. Sorting also reorders the caller's list.
                    if (each.schemas == null || newInfo.schemas == null) {
                        schemasChanged = each.schemas != null || newInfo.schemas != null;
                    } else {
                        Collections.sort(each.schemas);
                        Collections.sort(newInfo.schemas);
                        schemasChanged = !Objects.equals(each.schemas, newInfo.schemas);
                    }
                    if (each.upgradeType == newInfo.upgradeType
                            && Objects.equals(each.mcmGroupEnName, newInfo.mcmGroupEnName)
                            && !schemasChanged
                            && each.isFileSeparatePatching == newInfo.isFileSeparatePatching
                            && each.isUsedFileSeparatePatch == newInfo.isUsedFileSeparatePatch) {
                        continue;
                    }
                    each.upgradeType = newInfo.upgradeType;
                    each.mcmGroupEnName = newInfo.mcmGroupEnName;
                    each.schemas = newInfo.schemas;
                    each.isFileSeparatePatching = newInfo.isFileSeparatePatching;
                    each.isUsedFileSeparatePatch = newInfo.isUsedFileSeparatePatch;
                    localExist = true;
                }
            }
        }

        if (!localExist) {
            mmkvLock.unlockWrite("updateLocalComponents");
            Logger.warn(TAG, "updateLocalComponents, comps: %s, local do not exist", newInfos);
            return false;
        }
        // After the commit, every info in the batch, changed or not, is copied into its map entry
        // and broadcast, provided the map holds that name.
        result = writeLocalCompsToMMKV(originComponents);
        if (result) {
            for (LocalComponentInfo newInfo : newInfos) {
                LocalComponentInfo info = (LocalComponentInfo) SafeCalls.get(localComponentMap, newInfo.uniqueName);
                if (info != null) {
                    info.upgradeType = newInfo.upgradeType;
                    info.mcmGroupEnName = newInfo.mcmGroupEnName;
                    info.schemas = newInfo.schemas;
                    info.isFileSeparatePatching = newInfo.isFileSeparatePatching;
                    info.isUsedFileSeparatePatch = newInfo.isUsedFileSeparatePatch;
                }
                if (info != null)
                    sendBroadcast(info, UPGRADE_TYPE_EVENT);
            }
        }
        mmkvLock.unlockWrite("updateLocalComponent");
        Logger.info(TAG, "updateLocalComponents, comps size: %s, result: %s", newInfos.size(), result);
        return result;
    }

    @Override
    public synchronized void updateCompVersionForMem(String compId, String version) {
        ensureNonEmpty();
        LocalComponentInfo compInfo = (LocalComponentInfo) SafeCalls.get(localComponentMap, compId);
        if (compInfo != null) {
            compInfo.version = version;
        }
    }

    @Override
    public void addListener(Listener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Holds the instance monitor for the whole load. A pool task that calls back into a public
     * method, such as verifyManifest, blocks here until the first load has finished.
     */
    public synchronized void ensureNonEmpty() {
        if (isLocalCompMapInited) {
            return;
        }
        isLocalCompMapInited = true;
        initLocalCompMap();
    }

    /**
     * Reading with true means entries matched by the hash filter are also queued for uninstall.
     * The map is filled before the two background checks are submitted.
     */
    private void initLocalCompMap() {
        Logger.info(TAG, "[prepare] start prepare localComponentInfo");
        long startTime = SystemClock.elapsedRealtime();
        List<LocalComponentInfo> list = readLocalCompsFromMMKV(true);
        Iterator<LocalComponentInfo> iterator = SafeCalls.iterator(list);
        while (iterator.hasNext()) {
            LocalComponentInfo info = iterator.next();
            SafeCalls.put(localComponentMap, info.uniqueName, info);
            Logger.info(TAG, "onCompInit: %s", info);
        }

        // In the main process only, each component installed with a file-separate patch whose id
        // is no longer listed by the separate-patch manager is removed through the vita manager.
        // The check runs over the list read at load time, not the current map.
        ThreadPoolManager.instance().submitTask(ThreadBiz.BS, "DefaultLocalCompInfoManager#checkFileSeparate", () -> {
            Iterator<LocalComponentInfo> iterator1 = SafeCalls.iterator(list);

            while (iterator1.hasNext()) {
                LocalComponentInfo info = iterator1.next();
                if (info.isUsedFileSeparatePatch && ProcessUtils.isMainProcess()) {
                    if (!VitaContext.getSeparatePatchManager().isFileSeparatePatchCompId(info.uniqueName)) {
                        Logger.info(TAG, "used file separate patch, swith is off now, compId is %s", info.uniqueName);
                        VitaContext.getVitaManager().removeCompInfo(info.uniqueName);
                    }
                }
            }
        });

        ThreadPoolManager.instance().submitTask(ThreadBiz.BS, "DefaultLocalCompInfoManager#verifyManifest", () -> verifyManifest());
        Logger.info(TAG, "[prepare] parse component_list json cost: %d", SystemClock.elapsedRealtime() - startTime);
    }

    /**
     * Every component whose manifest file is missing is reported and then has its files removed.
     * Names are gathered first and removed afterwards, so each removal happens after the full
     * scan.
     */
    private void verifyManifest() {
        Set<String> invalidCompNames = new HashSet<>();
        for (LocalComponentInfo localCompInfo : this.getAllLocalComps()) {
            File manifest = getManifestFile(localCompInfo.dirName, localCompInfo.uniqueName);
            if (!SafeCalls.exists(manifest)) {
                Logger.warn(TAG, "verifyManifest manifest not exist, compDir: %s compName: %s", localCompInfo.dirName, localCompInfo.uniqueName);
                VitaContext.getModuleProvider().getReporter().reportTagMessage(localCompInfo.uniqueName,
                        21, "manifest not found when init");
                invalidCompNames.add(localCompInfo.uniqueName);
            }
        }
        for (String compName : invalidCompNames) {
            Logger.info(TAG, "Manifest not found, remove component of %s", compName);
            VitaContext.getFileManager().removeCompFiles(compName);
        }
    }

    /**
     * Builds the manifest path under the component root directory. For example, dirName "d" and
     * uniqueName "n" give <root>/d/n.manifest.
     */
    public File getManifestFile(String compDir, String compName) {
        String manifestFileName = compDir + File.separator + compName + ".manifest";
        return new File(VitaContext.getComponentRootDir(), manifestFileName);
    }

    private List<LocalComponentInfo> readLocalCompsFromMMKV(boolean tryRemoveOldComps) {
        // A missing or empty value yields a new empty mutable list, so callers can add to the
        // result and iterate over it without extra checks.
        String json = mmkv.getString(KEY_COMPONENT_LIST, null);
        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>();
        }
        List<LocalComponentInfo> list = JSONFormatUtils.fromJson2List(json, LocalComponentInfo.class);
        List<LocalComponentInfo> remove = new ArrayList<>();
        ListIterator<LocalComponentInfo> iterator = list.listIterator();
        while (iterator.hasNext()) {
            LocalComponentInfo info = iterator.next();
            // Entries with no name are dropped here, and the next write removes them from storage
            // as well.
            if (info == null || info.uniqueName == null) {
                iterator.remove();
                continue;
            }
            // Names shorter than 12 characters skip the hash check and are always kept.
            if (SafeCalls.length(info.uniqueName) < 12) {
                continue;
            }
            // 按名字前 12 位的哈希值筛出需要卸载的组件
            String md5 = Md5Utils.md5(SafeCalls.substring(info.uniqueName, 12));
            if ((SafeCalls.equals("F2A7A9465BD586E2C20FE329B4C06B4E", md5)) ||
                    (SafeCalls.equals("353FEA5DEB6FEC2344FC91D32FAD995E", md5)) ||
                    (SafeCalls.equals("D97761EAA60E040D2C542B03958DAB46", md5)) ||
                    (SafeCalls.equals("7F671B7BCFC947F3A8D3DDA5BAA60712", md5)) ||
                    (SafeCalls.equals("302D7B1D081AD80D5C79B0A470F02EC8", md5))) {
                // A match is removed from the returned list on every read. Any later write
                // therefore drops it from storage too, but the actual uninstall is queued only
                // when tryRemoveOldComps is true.
                remove.add(info);
                iterator.remove();
            }
        }
        if (tryRemoveOldComps) {
            // The uninstalls run on a pool thread after this method returns, using the list of
            // matched entries collected above.
            ThreadPoolManager.instance().submitTask(ThreadBiz.BS, "DefaultLocalCompInfoManager#uninstall", () -> {
                Iterator<LocalComponentInfo> it = SafeCalls.iterator(remove);
                while (it.hasNext()) {
                    LocalComponentInfo ig = it.next();
                    VitaContext.getModuleProvider().getFileSource().getComponentManager(ig.getCompId()).uninstallComp();
                    Logger.info(TAG, "remove comp: %s", ig.getCompIdMd5());
                }
            });
        }
        Logger.info(TAG, "return localComp size: %s", SafeCalls.size(list));
        return list;
    }

    private boolean writeLocalCompsToMMKV(List<LocalComponentInfo> infoList) {
        // The list is serialized whole and replaces the stored value. If serialization gives empty
        // text, nothing is written and false is returned; otherwise the commit's result is
        // returned.
        String json = JSONFormatUtils.toJson(infoList);
        if (TextUtils.isEmpty(json)) {
            return false;
        }
        return mmkv.putString(KEY_COMPONENT_LIST, json).commit();
    }

    /**
     * The copy is taken under the set's lock, so callbacks run without holding it, and a listener
     * can register or unregister during a notification.
     */
    private List<Listener> collectListeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }
}
