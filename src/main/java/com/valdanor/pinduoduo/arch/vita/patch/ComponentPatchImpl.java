/*
 * Applies a downloaded diff, or unpacks an archive bundled in assets, for one component into the
 * staging directory patchDir/compId. It then hands that directory to the component manager's
 * patchUpgrade to install it. Both public methods are synchronized and take the same write lock,
 * whose file name is built from compIdMd5, so they do not stage into the shared directory at the
 * same time. Every exit taken after the lock is acquired releases it. Any leftover staging
 * directory is moved to the trash before work starts, and the staging directory is moved there
 * again after a successful install.
 */
package com.valdanor.pinduoduo.arch.vita.patch;

import android.app.PddActivityThread;
import com.valdanor.pinduoduo.arch.vita.inner.VitaFileManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.backup.VitaBackupListener;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.fs.lock.VLock;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.module.VersionControl;
import com.valdanor.pinduoduo.arch.vita.utils.Maps;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtils;
import com.valdanor.pinduoduo.vita.patch.util.Md5Utils;
import com.valdanor.pinduoduo.vita.patch.inner.PatchApplier;

import java.io.File;
import java.io.IOException;

public class ComponentPatchImpl implements ComponentPatch {
    /**
     * These public messages become the text of the exceptions passed to Listener.onPatchFail.
     */
    public static final String INVALID_DIFF_TYPE = "invalid diff type";
    public static final String REMOTE_DIR_NAME_EMPTY = "remote dirName is empty";
    public static final String DIFF_FILE_NOT_EXIST = "diff file not exist";
    public static final String PATCH_UPGRADE_FAIL = "patch upgrade fail";

    /**
     * Asset subdirectory that is searched for bundled components and used as the extraction path
     * prefix. For example, compId "abc" with a .7z file gives "component/abc.7z".
     */
    private static final String COMPONENT_ASSET_DIR = "component";
    private static final String ZIP_FILE_SUFFIX = ".zip";
    private static final String SEVEN_ZIP_FILE_SUFFIX = ".7z";
    private static final String BROTLI_ZIP_FILE_SUFFIX = ".br";

    private final String compId;
    private final String compIdMd5;
    private final File patchDir;
    /**
     * Write lock shared by both public methods, backed by the file <compIdMd5>-patch.vlock in the
     * context's lock directory.
     */
    private final VLock vLocker;
    private final File trashDir;
    private final PatchApplier patcher;

    private static final String TAG = "Vita.ComponentPatch";

    /**
     * Version reported for a component that has no stored local entry.
     */
    private static final String EMPTY_VERSION = "0.0.0";

    public ComponentPatchImpl(String compId, File patchDir){
        this.compId = compId;
        compIdMd5 = Md5Utils.md5(compId);
        this.patchDir = patchDir;
        vLocker = VLock.get(new File(VitaContext.getLockFileDir(), compIdMd5 + "-patch.vlock"));
        trashDir = VitaFileManager.get().getTrashDir();
        patcher = new PatchApplier(VitaContext.getCipher());
    }

