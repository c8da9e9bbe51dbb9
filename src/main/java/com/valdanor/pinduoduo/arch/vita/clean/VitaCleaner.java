/*
 * Frees disk space by deleting downloaded components that are cleanable and unused, through a
 * lazily created singleton clean task. start measures the component and vita directories. At or
 * above the configured size threshold it picks never-used and then long-unused components until
 * enough bytes are covered. Below it, it removes every long-unused component, but only once enough
 * main-process startups and days have passed since the last clean. Both paths end in
 * cleanComponents, which removes the chosen components, resets the startup counter and last-clean
 * time in shared preferences, and passes a CleanResult to every listener, including the built-in
 * CleanRecorder.
 */
package com.valdanor.pinduoduo.arch.vita.clean;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.cleaner.CleanCallback;
import com.valdanor.pinduoduo.arch.vita.cleaner.CleanConfig;
import com.valdanor.pinduoduo.arch.vita.cleaner.CleanResult;
import com.valdanor.pinduoduo.arch.vita.cleaner.CleanTask;
import com.valdanor.pinduoduo.arch.vita.database.access.VitaAccessInfo;
import com.valdanor.pinduoduo.arch.vita.fs.component.LocalComponentManager;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.storage.ExtendedPreferences;
import com.valdanor.pinduoduo.arch.vita.utils.CleanConfigUtil;
import com.valdanor.pinduoduo.arch.vita.utils.FileUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ProcessUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class VitaCleaner implements CleanTask {
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a half-built
     * cleaner to another thread.
     */
    private static volatile VitaCleaner instance = null;
    /**
     * Copy-on-write, so listeners can be added or removed while cleanComponents iterates; each
     * loop walks a snapshot.
     */
    private final List<CleanCallback> cleanListeners = new CopyOnWriteArrayList<>();
    private final CleanConfig config;
    private final ExtendedPreferences prefs;
    /**
     * Registered in the constructor and never removed, so it hears every clean result, including
     * empty ones.
     */
    private final CleanRecorder recorder;

    private VitaCleaner() {
        // The config is read once here, so threshold and day settings stay fixed for the life of
        // the singleton.
        this.config = CleanConfigUtil.getCleanConfig();
        this.prefs = VitaContext.getModuleProvider().getPrefs();
        this.recorder = new CleanRecorder();
        this.cleanListeners.add(this.recorder);
        // Only main-process starts count toward the cold-start minimum checked by
        // shouldStartClean; cleanComponents sets the count back to zero after a real clean.
        if (ProcessUtil.isMainProcess()) {
            this.prefs.putInt("vita_main_process_startup_count", this.prefs.getIntValue("vita_main_process_startup_count") + 1);
        }
    }

    public static VitaCleaner getInstance() {
        if (instance == null) {
            synchronized (VitaCleaner.class) {
                if (instance == null) {
                    instance = new VitaCleaner();
                }
            }
        }
        return instance;
    }

    // Picks never-used components first, then long-unused ones, until the requested size is reached.
    private Map<String, LocalComponentInfo> selectComponentsToClean(long size) {
        LocalComponentInfo localComponentInfo;
        Map<String, LocalComponentInfo> map = new HashMap<>();
        long count = 0;
        // A size of zero or less skips both passes and returns an empty map, which cleanComponents
        // reports as a clean of nothing.
        if (size > 0) {
            Iterator<LocalComponentInfo> localComponentInfoIterator = NullSafeOps.safeListIterator(VitaContext.getFileManager().getLocalComponentList());
            while (localComponentInfoIterator.hasNext()) {
                LocalComponentInfo compInfo = localComponentInfoIterator.next();
                // This first pass does not stop at the requested size: every matching component is
                // taken, so the total may overshoot it.
                if (!isInstalledRecently(compInfo) && isCleanable(compInfo) && VitaContext.getModuleProvider().getDownloadNet().getAccessInfo(compInfo.getCompId(), compInfo.version) == null && !map.containsKey(compInfo.getCompId())) {
                    long compSize = VitaContext.getFileManager().getComponentSize(compInfo.getCompId(), VitaContext.getFileManager().getComponentDirPath(compInfo.getCompId()));
                    NullSafeOps.safeMapPut(map, compInfo.getCompId(), compInfo);
                    count += compSize;
                    Logger.i("Vita.VitaCleaner", "comp id : %s is never used, try clean", compInfo.getCompId());
                }
            }
            // The second pass runs only when the never-used components fall short. For example, if
            // 150,000,000 bytes are requested and the first pass found 90,000,000, it adds
            // long-unused ones until the sum reaches 150,000,000.
            if (count < size) {
                Iterator<VitaAccessInfo> accessInfoIterator = NullSafeOps.safeListIterator(VitaContext.getModuleProvider().getDownloadNet().loadAllAccessInfo());
                while (accessInfoIterator.hasNext()) {
                    VitaAccessInfo accessInfo2 = accessInfoIterator.next();
                    // The component is looked up by id in the file store, and the entry is skipped
                    // if none is found, it is not cleanable, it was used within the exempt days,
                    // or the first pass already took it.
                    if (!((localComponentInfo = VitaContext.getModuleProvider().getFileStore().getComponent(accessInfo2.compId)) == null || !isCleanable(localComponentInfo) || !isLongUnused(localComponentInfo, this.config.getExemptDays()) || map.containsKey(accessInfo2.compId))) {
                        Logger.i("Vita.VitaCleaner", "comp id : %s is long time no used, try clean", accessInfo2.compId);
                        long compSize2 = VitaContext.getFileManager().getComponentSize(accessInfo2.compId, VitaContext.getFileManager().getComponentDirPath(accessInfo2.compId));
                        NullSafeOps.safeMapPut(map, accessInfo2.compId, localComponentInfo);
                        count += compSize2;
                        if (count >= size) {
                            return map;
                        }
                    }
                }
            }
        }
        return map;
    }

    private void cleanComponents(long currentVitaDirSize, Map<String, LocalComponentInfo> components2Clean) {
        Map<String, String> cleanedVersion = new HashMap<>();
        Map<String, Long> cleanedLength = new HashMap<>();
        if (NullSafeOps.safeMapSize(components2Clean) == 0) {
            Logger.i("Vita.VitaCleaner", "have no comp to do clean");
            CleanResult cleanResult = new CleanResult(0L, cleanedVersion, cleanedLength);
            Iterator<CleanCallback> cleanCallbackIterator = NullSafeOps.safeListIterator(this.cleanListeners);
            while (cleanCallbackIterator.hasNext()) {
                cleanCallbackIterator.next().onResult(cleanResult);
            }
            return;
        }
        for (String compId : components2Clean.keySet()) {
            // The size is read before removal because the directory is gone afterwards; it is
            // recorded only if removeComponent reports success.
            long length = VitaContext.getFileManager().getComponentSize(compId, VitaContext.getFileManager().getComponentDirPath(compId));
            if (VitaContext.getVitaManager().removeComponent(compId)) {
                LocalComponentInfo localComponentInfo = (LocalComponentInfo) NullSafeOps.safeMapGet(components2Clean, compId);
                if (localComponentInfo != null) {
                    NullSafeOps.safeMapPut(cleanedVersion, compId, localComponentInfo.getCompVersion());
                    NullSafeOps.safeMapPut(cleanedLength, compId, length);
                }
            }
        }
        // These are reset only when at least one component was chosen, so an empty selection does
        // not restart the waiting period.
        this.prefs.putInt("vita_main_process_startup_count", 0);
        this.prefs.putLong("vita_last_clean_time", System.currentTimeMillis());
        long newVitaDirSize = FileUtils.getFileSize(VitaContext.getComponentRootDir()) + FileUtils.getFileSize(VitaContext.getVitaRootDir());
        Logger.i("Vita.VitaCleaner", "finish clean, current component dir size %s", Long.valueOf(newVitaDirSize));
        // Freed bytes are the drop in the combined size of both root directories, measured the
        // same way as in start, rather than the sum of the component sizes.
        CleanResult cleanResult2 = new CleanResult(currentVitaDirSize - newVitaDirSize, cleanedVersion, cleanedLength);
        Iterator<CleanCallback> cleanCallbackIterator2 = NullSafeOps.safeListIterator(this.cleanListeners);
        while (cleanCallbackIterator2.hasNext()) {
            cleanCallbackIterator2.next().onResult(cleanResult2);
        }
    }

    private boolean shouldStartClean() {
        int bootTimes = this.prefs.getIntValue("vita_main_process_startup_count");
        // Until the main process has started coldStartTimes times since the last clean, no
        // periodic clean happens, however old that clean is.
        if (bootTimes < this.config.getColdStartTimes()) {
            Logger.i("Vita.VitaCleaner", "little boot_times :%s , do not begin clean", Integer.valueOf(bootTimes));
            return false;
        }
        long lastCleanTime = this.prefs.getLongValue("vita_last_clean_time");
        long days = (System.currentTimeMillis() - lastCleanTime) / 86400000;
        Logger.i("Vita.VitaCleaner", "%s days from last clean", Long.valueOf(days));
        // A negative day count means the stored clean time is later than the current clock; it is
        // treated as due. For example, with activeDays 7, a clean 10 days ago returns true and one
        // 3 days ago returns false.
        return days < 0 || days >= this.config.getActiveDays();
    }

    private boolean isLongUnused(LocalComponentInfo compInfo, long dayLimit) {
        boolean z = true;
        if (isInstalledRecently(compInfo)) {
            return false;
        }
        VitaAccessInfo accessInfo2 = VitaContext.getModuleProvider().getDownloadNet().getAccessInfo(compInfo.getCompId(), compInfo.getCompVersion());
        // A component with no access record for this id and version counts as unused at once, with
        // no day check.
        if (accessInfo2 == null) {
            Logger.i("Vita.VitaCleaner", "%s is never used", compInfo.getCompId());
            return true;
        }
        // The last entry of the access history is taken as the most recent use, in epoch
        // milliseconds.
        String lastAccess = NullSafeOps.safeListGet(accessInfo2.accessHistory, NullSafeOps.safeListSize(accessInfo2.accessHistory) - 1);
        try {
            long lastUse = Long.parseLong(lastAccess);
            long days = (System.currentTimeMillis() - lastUse) / 86400000;
            // Only a use from 0 to dayLimit-1 days ago keeps the component. For example, with a
            // limit of 30, a use 45 days ago returns true, while a use 10 days ago returns false.
            if (days < dayLimit && days >= 0) {
                z = false;
            }
            return z;
        } catch (Exception e) {
            Logger.e("Vita.VitaCleaner", "exception in check isLongTimeNoUse", e);
            // A last entry that does not parse as a long counts as in use, so the component is
            // kept.
            return false;
        }
    }

    private boolean isInstalledRecently(LocalComponentInfo compInfo) {
        // 604800000 ms is seven days, inclusive. An install time in the future gives a negative
        // difference and also counts as recent.
        if (System.currentTimeMillis() - compInfo.getInstallTime() <= 604800000) {
            Logger.d("Vita.VitaCleaner", "%s is installed recently", compInfo.getCompId());
            return true;
        }
        return false;
    }

    private boolean isCleanable(LocalComponentInfo compInfo) {
        // Ids returned by getAllCompIds and components with a nonzero upgradeType are never
        // cleaned.
        if (compInfo == null || VitaContext.getVitaManager().getAllCompIds().contains(compInfo.getCompId()) || compInfo.upgradeType != 0) {
            return false;
        }
        // Tags are checked in list order, and for each tag the keep list is tried before the clean
        // list. So with tags [a, b], where a is a clean tag and b a keep tag, the result is true.
        // A component with no matching tag is kept.
        Iterator<String> tagIterator = NullSafeOps.safeListIterator(compInfo.tags);
        while (tagIterator.hasNext()) {
            String tag = tagIterator.next();
            Iterator<String> keepTagIterator = NullSafeOps.safeListIterator(this.config.getKeepTags());
            while (keepTagIterator.hasNext()) {
                if (TextUtils.equals(tag, keepTagIterator.next())) {
                    return false;
                }
            }
            Iterator<String> cleanTagIterator = NullSafeOps.safeListIterator(this.config.getCleanTags());
            while (cleanTagIterator.hasNext()) {
                if (TextUtils.equals(tag, cleanTagIterator.next())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override // com.valdanor.pinduoduo.arch.vita.cleaner.CleanTask
    public void start(CleanCallback callback) {
        // Records whether this call registered the callback, so that only a one-off callback is
        // dropped at the end and one already registered through addListener stays.
        boolean added = callback != null && !this.cleanListeners.contains(callback);
        if (callback != null) {
            addListener(callback);
        }
        long componentDirSize = FileUtils.getFileSize(VitaContext.getComponentRootDir());
        long vitaDirSize = FileUtils.getFileSize(VitaContext.getVitaRootDir());
        long totalSize = componentDirSize + vitaDirSize;
        Logger.i("Vita.VitaCleaner", "calculate vita dir size %s, total dir size %s", Long.valueOf(vitaDirSize), Long.valueOf(totalSize));
        // Config sizes are multiplied by 1,000,000. For example, with a threshold of 400, a target
        // of 300 and a total of 450,000,000 bytes, the request is 150,000,000 bytes. A target
        // above the total gives a request of zero or less and thus an empty clean.
        if (totalSize >= this.config.getFileThreshold() * 1000000L) {
            cleanComponents(totalSize, selectComponentsToClean(totalSize - (this.config.getTargetSize() * 1000000L)));
        } else if (!shouldStartClean()) {
            // On this path cleanComponents is not called, so listeners get no result at all.
            Logger.i("Vita.VitaCleaner", "do not need begin clean");
        } else {
            // The periodic clean has no size goal: every cleanable component unused for
            // daysWithoutUse days is removed.
            Map<String, LocalComponentInfo> components2Clean = new HashMap<>();
            Iterator<LocalComponentInfo> localComponentInfoIterator = NullSafeOps.safeListIterator(VitaContext.getFileManager().getLocalComponentList());
            while (localComponentInfoIterator.hasNext()) {
                LocalComponentInfo compInfo = localComponentInfoIterator.next();
                if (isCleanable(compInfo) && isLongUnused(compInfo, this.config.getDaysWithoutUse())) {
                    NullSafeOps.safeMapPut(components2Clean, compInfo.getCompId(), compInfo);
                }
            }
            cleanComponents(totalSize, components2Clean);
        }
        if (added) {
            this.cleanListeners.remove(callback);
        }
    }

    /**
     * Synchronized with a contains check, so the same callback is never added twice and is not
     * called twice per result.
     */
    public synchronized void addListener(CleanCallback callback) {
        if (!this.cleanListeners.contains(callback)) {
            this.cleanListeners.add(callback);
        }
    }

    static class CleanRecorder implements CleanCallback, LocalComponentManager.ComponentListener {
        /**
         * A separate named preference store that holds freed bytes per component id.
         */
        private final ExtendedPreferences recordStore = VitaContext.getDelegate().createFetcher("vita_comp_clean_record", true, null);

        public CleanRecorder() {
        }

        @Override // com.valdanor.pinduoduo.arch.vita.cleaner.CleanCallback
        public void onResult(CleanResult cleanResult) {
            // getFileSizes holds only the components that were actually removed, so the reported
            // count covers successful removals only.
            Map<String, Long> fileSizes = cleanResult.getFileSizes();
            Map<String, String> paths = cleanResult.getPaths();
            Map<String, String> extra = new HashMap<>();
            Iterator<Map.Entry<String, Long>> entryIterator = fileSizes.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<String, Long> entry = entryIterator.next();
                this.recordStore.putLong(entry.getKey(), UnboxGuard.unboxLong(entry.getValue()));
                // For each component, the value that getPaths holds under its id is stored in the
                // extra map as "version_<id>".
                NullSafeOps.safeMapPut(extra, "version_" + entry.getKey(), (String) NullSafeOps.safeMapGet(paths, entry.getKey()));
            }
            Map<String, String> tags = new HashMap<>();
            Map<String, Long> longs = new HashMap<>();
            NullSafeOps.safeMapPut(tags, "track_key", "auto_clean");
            NullSafeOps.safeMapPut(tags, "count", String.valueOf(NullSafeOps.safeMapSize(fileSizes)));
            NullSafeOps.safeMapPut(longs, "size", cleanResult.getFreedBytes());
            NullSafeOps.safeMapPut(longs, "count", (long) NullSafeOps.safeMapSize(fileSizes));
            Logger.i("Vita.VitaCleaner", "on Clean Finish, tagMap %s, longMap %s", tags, longs);
            VitaContext.getReporter().onDetailedStats(91212L, tags, extra, null, longs);
        }

        @Override // com.valdanor.pinduoduo.arch.vita.fs.component.LocalComponentManager.ComponentListener
        public void onCompAdd(LocalComponentInfo info, boolean success) {
            if (success) {
                // Once a component is installed again, its clean record is removed, so the store
                // lists only components that were cleaned and not restored.
                this.recordStore.remove(info.getCompId());
            }
        }

        @Override // com.valdanor.pinduoduo.arch.vita.fs.component.LocalComponentManager.ComponentListener
        public void onCompUpgrade(LocalComponentInfo prev, LocalComponentInfo update, boolean success) {
            if (success) {
                // The record is keyed by the id of the updated component, and only a successful
                // upgrade clears it.
                this.recordStore.remove(update.getCompId());
            }
        }
    }
}
