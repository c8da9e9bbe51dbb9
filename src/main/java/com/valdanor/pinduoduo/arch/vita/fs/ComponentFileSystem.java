/*
 * Garbage-collects the component storage root and hands out one ComponentManager per component id.
 * runGc holds the file-backed gc write lock for its whole run and works in two passes. First, for
 * each local component record that uses the new directory layout, it deletes stray files and
 * version directories that fail isFileValid, then prunes files outside the manifest keep list.
 * Afterwards it deletes every plain file in the root and every directory whose name is not a
 * uniqueName collected in the first pass. Each deletion is reported through reportDeletedFile.
 */
package com.valdanor.pinduoduo.arch.vita.fs;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.ComponentManager2;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.clean.Reporter;
import com.valdanor.pinduoduo.arch.vita.fs.component.LocalComponentManager;
import com.valdanor.pinduoduo.arch.vita.fs.lock.VLock;
import com.valdanor.pinduoduo.arch.vita.fs.manifest.ComponentManifest;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.utils.ConcurrentMapBuilder;
import com.valdanor.pinduoduo.arch.vita.utils.GcBlackList;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.storage.Storage;
import com.valdanor.pinduoduo.util.EmptyCheckUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ComponentFileSystem {

    private static final String VITA_TAG = "Vita";

    /**
     * Lazily filled cache keyed by component id; getComponentManager fills it so that each id gets
     * a single manager.
     */
    private final Map<String /* compId */, ComponentManager> components = new ConcurrentHashMap<>();
    private final ComponentManager2 repository;
    private final LocalComponentManager fileSource;
    private final Reporter config;
    /**
     * Read from configuration once, at construction; a new ComponentManager receives only a flag
     * telling whether its id is in this list.
     */
    private final List<String> whiteList = new ArrayList<>();//para[vita_comp_file_check_white_list]]

    /**
     * Lock backed by the file gc.vlock in the lock directory; runGc takes its write side and
     * getGcLock exposes it to other users.
     */
    private final VLock gcLock = VLock.getInstance(new File(VitaContext.getLockFileDir(), "gc.vlock"));

    public ComponentFileSystem(LocalComponentManager fileSource,
                               ComponentManager2 repository,
                               Reporter config) {
        this.repository = repository;
        this.fileSource = fileSource;
        this.config = config;
        loadWhiteList();
    }

    private void loadWhiteList() {
        // The configuration value is parsed as a JSON list of strings, and only a non-empty result
        // is appended.
        String whiteListString = VitaContext.getConfigCenter().getConfiguration("component.vita_comp_file_check_white_list", "");
        List<String> whiteList = JSONFormatUtils.fromJson2List(whiteListString, String.class);
        if (!EmptyCheckUtils.isEmpty(whiteList)) {
            this.whiteList.addAll(whiteList);
        }
    }

    private void reportDeletedFile(String deletedFile) {
        Map<String, String> tags = ConcurrentMapBuilder.of("deletedFile", deletedFile).getMap();
        // Emits one stats event per deleted path, tagged with its absolute path, so every deletion
        // made in runGc is counted.
        VitaContext.getReporter().onStats("deletableManualComponents", null, tags, null, null);
    }

    // 版本与本地记录一致，或校验通过，即为有效
    private boolean isFileValid(String compId, String version) {

        LocalComponentInfo localComponentInfo = VitaContext.getModuleProvider().getFileStore().getComponent(compId);
        if (localComponentInfo != null) {
            // A recorded version that is empty never counts as a match, so such records always
            // fall through to the network check below.
            if (!TextUtils.isEmpty(localComponentInfo.version) && SafeCalls.stringEquals(localComponentInfo.version, version)) {
                return true;
            }
        }

        // Otherwise the network module's matches check for this id and version decides validity.
        return VitaContext.getModuleProvider().getNetwork().matches(compId, version);
    }

    public ComponentManager getComponentManager(String compId) {

        ComponentManager componentManager;

        // Lock-free fast path for ids that are already cached.
        componentManager = (ComponentManager) SafeCalls.mapGet(components, compId);
        if (componentManager != null) {
            return componentManager;
        }

        // Locking on the interned id means callers for the same id share one monitor while
        // different ids never block each other; the second lookup stops two racing callers from
        // both creating a manager.
        synchronized (compId.intern()) {
            componentManager = (ComponentManager) SafeCalls.mapGet(components, compId);
            if (componentManager == null) {
                componentManager = new ComponentManager(this,
                        fileSource,
                        repository, compId,
                        whiteList.contains(compId),
                        config);
                SafeCalls.mapPut(components, compId, componentManager);
            }
        }

        return componentManager;
    }

    public void runGc() {
        //获取gc写锁，1000ms内获取不到则放弃本次gc
        Logger.i(VITA_TAG + ".ComponentFileSystem", "begin gc in .vita");
        // If another holder keeps the write lock for more than 1000 ms, this run is skipped
        // entirely and nothing is deleted.
        if (!getGcLock().tryLockWrite("componentFileSystem#gc", 1000)) {
            Logger.w(VITA_TAG + ".ComponentFileSystem", "can not get gc lock in 1000ms");
            return;
        }

        try {
        Collection<LocalComponentInfo> componentInfoList = VitaContext.getModuleProvider().getFileStore().getAllComponents();
        // The early return bypasses the unlock at the end of the method, so the lock is released
        // here.
        if (componentInfoList.isEmpty()) {
            Logger.i(VITA_TAG + ".ComponentFileSystem", "componentFileSystem gc, localComponentInfoList is empty");
            getGcLock().unlockWrite("componentFileSystem#gc");
            return;
        }
        Logger.i(VITA_TAG + ".ComponentFileSystem", "localComponentInfoList size is %s", componentInfoList.size());
        // Collects uniqueName, not dirName, of records that use the new layout and have both names
        // set; the second pass keeps only root directories whose name is in this set.
        Set<String> dirInLocalCompInfo = new HashSet<>();
        for (LocalComponentInfo componentInfo : componentInfoList) {
            // Records without the new layout get no version pruning, and their names are not added
            // to the keep set.
            if (!componentInfo.useNewDir) {
                continue;
            }
            if (componentInfo.uniqueName != null && componentInfo.dirName != null) {
                dirInLocalCompInfo.add(componentInfo.uniqueName);
                Logger.i(VITA_TAG + ".ComponentFileSystem", "dirInLocalCompInfo useNewDir, dir is %s", componentInfo.dirName);
            }

            if (componentInfo.uniqueName == null) {
                continue;
            }
            //获取包含本地组件版本的所有文件
            File[] versions = new File(VitaContext.getVitaRootDir(), componentInfo.uniqueName).listFiles();

            // listFiles returns null when the path is not a readable directory; both that case and
            // an empty directory skip this record, including its keep-list pruning.
            if (versions == null || versions.length == 0) {
                Logger.w(VITA_TAG + ".ComponentFileSystem", "version dirs is empty, compId: %s", componentInfo.uniqueName);
                continue;
            }
            // A plain file is deleted and skipped, so it never reaches the version check below.
            for (File file : versions) {
                //组件目录下的普通文件直接删除
                if (file.isFile()) {
                    Storage.deleteFile(file, "com.valdanor.pinduoduo.arch.vita.fs.ComponentFileSystem");
                    reportDeletedFile(file.getAbsolutePath());
                    Logger.i(VITA_TAG + ".ComponentFileSystem", "delete useless file %s", file.getAbsolutePath());
                    continue;
                }

                //版本无效时删除该版本目录
                boolean isValid = isFileValid(componentInfo.getCompId(), file.getName());
                // Each child directory name is treated as a version: a directory named 1.2.0 is
                // kept if the local record says 1.2.0 or the network check accepts it, and is
                // deleted otherwise.
                if (!isValid) {
                    Storage.deleteFile(file, "com.valdanor.pinduoduo.arch.vita.fs.ComponentFileSystem");
                    reportDeletedFile(file.getAbsolutePath());
                    Logger.i(VITA_TAG + ".ComponentFileSystem", "delete useless dir %s, compId is %s", file.getAbsolutePath(),
                            componentInfo.getCompId());
                }
            }

            //gc黑名单过滤机制
            if (GcBlackList.isBlackListed(componentInfo.uniqueName)) {
                // Version pruning has already run for a blacklisted component; only the keep-list
                // pruning below is skipped.
                Logger.i(VITA_TAG + ".ComponentFileSystem", "ignore gc comp, compId: %s", componentInfo.uniqueName);
                continue;
            }
            // 获取组件manifest中的keep文件清单
            ComponentManifest manifest = VitaContext.getFsFactory().loadManifest(componentInfo.uniqueName);

            // Without a manifest, or with an empty keep list, keep-list pruning is skipped for
            // this component.
            if (manifest == null || manifest.getKeepFiles().isEmpty()) {
                Logger.w(VITA_TAG + ".ComponentFileSystem", "get manifest files empty");
                continue;
            }
            // 清除组件目录中，keep文件清单以外的文件
            VitaUtils.clearFilesOnKeep(new File(VitaContext.getVitaRootDir(), componentInfo.dirName), new HashSet<>(manifest.getKeepFiles()));
        }

        /*
         * 删除.vita下不在componentInfoList(LocalComponentInfo)中的目录
         * 同时删除.vita下的文件
         * */
        File[] filesOnDisk = VitaContext.getVitaRootDir().listFiles();
        // This return also skips the final unlock, so the lock is released here as well.
        if (filesOnDisk == null || filesOnDisk.length == 0) {
            Logger.i(VITA_TAG + ".ComponentFileSystem", "componentFileSystem gc, .vita dir list files is empty");
            getGcLock().unlockWrite("componentFileSystem#gc");
            return;
        }
        for (File diskFile : filesOnDisk) {
            /*
             * .vita dir内的文件直接删除
             * */
            if (diskFile.isFile()) {
                Storage.deleteFile(diskFile, "com.valdanor.pinduoduo.arch.vita.fs.ComponentFileSystem");
                reportDeletedFile(diskFile.getAbsolutePath());
                Logger.i(VITA_TAG + ".ComponentFileSystem", "delete file in .vita, file is %s", diskFile.getAbsolutePath());
                continue;
            }

            boolean valid = false;
            String fileName = diskFile.getName();
            // Example: the root holds compA, compB and note.txt, and the set is {compA}; note.txt
            // was deleted above as a file, compA is kept and compB is deleted below.
            for (String key : dirInLocalCompInfo) {
                if (SafeCalls.stringEquals(key, fileName)) {
                    valid = true;
                    break;
                }
            }
            if (valid) {
                continue;
            }

            /*
             * 删除.vita dir内，不在dirInLocalCompInfo中的目录
             * */
            Storage.deleteFile(diskFile, "com.valdanor.pinduoduo.arch.vita.fs.ComponentFileSystem");
            reportDeletedFile(diskFile.getAbsolutePath());
            Logger.i(VITA_TAG + ".ComponentFileSystem", "delete dir in .vita, dir is %s", diskFile.getAbsolutePath());
        }
        Logger.i(VITA_TAG + ".ComponentFileSystem", "end gc in .vita");
        } catch (RuntimeException e) {
            // Releases the lock on any RuntimeException before rethrowing, so a failed run does
            // not leave gc locked; the normal path releases it after the try.
            getGcLock().unlockWrite("componentFileSystem#gc");
            throw e;
        }
        getGcLock().unlockWrite("componentFileSystem#gc");
    }

    public VLock getGcLock() {
        return gcLock;
    }
}
