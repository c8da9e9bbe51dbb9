/*
 * Keeps a pool of component metadata waiting to be applied, stored as JSON per component id in a
 * preferences store, and migrates components from the old directory layout to the new one.
 * doMigrate picks old-layout components that NewDirCompUtils.isMigrateComp selects and runs
 * migrateComp on each. migrateComp copies the files to <uniqueName>/<version> under the vita root,
 * records the rewritten metadata in the pool, and calls upgradeFromPool, which checks the files
 * against the .md5checker file and applies them through the component manager. Entries left after
 * a failed check can be retried by processUpgradingComps. The listener registered in the
 * constructor clears pool entries on file-store changes flagged isUpgrade and deletes the
 * directory the old version occupied.
 */
package com.valdanor.pinduoduo.arch.vita.patch;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.fs.component.LocalComponentManager;
import com.valdanor.pinduoduo.arch.vita.fs.component2.VitaComp;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.storage.ExtendedPreferences;
import com.valdanor.pinduoduo.arch.vita.utils.ConcurrentMapBuilder;
import com.valdanor.pinduoduo.arch.vita.utils.FileUtils;
import com.valdanor.pinduoduo.arch.vita.utils.GsonUtil2;
import com.valdanor.pinduoduo.arch.vita.utils.MessageResult;
import com.valdanor.pinduoduo.arch.vita.utils.Md5CheckerReader;
import com.valdanor.pinduoduo.arch.vita.utils.NewDirCompUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtil;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.storage.Storage;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.vita.patch.inner.Md5Checker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultUpgradingCompPool implements UpgradingPool {
    private static final String TAG = "Vita.UpgradingCompPool";

    /**
     * Pool backing store: one key per component id, holding GsonUtil2 JSON of a
     * LocalComponentInfo; entries stay until removeUpgradingComp deletes them.
     */
    private final ExtendedPreferences storage =
            VitaContext.getDelegate().createFetcher("vita-upgrading-comp-pool", true, null);
    /**
     * Set in the constructor to a DefaultMigrateReporter and used for every report, by both the
     * listener and the migration code.
     */
    private MigrateReporter reporter;

    /**
     * Each callback does nothing unless isUpgrade is true, and then clears the component's pool
     * entry before any early return, so the entry is cleared even when no files are deleted.
     */
    private final LocalComponentManager.ComponentListener listener = new LocalComponentManager.ComponentListener() {
        @Override
        public void onCompUpgrade(LocalComponentInfo oldInfo, LocalComponentInfo newInfo, boolean isUpgrade) {
            if (!isUpgrade) {
                return;
            }

            removeUpgradingComp(newInfo.getCompId());

            // Both versions are in the old layout, so no old files are removed here.
            if (!oldInfo.useNewDir && !newInfo.useNewDir) {
                return;
            }
            // Blacklisted components keep their old files whatever the direction of the change.
            if (NewDirCompUtils.isCleanComp(newInfo.getCompId())) {
                Logger.i(TAG, "hit clean blacklist, skip delete files, compId: %s", newInfo.getCompId());
                return;
            }

            // newToOld
            if (oldInfo.useNewDir && !newInfo.useNewDir) {
                Logger.i(TAG, "onCompUpgrade, newToOld, delete old component file, old compId: %s, dir: %s", oldInfo.uniqueName, oldInfo.dirName);
                reporter.reportUpdate(newInfo.uniqueName, "newToOld", oldInfo.version, newInfo.version);
                File oldCompDir = new File(VitaContext.getVitaRootDir() + File.separator + oldInfo.dirName);
                Storage.deleteFile(oldCompDir, "com.valdanor.pinduoduo.arch.vita.patch.DefaultUpgradingCompPool");
                return;
            }

            // oldToNew
            if (!oldInfo.useNewDir && newInfo.useNewDir) {
                Logger.i(TAG, "onCompUpgrade, oldToNew, delete old component file, old compId: %s, dir: %s", oldInfo.uniqueName, oldInfo.dirName);
                reporter.reportUpdate(newInfo.uniqueName, "oldToNew", oldInfo.version, newInfo.version);
                VitaContext.getFileManager().cleanComponentDirSync(oldInfo.dirName);
                return;
            }

            // newToNew
            reporter.reportUpdate(newInfo.uniqueName, "newToNew", oldInfo.version, newInfo.version);
            File oldCompDir = new File(VitaContext.getVitaRootDir() + File.separator + oldInfo.dirName);
            Storage.deleteFile(oldCompDir, "com.valdanor.pinduoduo.arch.vita.patch.DefaultUpgradingCompPool");
            Logger.i(TAG, "onCompUpgrade, newToNew, delete old dir %s", oldCompDir.getAbsolutePath());
        }

        // On downgrade only an old directory in the new layout is deleted; old-layout directories
        // stay, and no update report is sent.
        @Override
        public void onCompDowngrade(LocalComponentInfo oldInfo, LocalComponentInfo newInfo, boolean isUpgrade) {
            if (!isUpgrade) {
                return;
            }

            removeUpgradingComp(newInfo.getCompId());
            if (!oldInfo.useNewDir) {
                return;
            }

            File oldCompDir = new File(VitaContext.getVitaRootDir() + File.separator + oldInfo.dirName);
            Storage.deleteFile(oldCompDir, "com.valdanor.pinduoduo.arch.vita.patch.DefaultUpgradingCompPool");
            Logger.i(TAG, "onCompDowngrade, delete old dir %s", oldCompDir.getAbsolutePath());
        }

        // Removal deletes the component's own directory only when it uses the new layout.
        @Override
        public void onCompRemove(LocalComponentInfo localInfo, boolean isUpgrade) {
            if (!isUpgrade) {
                return;
            }

            removeUpgradingComp(localInfo.getCompId());
            if (!localInfo.useNewDir) {
                return;
            }

            File oldCompDir = new File(VitaContext.getVitaRootDir() + File.separator + localInfo.dirName);
            Storage.deleteFile(oldCompDir, "com.valdanor.pinduoduo.arch.vita.patch.DefaultUpgradingCompPool");
            Logger.i(TAG, "onCompRemove, delete dir %s", oldCompDir.getAbsolutePath());
        }

        // Additions never delete files; a new-layout addition is reported as nullToNew with "0" as
        // the old version.
        @Override
        public void onCompAdd(LocalComponentInfo localInfo, boolean isUpgrade) {
            if (!isUpgrade) {
                return;
            }

            removeUpgradingComp(localInfo.getCompId());
            if (!localInfo.useNewDir) {
                return;
            }

            reporter.reportUpdate(localInfo.uniqueName, "nullToNew", "0", localInfo.version);
        }
    };

    /**
     * Hooks the listener into the file store so pool entries and stale directories are handled on
     * component changes.
     */
    public DefaultUpgradingCompPool() {
        VitaContext.getModuleProvider().getFileStore().registerListener(listener);
        reporter = new DefaultMigrateReporter();
    }

    /**
     * Migrates one old-layout component. Every exit sends a result report except the debugger and
     * already-migrated skips, and each path that obtained vitaComp releases it before returning.
     */
    private void migrateComp(LocalComponentInfo localInfo) {
        // Works on the object returned by copyLocalComponentInfo, whose dirName and useNewDir are
        // rewritten below.
        LocalComponentInfo info = LocalComponentInfo.copyLocalComponentInfo(localInfo);

        Logger.i(TAG, "begin new migrate comp: %s", info.uniqueName);
        // 1、判断组件是否存在
        VitaComp vitaComp = VitaManager.getInstance().getComponentFile(info.getCompId());
        // A null component file is reported as a "lock" failure.
        if (vitaComp == null) {
            Logger.i(TAG, "end migrate comp, vitaComp is null, compId: %s", info.uniqueName);

            reporter.reportMigrateResult(info.uniqueName, "fail", info.version, "lock", "lock_failed");
            return;
        }
        // 2、判断是否为debugger包
        if (vitaComp.isDirectory()) {
            // Directory-backed components are not migrated and produce no report.
            Logger.i(TAG, "end migrate comp, skip scan debugger comp, compId: %s", info.uniqueName);
            vitaComp.release();
            return;
        }
        // 3、判断组件目录、版本是否可用
        if (info.useNewDir) {
            // The component already uses the new layout, so nothing is copied and no result is
            // reported.
            Logger.w(TAG, "end migrate comp, comp has use new dir, skip migrate, compId: %s", info.uniqueName);
            vitaComp.release();
            return;
        }
        // copy assets
        List<String> fileNameList = vitaComp.listFiles2();
        // split 不应用全量
        if (VitaUtils.isSplitPackage(info.uniqueName)) {
            // Split packages copy no content files; only the manifest and .md5checker names
            // appended next are copied.
            fileNameList = new ArrayList<>();
        }
        // 添加manifest文件
        fileNameList.add(vitaComp.getCompId() + ".manifest");
        // 添加md5文件
        fileNameList.add(vitaComp.getCompId() + ".md5checker");

        // Captured before info.dirName is overwritten, for the asynchronous cleanup at the end.
        final String oldDirName = info.dirName;
        // The target layout is <uniqueName>/<version> under the vita root, e.g. "demo" at "1.2.0"
        // gives demo/1.2.0.
        String newDirName = info.uniqueName + File.separator + info.version;
        // Any existing directory at the target, such as a partial copy from an earlier failed run,
        // is moved to trash so the copy starts empty.
        moveDirToTrash(newDirName);
        // 移动所有文件
        boolean success = true;
        // Stops at the first failed copy; files copied so far stay in the target until a later run
        // of the same version trashes it.
        Iterator<String> iterator = NullSafeOps.safeListIterator(fileNameList);
        while (iterator.hasNext()) {
            String fileName = iterator.next();
            // The source is relative to the component root and the target to the vita root; the
            // file name stays the same.
            String src = VitaContext.getComponentRootDir() + File.separator + info.dirName + File.separator + fileName;
            String target = VitaContext.getVitaRootDir() + File.separator + newDirName + File.separator + fileName;
            MessageResult result = FileUtils.copyFile(new File(src), new File(target));
            if (!result.success) {
                success = false;
                Logger.e(TAG, "end migrate comp, fail to copy file, compId: %s, file name: %s", vitaComp.getCompId(), fileName);
                break;
            }
        }
        // Released once copying ends, whether or not it succeeded.
        vitaComp.release();
        if (!success) {
            Logger.e(TAG, "end migrate comp, fail to copy file, compId is %s", info.uniqueName);

            reporter.reportMigrateResult(info.uniqueName, "fail", info.version, "copy", "copy_failed");
            return;
        }

        // 验证文件
        info.dirName = newDirName;
        // With dirName and useNewDir rewritten, upgradeFromPool reads the files and the
        // .md5checker from the new directory.
        info.useNewDir = true;
        // The pool key is uniqueName. The entry is written before verification and removed only on
        // success, so a failed check leaves it for processUpgradingComps.
        addUpgradingComp(info.uniqueName, info);
        MessageResult messageResult = upgradeFromPool(info);
        if (!messageResult.success) {
            Logger.e(TAG, "end migrate comp, fail to upgrade from upgrading pool, compId is %s", info.uniqueName);

            reporter.reportMigrateResult(info.uniqueName, "fail", info.version, "check", messageResult.message);
            return;
        }

        // 清理upgradingCompInfoMap
        removeUpgradingComp(info.uniqueName);
        // Success sends empty failType and errorMsg.
        reporter.reportMigrateResult(info.uniqueName, "succ", info.version, "", "");
        Logger.i(TAG, "end migrate comp: %s, result: success", info.uniqueName);

        // Blacklisted components keep their old-layout directory after migration.
        if (NewDirCompUtils.isCleanComp(info.uniqueName)) {
            Logger.i(TAG, "hit clean blacklist, skip delete files after migrate, compId: %s", info.uniqueName);
            return;
        }

        // Removal of the old directory is posted to the shared BS handler, so this method returns
        // without waiting for it.
        HandlerBuilder.shareHandler(ThreadBiz.BS).post("VitaManager#delayVitaGc", new Runnable() {
            @Override
            public void run() {
                Logger.i(TAG, "do migrate asyn, delete old component file, old comp dir %s", oldDirName);
                VitaContext.getFileManager().cleanComponentDirSync(oldDirName);
            }
        });
    }


    // 将某个目录移动至回收站
    private void moveDirToTrash(String dirName) {
        //目标新目录不为空
        File newDir = new File(VitaContext.getVitaRootDir() + File.separator + dirName);
        // There is nothing to move when the target directory doesn't exist.
        if (!NullSafeOps.safeFileExists(newDir)) {
            return;
        }

        File trashDir = VitaContext.getFileManager().getTrashDir();
        // The timestamp suffix keeps names in trash apart, e.g. "1.2.0_<millis>" for a directory
        // named 1.2.0.
        File tmpDir = new File(trashDir, newDir.getName() + "_" + System.currentTimeMillis());
        // The rename result is only logged; migration goes on even if the directory stayed in
        // place.
        boolean result = newDir.renameTo(tmpDir);
        Logger.i(TAG, "dir is not empty before migrate, dir is %s, file rename to trash %s", dirName, result);
        // Trash is emptied asynchronously.
        VitaContext.getFileManager().cleanTrashAsync();
    }

    @Override
    public void addUpgradingComp(String compId, LocalComponentInfo meta) {
        // Empty ids are ignored.
        if (TextUtils.isEmpty(compId)) {
            return;
        }

        // Overwrites any earlier entry for the same id.
        storage.putString(compId, GsonUtil2.toJson(meta));
        Logger.i(TAG, "addUpgradingComp: %s", meta);
    }

    public void removeUpgradingComp(String compId) {
        if (TextUtils.isEmpty(compId)) {
            return;
        }

        storage.remove(compId);
        Logger.i(TAG, "removeUpgradingComp: %s", compId);
    }

    @Override
    public boolean isUpgradable(String compId, String version) {
        if (TextUtils.isEmpty(compId) || TextUtils.isEmpty(version)) {
            return false;
        }

        LocalComponentInfo info = getUpgradingComp(compId);
        if (info == null) {
            return false;
        }

        LocalComponentInfo localInfo = VitaContext.getModuleProvider().getFileStore().getComponent(compId);
        if (localInfo == null) {
            return true;
        }

        return VersionUtil.isVersionHigher(info.version, localInfo.version);
    }

    /**
     * Returns the decoded pool entry, or null for an empty id.
     */
    public LocalComponentInfo getUpgradingComp(String compId) {
        if (TextUtils.isEmpty(compId)) {
            return null;
        }

        String metaStr = storage.getRawString(compId);
        return GsonUtil2.fromJsonClass(metaStr, LocalComponentInfo.class);
    }

    public List<LocalComponentInfo> getAllUpgradingComps() {
        // Returns null, not an empty list, when the store has no keys; callers check both.
        String[] keys = storage.getAllKeys();
        if (keys == null || keys.length == 0) {
            return null;
        }

        List<LocalComponentInfo> result = new ArrayList<>();
        // Entries that decode to null are left out of the result but stay in storage.
        for (String key : keys) {
            LocalComponentInfo meta = getUpgradingComp(key);
            if (meta != null) {
                result.add(meta);
            }
        }

        Logger.i(TAG, "getAllUpgradingComp, size is %s", NullSafeOps.safeListSize(result));
        return result;
    }

    @Override
    public void processUpgradingComps() {
        List<LocalComponentInfo> comps = getAllUpgradingComps();
        if (comps == null || NullSafeOps.safeListSize(comps) == 0) {
            return;
        }

        Logger.i(TAG, "process upgrading comp, size is %s", NullSafeOps.safeListSize(comps));
        Iterator<LocalComponentInfo> iterator = NullSafeOps.safeListIterator(comps);
        while (iterator.hasNext()) {
            LocalComponentInfo meta = iterator.next();
            MessageResult result = upgradeFromPool(meta);
            Logger.i(TAG, "process upgrading comp ret %s, compId is %s, version is %s",
                    result.success, meta.getCompId(), meta.version);
        }
    }

    @Override
    public MessageResult upgradeFromPool(LocalComponentInfo meta) {
        String compId = meta.getCompId();

        String defaultCompDirPath = VitaContext.getVitaRootDir() + File.separator + meta.dirName;
        // Files are checked in getAbsFilesDir when it is set, otherwise in <vita root>/<dirName>.
        String compFileDirPath = TextUtils.isEmpty(meta.getAbsFilesDir()) ? defaultCompDirPath : meta.getAbsFilesDir();
        File compFileDir = new File(compFileDirPath);
        Logger.i(TAG, "compFileDir is %s", compFileDir.getAbsolutePath());
        // Created if absent so the checker is given an existing directory.
        if (!NullSafeOps.safeFileExists(compFileDir)) {
            compFileDir.mkdirs();
        }

        // The .md5checker is always read from <vita root>/<dirName>, even when the files live in
        // getAbsFilesDir.
        File md5Checker = new File(new File(VitaContext.getVitaRootDir(), meta.dirName), meta.getCompId() + ".md5checker");
        Md5Checker unipatchChecker = Md5CheckerReader.readMd5Checker(md5Checker.getAbsolutePath());
        if (unipatchChecker == null) {
            Logger.e(TAG, "compId: %s, md5 checker is null", meta.uniqueName);
            return MessageResult.of(false, "md5 checker is null");
        }

        Pair<Boolean, String> checkResult = unipatchChecker.validateMd5(compFileDir);
        Logger.i(TAG, "compId: %s, md5 check result is %s", compId, checkResult.first);

        if (UnboxGuard.unboxBoolean(checkResult.first)) {
            boolean result = VitaContext.getModuleProvider().getFileSource().getComponentManager(compId).upgradeLocalCompInfo(meta);

            // After a matching check, success is whatever upgradeLocalCompInfo returns.
            // migrateComp reads the fixed message only when that is false.
            return MessageResult.of(result, "upgradeLocalCompInfo failed");
        } else {
            Logger.e(TAG, "md5 check exception");
            // A mismatch is also reported as an unexpected component error carrying the checker's
            // message.
            Map<String, String> tags = ConcurrentMapBuilder.of("errMsg", (String) checkResult.second).getMap();
            VitaContext.getErrorReporter().onCompUnexpected(compId, "upgradeFromUpgradingPoolMd5CheckFail", tags);
            return MessageResult.of(false, "md5 check failed, " + checkResult.second);
        }
    }

    // 兼容老目录组件，将老目录组件应用至新目录
    @Override
    public void doMigrate() {
        Logger.i(TAG, "begin do migrate");
        final long start = System.currentTimeMillis();
        Collection<LocalComponentInfo> localComponentInfoList = VitaContext.getModuleProvider().getFileStore().getAllComponents();
        // Returns without a sum report when the store has no components.
        if (localComponentInfoList.isEmpty()) {
            Logger.i(TAG, "do migrate, localComponentInfoList is empty");
            return;
        }
        // A HashSet, so migrations do not run in store order.
        Set<LocalComponentInfo> shouldMigrate = new HashSet<>();
        int oldCount = 0;
        for (LocalComponentInfo info : localComponentInfoList) {
            if (info.useNewDir) {
                continue;
            }
            oldCount++;

            if (NewDirCompUtils.isMigrateComp(info.uniqueName)) {
                shouldMigrate.add(info);
            }
        }
        // E.g. 10 local components, 4 in the old layout and 2 of those selected sends (10, 4, 2);
        // the sum is reported even when nothing is selected.
        reporter.reportMigrateSum(localComponentInfoList.size(), oldCount, shouldMigrate.size());
        if (shouldMigrate.isEmpty()) {
            Logger.i(TAG, "do migrate, shouldMigrate is empty");
            return;
        }
        Logger.i(TAG, "do migrate comp size: %s", shouldMigrate.size());
        for (LocalComponentInfo info : shouldMigrate) {
            if (info == null) {
                continue;
            }
            migrateComp(info);

            // This log is inside the loop, so it prints the time elapsed since start after each
            // component.
            final long end = System.currentTimeMillis();
            Logger.i(TAG, "end do migrate, migrate comp size is %s, cost time %s ms",
                    shouldMigrate.size(), (end - start));
        }
    }
}
