/*
 * Rebuilds one component's files from a downloaded diff or from a package bundled in the app
 * assets, then hands the new files to the component store. Each public entry point follows the
 * same steps. It takes locks, validates its inputs, clears the per-component work directory under
 * the patch root, and builds the new files there. It then either upgrades in place through the
 * component manager, or moves the files into a versioned directory under the vita root and
 * upgrades from the monitor's upgrading pool. All three entry points share one per-component file
 * lock. Every exit path releases the locks it took before it returns.
 */
package com.valdanor.pinduoduo.arch.vita.patch;

import android.app.PddActivityThread;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.backup.DecompressListener;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.clean.StringMatcher;
import com.valdanor.pinduoduo.arch.vita.fs.ComponentManager;
import com.valdanor.pinduoduo.arch.vita.fs.component2.ReadableComponentImpl;
import com.valdanor.pinduoduo.arch.vita.fs.lock.VLock;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.utils.AbSwitchUtil;
import com.valdanor.pinduoduo.arch.vita.utils.ConcurrentMapBuilder;
import com.valdanor.pinduoduo.arch.vita.utils.FileUtils;
import com.valdanor.pinduoduo.arch.vita.utils.MessageResult;
import com.valdanor.pinduoduo.arch.vita.utils.NewDirCompUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtil;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.vita.patch.inner.PatchApplier;
import com.valdanor.pinduoduo.vita.patch.util.Md5Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ComponentPatcher implements PatchProcess {

    private final String compId;
    private final String patchKey;
    private final File patchRootDir;
    private final PatchApplier patcher;
    private final ComponentManager componentManager;
    private final File trashDir;
    private final VLock fileLock;

    /**
     * Each patcher gets its own lock file. It sits in the lock directory and is named after the
     * MD5 of the component id with a "-patch.vlock" suffix, so patchers for different components
     * never contend on it.
     */
    public ComponentPatcher(String compId, File patchRootDir) {
        this.compId = compId;
        this.patchKey = Md5Utils.md5Of(compId);
        this.patchRootDir = patchRootDir;
        this.fileLock = VLock.getInstance(new File(VitaContext.getLockFileDir(), patchKey + "-" + "patch" + ".vlock"));
        this.trashDir = VitaContext.getFileManager().getTrashDir();
        this.patcher = new PatchApplier(VitaContext.getCipher());
        this.componentManager = VitaContext.getModuleProvider().getFileSource().getComponentManager(compId);
    }

    /**
     * check whether new version is valid before patching
     *
     * @param toUpdate component info to be set
     * @return true when version is valid
     */
    private boolean isRemoteVersionNewer(LocalComponentInfo toUpdate) {
        // A null target counts as not newer. Callers then skip the upgrade but still report
        // success.
        if (toUpdate == null) {
            return false;
        }
        String localVersion = getLocalVersion();
        Logger.i("Vita.ComponentPatch", "compId: %s, version to be set is %s, local version is %s ", compId, toUpdate.version, localVersion);
        // True only when the target version is higher than the local one; callers go on only then.
        return VersionUtil.isVersionHigher(toUpdate.version, localVersion);
    }

    private String getLocalDirPath(String dirName) {
        // An empty directory name yields null rather than a bare root path. Callers pass that null
        // on as the old directory.
        if (TextUtils.isEmpty(dirName)) {
            Logger.w("Vita.ComponentPatch", "getLocalComponentAbsPath dir is empty");
            return null;
        }

        // Legacy layout: component directories sit directly under the component root.
        return VitaContext.getComponentRootDir().getAbsolutePath() + File.separator + dirName;
    }

    private String getUpgradingDirPath(String dirName) {
        if (TextUtils.isEmpty(dirName)) {
            Logger.w("Vita.ComponentPatch", "getLocalComponentAbsPath dir is empty");
            return null;
        }

        // New-directory layout: paths resolve under the vita root instead, for example
        // "<vitaRoot>/<compId>/<version>".
        return VitaContext.getVitaRootDir().getAbsolutePath() + File.separator + dirName;
    }

    private String getLocalVersion() {
        LocalComponentInfo localComponentInfo = VitaContext.getModuleProvider().getFileStore().getComponent(compId);
        // A component with no stored info compares as version 0.0.0, so any real remote version
        // counts as higher.
        return localComponentInfo == null ? "0.0.0" : localComponentInfo.version;
    }

    private boolean hasAssetComponent(String compFileName) {
        try {
            // Only the top level of the "component" asset folder is scanned, and names must match
            // exactly, including any suffix.
            final String[] fileList = PddActivityThread.currentApplication().getApplicationContext().getAssets().list("component");
            if (fileList == null) {
                return false;
            }
            for (String file : fileList) {
                if (NullSafeOps.safeStringEquals(file, compFileName)) {
                    return true;
                }
            }
        } catch (IOException exception) {
            Logger.e("Vita.ComponentPatch", "fail to verify asset file when decompress Assets component: ", exception.getMessage());
            // An unreadable asset folder is treated the same as a missing file.
            return false;
        }
        return false;
    }

    private void cleanPatchDir(String patchDir) {
        final File patchDirFile = new File(patchDir);
        // Nothing is done when the directory is absent. Otherwise its presence is reported as
        // unexpected, because each run is meant to start from an empty work directory.
        if (!NullSafeOps.safeFileExists(patchDirFile)) {
            return;
        }

        VitaContext.getErrorReporter().onCompUnexpected(compId, "patchDirNotEmpty");
        File trashDir = VitaContext.getFileManager().getTrashDir();
        // The timestamp suffix keeps repeated leftovers of the same name from colliding in trash.
        // The actual deletion happens later through the asynchronous trash cleanup.
        Logger.i("Vita.ComponentPatch", "patchDir is not empty before patch, path is %s, patch file rename to trash %s", patchDir, patchDirFile.renameTo(new File(trashDir, patchDirFile.getName() + "_" + System.currentTimeMillis())));
        VitaContext.getFileManager().cleanTrashAsync();
    }

    private void cleanTempPatchFile(String filePath) {
        Logger.i("Vita.ComponentPatch", "cleanTempPatchFile");
        // Unlike cleanPatchDir, this path reports nothing and also accepts null. It runs after a
        // successful upgrade to discard whatever is left in the work directory.
        if (filePath == null) {
            return;
        }

        final File patchFile = new File(filePath);
        if (!NullSafeOps.safeFileExists(patchFile)) {
            return;
        }

        File trashDir = VitaContext.getFileManager().getTrashDir();
        Logger.i("Vita.ComponentPatch", "patch file rename to trash %s", patchFile.renameTo(new File(trashDir, patchFile.getName() + "_" + System.currentTimeMillis())));
        VitaContext.getFileManager().cleanTrashAsync();
    }

    private boolean tryLockUpgradingPool(String tag, final long timeout) {
        long start = SystemClock.uptimeMillis();
        // Locks are taken in a fixed order: the file source's GC write lock first, then this
        // component's file lock. Only the time left over goes to the second lock. For example, if
        // the GC lock takes 3000 ms of a 10000 ms budget, the file lock gets 7000 ms.
        if (VitaContext.getModuleProvider().getFileSource().getGcLock().tryLockWrite(tag, timeout)) {
            long cost = SystemClock.uptimeMillis() - start;
            final long newTimeout = timeout - cost;
            if (fileLock.tryLockWrite(tag, newTimeout)) {
                return true;
            } else {
                // If the second lock fails, the first is released, so a false result never leaves
                // a lock held.
                VitaContext.getModuleProvider().getFileSource().getGcLock().unlockWrite(tag);
            }
        }

        return false;
    }

    private void releaseUpgradingLock(String tag) {
        // Releases both locks taken by tryLockUpgradingPool. Call it only after that method has
        // returned true.
        VitaContext.getModuleProvider().getFileSource().getGcLock().unlockWrite(tag);
        fileLock.unlockWrite(tag);
    }

    /**
     * call this method to start patch
     *
     * @param patchFile         full path of patch file
     * @param remoteComponentInfo server side  component info of upgrade package
     * @param listener          listener to get result
     */
    public synchronized boolean patchComponent(String patchFile, RemoteComponentInfo remoteComponentInfo, PatchProcess.Listener listener) {
        // #1 在解patch期间，保证本地文件不会被写入
        boolean isRacing = !fileLock.tryLockWrite("patchComponent", 10 * 1000);
        // The component read lock is taken even when the file lock failed; the racing branch
        // releases it again at once. While held, it keeps the installed files stable as the
        // applier reads them as its base.
        componentManager.lockRead("patchComponent");

        // Returns false without any listener callback when the file lock cannot be taken within 10
        // seconds.
        if (isRacing) {
            Logger.e("Vita.ComponentPatch", "lock fail when patch, stop patch");
            componentManager.unlockRead("patchComponent");
            return false;
        }

        final File patchFileFile = new File(patchFile);
        // A missing or zero-length diff file fails before any directory is touched.
        if (!NullSafeOps.safeFileExists(patchFileFile) || patchFileFile.length() <= 0L) {
            fileLock.unlockWrite("patchComponent");
            componentManager.unlockRead("patchComponent");
            listener.onPatchFailed(new Exception("diff file not exist"));
            return false;
        }

        final String remoteDirName = remoteComponentInfo.dirName;
        if (TextUtils.isEmpty(remoteDirName)) {
            Logger.e("Vita.ComponentPatch", "[Stop Patch] dirName shouldn't be null.");
            fileLock.unlockWrite("patchComponent");
            componentManager.unlockRead("patchComponent");
            listener.onPatchFailed(new Exception("remote dirName is empty"));
            return false;
        }

        LocalComponentInfo localComponentInfo = RemoteComponentInfo.toLocalInfo(remoteComponentInfo);

        // #2 compare with local version
        if (!isRemoteVersionNewer(localComponentInfo)) {
            Logger.i("Vita.ComponentPatch", "local version is larger, stop patch");
            fileLock.unlockWrite("patchComponent");
            componentManager.unlockRead("patchComponent");
            return true;
        }

        LocalComponentInfo currentComponentInfo = VitaContext.getModuleProvider().getFileStore().getComponent(compId);
        String oldFullDirPath;
        // The diff is applied against the installed directory. If nothing is installed, the remote
        // directory name under the component root is used as the base path instead.
        if (currentComponentInfo != null) {
            oldFullDirPath = getLocalDirPath(currentComponentInfo.dirName);
        } else {
            oldFullDirPath = VitaContext.getComponentRootDir().getAbsolutePath() + File.separator + remoteDirName;
        }
        // The output goes to "<patchRoot>/<compId>", the same work directory the other entry
        // points use. They are kept apart only by the shared file lock.
        String patchDirPath = patchRootDir + File.separator + compId;

        cleanPatchDir(patchDirPath);

        // #3 apply patch
        listener.onPatchStart(patcher);
        String patchExtraInfo = remoteComponentInfo.extraInfo;
        if (TextUtils.isEmpty(patchExtraInfo)) {
            Logger.e("Vita.ComponentPatch", "diff type is empty");
            fileLock.unlockWrite("patchComponent");
            componentManager.unlockRead("patchComponent");
            listener.onPatchFailed(new Exception("invalid diff type"));
            return false;
        }

        try {
            // "br" selects the Brotli applier and "7z" selects applyZipPatch. Any other non-empty
            // value falls through to applyZipPatchMemOpt.
            if ("br".equals(patchExtraInfo)) {
                patcher.applyBrPatchMemOpt(oldFullDirPath, patchFile, patchDirPath, remoteComponentInfo.securityLevel, remoteComponentInfo.securityKey);
            } else if ("7z".equals(patchExtraInfo)) {
                patcher.applyZipPatch(oldFullDirPath, patchFile, patchDirPath, remoteComponentInfo.securityLevel, remoteComponentInfo.securityKey);
            } else {
                patcher.applyZipPatchMemOpt(oldFullDirPath, patchFile, patchDirPath, remoteComponentInfo.securityLevel, remoteComponentInfo.securityKey);
            }
            listener.onPatchApplied();
        } catch (Throwable throwable) {
            Logger.e("Vita.ComponentPatch", "patch exception", throwable);
            fileLock.unlockWrite("patchComponent");
            componentManager.unlockRead("patchComponent");
            listener.onPatchFailed(new RuntimeException(throwable));
            return false;
        }
        // The read lock is released once the base files have been read. upgradePatchComp then runs
        // with only the file lock held.
        componentManager.unlockRead("patchComponent");
        // #4 upgrade component
        MessageResult result = componentManager.upgradePatchComp(localComponentInfo, patchDirPath);
        if (!result.success) {
            fileLock.unlockWrite("patchComponent");
            listener.onPatchFailed(new Exception("patch upgrade fail, " + result.message));
            return false;
        }

        fileLock.unlockWrite("patchComponent");
        listener.onPatchSuccess();
        // The work directory is cleared only after success is reported. Failed upgrades leave it
        // in place, and the next run's cleanPatchDir moves it to trash.
        cleanTempPatchFile(patchDirPath);
        return true;
    }

    /**
     * @param filePathPatch     full path of patch file
     * @param isImportantUpgrade upgrade type
     * @param info              upgrade from remote
     * @param listener          real listener
     * @return whether success upgrade new version component
     */
    public boolean upgradeToUpgradingPool(String filePathPatch, boolean isImportantUpgrade, RemoteComponentInfo info, PatchProcess.Listener listener) {
        //#1.检测upgradingPool是否允许升级Comp
        boolean isRacing = !tryLockUpgradingPool("upgradeToUpgradingPool", 10 * 1000);
        // Unlike patchComponent, this method is not synchronized. Mutual exclusion comes only from
        // the GC lock and the file lock together.
        if (isRacing) {
            Logger.e("Vita.ComponentPatch", "lock fail when upgrade using upgrading pool, stop patch");
            return false;
        }

        final File filePathPatchFile = new File(filePathPatch);
        if (!NullSafeOps.safeFileExists(filePathPatchFile) || filePathPatchFile.length() <= 0L) {
            releaseUpgradingLock("upgradeToUpgradingPool");
            listener.onPatchFailed(new Exception("diff file not exist"));
            return false;
        }

        LocalComponentInfo remote = RemoteComponentInfo.toLocalInfo(info);
        //#2 不要升级到版本号比较低的组件.然后比较本地版与即将要升级的版本号
        if (!isRemoteVersionNewer(remote)) {
            Logger.i("Vita.ComponentPatch", "local version is larger, stop patch");
            releaseUpgradingLock("upgradeToUpgradingPool");
            return true;
        }

        // The target directory is versioned. For example, compId "a" at version "1.2.0" goes to
        // "<vitaRoot>/a/1.2.0", so old and new versions can exist side by side.
        remote.dirName = compId + File.separator + remote.version;
        remote.useNewDir = true; // 标识为新目录方式
        String newDirPath = VitaContext.getVitaRootDir().getAbsolutePath() + File.separator + remote.dirName;
        String oldDirName;

        //#1 检测老版本情况
        LocalComponentInfo currentComponentInfo = VitaContext.getModuleProvider().getFileStore().getComponent(compId);
        // With no installed component, the base path equals the new directory, which cleanPatchDir
        // has just moved to trash if it existed.
        if (currentComponentInfo == null) {
            cleanPatchDir(newDirPath);
            oldDirName = VitaContext.getVitaRootDir().getAbsolutePath() + File.separator + remote.dirName;
        } else {
            // The base directory comes from whichever layout the installed component was stored
            // with.
            if (currentComponentInfo.useNewDir) {
                oldDirName = getUpgradingDirPath(currentComponentInfo.dirName);
            } else {
                oldDirName = getLocalDirPath(currentComponentInfo.dirName);
            }

            cleanPatchDir(newDirPath);
            /*
             * 如果是重要更新将已安装的老版本组件全量拷贝
             */
            if (isImportantUpgrade) {
                List<String> oldFiles = new ReadableComponentImpl(currentComponentInfo).listFiles2();
                oldFiles.add(compId + ".manifest");
                Logger.i(
                        "Vita.ComponentPatch",
                        "old version comp file size: %s",
                        NullSafeOps.safeListSize(oldFiles));

                boolean result = FileUtils.copyFileList(oldFiles, oldDirName, newDirPath);
                Logger.i(
                        "Vita.ComponentPatch",
                        "copy old version comp to new dir, result %s, compId %s",
                        result,
                        compId);
                if (!result) {
                    releaseUpgradingLock("upgradeToUpgradingPool");
                    listener.onPatchFailed(new Exception("copy old file fail before patch"));
                    return false;
                }
            }
        }

        //#3 patch
        String patchDirPath = patchRootDir + File.separator + compId;
        cleanPatchDir(patchDirPath);

        listener.onPatchStart(patcher);
        String patchExtraInfo = info.extraInfo;
        if (TextUtils.isEmpty(patchExtraInfo)) {
            Logger.e("Vita.ComponentPatch", "diff type is empty");
            releaseUpgradingLock("upgradeToUpgradingPool");
            listener.onPatchFailed(new Exception("invalid diff type"));
            return false;
        }
        try {
            if ("br".equals(patchExtraInfo)) {
                patcher.applyBrPatchMemOpt(oldDirName, filePathPatch, patchDirPath, info.securityLevel, info.securityKey);
            } else if ("7z".equals(patchExtraInfo)) {
                patcher.applyZipPatch(oldDirName, filePathPatch, patchDirPath, info.securityLevel, info.securityKey);
            } else {
                patcher.applyZipPatchMemOpt(oldDirName, filePathPatch, patchDirPath, info.securityLevel, info.securityKey);
            }
            listener.onPatchApplied();
        } catch (Throwable e) {
            Logger.e("Vita.ComponentPatch", "upgrade to upgrading pool exception", e);
            releaseUpgradingLock("upgradeToUpgradingPool");
            listener.onPatchFailed(new RuntimeException(e));
            return false;
        }

        //将patch目录中的新组件移动到升级池
        MessageResult moveFileResult = FileUtils.moveFile(patchDirPath, newDirPath);
        if (!moveFileResult.success) {
            Logger.e(
                    "Vita.ComponentPatch",
                    "move file from patch dir to real dir fail, patch dir is %s, target dir is %s",
                    patchDirPath,
                    newDirPath);
            releaseUpgradingLock("upgradeToUpgradingPool");
            listener.onPatchFailed(new Exception("move file from patch dir to real dir fail" + moveFileResult.message));
            return false;
        }

        // The component must be registered with the monitor as upgrading before upgradeFromPool is
        // asked to switch to it.
        VitaContext.getModuleProvider().getMonitor().addUpgradingComp(compId, remote);
        //升级刚刚patch好的升级池组件
        MessageResult componentResult = VitaContext.getModuleProvider().getMonitor().upgradeFromPool(remote);
        if (!componentResult.success) {
            releaseUpgradingLock("upgradeToUpgradingPool");
            listener.onPatchFailed(new Exception("patch upgrade from upgrading pool fail, " + componentResult.message));
            return false;
        }

        // Here success is reported while both locks are still held, and they are released
        // afterwards.
        listener.onPatchSuccess();
        releaseUpgradingLock("upgradeToUpgradingPool");
        return true;
    }

    /*
     * 解压Assets目录下的相关的组件
     */
    public synchronized boolean decompressAssetsComp(LocalComponentInfo loadInfo, DecompressListener listener) {
        // The entry points share one file lock. Returning false here makes no listener callback,
        // and onStart has not been called yet.
        if (!fileLock.tryLockWrite("decompressAssetsComp", 10 * 1000)) {
            Logger.e("Vita.ComponentPatch", "lock fail, stop decompress");
            return false;
        }

        final String compKey = compId;
        final StringMatcher stringMatcher = VitaContext.getModuleProvider().getNetwork();
        final String assetVersion = VitaContext.getBackupComponentManager().getVersion(compKey);
        // The bundled version must exist and pass the matcher for this id. Otherwise the run is
        // reported with the version attached and aborted without any listener callback.
        if (assetVersion == null || !stringMatcher.matches(compKey, assetVersion)) {
            Logger.e("Vita.ComponentPatch", "backup comp version is not valid, compId: %s, version: %s", compId, assetVersion);
            VitaContext.getModuleProvider().getReporter().report(compId, 34, "backup comp version invalid", ConcurrentMapBuilder.of("compVer", assetVersion).getMap());
            fileLock.unlockWrite("decompressAssetsComp");
            return false;
        }

        final boolean forbidModeEnable = AbSwitchUtil.isForbidModeEnabled();
        // The forbid check runs only while the forbid-mode switch is on.
        if (forbidModeEnable && VitaContext.getModuleProvider().getInstaller().isForbidden(compKey)) {
            Logger.e("Vita.ComponentPatch", "backup comp hit forbid mode, compId: %s", compId);
            final String errorMsg = "backup comp hit forbid mode";
            VitaContext.getModuleProvider().getReporter().reportTagMessage(compId, 34, errorMsg);
            fileLock.unlockWrite("decompressAssetsComp");
            return false;
        }

        // No usable backup counts as success with nothing to do. The log treats this as the
        // installed version being newer.
        if (!VitaContext.getBackupComponentManager().hasBackup(compKey)) {
            Logger.i("Vita.ComponentPatch", "local ver is newer than backup ver\uff0c compId: %s", compId);
            fileLock.unlockWrite("decompressAssetsComp");
            return true;
        }

        final String patchTempDir = patchRootDir.getAbsolutePath() + File.separator + compKey;
        //2. unzip asset comp to patch dir
        Logger.i("Vita.ComponentPatch", "extractAssetCompToFile patchTempDir: %s", patchTempDir);
        cleanPatchDir(patchTempDir);

        // The assets are probed in a fixed order: ".br", ".7z", ".zip", then a flat entry with no
        // suffix. The first match picks the extractor. If none matches, the empty extractor and an
        // empty suffix are kept.
        Extractor extractor = Extractor.emptyExtractor;
        listener.onStart();
        String suffix = "";
        try {
            if (hasAssetComponent(compKey + ".br")) {
                extractor = Extractor.brotliAssetExtractor;
                suffix = ".br";
            } else if (hasAssetComponent(compKey + ".7z")) {

                extractor = Extractor.assetExtractor;
                suffix = ".7z";
            } else if (hasAssetComponent(compKey + ".zip")) {
                extractor = Extractor.zipAssetExtractor;
                suffix = ".zip";
            } else if (hasAssetComponent(compKey)) {
                extractor = Extractor.fileExtractor;
                suffix = "";
                Logger.i("Vita.ComponentPatch", "flat assets comp:%s", compKey);
            }

            final long start = SystemClock.uptimeMillis();
            Logger.i("Vita.ComponentPatch", "extractAssetCompToFile compKey: %s", compKey);
            // The asset path is built from the chosen suffix. For example, compKey "x" with a 7z
            // package reads "component/x.7z".
            extractor.extract("component" + File.separator + compKey + suffix, patchTempDir);
            Logger.i("Vita.ComponentPatch", "extractAssetCompToFile finish compKey: %s, cost: %s", compKey, SystemClock.uptimeMillis() - start);
        } catch (Exception exception) {
            Logger.e("Vita.ComponentPatch", "decompressAssetsToPatchDir err:%s", NullSafeOps.safeExceptionMessage(exception));
            fileLock.unlockWrite("decompressAssetsComp");
            listener.onFail(NullSafeOps.safeExceptionMessage(exception));
            return false;
        }

        // New-directory components go through the upgrading pool just as upgradeToUpgradingPool
        // does. Note that loadInfo itself is changed to carry the versioned directory name and the
        // new-directory flag.
        if (NewDirCompUtils.isNewDirComp(compKey)) {
            loadInfo.dirName = compKey + File.separator + loadInfo.version;
            loadInfo.useNewDir = true; // 标识为新目录方式

            String newDirPath = VitaContext.getVitaRootDir().getAbsolutePath() + File.separator + loadInfo.dirName;
            cleanPatchDir(newDirPath);
            MessageResult moveFileResult = FileUtils.moveFile(patchTempDir, newDirPath);
            if (!moveFileResult.success) {
                Logger.e(
                        "Vita.ComponentPatch",
                        "move file from patch dir to real dir fail, patch dir is %s, target dir is %s",
                        patchTempDir,
                        newDirPath);
                fileLock.unlockWrite("decompressAssetsComp");
                listener.onFail("decompress asset comp fail, move file from patch dir to real dir fail. " + moveFileResult.message);
                return false;
            }

            VitaContext.getModuleProvider().getMonitor().addUpgradingComp(compKey, loadInfo);
            MessageResult componentResult = VitaContext.getModuleProvider().getMonitor().upgradeFromPool(loadInfo);
            if (!componentResult.success) {
                fileLock.unlockWrite("decompressAssetsComp");
                listener.onFail("decompress asset comp fail, upgradeFromUpgradingPool fail, " + componentResult.message);
                return false;
            }

            listener.onSuccess();
            fileLock.unlockWrite("decompressAssetsComp");
        } else {
            //4. upgrade component
            MessageResult result = componentManager.upgradePatchComp(loadInfo, patchTempDir);
            Logger.i("Vita.ComponentPatch", "compId: %s, decompress assets upgrade result is %s", compId, result.success);
            if (!result.success) {
                fileLock.unlockWrite("decompressAssetsComp");
                listener.onFail("decompress upgrade fail, " + result.message);
                return false;
            }

            fileLock.unlockWrite("decompressAssetsComp");
            listener.onSuccess();
            cleanTempPatchFile(patchTempDir);
        }

        return true;
    }
}