    @Override
    public synchronized boolean upgradeComponent(String diffFilePath, RemoteComponentInfo remoteCompInfo, Listener listener) {
        // The lock is tried with a wait argument of 10 * 1000. If it cannot be taken, the method
        // returns false without calling the listener.
        boolean writeLockSuccess = vLocker.tryLockWrite("patchComponent", 10 * 1000);
        if (!writeLockSuccess) {
            Logger.error(TAG, "lock fail when patch, stop patch");
            return false;
        }

        File diffFile = new File(diffFilePath);
        // A diff that is missing or has zero length fails before any files are touched. The lock
        // is released before the listener is notified.
        if (!SafeCalls.exists(diffFile) || diffFile.length() <= 0) {
            vLocker.unlockWrite("patchComponent");

            listener.onPatchFail(new Exception(DIFF_FILE_NOT_EXIST));
            return false;
        }

        String dirName = remoteCompInfo.dirName;
        if (TextUtils.isEmpty(dirName)) {
            Logger.error(TAG, "[Stop Patch] dirName shouldn't be null.");
            vLocker.unlockWrite("patchComponent");

            listener.onPatchFail(new Exception(REMOTE_DIR_NAME_EMPTY));
            return false;
        }

        LocalComponentInfo currentLocalCompoInfo = RemoteComponentInfo.toLocalComponentInfo(remoteCompInfo);
        // When the remote version does not beat the local one, the method returns true but makes
        // no listener callback. Callers therefore see success even though nothing changed.
        if (!isVerUpgradable(currentLocalCompoInfo)) {
            Logger.info(TAG, "local version is larger, stop patch");
            vLocker.unlockWrite("patchComponent");
            return true;
        }
        // The patch base is the stored component's directory when one exists, otherwise
        // rootDir/remote dirName. getLocalComponentAbsPath yields null if the stored entry has an
        // empty dirName.
        LocalComponentInfo currentLocal = VitaContext.getModuleProvider().getFileStore().getComponent(compId);
        String localComponentPath;
        if (currentLocal != null) {
            localComponentPath = getLocalComponentAbsPath(currentLocal.dirName);
        } else {
            localComponentPath = VitaContext.getComponentRootDir().getAbsolutePath() + File.separator + dirName;
        }
        String outputPath = patchDir + File.separator + compId;
        // Moves any earlier, unfinished output to the trash so the patcher writes into a directory
        // that does not yet exist.
        ensureEmpty(outputPath);

        // onPatchStart runs before the diffType check, so an empty diffType produces onPatchStart
        // followed by onPatchFail.
        listener.onPatchStart(patcher);

        final String diffType = remoteCompInfo.diffType;
        if (TextUtils.isEmpty(diffType)) {
            Logger.error(TAG, "diff type is empty");
            vLocker.unlockWrite("patchComponent");
            listener.onPatchFail(new Exception(INVALID_DIFF_TYPE));
            return false;
        }

        try {
            // "br" uses the Br patcher, "7z" uses applyZipPatch, and every other non-empty type
            // falls through to applyZipPatchMemOpt. Each is given the remote security level and
            // key.
            if ("br".equals(diffType)) {
		patcher.applyBrPatchMemOpt(localComponentPath, diffFilePath, outputPath, remoteCompInfo.securityLevel, remoteCompInfo.securityKey);
	    } else if ("7z".equals(diffType)) {
                patcher.applyZipPatch(localComponentPath, diffFilePath, outputPath, remoteCompInfo.securityLevel, remoteCompInfo.securityKey);
            } else {
                patcher.applyZipPatchMemOpt(localComponentPath, diffFilePath, outputPath, remoteCompInfo.securityLevel, remoteCompInfo.securityKey);
            }
            listener.onPatchToExtraDirSucc();
        } catch (Throwable t) {
            Logger.error(TAG, "patch exception", t);
            vLocker.unlockWrite("patchComponent");
            listener.onPatchFail(new RuntimeException(t));
            return false;
        }

        // Installs the staged output as the remote version. Only after this step succeeds does the
        // listener hear onPatchUpgradeSucc.
        boolean isUpgradeSucc = VitaContext.getModuleProvider().getFileSource().getComponentManager(compId)
                .patchUpgrade(currentLocalCompoInfo, outputPath);
        if (!isUpgradeSucc) {
            vLocker.unlockWrite("patchComponent");

            listener.onPatchFail(new Exception(PATCH_UPGRADE_FAIL));
            return false;
        } else {
            vLocker.unlockWrite("patchComponent");
        }

        listener.onPatchUpgradeSucc();

        // Staging is cleared only on success. After a failed install the output stays in place
        // until the next ensureEmpty moves it to the trash.
        cleanTempPatchFile(outputPath);
        return true;
    }

