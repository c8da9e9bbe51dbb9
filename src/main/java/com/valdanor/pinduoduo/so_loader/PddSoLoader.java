/*
 * Loads a native library by name, first from a versioned folder in the app's so directory and
 * otherwise through System.loadLibrary, with an in-memory copy and a repair step as further
 * fallbacks. loadLibraryImpl is the main entry: it returns early once libLoadCosts records the
 * library, then calls tryLoadDynamicSo. That method scans the so directory for a folder matching
 * the version from getLibToVersion, which lazily runs initSoInfo, and loads it through
 * loadDynamicSoImpl and performSystemLoad. The static maps are shared by every path, and a library
 * counts as loaded once libLoadCosts has an entry. Results go to SoReportMgr and to the registered
 * callbacks, and short mode, fixed in the static block, changes the directory, serializes loads on
 * loadLock and loads through symbolic links.
 */
package com.valdanor.pinduoduo.so_loader;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.melvetor.android.common.util.DeviceUtils;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.ErrorReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.so_loader.report.ReportEvent;
import com.valdanor.pinduoduo.so_loader.so.BuildInSoFixManager;
import com.valdanor.pinduoduo.so_loader.so.MemSoManager;
import com.valdanor.pinduoduo.so_loader.so.SoBuildInfoMap;
import com.valdanor.pinduoduo.so_loader.so.SoData;
import com.valdanor.pinduoduo.so_loader.so.SoInfoState;
import com.valdanor.pinduoduo.so_loader.util.TagUtils;
import com.valdanor.pinduoduo.storage.Storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class PddSoLoader {
    // key : lib name , value : string version
    private static final ConcurrentHashMap<String, String> libToVersion = new ConcurrentHashMap<>();
    /**
     * Comma-separated extra versions per library, split and matched against version_<v> marker
     * files by findVersionedDir.
     */
    private static final ConcurrentHashMap<String, String> libToExtraVersions = new ConcurrentHashMap<>();
    /**
     * Libraries listed here skip the so-directory path in loadLibraryImpl and always fail
     * checkDynamicSoReady; filled by addDynamicSoBlackList, and no method here removes entries.
     */
    private static final Set<String> dynamicSoBlackList = new HashSet<>();
    /**
     * Elapsed load time in ms per library; the presence of a key is what checkAlreadyLoaded treats
     * as loaded, so every successful load path writes it and clearLoadRecord removes it.
     */
    private static final ConcurrentHashMap<String, Long> libLoadCosts = new ConcurrentHashMap<>();
    /** key:libName, value:path */
    private static final ConcurrentHashMap<String, String> libFullPaths = new ConcurrentHashMap<>();
    /**
     * Names expected to come from the so directory. When the set is empty, isSoFileReady reports
     * every library ready; loadLibraryImpl falls back to System.loadLibrary only for names not in
     * it. setDynamicSoNames replaces the whole reference, hence volatile.
     */
    private static volatile Set<String> dynamicSoNames = new CopyOnWriteArraySet<>();
    /**
     * short mode需要依次加载解压好的so库
     * Short mode need to load unpacked so one by one
     */
    private static final Object loadLock = new Object();

    /**
     * -1 until initSoInfo reads the config files; afterwards 0, 1 or 2 as returned by
     * readSoInfoMode.
     */
    private static volatile int soInfoMode = -1;

    /**
     * Names already handed to SoBuildInfoMap.parseSoInfoByName in mode 1; Set.add returning true
     * only on first insertion makes each name parse once.
     */
    private static final Set<String> parsedSoInfoNames = new CopyOnWriteArraySet<>();

    /**
     * Set only by the static initializer, so it is fixed for the life of the process.
     */
    private static boolean isShortMode = false;
    /**
     * Cached by getSoDirPath after the first successful computation; a null result is not cached,
     * so the next call tries again.
     */
    private static String soDirPath = null;

    /**
     * Guarded by synchronizing on the set itself; the notify methods copy it before calling out.
     */
    private static final Set<SoLoadCallback> soLoadCallbacks = new HashSet<>();

    static {
        // Short mode is limited to API 21 and 22 and further requires DeviceUtils to report it
        // enabled.
        if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) && DeviceUtils.isShortModeEnabled()) {
            isShortMode = true;
        }
    }

    /**
     * Registered through addSoLoadObserver, which hands it to SoReportMgr; only onLoadResult has
     * to be implemented.
     */
    public interface SoLoadObserver {
        void onLoadResult(String libName, boolean isDownload);

        default void onLoadStart(ReportEvent event) {

        }

        default void onLoadStep(String libName, boolean dynamic) {
        }

        default void onLoadDetail(String libName, boolean dynamic, Map<String, String> detailMap) {

        }
    }

    /**
     * Called by notifyLoaded, notifyLoadedWithPath and notifyLoadFailed; only onLibLoaded has to
     * be implemented.
     */
    public interface SoLoadCallback {
        void onLibLoaded(String libName);
        default void onLibLoadedWithPath(String libName, String libPath, int loadType) {
        }

        /**
         * The library could not be made ready; errCode is a DynamicSoError code.
         */
        default void onLibLoadFailed(String libName, String errMsg, int errCode) {
        }
    }

    /**
     * Returns true when libLoadCosts has libName. errMsg doubles as an output: the recorded full
     * path is appended to it when one exists, so callers can read where the library came from.
     */
    private static boolean checkAlreadyLoaded(String libName, StringBuilder errMsg, String alreadyLoadedMessage) {
        if (libLoadCosts.containsKey(libName)) {
            if (libFullPaths.containsKey(libName)) {
                errMsg.append(NullSafeOps.safeConcurrentMapGet(libFullPaths, libName));
            }
            Logger.i("Pdd.PddSOLoader", alreadyLoadedMessage);
            return true;
        }
        return false;
    }

    /**
     * Asks BuildInSoFixManager for a repaired path based on the load throwable, then loads through
     * tryLoadDynamicSo, which rescans the so directory rather than using fixedSoPath directly. An
     * empty path skips loading and returns false. The state is reported only when handleException
     * marked it with load status 1 and a non-zero error code; soType 1 means the retry loaded, 2
     * means it failed, with the retry's error text as unique name.
     */
    private static boolean repairAndLoad(Context context, String libName, StringBuilder errMsg, Throwable throwable) {
        SoInfoState soInfoState = new SoInfoState();
        String fixedSoPath = BuildInSoFixManager.handleException(libName, throwable, soInfoState);
        StringBuilder fixErrBuilder = new StringBuilder();
        boolean loadFixedSoResult = false;
        if (!TextUtils.isEmpty(fixedSoPath)) {
            String alreadyLoadedMessage = "System.loadLibrary short:" + isShortMode
                    + ", " + libName + ", " + "re check succ before start load fixed so path:" + fixedSoPath;
            // handleException can take time, so libLoadCosts is checked again in case the library
            // was loaded meanwhile.
            if (checkAlreadyLoaded(libName, errMsg, alreadyLoadedMessage)) {
                return true;
            }
            Logger.i("Pdd.PddSOLoader", "System.loadLibrary short:" + isShortMode
                    + " %s, start load fixed so path:%s", libName, fixedSoPath);
            loadFixedSoResult = tryLoadDynamicSo(context, libName, errMsg, fixErrBuilder);
        }

        if (soInfoState.getLoadStatus() == 1 && soInfoState.getErrorCode() != 0) {
            soInfoState.setSoType(loadFixedSoResult ? 1 : 2);
            if (!loadFixedSoResult) {
                soInfoState.setUniqueName(fixErrBuilder.toString());
            }
            SoReportMgr.getInstance().reportLoadResult(soInfoState);
        }

        return loadFixedSoResult;
    }

    /**
     * Checks readiness without loading, in this order: black list, folders named with the version
     * prefix, folders accepted through extra versions, then a copy held by MemSoManager. On a
     * ready folder the .so path is appended to errMsg, which getDynamicSoPath relies on.
     */
    private static boolean checkDynamicSoReady(String libName, boolean checkMd5, StringBuilder errMsg) {
        if (dynamicSoBlackList.contains(libName)) {
            Logger.i("Pdd.PddSOLoader", "isDynamicSOFileReady false，"
                    + " in dynamicSoBlackList, %s", libName);
            return false;
        }

        String fileDir = getSoDirPath();
        File[] fileNames = (!TextUtils.isEmpty(fileDir) && NullSafeOps.safeFileExists(new File(fileDir)))
                ? new File(fileDir).listFiles() : null;

        // A missing or unlistable directory leaves only a whitelisted in-memory copy whose name
        // passes the version check.
        if (fileNames == null) {

            if (MemSoManager.isWhitelisted(libName)) {

                SoData soData = MemSoManager.getLoadedMemSo(getLibPrefix(libName), libName);

                if (soData != null) {

                    List<String> versionList = SoFileWriter.getVersionList(libName);

                    if (!SoFileWriter.isVersionMismatch(
                            soData.getSoName(), libName, versionList, "isDynamicSOFileReady false")) {

                        return true;

                    }

                }

            }

            return false;

        }

        final String prefix = getLibPrefix(libName);
        // 是否有prefix开头的文件夹，
        // 1.有，检测prefix开头的文件夹是否准备好（版本不匹配则跳过），并返回。
        //2.没有，检测包含 libName和version 的文件夹，返回。
        List<String> versionList = null;
        // The first folder with the prefix decides: not ready returns false at once, ready and
        // matching returns true, and only ready but mismatched folders let the scan go on.
        for (File fileName : fileNames) {
            if (fileName.isDirectory() && fileName.getName().startsWith(prefix)) {
                boolean isReady = checkSoDirReady(fileDir, fileName.getName(), libName, checkMd5, errMsg);
                if (isReady) {
                    if (versionList == null) {
                        versionList = SoFileWriter.getVersionList(libName);
                    }
                    if (SoFileWriter.isDirMismatch(
                            fileDir + "/" + fileName.getName(), libName, versionList, "isDynamicSOFileReady false")) {
                        continue;
                    }
                }
                return isReady;
            }
        }
        // Reached when no prefix folder decided; versionList may still be null here, and
        // findVersionedDir fetches it itself.
        String finalFileDirName = findVersionedDir(fileNames, libName, versionList, "isDynamicSOFileReady false");

        if (!TextUtils.isEmpty(finalFileDirName)) {

            return checkSoDirReady(fileDir, finalFileDirName, libName, checkMd5, errMsg);
        }

        // Last resort: an in-memory copy counts as ready when its name passes the version check.
        SoData soData = MemSoManager.getLoadedMemSo(prefix, libName);
        if (soData != null) {
            if (versionList == null) {
                versionList = SoFileWriter.getVersionList(libName);
            }
            return !SoFileWriter.isVersionMismatch(
                    soData.getSoName(), libName, versionList, "isDynamicSOFileReady false");
        }
        return false;
    }

    /**
     * With a recorded version the prefix ends in an underscore, e.g. "foo" with version "v3" gives
     * "libfoo_v3_"; without one it is the bare "libfoo". getLibToVersion also triggers initSoInfo.
     */
    private static String getLibPrefix(String libName) {
        String prefix = "lib" + libName;
        if (getLibToVersion(libName).containsKey(libName)) {
            prefix = "lib" + libName + "_" + NullSafeOps.safeMapGet(getLibToVersion(libName), libName) + "_";
        }
        return prefix;
    }

    /**
     * Builds fileDir/dirName/lib<libName>.so. With checkMd5, a failed md5 deletes the whole folder
     * so later scans stop finding it. The path is appended to errMsg only when true is returned.
     */
    private static boolean checkSoDirReady(String fileDir, String dirName,
            String libName, boolean checkMd5, StringBuilder errMsg) {
        String libFullPath = fileDir
                + "/" + dirName + "/" + "lib" + libName + ".so";
        boolean fileReady = NullSafeOps.safeFileExists(new File(libFullPath));
        if (fileReady && checkMd5) {
            boolean checkMd5Success = SoUtil.checkMd5(dirName, libFullPath);
            if (!checkMd5Success) {
                Logger.e("Pdd.PddSOLoader", "isSoDirReadyImpl md5 checked failed:%s", libFullPath);
                deleteRecursively(new File(fileDir + "/" + dirName));
            } else {
                errMsg.append(libFullPath);
            }
            return checkMd5Success;
        } else if (!fileReady) {
            Logger.e("Pdd.PddSOLoader", "isSoDirReadyImpl file not exisit :%s", libFullPath);
        } else {
            errMsg.append(libFullPath);
        }
        return fileReady;
    }

    /**
     * Accepts a folder whose name contains libName, whose .so file exists, whose name has the
     * expected length and which holds a version_<extra> marker passing the version check. Returns
     * the first such folder name, or null. versionList is fetched into the local parameter only,
     * so the caller's variable stays unchanged.
     */
    private static String findVersionedDir(File[] fileNames, String libName, List<String> versionList, String reason) {

        String extraVersionsStr = NullSafeOps.safeMapGet(getLibToExtraVersions(libName), libName);

        // No extra versions recorded means there is nothing to match, so the scan is skipped.
        if (TextUtils.isEmpty(extraVersionsStr)) {

            return null;

        }

        String[] extraVersions = NullSafeOps.safeStringSplit(extraVersionsStr, ",");

        if (extraVersions.length == 0) {

            return null;

        }

        String fileDir = getSoDirPath();

        for (File file : fileNames) {

            if (file.isDirectory() && file.getName().contains(libName) &&

                    NullSafeOps.safeFileExists(new File(fileDir + "/" + file.getName() + "/lib" + libName + ".so"))

            ) {

                String[] nameLastPart = NullSafeOps.safeStringSplit(file.getName(), "_");

                // Fewer than three underscore parts leave no second-to-last part to measure.
                if (nameLastPart == null || nameLastPart.length < 3) {

                    continue;

                }

                // The length rule below is 3 for "lib", the name, this part, two underscores and a
                // 32-character last part, 24 shorter in short mode: "foo" with part "v3" needs
                // 3+3+2+32+2 = 42 characters, or 18 in short mode.
                String reversedSecond = nameLastPart[nameLastPart.length - 2];

                //校验目录名长度

                if (NullSafeOps.safeStringLength(file.getName()) == 3 + NullSafeOps.safeStringLength(libName)

                        + NullSafeOps.safeStringLength(reversedSecond) + 32 - (isShortMode() ? 24 : 0) + 2) {

                    // Extra versions are tried in list order, and the first whose marker file
                    // exists and whose version passes wins.
                    for (String extraVersion : extraVersions) {

                        if (NullSafeOps.safeFileExists(new File(fileDir + "/" + file.getName(), "version_" + extraVersion))) {

                            if (versionList == null) {
                                versionList = SoFileWriter.getVersionList(libName);
                            }

                            if (!SoFileWriter.isVersionMismatch(extraVersion, libName, versionList, reason)) {

                                return file.getName();

                            }

                        }

                    }

                }

            }

        }

        return null;

    }

    /**
     * Every path that takes SoFileLock.lock must release it before returning. Each return below
     * unlocks explicitly, so any new return added inside the locked region needs the same.
     */
    private static boolean tryLoadDynamicSo(Context context, String libName, StringBuilder errMsg, StringBuilder errBuilder) {
        // Loads by the same search order as checkDynamicSoReady, but here a recorded version is
        // required and the prefix always carries it. errBuilder gathers failure text that
        // loadLibraryImpl throws when nothing loads, and errMsg receives the loaded path.
        String fileDir = getSoDirPath();
        File[] fileNames = null;
        if (!TextUtils.isEmpty(fileDir)) {
            File file = new File(fileDir);
            if (NullSafeOps.safeFileExists(file)) {
                fileNames = file.listFiles();
            } else {
                Logger.i("Pdd.PddSOLoader", "fileDir not exists:%s,  libName:%s", fileDir, libName);
            }
        } else {
            Logger.i("Pdd.PddSOLoader", "tryLoadDynamicSO fileDir dir is %s", fileDir);
        }
        // Without a readable directory only a whitelisted in-memory copy can be loaded; every
        // other case returns false.
        if (fileNames == null) {
            Logger.i("Pdd.PddSOLoader", "fileNames not exists libName:%s", libName);
            if (MemSoManager.isWhitelisted(libName)) {
                // Returning before the lock is taken means no unlock is due on this path.
                if (!getLibToVersion(libName).containsKey(libName)) {
                    Logger.e("Pdd.PddSOLoader", "libToVersion does not "
                            + "contain libName:%s v2", libName);
                    return false;
                }
                SoFileLock.lock(libName, SoFileLock.READ);

                String alreadyLoadedMessage = "tryLoadDynamicSO is already loaded after get lock libName:" + libName;
                // Another holder of the lock may have finished loading this library while this
                // thread waited, so libLoadCosts is checked again under the lock.
                if (checkAlreadyLoaded(libName, errMsg, alreadyLoadedMessage)) {
                    SoFileLock.unlock(libName);
                    return true;
                }

                // The prefix gets the version because its presence was checked just above.
                String memSoPrefix = "lib" + libName + "_" + NullSafeOps.safeMapGet(getLibToVersion(libName), libName) + "_";

                SoData soData = MemSoManager.getLoadedMemSo(memSoPrefix, libName);

                if (soData != null) {

                    List<String> versionList = SoFileWriter.getVersionList(libName);

                    if (!SoFileWriter.isVersionMismatch(
                            soData.getSoName(), libName, versionList, "tryLoadDynamicSO")) {

                        boolean loadSuc = loadMemSo(libName, soData);

                        SoFileLock.unlock(libName);

                        return loadSuc;

                    }

                }

                // No in-memory copy or a version mismatch: release before the shared return false.
                SoFileLock.unlock(libName);

            }
            return false;
        }

        // A version is needed to build the folder prefix; this returns before locking.
        if (!getLibToVersion(libName).containsKey(libName)) {
            Logger.e("Pdd.PddSOLoader", "libToVersion does not "
                    + "contain libName:%s", libName);
            return false;
        }
        SoFileLock.lock(libName, SoFileLock.READ);

        String alreadyLoadedMessage = "tryLoadDynamicSO is already loaded after get lock libName:" + libName;
        if (checkAlreadyLoaded(libName, errMsg, alreadyLoadedMessage)) {
            SoFileLock.unlock(libName);
            return true;
        }

        final String prefix = "lib" + libName + "_" + NullSafeOps.safeMapGet(getLibToVersion(libName), libName) + "_";

        List<String> versionList = null;
        for (File fileName : fileNames) {

            // Folders without the .so file are skipped here, whereas checkDynamicSoReady stops at
            // the first prefix folder and returns false.
            if (fileName.isDirectory() && fileName.getName().startsWith(prefix) &&

                    NullSafeOps.safeFileExists(new File(fileDir + "/" + fileName.getName() + "/lib" + libName + ".so"))

            ) {

                if (versionList == null) {

                    versionList = SoFileWriter.getVersionList(libName);

                }

                if (!SoFileWriter.isDirMismatch(
                        fileDir + "/" + fileName.getName(), libName, versionList, "tryLoadDynamicSO")) {

                    // The first matching folder is loaded and its result returned even on failure;
                    // no later folder is tried.
                    boolean loaded = loadDynamicSoImpl(context, fileDir, fileName.getName(), libName, errMsg, errBuilder);

                    SoFileLock.unlock(libName);

                    return loaded;

                }

            }

        }

        // Extra-version folders are tried only when no prefix folder passed the version check.
        String finalFileDirName = findVersionedDir(fileNames, libName, versionList, "tryLoadDynamicSO");

        if (!TextUtils.isEmpty(finalFileDirName)) {

            boolean loaded = loadDynamicSoImpl(context, fileDir, finalFileDirName, libName, errMsg, errBuilder);

            SoFileLock.unlock(libName);

            return loaded;

        }


        // Last fallback, the same in-memory copy check as in checkDynamicSoReady.
        SoData soData = MemSoManager.getLoadedMemSo(prefix, libName);

        if (soData != null) {

            if (versionList == null) {

                versionList = SoFileWriter.getVersionList(libName);

            }

            if (!SoFileWriter.isVersionMismatch(soData.getSoName(), libName, versionList, "tryLoadDynamicSO")) {

                boolean loadSuc = loadMemSo(libName, soData);

                SoFileLock.unlock(libName);

                return loadSuc;

            }

        }

        // Every candidate missed: release and report not loaded.
        SoFileLock.unlock(libName);

        return false;
    }

    /**
     * Reports start, loads through MemSoManager and reads success from the pair's first value and
     * error text from its second. Success records the cost, which marks the library as loaded,
     * clears the SoData buffer and reports type 1 with success_in_mem; libFullPaths gets no entry,
     * so getLoadedFullPath stays null.
     */
    private static boolean loadMemSo(String libName, SoData soData) {

        SoReportMgr.getInstance().reportMemLoad(libName, "start", 0L, null);

        long start = SystemClock.elapsedRealtime();

        Logger.i("Pdd.PddSOLoader", "now use CSoLoader.loadMemSo %s", libName);

        Pair<Boolean, String> result = MemSoManager.loadMemSo(libName, soData);

        boolean loadSuccess = UnboxGuard.unboxBoolean(result.first);

        if (loadSuccess) {

            Logger.i("Pdd.PddSOLoader", "SCSoLoader.loadMemSo:%s load succ", libName);

            long cost = SystemClock.elapsedRealtime() - start;

            NullSafeOps.safeConcurrentMapPut(libLoadCosts, libName, cost);

            soData.clearData();

            SoReportMgr.getInstance().reportMemLoad(libName, "success", cost, null);

            HashMap<String, String> detailMap = new HashMap<>();

            NullSafeOps.safeHashMapPut(detailMap, "success_in_mem", "true");

            SoReportMgr.getInstance().reportSoLoad(libName, true, 1, detailMap);

        } else {

            Logger.i("Pdd.PddSOLoader", "SCSoLoader.loadMemSo:%s load fail", libName);

            SoReportMgr.getInstance().reportMemLoad(libName, "fail", 0L, result.second);

        }

        return loadSuccess;

    }

    /**
     * Loads fileDir/fileDirName/lib<libName>.so. A missing file deletes its folder, reports type 3
     * and returns false. Short mode loads under loadLock; otherwise a sign marker brackets
     * System.load. Success records cost, UUID and path and reports type 1; failure md5-checks the
     * file and deletes the folder on mismatch.
     */
    private static boolean loadDynamicSoImpl(Context context, String fileDir, String fileDirName, String libName, StringBuilder errMsg,
            StringBuilder errBuilder) {
        long start;
        boolean succ = false;
        String libFullPath = fileDir + "/" + fileDirName
                + "/" + "lib" + libName + ".so";
        ReportEvent event = null;
        if (!NullSafeOps.safeFileExists(new File(libFullPath))) {
            Logger.i("Pdd.PddSOLoader", "loadDynamicSOImpl del dir:%s, not exits:%s", fileDirName, libFullPath);
            // Removing the folder keeps later scans from picking an entry that lacks its .so file.
            deleteRecursively(new File(fileDir + "/" + fileDirName));
            String errMassage = "so_file_not_exists:" + libFullPath;
            errBuilder.append(errMassage);
            HashMap<String, String> detailMap = new HashMap<>();
            NullSafeOps.safeHashMapPut(detailMap, "exception", errMassage);
            SoReportMgr.getInstance().reportSoLoad(libName, true, 3, detailMap);
            return false;
        }
        //load
        try {
            start = SystemClock.elapsedRealtime();
            Logger.i("Pdd.PddSOLoader", "now use System.load %s", libFullPath);
            // loadLock serializes short-mode loads with each other and with the System.loadLibrary
            // fallback in loadLibraryImpl.
            if (isShortMode) {
                synchronized (loadLock) {
                    boolean isShortModeSoDirValid = SoUtil.isSoDirValid();
                    // Only with a valid symlink directory does an event get created, which makes
                    // performSystemLoad load through a link; otherwise the event stays null and
                    // the file loads directly.
                    if (isShortModeSoDirValid) {
                        event = new ReportEvent(libName, 7);
                        event.putString("type", "symlink_create");
                        event.putString("so_name", libName);
                    }
                    if (!isShortModeSoDirValid) {
                        // Dependency errors are only recorded in errBuilder; the load still goes
                        // ahead.
                        String soDependencyErr = SoUtil.installDependencyPaths(PddSoLoader.class.getClassLoader(), libName);
                        if (!TextUtils.isEmpty(soDependencyErr)) {
                            errBuilder.append("soDepenErr:").append(soDependencyErr);
                        }
                    }
                    performSystemLoad(libFullPath, event);
                }
            } else {
                //开始load
                checkSignBeforeLoad(fileDir, fileDirName, libName);
                // The sign marker made just before is removed only after System.load returns; if
                // System.load throws or never returns, the marker stays and the next attempt
                // md5-checks the file first.
                performSystemLoad(libFullPath, null);
                deleteSignAfterLoad(fileDir, fileDirName, libName);
            }
            Logger.i("Pdd.PddSOLoader", "libFullPath:%s load succ", libFullPath);
            long cost = SystemClock.elapsedRealtime() - start;
            // This entry is what makes checkAlreadyLoaded treat the library as loaded from now on.
            libLoadCosts.put(libName, cost);
            String uuidDir = fileDir + "/" + fileDirName;
            updateSoUuid(uuidDir, libName);
            succ = true;
        } catch (Throwable th) {
            errBuilder.append("loadDynamicSOImpl th:" + th);
            HashMap<String, String> detailMap = new HashMap<>();
            NullSafeOps.safeHashMapPut(detailMap, "exception", libName + ":" + th);
            SoReportMgr.getInstance().reportSoLoad(libName, true, 3, detailMap);
        }
        // The symlink event is reported whether the load succeeded or failed.
        if (event != null) {
            SoReportMgr.getInstance().reportEvent(event);
        }
        if (succ) {
            errMsg.append(libFullPath);
            NullSafeOps.safeConcurrentMapPut(libFullPaths, libName, libFullPath);
            SoReportMgr.getInstance().reportSoLoad(libName, true, 1, null);
        } else {
            Logger.e("Pdd.PddSOLoader", "loadDynamicSOImpl:%s load failed, err:%s",
                    libFullPath, errBuilder);
            // A failed load with a file that also fails md5 removes the folder so it is not chosen
            // again.
            if (!SoUtil.checkMd5(fileDirName, libFullPath)) {
                Logger.e("Pdd.PddSOLoader", "loadDynamicSOImpl md5 checked failed:%s", libFullPath);
                deleteRecursively(new File(fileDir + "/" + fileDirName));
            }
        }
        return succ;
    }

    /**
     * With no event the file is loaded directly. Otherwise a link named like the .so file is made
     * in the symlink directory and loaded; threads in this process making the same link are
     * serialized on the interned path. If the link already exists but resolves elsewhere, a temp
     * link is renamed over it. Throws UnsatisfiedLinkError when no usable link results.
     */
    private static void performSystemLoad(String libFullPath, ReportEvent event) throws IOException {
        if (event == null) {
            System.load(libFullPath);
        } else {
            File soFile = new File(libFullPath);
            File linkFile = new File(SoUtil.getSymDirPath(), soFile.getName());
            String errorMsg = null;
            boolean createLink = false;
            boolean linkCreateEqualsLinkExists = false;
            String linkPath = linkFile.getAbsolutePath();
            synchronized (linkPath.intern()) {
                try {
                    createLink = SoUtil.createSymbolicLink(linkPath, libFullPath);
                } catch (Exception e) {
                    Logger.e("Pdd.PddSOLoader", "performSystemLoad err", e);
                    errorMsg = Log.getStackTraceString(e);

                    // FileAlreadyExistsException is checked from API 26, and from API 21 an
                    // ErrnoException whose stack text contains "File exists"; both mean the link
                    // name is taken.
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && e instanceof FileAlreadyExistsException) ||

                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && e instanceof ErrnoException && errorMsg != null && errorMsg.contains("File exists"))

                    ) {

                        String linkCanonicalPath = linkFile.getCanonicalFile().getAbsolutePath();

                        String targetCanonicalPath = soFile.getCanonicalFile().getAbsolutePath();

                        // Canonical paths resolve the links, so equal paths mean the existing link
                        // already points at this .so file and can be used as is.
                        linkCreateEqualsLinkExists = TextUtils.equals(linkCanonicalPath, targetCanonicalPath);

                        Logger.i("Pdd.PddSOLoader", "performSystemLoad: equals: " + linkCreateEqualsLinkExists + "\nlinkCanonicalPath: "

                                + linkCanonicalPath + "\ntargetCanonicalPath: " + targetCanonicalPath);

                        event.putString("already_equals", String.valueOf(linkCreateEqualsLinkExists));

                        event.putExtra("link_canonical_path", linkCanonicalPath);

                        event.putExtra("target_canonical_path", targetCanonicalPath);

                        if (!linkCreateEqualsLinkExists) {

                            boolean retryStatus = false;

                            boolean renameStatus = false;

                            try {

                                // The temp link goes in the so directory with a unique tag and the
                                // time in its name, so concurrent retries do not collide.
                                File tempLinkFile = new File(getSoDirPath(), soFile.getName() + "_" + TagUtils.getUniqueTag() + "_" + System.currentTimeMillis() + ".tmp");

                                retryStatus = SoUtil.createSymbolicLink(tempLinkFile.getAbsolutePath(), libFullPath);

                                if (retryStatus) {

                                    // On a failed rename the temp link is deleted so no stray .tmp
                                    // entries pile up in the so directory.
                                    renameStatus = tempLinkFile.renameTo(linkFile);

                                    if (!renameStatus) {

                                        deleteRecursively(tempLinkFile);

                                    }

                                }

                            } catch (Exception retryException) {

                                Logger.e("Pdd.PddSOLoader", "performSystemLoad retry err", retryException);

                                event.putExtra("retry_err_msg", Log.getStackTraceString(retryException));

                            }

                            event.putString("retry_status", String.valueOf(retryStatus));

                            event.putString("rename_status", String.valueOf(renameStatus));

                            event.putString("recheck_status", String.valueOf(linkFile.exists()));

                        }

                    }

                }
            }

            if (errorMsg != null) {
                event.putExtra("err_msg", errorMsg);
            }

            // Fails only when no link exists and the existing one did not already point at the
            // target; a link reported as created but now missing adds ext_msg.
            if (!linkFile.exists() && !linkCreateEqualsLinkExists) {
                event.putString("status", "fail");
                if (createLink) {
                    event.putExtra("ext_msg", "createLink not equals exists");
                }
                throw new UnsatisfiedLinkError("create symbolic link err " + errorMsg);
            }
            // An event is made only on the short-mode path, so this calls
            // SoUtil.installSymlinkPath on this class's loader before the load.
            if (isShortMode) {
                SoUtil.installSymlinkPath(PddSoLoader.class.getClassLoader());
            }
            event.putString("status", "success");
            System.load(linkFile.getAbsolutePath());
        }
    }

    /**
     * Mode 2 when SoInfoLazyV2.config exists; otherwise mode 1 when SoInfoExactlyV2.config or its
     * variant with BuildInSoFixManager's suffix exists; otherwise 0. The lazy file wins when both
     * kinds are present.
     */
    private static int readSoInfoMode() {
        boolean existConfigFile = NullSafeOps.safeFileExists(new File(getSoDirPath(), "SoInfoLazyV2.config"));
        int mode;
        if (existConfigFile) {
            mode = 2;
        } else if (NullSafeOps.safeFileExists(new File(getSoDirPath(), "SoInfoExactlyV2.config"))
                || NullSafeOps.safeFileExists(new File(getSoDirPath(), "SoInfoExactlyV2" + BuildInSoFixManager.getConfigSuffix()))) {
            mode = 1;
        } else {
            mode = 0;
        }
        Logger.i("Pdd.PddSOLoader", "optParseSoInfo:" + mode);
        return mode;
    }

    /**
     * Runs under a per-library interned lock shared with deleteSignAfterLoad. A missing marker is
     * created, and a failed create is only logged. A marker left behind means an earlier load did
     * not finish its cleanup, so the file is md5-checked; a mismatch deletes the folder, reports
     * error 1009 under module 30117 and throws.
     */
    private static void checkSignBeforeLoad(String fileDir, String fileDirName, String libName) throws
            Exception {
        String signSyncObj = libName + "_sign";
        synchronized (signSyncObj.intern()) {
            String libDir = fileDir + "/" + fileDirName;
            String libFullPath = libDir + "/" + "lib" + libName + ".so";
            File signFile = new File(libDir + "/" + libName + "_sign");
            boolean isSignFileExist = signFile.exists();
            Logger.i("Pdd.PddSOLoader", "before lib:%s load check sign file in libDir: %s, exist: %s", libName,
                    libDir, isSignFileExist);
            if (!isSignFileExist) {
                File file = new File(libDir, libName + "_sign");
                boolean isCreateSuc = false;
                try {
                    isCreateSuc = file.createNewFile();
                } catch (IOException e) {
                    Logger.i("Pdd.PddSOLoader", "create check sign file in libDir: %s, failed: %s", libDir,
                            Log.getStackTraceString(e));
                }
                Logger.i("Pdd.PddSOLoader", "before lib:%s load create sign file in libDir: %s, suc: %s", libName,
                        libDir, isCreateSuc);
            } else {
                Logger.i("Pdd.PddSOLoader", "before lib:%s load, check md5 start", libName);
                boolean checkMd5Success = SoUtil.checkMd5(fileDirName, libFullPath);
                Logger.i("Pdd.PddSOLoader", "before lib:%s load, check md5 end, suc: %s", libName,
                        checkMd5Success);
                if (!checkMd5Success) {
                    deleteRecursively(new File(libDir));
                    Map<String, String> tags = new HashMap<>();
                    tags.put("libName", libName);
                    tags.put("libFullPath", libFullPath);
                    ErrorReport errorReport = new ErrorReport.ErrorReportBuilder()
                            .withModule(30117)
                            .withErrorCode(1009)
                            .withErrorMsg("before load check md5 failed")
                            .setTags(tags)
                            .build();
                    ITracker.PMMReport().reportError(errorReport);
                    throw new Exception(
                            "delete so dir file before load, because check lib:%s md5 failed" + libName);
                }
            }
        }
    }

    /**
     * Removes the marker after a successful load, under the same interned lock as
     * checkSignBeforeLoad so the two cannot interleave for one library.
     */
    private static void deleteSignAfterLoad(String fileDir, String fileDirName, String libName) {
        String signSyncObj = libName + "_sign";
        synchronized (signSyncObj.intern()) {
            String libDir = fileDir + "/" + fileDirName;
            File signFile = new File(libDir + "/" + libName + "_sign");
            boolean existsSign = false;
            boolean deletedSign = false;
            if (NullSafeOps.safeFileExists(signFile)) {
                existsSign = true;
                deleteRecursively(signFile);
                deletedSign = true;
            }
            Logger.i("Pdd.PddSOLoader", "after lib:%s load sign file exist: %s, delete suc: %s, in libDir: %s", libName,
                    existsSign, deletedSign, libDir);
        }
    }

    /**
     * Stores the UUID from the first entry named uuid_<id>, e.g. "uuid_ab12" gives "ab12" for
     * lib<libName>.so. No such entry or an exception stores null; an unlistable folder returns
     * without storing anything.
     */
    private static void updateSoUuid(String dir, String libName) {
        try {
            File uuidDir = new File(dir);
            File[] files = uuidDir.listFiles();
            if (files == null) {
                return;
            }
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                String fName = f.getName();
                if (TextUtils.isEmpty(fName)) {
                    continue;
                }
                if (fName.startsWith("uuid_")) {
                    String uuId = fName.substring(5);
                    PapmContext.getInstance().putSoUuid("lib" + libName + ".so", uuId);
                    Logger.i("Pdd.PddSOLoader", "Papm.updateSoUuid dir%s, lib:%s, uuid:%s",
                            dir, libName, uuId);
                    return;
                }
            }
        } catch (Exception e) {
            Logger.e("Pdd.PddSOLoader", "updateUUID err:" + e);
        }
        PapmContext.getInstance().putSoUuid("lib" + libName + ".so", null);
    }

    /**
     * libName only drives initSoInfo; the whole shared map is returned, and callers look the name
     * up in it.
     */
    static Map<String, String> getLibToVersion(String libName) {
        initSoInfo(libName);
        return libToVersion;
    }

    /**
     * Same lazy initialization as getLibToVersion, for the extra-versions map.
     */
    static Map<String, String> getLibToExtraVersions(String libName) {
        initSoInfo(libName);
        return libToExtraVersions;
    }

    /**
     * The info mode is read only while it is still -1. Mode 1 parses info for each requesting
     * library once; mode 2 initializes the whole map; mode 0 parses nothing.
     */
    private static void initSoInfo(String libName) {
        if (soInfoMode == -1) {
            int currentSoInfoMode = readSoInfoMode();
            // soInfoMode is written only after SoBuildInfoMap.init returns, so other threads keep
            // seeing -1 until then.
            if (currentSoInfoMode == 2) {
                SoBuildInfoMap.init();
            }
            soInfoMode = currentSoInfoMode;

        }
        // In mode 1 each name is parsed on its first request only, since add returns false for
        // names already in the set.
        if (soInfoMode == 1 && parsedSoInfoNames.add(libName)) {
            SoBuildInfoMap.parseSoInfoByName(libName);
        }
    }

    public static boolean isShortMode() {
        return isShortMode;
    }


    /**
     * Normally <files dir>/dynamic_so; in short mode the parent of the files dir plus /so. A null
     * files dir or parent returns null without caching, and callers treat that as no directory.
     */
    public static String getSoDirPath() {
        if (soDirPath != null) {
            return soDirPath;
        }
        // lazy init
        File parentDir = NullSafeOps.safeGetFilesDir(NewBaseApplication.getContext());
        if (parentDir == null) {
            Logger.e("Pdd.PddSOLoader", "getSoDirs parentDir is null");
            return null;
        }

        if (isShortMode) {
            parentDir = parentDir.getParentFile();
            if (parentDir == null) {
                Logger.e("Pdd.PddSOLoader", "getSoDirs getFilesDir.getParentFile is null");
                return null;
            }
        }
        String soDir = isShortMode ? "so" : "dynamic_so";
        Logger.e("Pdd.PddSOLoader", "static init isShortMode:%s", isShortMode);
        String dirPath = NullSafeOps.safeGetFilePath(parentDir) + "/" + soDir;
        soDirPath = dirPath;
        Logger.i("Pdd.PddSOLoader", "getDirPath:%s", dirPath);
        return soDirPath;
    }

    /**
     * Only in short mode: forgetting cost and path makes checkAlreadyLoaded false again, so a
     * later loadLibraryImpl loads the library anew. In normal mode nothing is cleared.
     */
    public static void clearLoadRecord(String libName) {
        if (isShortMode) {
            libLoadCosts.remove(libName);
            libFullPaths.remove(libName);
        }
    }

    /**
     * Returns -1 when the library has no recorded load.
     */
    public static Long getLoadCost(String libName) {
        if (libLoadCosts.containsKey(libName)) {
            return NullSafeOps.safeConcurrentMapGet(libLoadCosts, libName);
        }
        return -1L;
    }

    public static String getLoadedFullPath(String libName) {
        if (libFullPaths.containsKey(libName)) {
            return NullSafeOps.safeConcurrentMapGet(libFullPaths, libName);
        }
        return null;
    }

    /**
     * Returns the recorded path of a loaded library; otherwise the path checkDynamicSoReady
     * appends without md5, which is empty when nothing is ready, the library is blacklisted or
     * only an in-memory copy exists.
     */
    public static String getDynamicSoPath(String libName) {
        String fullPath;
        if (libFullPaths.containsKey(libName)) {
            fullPath = NullSafeOps.safeConcurrentMapGet(libFullPaths, libName);
        } else {
            StringBuilder errMsg = new StringBuilder();
            checkDynamicSoReady(libName, false, errMsg);
            fullPath = errMsg.toString();
        }
        Logger.i("Pdd.PddSOLoader", "getDynamicSoPath %s : %s", libName, fullPath);
        return fullPath;
    }

    public static void addSoLoadObserver(SoLoadObserver observer) {
        SoReportMgr.getInstance().addListener(observer);
    }

    /**
     * Null is ignored, and being a set, a callback added twice is called once.
     */
    public static void addSoLoadCallback(SoLoadCallback callback) {
        if (callback == null) {
            return;
        }
        synchronized (soLoadCallbacks) {
            soLoadCallbacks.add(callback);
        }
    }

    public static void removeSoLoadCallback(SoLoadCallback callback) {
        if (callback == null) {
            return;
        }
        synchronized (soLoadCallbacks) {
            soLoadCallbacks.remove(callback);
        }
    }

    /**
     * Callbacks run on a copy outside the lock, so one may add or remove callbacks without
     * blocking others or breaking the loop.
     */
    public static void notifyLoaded(String libName) {
        Set<SoLoadCallback> callbacksSnapshot;
        synchronized (soLoadCallbacks) {
            callbacksSnapshot = new HashSet<>(soLoadCallbacks);
        }
        for (SoLoadCallback callback : callbacksSnapshot) {
            callback.onLibLoaded(libName);
        }
    }

    /**
     * Tells every callback that libName failed, on a copy of the set like notifyLoaded.
     */
    public static void notifyLoadFailed(String libName, String errMsg, int errCode) {
        Set<SoLoadCallback> callbacksSnapshot;
        synchronized (soLoadCallbacks) {
            callbacksSnapshot = new HashSet<>(soLoadCallbacks);
        }
        for (SoLoadCallback callback : callbacksSnapshot) {
            callback.onLibLoadFailed(libName, errMsg, errCode);
        }
    }

    /**
     * Same snapshot pattern as notifyLoaded, passing the path and load type through.
     */
    public static void notifyLoadedWithPath(String libName, String libPath, int type) {
        Set<SoLoadCallback> callbacksSnapshot;
        synchronized (soLoadCallbacks) {
            callbacksSnapshot = new HashSet<>(soLoadCallbacks);
        }
        for (SoLoadCallback callback : callbacksSnapshot) {
            callback.onLibLoadedWithPath(libName, libPath, type);
        }
    }

    /**
     * The boolean and errMsg are dropped; failure reaches the caller only as a thrown
     * UnsatisfiedLinkError or the rethrown load error.
     */
    public static void loadLibrary(Context context, String libName) {
        loadLibraryImpl(context, libName, new StringBuilder());
    }

    @Deprecated
    public static boolean loadLibraryImpl(Context context, String libName, StringBuilder errMsg) {
        if (checkAlreadyLoaded(libName, errMsg, "load has loaded,return, :" + libName)) {
            return true;
        }

        StringBuilder errBuilder = new StringBuilder();
        if (!dynamicSoBlackList.contains(libName) && tryLoadDynamicSo(context, libName, errMsg, errBuilder)) {
            return true;
        } else if (!dynamicSoNames.contains(libName)) {

            long start = SystemClock.elapsedRealtime();
            if (isShortMode) {
                String soDependencyErr = null;
                Logger.e("Pdd.PddSOLoader", "now use System.loadLibrary(isShortMode) %s", libName);
                try {
                    synchronized (loadLock) {
                        // A valid symlink directory installs its path on the class loader;
                        // otherwise dependency paths for this library are installed and any error
                        // is kept for the message.
                        if (SoUtil.isSoDirValid()) {
                            SoUtil.installSymlinkPath(PddSoLoader.class.getClassLoader());
                        } else {
                            soDependencyErr = SoUtil.installDependencyPaths(PddSoLoader.class.getClassLoader(), libName);
                        }
                        System.loadLibrary(libName);
                    }
                    Logger.i("Pdd.PddSOLoader", "System.loadLibrary:%s load succ", libName);
                } catch (Throwable e) {
                    Logger.e("Pdd.PddSOLoader", "System.loadLibrary %s failed:UnsatisfiedLinkError:" + e, libName);
                    String finalErr;
                    if (!TextUtils.isEmpty(soDependencyErr)) {
                        finalErr = "loadLibrary " + libName + " err, soDepenErr:" + soDependencyErr + "; err:" + e;

                    } else {
                        finalErr = "loadLibrary " + libName + " err, " + " err:" + e;
                    }
                    HashMap<String, String> detailMap = new HashMap<>();
                    NullSafeOps.safeHashMapPut(detailMap, "exception", finalErr);
                    // SoUtil.addLoadedSo is called only while no dynamic names are set, before the
                    // repair attempt.
                    if (dynamicSoNames.isEmpty()) {
                        SoUtil.addLoadedSo(libName);
                    }
                    // A successful repair returns true here; the cost is already recorded by the
                    // loader that repairAndLoad used.
                    if (!repairAndLoad(context, libName, errMsg, e)) {
                        // Repairing failed, report it
                        SoReportMgr.getInstance().reportSoLoad(libName, false, 3, detailMap);
                        // Short mode throws a new UnsatisfiedLinkError whose message includes any
                        // dependency error.
                        throw new UnsatisfiedLinkError(finalErr);
                    } else {
                        Logger.i("Pdd.PddSOLoader", "System.loadLibrary short %s, err swallow, but BuildInSoFixManager fix it sync success", libName);
                        return true;
                    }
                }
            } else {
                try {
                    Logger.i("Pdd.PddSOLoader", "now use System.loadLibrary %s, ", libName);
                    System.loadLibrary(libName);
                    Logger.i("Pdd.PddSOLoader", "use loadLibrary.loadLibrary  suc: %s", libName);
                } catch (Throwable e) {
                    Logger.e("Pdd.PddSOLoader", "System.loadLibrary %s, err:" + e, libName);
                    HashMap<String, String> detailMap = new HashMap<>();
                    NullSafeOps.safeHashMapPut(detailMap, "exception", "err:" + e);
                    if (dynamicSoNames.isEmpty()) {
                        SoUtil.addLoadedSo(libName);
                    }
                    if (!repairAndLoad(context, libName, errMsg, e)) {
                        SoReportMgr.getInstance().reportSoLoad(libName, false, 3, detailMap);
                        // Normal mode rethrows the original throwable; the try block throws no
                        // checked exception, so Java allows this without a throws clause.
                        throw e;
                    } else {
                        Logger.i("Pdd.PddSOLoader", "System.loadLibrary %s, err swallow, but BuildInSoFixManager fix it sync success", libName);
                        return true;
                    }
                }
            }

            // Platform load succeeded: the cost marks it loaded, and the UUID is stored as null
            // since there is no folder to read.
            long cost = SystemClock.elapsedRealtime() - start;
            NullSafeOps.safeConcurrentMapPut(libLoadCosts, libName, cost);
            PapmContext.getInstance().putSoUuid("lib" + libName + ".so", null);
            SoReportMgr.getInstance().reportSoLoad(libName, false, 1, null);
            return true;
        } else {
            // An empty errBuilder means no load was attempted, e.g. no version, no folder or a
            // blacklisted name, and is reported as type 2 not ready; otherwise type 3 with the
            // version and error text.
            String errorMsg = errBuilder.toString();
            if (TextUtils.isEmpty(errorMsg)) {
                errorMsg = "dynamic so not ready:" + libName;
                SoReportMgr.getInstance().reportSoLoad(libName, true, 2, null);
            } else {
                HashMap<String, String> detailMap = new HashMap<>();
                NullSafeOps.safeHashMapPut(detailMap, "fullPathLibName", NullSafeOps.safeMapGet(getLibToVersion(libName), libName));
                NullSafeOps.safeHashMapPut(detailMap, "exception", errorMsg);
                SoReportMgr.getInstance().reportSoLoad(libName, true, 3, detailMap);
            }
            Logger.e("Pdd.PddSOLoader", "load so:" + libName + ", error:" + errorMsg);
            throw new UnsatisfiedLinkError(errorMsg);
        }
    }

    public static boolean isSoReady(Context context, String libName) {
        return isSoFileReady(context, libName, false);
    }

    /**
     * initSoInfo runs only for a non-empty name. An empty dynamicSoNames or a name outside it
     * returns true; only dynamic names need a context and a name, run checkDynamicSoReady and
     * report type 2 when not ready.
     */
    public static boolean isSoFileReady(Context context, String libName, boolean checkMd5) {
        if (!TextUtils.isEmpty(libName)) {
            initSoInfo(libName);
        }
        if (dynamicSoNames.isEmpty()) {
            return true;
        }
        if (dynamicSoNames.contains(libName)) {
            if (context == null || TextUtils.isEmpty(libName)) {
                Logger.e("Pdd.PddSOLoader", "isSOFileReady invalid param. libName:%s", libName);
                return false;
            }
            boolean isDynamicSOFileReady = checkDynamicSoReady(libName, checkMd5, new StringBuilder());
            Logger.i("Pdd.PddSOLoader", "isSOFileReady isDynamicSOFileReady:%s, lib:%s", isDynamicSOFileReady, libName);
            if (!isDynamicSOFileReady) {
                SoReportMgr.getInstance().reportSoLoad(libName, true, 2, null);
            }
            return isDynamicSOFileReady;
        } else {
            Logger.i("Pdd.PddSOLoader", "isSOFileReady just return true for build-in so:%s", libName);
            return true;
        }
    }

    /**
     * The version becomes part of the folder prefix for later scans; folders of another version
     * stop matching.
     */
    public static void putLibToVersion(String libName, String version) {
        NullSafeOps.safeConcurrentMapPut(libToVersion, libName, version);
    }

    /**
     * Expected as a comma-separated list; findVersionedDir splits it on commas.
     */
    public static void putLibToExtraVersions(String libName, String versions) {

        NullSafeOps.safeConcurrentMapPut(libToExtraVersions, libName, versions);

    }

    /**
     * True when libName is on the dynamic so black list, whatever the version; the version and
     * reason are only logged.
     */
    public static boolean isBlackVersion(String libName, String version, String reason) {
        boolean black = dynamicSoBlackList.contains(libName);
        if (black) {
            Logger.i("Pdd.PddSOLoader", "isBlackVersion %s, version: %s, reason: %s", libName, version, reason);
        }
        return black;
    }

    /**
     * Takes effect on the next load or readiness check; libraries already loaded stay loaded.
     */
    public static void addDynamicSoBlackList(String libName) {
        Logger.i("Pdd.PddSOLoader", "addDynamicSoBlackList :%s", libName);
        dynamicSoBlackList.add(libName);
    }

    public static void setLibSkipCheck(String libName, boolean skipCheck) {
        SoFileWriter.setSkipCheck(libName, skipCheck);
    }

    public static void setLibForceCheck(String libName, boolean forceCheck) {
        SoFileWriter.setForceCheck(libName, forceCheck);
    }

    /**
     * Returns isVersionMismatch unchanged, so true means the md5 does not match the library's
     * version list.
     */
    public static boolean checkLibMd5(String libName, String md5, String reason) {

        List<String> versionList = SoFileWriter.getVersionList(libName);

        return SoFileWriter.isVersionMismatch(md5, libName, versionList, reason);

    }

    @Deprecated
    public static void addDynamicSoName(String libName) {
        // Adds to whichever set is current, including one installed by setDynamicSoNames.
        dynamicSoNames.add(libName);
    }

    /**
     * Stores the caller's set itself rather than a copy, so later changes the caller makes to it
     * are seen here.
     */
    public static void setDynamicSoNames(Set<String> dynamicSoNames) {
        PddSoLoader.dynamicSoNames = dynamicSoNames;
    }

    /**
     * Deletes children before their directory through Storage.delete. A directory that cannot be
     * listed is left whole, and a missing plain file is ignored.
     */
    public static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null) {
                return;
            }
            for (int i = 0; i < files.length; i++) {
                deleteRecursively(files[i]);
            }
            Storage.delete(file, "com.melvetor.android.common.util.PddSOLoader");
        } else {
            if (NullSafeOps.safeFileExists(file)) {
                Storage.delete(file, "com.melvetor.android.common.util.PddSOLoader");
            }
        }
    }
}