    @Override
    public synchronized boolean decompressAssetsComp(LocalComponentInfo compInfo, VitaBackupListener listener) {
        // This uses the same lock as upgradeComponent under a different tag. Failing to acquire it
        // returns false without calling the listener.
        boolean writeLockSuccess = vLocker.tryLockWrite("decompressAssetsComp", 10 * 1000);
        if (!writeLockSuccess) {
            Logger.error(TAG, "lock fail, stop decompress");

            return false;
        }

        VersionControl versionControl = VitaContext.getModuleProvider().versionControl();
        String localCompVer = VitaContext.getVitaBackup().getBackupCompVersion(compId);
        // A missing or invalid backup version is reported with code 34 and returns false, and no
        // listener callback is made.
        if (localCompVer == null || !versionControl.isValid(compId, localCompVer)) {
            Logger.error(TAG, "backup comp version is not valid, compId: %s, version: %s",
                    compId, localCompVer);

            VitaContext.getModuleProvider().getReporter().report(compId,
                    34, "backup comp version invalid",
                    Maps.create("compVer", localCompVer).map());

            vLocker.unlockWrite("decompressAssetsComp");
            return false;
        }

        // When the local copy is at least as new as the backup, the method returns true before
        // listener.onStart. Nothing is extracted in that case.
        if (!VitaContext.getVitaBackup().isBackupNewerThanLocal(compId)) {
            Logger.info(TAG, "local ver is newer than backup ver\uff0c compId: %s", compId);

            vLocker.unlockWrite("decompressAssetsComp");

            return true;
        }
        String targetDir = patchDir.getAbsolutePath() + File.separator + compId;
        Logger.info(TAG, "extractAssetCompToFile targetDir: %s", targetDir);

        ensureEmpty(targetDir);

        // If none of the four asset names matches, Extractor.EMPTY is used with no suffix.
        Extractor extractor = Extractor.EMPTY;

        listener.onStart();

        try {
            String assetCompSubPath = "";
            // Candidates are checked in the order .br, .7z, .zip, then a plain file named compId.
            // The first match wins, so "abc.br" is chosen over "abc.zip" when both are present.
            if (validAssetFile(compId + BROTLI_ZIP_FILE_SUFFIX)) {
                extractor = Extractor.brotliExtractor;
                assetCompSubPath = BROTLI_ZIP_FILE_SUFFIX;
            } else if (validAssetFile(compId + SEVEN_ZIP_FILE_SUFFIX)) {
                extractor = Extractor.sevenZExtractor;
                assetCompSubPath = SEVEN_ZIP_FILE_SUFFIX;
            } else if (validAssetFile(compId + ZIP_FILE_SUFFIX)) {
                extractor = Extractor.zipExtractor;
                assetCompSubPath = ZIP_FILE_SUFFIX;
            } else if (validAssetFile(compId)) {
		        extractor = Extractor.flatExtractor;
                assetCompSubPath = "";
                Logger.info(TAG, "flat assets comp:%s", compId);
	        }

            long decompressStartTime = SystemClock.uptimeMillis();

            Logger.info(TAG, "extractAssetCompToFile compKey: %s", compId);

            // The asset path is the asset directory, compId and the chosen suffix. The output goes
            // to the same staging directory that upgradeComponent uses.
            extractor.extract(COMPONENT_ASSET_DIR + File.separator
                            + compId + assetCompSubPath, targetDir);

            Logger.info(TAG, "extractAssetCompToFile finish compKey: %s, cost: %s",
                    compId, SystemClock.uptimeMillis() - decompressStartTime);
        } catch (Exception e) {
            Logger.error(TAG, "decompressAssetsToPatchDir err:%s",
                    SafeCalls.getMessage(e));

            vLocker.unlockWrite("decompressAssetsComp");

            listener.onFail(SafeCalls.getMessage(e));

            return false;
        }

        // Installs the extracted directory using the caller's compInfo rather than version data
        // read from the assets.
        boolean isUpgradeSucc = VitaContext.getModuleProvider().getFileSource().getComponentManager(compId)
                .patchUpgrade(compInfo, targetDir);
        Logger.info(TAG, "compId: %s, decompress assets upgrade result is %s", compId, isUpgradeSucc);
        if (!isUpgradeSucc) {
            vLocker.unlockWrite("decompressAssetsComp");

            listener.onFail("decompress upgrade fail");

            return false;
        } else {
            vLocker.unlockWrite("decompressAssetsComp");
        }

        listener.onSuccess();

        // Moves the staging directory to the trash only after a successful install.
        cleanTempPatchFile(targetDir);

        return true;
    }

    /**
     * Returns false for null input. Otherwise it asks VersionUtils.leftLargerRightVersion whether
     * the remote version is larger than the stored one. When nothing is stored, the comparison is
     * made against EMPTY_VERSION "0.0.0".
     */
    private boolean isVerUpgradable(LocalComponentInfo currentRemoteLocalCompInfo) {
        if (currentRemoteLocalCompInfo == null) {
            return false;
        }

        String localCompVer = getLocalCompVer();
        Logger.info(TAG, "compId: %s, version to be set is %s, local version is %s ",
                compId, currentRemoteLocalCompInfo.version, localCompVer);

        return VersionUtils.leftLargerRightVersion(currentRemoteLocalCompInfo.version,
                localCompVer);
    }

    /**
     * Joins the component root directory with dir. It returns null, not a path, when dir is null
     * or empty.
     */
    private String getLocalComponentAbsPath(final String dir) {
        if (TextUtils.isEmpty(dir)) {
            Logger.warn(TAG, "getLocalComponentAbsPath dir is empty");
            return null;
        }
        return VitaContext.getComponentRootDir().getAbsolutePath()
                + File.separator + dir;
    }

    private String getLocalCompVer() {
        LocalComponentInfo currentLocalCompInfo = VitaContext.getModuleProvider().getFileStore().getComponent(compId);
        if (currentLocalCompInfo != null) {
            return currentLocalCompInfo.version;
        } else {
            return EMPTY_VERSION;
        }
    }

    /**
     * Lists the asset directory again on every call and looks for an exact name match. A null
     * listing or an IOException gives false.
     */
    private boolean validAssetFile(String targetFile) {
        try {
            String[] listFiles = PddActivityThread.currentApplication()
                    .getApplicationContext().getAssets().list(COMPONENT_ASSET_DIR);
            if (listFiles == null) {
                return false;
            }
            for (String file : listFiles) {
                if (SafeCalls.equals(file, targetFile)) return true;
            }
        } catch (IOException e) {
            Logger.error(TAG, "fail to verify asset file when decompress Assets component: ",
                    e.getMessage());
        }
        return false;
    }

    /**
     * Does nothing if targetDir is absent. Otherwise it reports the unexpected leftover and
     * renames the directory into the trash, for example "abc" becomes "abc_<currentTimeMillis>".
     * The rename result is only logged, so a failed rename does not stop the caller.
     */
    private void ensureEmpty(String targetDir) {
        File file = new File(targetDir);
        if (!SafeCalls.exists(file)) return;

        VitaContext.getErrorReporter().onCompUnexpected("patchDirNotEmpty", compId);

        File trashDir = VitaFileManager.get().getTrashDir();
        boolean renameRes = file.renameTo(new File(trashDir, file.getName() + "_" + System.currentTimeMillis()));
        Logger.info(TAG, "patchDir is not empty before patch, path is %s, patch file rename to trash %s",
                targetDir, renameRes);
        VitaFileManager.get().cleanTrashAsync();
    }

    /**
     * Moves the finished staging directory into the trash under a name with a time suffix, then
     * starts an asynchronous trash cleanup. A null path or a path that does not exist is ignored.
     */
    private void cleanTempPatchFile(String oldFilePath) {
        Logger.info(TAG, "cleanTempPatchFile");

        if (oldFilePath == null) return;

        File oldFile = new File(oldFilePath);
        if (!SafeCalls.exists(oldFile)) return;

        File trashDir = VitaFileManager.get().getTrashDir();
        boolean renameRes = oldFile.renameTo(new File(trashDir, oldFile.getName() + "_" + System.currentTimeMillis()));
        Logger.info(TAG, "patch file rename to trash %s", renameRes);
        VitaFileManager.get().cleanTrashAsync();
    }

}
