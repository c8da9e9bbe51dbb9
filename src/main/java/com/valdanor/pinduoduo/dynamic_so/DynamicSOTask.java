/*
 * Prepares native libraries as files under the so directory, each kept in a folder named
 * lib<soName>_<version>_<md5>. A library comes from one of two places: a 7z archive bundled in the
 * app's assets, which is unpacked, or a downloaded component, whose library is copied or moved
 * into a new folder. Every library is checked by MD5 and gets empty version_ and uuid_ marker
 * files. Stale files, folders and components are removed along the way. checkAndFetchSo first
 * unpacks asset libraries and reports local readiness, then registers a PddSoLoader callback and
 * fetches components, passing each outcome to a SoReadyListener. Concurrent work is coordinated
 * through three things: an in-process set of names being unpacked, one interned lock string per
 * name, and a start timestamp kept in a multi-process key-value store.
 */
package com.valdanor.pinduoduo.dynamic_so;

import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.melvetor.android.common.build.AppBuildConfig;
import com.melvetor.android.common.build.ProcessInfo;
import com.melvetor.android.common.build.SoBuildInfo;
import com.melvetor.android.common.util.DeviceUtils;
import com.melvetor.android.common.util.IoUtils;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.core.track.api.report.model.ErrorReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.arch.vita.FetchReporter;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.fs.component2.VitaComp;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.callback.Verifier;
import com.valdanor.pinduoduo.basekit.commonutil.MD5Utils;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory.MmkvStoreBuilder;
import com.valdanor.pinduoduo.kv.KvStoreFactory.ProcessMode;
import com.valdanor.pinduoduo.module.BizModule;
import com.valdanor.pinduoduo.phoneinfo.adapter.PhoneInfoAdapters;
import com.valdanor.pinduoduo.storage.Storage;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.valdanor.pinduoduo.so_loader.SoFileLock;
import com.valdanor.pinduoduo.so_loader.so.BuildInSoFixManager;
import com.valdanor.pinduoduo.so_loader.so.SoBuildInfoMap;
import com.valdanor.pinduoduo.so_loader.util.SoFileUtils;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

import xmg.mobilebase.sevenz.SevenZEntry;
import xmg.mobilebase.sevenz.SevenZInputStream;
import com.melvetor.android.common.util.CloseUtils;

public class DynamicSOTask {
    private static final String TAG = "Pdd.DynamicSOTask";
    /**
     * Default total wait, in ms, for an asset unpack that another thread or process has already
     * started; checkAndFetchSo passes it to unpackAssetsSoWithWait.
     */
    private static final long TIME_OUT_DURATION = 20000L;
    /**
     * Makes the first checkUnpackAssetsSo call in this process clear the prefs store, in the main
     * process only, so start timestamps left by earlier runs cannot read as an unpack still in
     * progress.
     */
    private static volatile boolean restartChecked = false;
    /**
     * List of the build type 4 (assets) library infos. getAssetsSoInfos fills it once with
     * double-checked locking on assetsLock, which is why the field is volatile.
     */
    private static volatile List<SoBuildInfo> assetsSoInfos = null;
    /**
     * Multi-process key-value store, created on first use by getPrefs. It holds the
     * "unpacking_assetsso_time_<soName>" start timestamps.
     */
    private static KvStore prefs = null;
    private static final Object assetsLock = new Object();
    /**
     * Names this process is currently unpacking. Set.add returning false is how
     * checkUnpackAssetsSo sees that another thread already claimed a name; onUnpackSuccess and
     * onUnpackFailed remove the name.
     */
    private static final Set<String> unpackingSoNames = new CopyOnWriteArraySet<>();
    /**
     * Held while posting ready and fail notices and while checkAndFetchSo builds its waiting lists
     * and registers its SoLoadCallback, so those posts cannot interleave with the registration.
     */
    private static final Object callbackLock = new Object();

    /**
     * Returns 0 on success, or when the target file already exists, and -1 on any failure, with
     * the reason appended to errDetail. It copies assets/so_<abi>/lib<soName>.7z to unzipFilePath
     * and reads the archive. It handles only the first .so entry whose name splits into at least
     * four parts, and every path after that entry returns. The .so is written to a temp file,
     * checked against the MD5 in its name, and then renamed into its version folder.
     */
    private static long unpackAssetsSo(String soName, boolean fromInit, StringBuilder errDetail, SoBuildInfo soInfo, String soLowerVersionDirName, String unzipFilePath) {
        String soDir = PddSoLoader.getSoDirPath();
        long startTime = System.currentTimeMillis();
        long cpuTime = Process.getElapsedCpuTime();
        // Records the start time in the multi-process store. checkUnpackAssetsSo in another
        // process reads it and waits instead of unpacking too, as long as it is less than 10 s
        // old. removeUnpackRecord clears it on both success and failure.
        getPrefs().putLong("unpacking_assetsso_time_" + soName, startTime).apply();
        SevenZInputStream sevenZStream = null;
        String tmpSoPath = null;
        try {
            File fileDir = new File(soDir);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
            boolean is64Process = DeviceUtils.is64BitProcess();
            Logger.i(TAG, "checkUnpackAssetsSo begin unpack: is64Process:%s, %s", Boolean.valueOf(is64Process), soName);
            // The asset folder follows the process bitness, not the device, so a 32-bit process on
            // a 64-bit device unpacks the armeabi-v7a build.
            String soAssetsDirPrefix = is64Process ? "arm64-v8a" : "armeabi-v7a";
            // The asset stream is opened inside the try, so a missing asset throws IOException and
            // ends in the catch with -1. Passing true makes copyStreamToFile close the asset
            // stream.
            boolean copy7zSuc = copyStreamToFile(NewBaseApplication.getContext().getResources().getAssets()
                    .open("so_" + soAssetsDirPrefix + "/lib" + soName + ".7z"), unzipFilePath, true, errDetail);
            long copy7zTime = System.currentTimeMillis() - startTime;
            long copy7zCpuTime = Process.getElapsedCpuTime() - cpuTime;
            Logger.i(TAG, "checkUnpackAssetsSo copy from assets end, result:%s, cost:%s, to:%s", Boolean.valueOf(copy7zSuc), unzipFilePath, Long.valueOf(copy7zTime));
            if (!copy7zSuc) {
                return -1L;
            }
            // The archive is read back from the copied file on disk rather than from the asset
            // stream.
            sevenZStream = new SevenZInputStream(new BufferedInputStream(new FileInputStream(unzipFilePath)));
            while (true) {
                SevenZEntry entry = sevenZStream.getNextEntry();
                if (entry == null) {
                    break;
                }
                // Folders, nameless entries and non-.so entries are skipped, and the loop moves on
                // to the next entry.
                if (entry.isDirectory() || TextUtils.isEmpty(entry.getName()) || !entry.getName().endsWith(".so")) {
                    Logger.i(TAG, "checkUnpackAssetsSo ignore entry:%s", entry.getName());
                    continue;
                }
                String entryName = entry.getName();
                // Splitting on "_" or "." puts the MD5 second from last whatever the rest holds.
                // For example, "libfoo_12_<32 hex>.so" gives ["libfoo","12","<32 hex>","so"], so
                // the MD5 is at index 2.
                String[] fileNameSplitArr = entryName.split("_|\\.");
                if (!entryName.endsWith(".so") || fileNameSplitArr == null || fileNameSplitArr.length < 4) {
                    Logger.e(TAG, "checkUnpackAssetsSo invalid entryName:%s", entryName);
                    continue;
                }
                String fileNameMD5 = fileNameSplitArr[fileNameSplitArr.length - 2];
                // The version is measured whole from the name split on "_" alone, so a version
                // containing "." keeps its full length for the fixed subtraction below.
                String[] nameWithoutSuffixArr = entryName.substring(0, entryName.length() - 3).split("_");
                int versionLength = nameWithoutSuffixArr[nameWithoutSuffixArr.length - 2].length();
                // entry name: lib<soName>_<version>_<md5>.so
                if (!soName.equals(entryName.substring(3, entryName.length() - versionLength - 2 - 32 - 3))) {
                    // Worked check of the subtraction: for soName "foo" and version "12", the name
                    // "libfoo_12_" plus 32 hex digits plus ".so" is 45 characters, and 45-2-2-32-3
                    // = 6, so substring(3,6) gives "foo". Any other result means the archive does
                    // not hold this library.
                    errDetail.append("err entryName " + entryName);
                    Logger.i(TAG, "checkUnpackAssetsSo entryName err:%s", entryName);
                    return -1L;
                }
                String suffixRemoved = entryName.substring(0, entryName.length() - 3);
                // In short mode the folder name drops the last 24 characters, keeping 8 MD5
                // digits. For example, "libfoo_12_<32 hex>" becomes "libfoo_12_<first 8 hex>".
                // parseSoNameFromDir uses the same rule.
                String verDirName = PddSoLoader.isShortMode() ? suffixRemoved.substring(0, suffixRemoved.length() - 24) : suffixRemoved;
                String destFilePath = soDir + "/" + verDirName + "/lib" + soName + ".so";
                // An existing target counts as success. onUnpackSuccess still runs, so waiters
                // wake and the temp 7z and timestamp are removed, but no version file is written
                // in this case.
                if (new File(destFilePath).exists()) {
                    Logger.i(TAG, "checkUnpackAssetsSo file has exits, no need to copy:%s", destFilePath);
                    onUnpackSuccess(soName, unzipFilePath, copy7zTime, System.currentTimeMillis() - startTime, copy7zCpuTime, Process.getElapsedCpuTime() - cpuTime, fromInit);
                    return 0L;
                }
                // Stripping 27 characters leaves "lib<soName>_<version>_" plus the first 8 md5
                // characters, since 27 = 24 md5 chars + ".so". The process suffix and a timestamp
                // keep concurrent temp names apart.
                tmpSoPath = soDir + "/" + entryName.substring(0, entryName.length() - 27) + "_" + SoFileUtils.getProcessSuffix() + "_" + System.currentTimeMillis() + ".tmp";
                Logger.i(TAG, "checkUnpackAssetsSo now copying[%s] 7zInputStream to: %s", soName, tmpSoPath);
                // false keeps sevenZStream open, because the finally block closes it. The bytes
                // copied are what the stream yields for the current entry.
                boolean copySuc = copyStreamToFile(sevenZStream, tmpSoPath, false, errDetail);
                Logger.i(TAG, "checkUnpackAssetsSo copySuc:%s,  entryName %s, tempFilePath:%s", Boolean.valueOf(copySuc), entryName, tmpSoPath);
                if (!copySuc) {
                    errDetail.append("copy err:");
                    errDetail.append(tmpSoPath);
                    Storage.deleteFile(new File(tmpSoPath), "com.valdanor.pinduoduo.dynamic_so.DynamicSOTask");
                    return -1L;
                }
                // fileMd5 returns "" when the file cannot be read, so a read error also fails this
                // comparison and the temp file is deleted.
                String gotMd5Result = fileMd5(tmpSoPath);
                if (!gotMd5Result.equalsIgnoreCase(fileNameMD5)) {
                    String gotMd5Message = "fileMd5(" + gotMd5Result + ") != nameMd5(" + fileNameMD5 + ")  entryName:" + entryName;
                    Logger.e(TAG, "checkUnpackAssetsSo :%s, %s", gotMd5Message, soName);
                    errDetail.append("md5 check failed err:");
                    errDetail.append(gotMd5Message);
                    Storage.deleteFile(new File(tmpSoPath), "com.valdanor.pinduoduo.dynamic_so.DynamicSOTask");
                    return -1L;
                }
                // renameTo does not create parent folders, so the version folder is made first.
                new File(soDir + "/" + verDirName).mkdirs();
                Logger.i(TAG, "checkUnpackAssetsSo rename before %s", entryName);
                // Writing to a temp file and renaming it means the final path never holds a partly
                // written or unverified library. Both paths sit under soDir.
                boolean renameSuc = new File(tmpSoPath).renameTo(new File(destFilePath));
                long copy7zAndUnZipTimeAll = System.currentTimeMillis() - startTime;
                long cpu7ZAndUnZipCost = Process.getElapsedCpuTime() - cpuTime;
                Logger.i(TAG, "checkUnpackAssetsSo rename success %s, cost:%s, entryName:%s, destFilePath:%s", Boolean.valueOf(renameSuc), Long.valueOf(copy7zAndUnZipTimeAll), entryName, destFilePath);
                if (!renameSuc) {
                    Storage.deleteFile(new File(tmpSoPath), "com.valdanor.pinduoduo.dynamic_so.DynamicSOTask");
                    errDetail.append("rename failed err:");
                    errDetail.append(destFilePath);
                    return -1L;
                }
                // soLowerVersionDirName comes from checkUnpackAssetsSo when a ready folder with
                // the same virtual version has a lower version. It is deleted only after the new
                // folder is in place and only if its name differs.
                if (!TextUtils.isEmpty(soLowerVersionDirName) && !verDirName.equals(soLowerVersionDirName)) {
                    Logger.i(TAG, "checkUnpackAssetsSo del, lowerVersion to assests so:%s", soLowerVersionDirName);
                    deleteSoFile(soName, soDir + "/" + soLowerVersionDirName, false);
                }
                // onUnpackSuccess wakes waiters before the version marker exists, so a waiter that
                // checks immediately may see the folder without its version_ file for a moment.
                onUnpackSuccess(soName, unzipFilePath, copy7zTime, copy7zAndUnZipTimeAll, copy7zCpuTime, cpu7ZAndUnZipCost, fromInit);
                createVersionFile(soDir + "/" + verDirName, soInfo.version);
                return 0L;
            }
            // Reached when the archive has no .so entry at all.
            errDetail.append("7z entry not found");
            return -1L;
        } catch (Exception e) {
            // Only the extracted temp .so is deleted here. The copied 7z at unzipFilePath is
            // deleted by onUnpackFailed, which checkUnpackAssetsSo calls when the result is -1.
            if (tmpSoPath != null) {
                File tmpFile = new File(tmpSoPath);
                if (NullSafeOps.exists(tmpFile)) {
                    Storage.deleteFile(tmpFile, "com.valdanor.pinduoduo.dynamic_so.DynamicSOTask");
                }
            }
            Logger.e(TAG, "checkUnpackAssetsSo unpack %s, err:" + e, soName);
            errDetail.append("unpack err:");
            errDetail.append(e);
            return -1L;
        } finally {
            CloseUtils.closeQuietly(sevenZStream);
        }
    }

    /**
     * Clears the in-progress timestamp so other processes stop waiting, and deletes the copied 7z
     * archive.
     */
    private static void removeUnpackRecord(String soName, String unzipFilePath) {
        getPrefs().remove("unpacking_assetsso_time_" + soName).apply();
        Storage.deleteFile(new File(unzipFilePath), "com.valdanor.pinduoduo.dynamic_so.DynamicSOTask");
    }

    /**
     * The steps are ordered so the name is unclaimed and the timestamp gone before waiters wake. A
     * woken waitForUnpack then checks readiness, and a retry would find no claim. Custom report
     * 90609 carries the wall and CPU times of the copy and of the whole unpack.
     */
    private static void onUnpackSuccess(String soName, String unzipFilePath, long copy7zTime, long copy7zAndUnZipTimeAll, long copy7zCpuTime, long cpu7ZAndUnZipCost, boolean fromInit) {
        unpackingSoNames.remove(soName);
        removeUnpackRecord(soName, unzipFilePath);
        // The interned string is the same object for a given soName everywhere in the process, so
        // this notifyAll reaches the threads waiting in waitForUnpack.
        Object unzipLock = getUnzipLock(soName);
        synchronized (unzipLock) {
            unzipLock.notifyAll();
        }
        Map<String, String> tags = new HashMap<>();
        NullSafeOps.put(tags, "so_name", soName);
        Map<String, Long> fields = new HashMap<>();
        NullSafeOps.put(fields, "delt_copy_7z", copy7zTime);
        NullSafeOps.put(fields, "delt_copy_all", copy7zAndUnZipTimeAll);
        NullSafeOps.put(fields, "delt_copy_7z_cpu", copy7zCpuTime);
        NullSafeOps.put(fields, "delt_copy_all_cpu", cpu7ZAndUnZipCost);
        CustomReport unpackReport = new CustomReport.CustomReportBuilder().setReportId(90609L).setTags(tags).setLongFields(fields).build();
        ITracker.PMMReport().reportCustom(unpackReport);
        SoMonitor.reportSingleUnzip(soName, true, fromInit, copy7zAndUnZipTimeAll, cpu7ZAndUnZipCost, false, null, null, null);
    }

    /**
     * Does the same cleanup as onUnpackSuccess but does not notify the lock, so any waiters finish
     * their current 500 ms wait slice first. delSuc is true when MemSoUnpacker's retry returned 0.
     */
    private static void onUnpackFailed(String soName, String unzipFilePath, boolean fromInit, StringBuilder errDetail, boolean delSuc) {
        unpackingSoNames.remove(soName);
        removeUnpackRecord(soName, unzipFilePath);
        reportUnpackError(errDetail, fromInit);
        String errorDetail = errDetail.toString();
        DynamicSoError error = DynamicSoUtils.getUnzipFailType(errorDetail);
        SoMonitor.reportSingleUnzip(soName, false, fromInit, 0L, 0L, delSuc, errorDetail, DynamicSoUtils.clearCacheOnNoSpace(error), error);
    }

    /**
     * Sends error code 1005 under module 30117 with the error text, build hash, whether "titan" is
     * ready, the first two values from Storage.getStorageSpace and the Android ID.
     */
    private static void reportUnpackError(StringBuilder errDetail, boolean fromInit) {
        Map<String, String> errTags = new HashMap<>();
        NullSafeOps.put(errTags, "errTime", "" + System.currentTimeMillis());
        NullSafeOps.put(errTags, "errDetail", errDetail.toString());
        NullSafeOps.put(errTags, "commit_id", AppBuildConfig.buildHash);
        NullSafeOps.put(errTags, "from_init", String.valueOf(fromInit));
        NullSafeOps.put(errTags, "is_titan_ready", String.valueOf(PddSoLoader.isSoReady(NewBaseApplication.getContext(), "titan")));
        long[] memInfo = Storage.getStorageSpace();
        NullSafeOps.put(errTags, "mem_info", NullSafeOps.safeLongArrayGet(memInfo, 0) + "," + NullSafeOps.safeLongArrayGet(memInfo, 1));
        NullSafeOps.put(errTags, "andoridId", PhoneInfoAdapters.getAndroidId(NewBaseApplication.getContext(), "com.valdanor.pinduoduo.dynamic_so.DynamicSOTask"));
        ErrorReport report = new ErrorReport.ErrorReportBuilder().withModule(30117).withErrorCode(1005).setTags(errTags).build();
        ITracker.PMMReport().reportError(report);
    }

    /**
     * The recursive delete runs under the SoFileLock write lock for the name, which serializes it
     * with other SoFileLock users of that library. skipDel only logs and keeps the folder.
     */
    private static void deleteSoFile(String soName, String soFilePath, boolean skipDel) {
        if (skipDel) {
            Logger.i(TAG, "skip del soName:" + soName);
            return;
        }
        SoFileLock.lock(soName, SoFileLock.WRITE);
        PddSoLoader.deleteRecursively(new File(soFilePath));
        SoFileLock.unlock(soName);
    }

    /**
     * Used after a successful component move. Every folder whose parsed name is matchSoName,
     * except newDirName, is deleted.
     */
    private static void cleanLocalDir(String soPath, String[] soWrapDirs, String matchSoName, String libPrefix, String newDirName) {
        for (String wd : soWrapDirs) {
            String soName = parseSoNameFromDir(wd);
            if (soName != null && NullSafeOps.strEquals(soName, matchSoName) && !TextUtils.equals(newDirName, wd)) {
                Logger.i(TAG, "cleanLocalDir after move success del:%s, new:%s, libprefix:%s", wd, newDirName, libPrefix);
                deleteSoFile(matchSoName, soPath + "/" + wd, false);
            }
        }
    }

    /**
     * Static synchronized, so only one preparation runs at a time in the process across all
     * library names. It returns whether a usable folder exists afterwards. The steps: find the
     * current folder and clean up the others, fetch the component, check its virtual version, then
     * either copy its library into a new folder (the params.isEnabled() false path) or ask
     * VitaManager to move the component into it. Results reach PddSoLoader through pool tasks.
     */
    private static synchronized boolean checkAndPrepareSo(String soPath, String[] soWrapDirsNow, SoBuildInfo soInfo, boolean isBuildIn, boolean delayDel) {
        String soName = soInfo.soName;
        String vVersion = soInfo.virtualVersion;
        String uniqueName = soInfo.uniqueName;
        String libPrefix = SafeCalls.formatSafely("lib%s_%s_", soName, vVersion);
        VitaComp comp = null;
        List<Pair<String, String>> pendingDelPathList = null;
        // For build type 4, folders that do not match the prefix are queued rather than deleted.
        // The finally block deletes them once the component work is done.
        if (delayDel) {
            pendingDelPathList = new ArrayList<>();
        }
        String libLocalDirName = cleanOtherSoDirs(soPath, soWrapDirsNow, soInfo, isBuildIn, soName, libPrefix, delayDel, pendingDelPathList);
        Logger.i(TAG, "libprefix:%s", libPrefix);
        boolean localDirExit = libLocalDirName != null;
        // No matching local folder exists, so any block that blockComponent set after an earlier
        // copy is lifted; that copy is gone.
        if (!localDirExit) {
            unblockComponent(soInfo);
        }
        try {
            comp = VitaManager.getInstance().getComponentFile(uniqueName);
            // Without a component, the answer rests only on whether a local folder survived
            // cleanup.
            if (comp == null) {
                Logger.i(TAG, "checkFileReady comp is null, libprefix:%s, localDirExit:%s", libPrefix, Boolean.valueOf(localDirExit));
                return localDirExit;
            }
            String compVVersion = comp.getSoVirtualVersion2();
            Logger.i(TAG, "enableSoDiff libprefix:%s, localDirExit:%s, comp vVersion:%s", libPrefix, Boolean.valueOf(localDirExit), compVVersion);
            // A component virtual version of "0" matches any build. Otherwise it must equal the
            // build's virtual version, or the local folder is kept as it is.
            if (!"0".equals(compVVersion) && !TextUtils.equals(vVersion, compVVersion)) {
                Logger.i(TAG, "enableSoDiff vVersion not satisfy");
                return localDirExit;
            }
            File zipFile = comp.getFileForPath("lib" + soName + ".zip");
            String compVersion = comp.getVersion2();
            Logger.i(TAG, "checkDirFromComponent enable moveComp:true,libprefix:" + libPrefix + ",compVersion:" + compVersion);
            // A component that is not a directory is moved into the so folder rather than copied.
            // isPacked is checked only in the move case, with the new layout.
            boolean moveComp = !comp.isDirectory();
            // No lib<soName>.zip means the newer layout, with extra_info.json next to a bare
            // lib<soName>.so. parseExtraInfo handles that layout and checkFromZip the zip layout.
            boolean isNewComponentStruct = zipFile == null;
            Logger.i(TAG, "checkDirFromComponent isNewStructure:%s", Boolean.valueOf(isNewComponentStruct));
            SoReportParams params;
            if (isNewComponentStruct) {
                if (moveComp && comp.isPacked()) {
                    Logger.i(TAG, "checkFileReady moveComp comp is moved, libprefix:%s, localDirExit:%s", libPrefix, Boolean.valueOf(localDirExit));
                    return localDirExit;
                }
                params = parseExtraInfo(soPath, soName, uniqueName, libPrefix, localDirExit, libLocalDirName, soInfo, comp, moveComp);
            } else {
                params = checkFromZip(soPath, soName, uniqueName, libPrefix, localDirExit, libLocalDirName, soInfo, comp);
            }
            // SoReportParams carries the new folder name as label, the expected MD5 as detail and
            // the temp file path as value. The value is set only in the copy case, and enabled is
            // set only for a move.
            String verDirName = params.getLabel();
            String fileMd5 = params.getDetail();
            String tempNewSoPath = params.getValue();
            // An empty label means nothing to install: the component is missing files, unchanged,
            // for another virtual version, or failed its checks.
            if (TextUtils.isEmpty(verDirName)) {
                return localDirExit;
            }
            // Short mode keeps only 8 MD5 digits in the folder name, matching what unpackAssetsSo
            // and parseSoNameFromDir expect.
            if (PddSoLoader.isShortMode()) {
                verDirName = verDirName.substring(0, verDirName.length() - 24);
            }
            String newDirPath = soPath + "/" + verDirName;
            new File(newDirPath).mkdirs();
            String destFilePath = newDirPath + "/lib" + soName + ".so";
            // Copy case: the verified temp file already exists and only has to be renamed into
            // place and checked again.
            if (!params.isEnabled()) {
                Logger.i(TAG, "checkFileReady rename before %s", libPrefix);
                boolean renameSuc = new File(tempNewSoPath).renameTo(new File(destFilePath));
                Logger.i(TAG, "checkFileReady rename success:%s, prefix:%s, destFilePath:%s", Boolean.valueOf(renameSuc), libPrefix, destFilePath);
                // If the rename fails but something is at the destination, it is deleted. The
                // report code is 1006 if that file matched the expected MD5 and 1007 if it did
                // not.
                if (!renameSuc) {
                    File destFile = new File(destFilePath);
                    if (destFile.exists()) {
                        String destMd5 = fileMd5(destFilePath);
                        Logger.e(TAG, "checkFileReady rename err, destMd5:%s ", destMd5);
                        PddSoLoader.deleteRecursively(destFile);
                        reportSoEvent(destMd5.equalsIgnoreCase(fileMd5) ? 1006 : 1007, "rename failed remain destFile", soName, fileMd5, libPrefix,
                                new Pair[]{new Pair<>("destFilePath", destFilePath), new Pair<>("destMd5", destMd5), new Pair<>("is_new_structure", String.valueOf(isNewComponentStruct))});
                    }
                    // The failure is posted to the tool pool, so PddSoLoader listeners run outside
                    // this synchronized method.
                    synchronized (callbackLock) {
                        ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "DynamicSOTask#onSoFail#1", () -> failSoRename(soName, libPrefix, tempNewSoPath, destFilePath));
                    }
                    return localDirExit;
                }
                // The file is checked again after the rename. On a mismatch the whole new folder
                // is deleted and event 1008 is reported.
                String destFileMd5 = fileMd5(destFilePath);
                if (!destFileMd5.equalsIgnoreCase(fileMd5)) {
                    Logger.e(TAG, "checkFileReady rename suc, buf md5 err:destMd5:%s", destFileMd5);
                    PddSoLoader.deleteRecursively(new File(newDirPath));
                    reportSoEvent(1008, "rename suc md5 err", soName, fileMd5, libPrefix,
                            new Pair[]{new Pair<>("destFilePath", destFilePath), new Pair<>("destMd5", destFileMd5), new Pair<>("is_new_structure", String.valueOf(isNewComponentStruct))});
                    synchronized (callbackLock) {
                        ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "DynamicSOTask#onSoFail#2", () -> failSoRenameMd5(soName, libPrefix, tempNewSoPath, destFilePath));
                    }
                    return localDirExit;
                }
                // The markers are written only after the MD5 passes, so findVersionFromDir and
                // readers of the uuid_ file see only verified folders.
                createVersionFile(newDirPath, compVersion);
                createUuidFile(newDirPath, readUuid(comp));
                // Once the library sits in the so folder, blockComponent blocks that component
                // version and removes the component record.
                blockComponent(soInfo, comp);
                // The previous folder for this library is deleted and its load record cleared only
                // after the new one is complete.
                if (libLocalDirName != null) {
                    Logger.i(TAG, "checkFileReady del libLocalDirName:%s libprefix:%s", libLocalDirName, libPrefix);
                    deleteSoFile(soName, soPath + "/" + libLocalDirName, false);
                    PddSoLoader.clearLoadRecord(soName);
                }
                synchronized (callbackLock) {
                    ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "DynamicSOTask#onSoReady", () -> notifySoReady(soName));
                }
                // The copy path returns true only here, after the rename, the MD5 check and the
                // markers.
                return true;
            }
            // The uuid is read from the component's extra_info.json, so it has to be read before
            // release.
            String uuid = readUuid(comp);
            comp.release();
            Logger.i(TAG, "checkFileReady moveComp before prefix:%s, version:%s, newDirPath:%s", libPrefix, compVersion, newDirPath);
            // Decides whether VitaManager's move succeeded: it copies the component files except
            // avoidFileNames from srcDirPath to dstDirPath and returns the copy result.
            Verifier verifier = new Verifier() {
                @Override
                public boolean verify(List<String> avoidFileNames, String srcDirPath, String dstDirPath) {
                    boolean copyFilesSuc = DynamicSoUtils.copyFiles(avoidFileNames, srcDirPath, dstDirPath);
                    Logger.i(TAG, "checkFileReady moveComp copyFiles:%s, prefix:%s, version:%s, newDirPath:%s", Boolean.valueOf(copyFilesSuc), libPrefix, compVersion, dstDirPath);
                    return copyFilesSuc;
                }
            };
            int moveResult = VitaManager.getInstance().downloadComp(uniqueName, compVersion, newDirPath, verifier);
            // Only 1 counts as success. With any other result the folder is deleted only when the
            // result is -1 and the library there does not match the expected MD5, so a complete
            // copy survives a failed move.
            boolean moveSuc = moveResult == 1;
            Logger.i(TAG, "checkFileReady moveComp moveResult:%s, prefix:%s, version:%s, newDirPath:%s", Integer.valueOf(moveResult), libPrefix, compVersion, newDirPath);
            SoMonitor.reportSoMoveComp(moveResult, soName, uniqueName, compVersion, vVersion);
            if (!moveSuc) {
                boolean delSo = true;
                if (fileMd5(destFilePath).equalsIgnoreCase(fileMd5)) {
                    Logger.i(TAG, "checkFileReady moveComp md5 valid skip del prefix:%s, version:%s, newDirPath:%s", libPrefix, compVersion, newDirPath);
                    delSo = false;
                }
                if (moveResult == -1 && delSo) {
                    PddSoLoader.deleteRecursively(new File(newDirPath));
                }
            } else {
                // On a successful move the markers are written first. Then every other folder of
                // this library is deleted by cleanLocalDir, using the listing taken before the
                // move, with verDirName excluded.
                createVersionFile(newDirPath, compVersion);
                createUuidFile(newDirPath, uuid);
                Logger.i(TAG, "moveComp skip blockAndRemoveComp after success, libprefix:%s", libPrefix);
                cleanLocalDir(soPath, soWrapDirsNow, soName, libPrefix, verDirName);
                if (libLocalDirName != null) {
                    PddSoLoader.clearLoadRecord(soName);
                }
            }
            // Ready or failure is posted under callbackLock, the same as in the copy path.
            synchronized (callbackLock) {
                if (!moveSuc) {
                    ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "DynamicSOTask#onSoFail#2", () -> failSoMove(soName, libPrefix, compVersion, newDirPath));
                } else {
                    ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "DynamicSOTask#onSoReady", () -> notifyMovedSoReady(soName));
                }
            }
            // Unlike the other exits, a failed move returns false even when an older local folder
            // still exists.
            return moveSuc;
        } catch (Exception ex) {
            // Any exception is reported as a failure, and the method falls back to whether a local
            // folder existed.
            Logger.e(TAG, "checkFileReady error, libprefix:%s  Exception:%s", libPrefix, ex);
            synchronized (callbackLock) {
                ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "DynamicSOTask#onSoFail#2", () -> failSoException(soName, libPrefix, ex));
            }
            return localDirExit;
        } finally {
            // The component is released on every exit, including paths that already released it.
            if (comp != null) {
                comp.release();
            }
            // Queued folders (delayDel only) are deleted last. The component record is removed as
            // well when one was obtained. Errors are logged and not thrown, so they cannot replace
            // the return value.
            if (pendingDelPathList != null && !pendingDelPathList.isEmpty()) {
                try {
                    if (comp != null) {
                        VitaManager.getInstance().removeComponent(uniqueName);
                    }
                    for (Pair<String, String> pair : pendingDelPathList) {
                        deleteSoFile((String) pair.first, (String) pair.second, false);
                    }
                } catch (Throwable pendingDelThr) {
                    Logger.e(TAG, "pendingDelPathList err", pendingDelThr);
                }
            }
        }
    }

    /**
     * Sends an error report under module 30117 with the given code and message, tagged with the
     * library name, the MD5 taken from its name, the prefix and each extra pair.
     */
    private static void reportSoEvent(int errCode, String message, String matchSoName, String nameMd5, String libPrefix, Pair<String, String>[] extra) {
        Map<String, String> errTags = new HashMap<>();
        NullSafeOps.put(errTags, "libName", matchSoName);
        NullSafeOps.put(errTags, "nameMd5", nameMd5);
        NullSafeOps.put(errTags, "prefix", libPrefix);
        for (Pair<String, String> p : extra) {
            NullSafeOps.put(errTags, (String) p.first, (String) p.second);
        }
        ErrorReport report = new ErrorReport.ErrorReportBuilder().withModule(30117).withErrorCode(errCode).withErrorMsg(message).setTags(errTags).build();
        ITracker.PMMReport().reportError(report);
    }

    /**
     * Handles the layout without a zip. extra_info.json must give both virtualVersion and md5, and
     * the component must contain lib<soName>.so. For a move it returns the label and MD5 with
     * enabled set. For a copy it copies the library to a temp file, checks its MD5 and returns
     * label, MD5 and temp path. Every other outcome returns empty params.
     */
    private static SoReportParams parseExtraInfo(String soPath, String soName, String uniqueName, String libPrefix, boolean localDirExit, String libLocalDirName, SoBuildInfo soInfo, VitaComp comp, boolean moveComp) {
        SoReportParams params = new SoReportParams();
        File extraFile = comp.getFileForPath("extra_info.json");
        if (extraFile == null || !NullSafeOps.exists(extraFile)) {
            Logger.e(TAG, "checkFileReady extra_info.json file does not exist. libprefix:%s, localDirExist:%s", libPrefix, Boolean.valueOf(localDirExit));
            return params;
        }
        String content = SoFileUtils.readFileContent(extraFile.getAbsolutePath());
        Logger.i(TAG, "checkFileReady extra_info.json: %s", content);
        JSONObject jsonObject = null;
        try {
            // A malformed JSON file is logged and treated like a missing one, and empty params are
            // returned.
            jsonObject = new JSONObject(content);
        } catch (JSONException jsonException) {
            Logger.i(TAG, jsonException);
        }
        if (jsonObject == null) {
            return params;
        }
        String virtualVersion = jsonObject.optString("virtualVersion");
        String md5 = jsonObject.optString("md5");
        if (TextUtils.isEmpty(virtualVersion)) {
            Logger.e(TAG, "virtual version does not exist");
            return params;
        }
        if (TextUtils.isEmpty(md5)) {
            Logger.e(TAG, "md5 does not exist");
            return params;
        }
        File soFile = comp.getFileForPath("lib" + soName + ".so");
        if (soFile == null || !NullSafeOps.exists(soFile)) {
            Logger.e(TAG, "so file does not exist");
            return params;
        }
        // Builds the same folder-name form used elsewhere. For example, virtualVersion "12" and an
        // md5 value give "libfoo_12_<md5>".
        String verDirName = "lib" + soName + "_" + virtualVersion + "_" + md5;
        // The component is already installed under this exact name. The copy case blocks it so it
        // is not handled again; the move case leaves it alone.
        if (libLocalDirName != null && TextUtils.equals(verDirName, libLocalDirName)) {
            Logger.i(TAG, "component no update %s", verDirName);
            if (moveComp) {
                Logger.i(TAG, "moveComp skip blockAndRemoveComp, libprefix:%s", libPrefix);
            } else {
                blockComponent(soInfo, comp);
            }
            return params;
        }
        // libPrefix is "lib<soName>_<build virtual version>_", so this rejects a component built
        // for another virtual version.
        if (!verDirName.startsWith(libPrefix)) {
            Logger.w(TAG, "checkFileReady hasn't updated, libprefix:%s", libPrefix);
            return params;
        }
        // The move case needs no temp file, because VitaManager.downloadComp writes straight into
        // the new folder.
        if (moveComp) {
            // In the move case the old directory is kept until the move has succeeded, and
            // cleanLocalDir removes it afterwards.
            Logger.i(TAG, "checkFileReady[new] moveComp %s", verDirName);
            params.setDetail(md5);
            params.setLabel(verDirName);
            params.setEnabled(true);
            return params;
        }
        // The temp name is the folder name without its last 24 characters, then "_", the process
        // suffix and the current time, with no separator between those two, and ".tmp". It sits
        // loose in the so folder, where removeOldSoFiles keeps .tmp files only while they are
        // recent.
        String tempFilePath = soPath + "/" + SafeOperations.safeSubstringRange(verDirName, 0, NullSafeOps.length(verDirName) - 24)
                + "_" + SoFileUtils.getProcessSuffix() + System.currentTimeMillis() + ".tmp";
        Logger.i(TAG, "checkFileReady[new] copy before: %s. tempNewSoDirName: %s", libPrefix, verDirName);
        boolean copySuc = IoUtils.copyFile(soFile.getAbsolutePath(), tempFilePath);
        Logger.i(TAG, "checkFileReady[new] copy success: %s, prefix: %s, soPathInComponent: %s, tempFilePath: %s", Boolean.valueOf(copySuc), libPrefix, soFile.getAbsolutePath(), tempFilePath);
        if (!copySuc) {
            Logger.e(TAG, "checkFileReady copy failed %s", libPrefix);
            return params;
        }
        String gotMd5 = fileMd5(tempFilePath);
        // On a mismatch the temp file is deleted, event 1000 is reported and failSoMd5 is posted.
        // The empty params make checkAndPrepareSo keep the local folder.
        if (!NullSafeOps.strEqualsIgnoreCase(gotMd5, md5)) {
            Logger.e(TAG, "checkFileReady fileMd5(%s) != newMd5(%s) libprefix:%s", gotMd5, md5, libPrefix);
            Storage.deleteFile(new File(tempFilePath), "com.valdanor.pinduoduo.dynamic_so.DynamicSOTask");
            reportSoEvent(1000, "file_md5_err", soName, md5, libPrefix,
                    new Pair[]{new Pair<>("delTempFilePath", tempFilePath), new Pair<>("fileMd5", gotMd5), new Pair<>("is_new_structure", "true")});
            synchronized (callbackLock) {
                ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "DynamicSOTask#onSoFail", () -> failSoMd5(soName, gotMd5, md5, libPrefix));
                return params;
            }
        }
        params.setDetail(md5);
        params.setLabel(verDirName);
        params.setValue(tempFilePath);
        return params;
    }

    /**
     * Blocks only a real version: an empty version or "0.0.0" is logged and skipped. After
     * blocking, the component is released and its record removed, since its library now lives in
     * the so folder.
     */
    private static void blockComponent(SoBuildInfo soInfo, VitaComp comp) {
        String loadedVersion = comp.getVersion2();
        if (!TextUtils.isEmpty(loadedVersion) && !NullSafeOps.strEquals("0.0.0", loadedVersion)) {
            VitaManager.getInstance().blockFakeComponent(soInfo.uniqueName, loadedVersion);
            comp.release();
            VitaManager.getInstance().removeComponent(soInfo.uniqueName);
            Logger.i(TAG, "blockComponent & removeCompInfo:%s:%s", soInfo.uniqueName, loadedVersion);
            return;
        }
        Logger.e(TAG, "block invalid comVer:%s, skip", loadedVersion);
    }

    /**
     * Reverses blockComponent for this unique name. The version appears only in the log.
     */
    private static void unblockComponent(SoBuildInfo soInfo) {
        VitaManager.getInstance().unblockFakeComponent(soInfo.uniqueName);
        Logger.d(TAG, "unBlock compInfo:%s:%s", soInfo.uniqueName, soInfo.version);
    }

    /**
     * The version is stored only as the name of an empty file, version_<version>, which
     * findVersionFromDir reads back. If the file exists, or creating it fails, nothing else
     * happens.
     */
    private static void createVersionFile(String dirPath, String version) {
        try {
            File versionFile = new File(dirPath, "version_" + version);
            Logger.i(TAG, "create versionFile:%s, path:%s", Boolean.valueOf(versionFile.createNewFile()), versionFile.getAbsolutePath());
        } catch (IOException e) {
        }
    }

    /**
     * Returns the "uuid" field of the component's extra_info.json. It returns null when the file
     * is missing or any exception occurs, and optString gives "" when the field is absent.
     */
    private static String readUuid(VitaComp comp) {
        String uuid = null;
        try {
            File extraInfoFile = comp.getFile2("extra_info.json");
            if (extraInfoFile != null && extraInfoFile.exists()) {
                String content = SoFileUtils.readFileContent(extraInfoFile.getAbsolutePath());
                Logger.i(TAG, "checkFileReady extra_info.json:%s", content);
                uuid = new JSONObject(content).optString("uuid");
            } else {
                Logger.e(TAG, "checkFileReady extra_info.json file not exit");
            }
        } catch (Exception e) {
            Logger.e(TAG, "checkFileReady extra_info.json file error:" + NullSafeOps.getMessage(e));
        }
        return uuid;
    }

    /**
     * A null or empty uuid writes no marker. Otherwise an empty file uuid_<uuid> is created in the
     * folder.
     */
    private static void createUuidFile(String dirPath, String uuid) {
        try {
            if (TextUtils.isEmpty(uuid)) {
                Logger.e(TAG, "checkFileReady uuid is null");
                return;
            }
            File uuidFile = new File(dirPath, "uuid_" + uuid);
            Logger.i(TAG, "create uuidFile:%s, path:%s", Boolean.valueOf(uuidFile.createNewFile()), uuidFile.getAbsolutePath());
        } catch (Exception e) {
            Logger.e(TAG, "read extra_info err" + e);
        }
    }

    /**
     * At most two attempts. The first writes into a throwaway builder, so errDetail holds only the
     * second attempt's reason. Results 0 and positive (an unpack in progress) are returned without
     * a retry.
     */
    private static long unpackAssetsSoWithRetry(String soName, StringBuilder errDetail) {
        long unpackResult = checkUnpackAssetsSo(soName, false, new StringBuilder());
        // -2: blacklisted version, retrying would not help
        if (unpackResult == -2L) {
            Logger.w(TAG, "retryUnpackAssetsSoImpl skip retry");
        } else if (unpackResult < 0L) {
            Logger.w(TAG, "checkAndFetchSo try again");
            // The retry runs the full check again, so a folder that became ready in the meantime
            // now returns 0.
            unpackResult = checkUnpackAssetsSo(soName, false, errDetail);
        }
        Logger.i(TAG, "checkAndFetchSo, unpackResult:%s", Long.valueOf(unpackResult));
        return unpackResult;
    }

    /**
     * A positive result is the number of ms since the other unpack started, or 1 when it runs in
     * this process, and the wait is shortened by that amount. For example, a 20000 ms timeout with
     * another process 3000 ms in waits up to 17000 ms. If the library is still not ready after the
     * wait, unpacking is tried again.
     */
    private static long unpackAssetsSoWithWait(String soName, StringBuilder errDetail, long timeout) {
        long unpackResult = unpackAssetsSoWithRetry(soName, errDetail);
        // a positive result means another unpack is in progress
        if (unpackResult > 0L) {
            long before = System.currentTimeMillis();
            // A result at or above the timeout makes the remaining time zero or less, and
            // waitForUnpack then returns at once.
            waitForUnpack(soName, timeout - unpackResult);
            Logger.i(TAG, "checkAndFetchSo wait end, unpackResult:%s, after:%s", Long.valueOf(unpackResult), Long.valueOf(System.currentTimeMillis() - before));
            if (!PddSoLoader.isSoReady(NewBaseApplication.getContext(), soName)) {
                unpackResult = unpackAssetsSoWithRetry(soName, errDetail);
            }
        }
        return unpackResult;
    }

    /**
     * Polls every 20 s on the shared tool handler until the library is ready, then calls onReady
     * from the pool. It has no timeout and never reports failure.
     */
    private static void loopCheckReady(String soName, SoReadyListener callback) {
        if (PddSoLoader.isSoReady(NewBaseApplication.getContext(), soName)) {
            ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "DynamicSOTask#loopCheck.onReady", () -> notifyLoopReady(callback, soName));
            return;
        }
        HandlerBuilder.shareHandler(ThreadBiz.Tool).postDelayed("DynamicSOTask#loopCheck", () -> recheckLoop(soName, callback), 20000L);
    }

    /**
     * Waits on the per-name lock in slices of up to 500 ms. onUnpackSuccess wakes it early. It
     * stops when the time is used up or the library is ready. Interrupts are swallowed.
     */
    private static void waitForUnpack(String soName, long timeout) {
        while (timeout > 0L) {
            long startTime = System.currentTimeMillis();
            Object unzipAssetsLock = getUnzipLock(soName);
            long spend;
            synchronized (unzipAssetsLock) {
                // Each slice is charged at least 500 ms even when woken early. For example, a 1200
                // ms budget allows at most three slices: 1200, 700, 200, then -300.
                spend = 500L;
                try {
                    unzipAssetsLock.wait(500L);
                } catch (InterruptedException ex) {
                }
            }
            long spend2 = System.currentTimeMillis() - startTime;
            if (spend2 >= 500L) {
                spend = spend2;
            }
            timeout -= spend;
            // Readiness is checked only after each wait, so a library that is already ready still
            // costs one slice.
            if (timeout <= 0L || PddSoLoader.isSoReady(NewBaseApplication.getContext(), soName)) {
                break;
            }
        }
    }

    /**
     * Copies with an 8 KB buffer until read returns 0 or less and returns false on any exception.
     * A partly written file is left for the caller to delete. isCloseInputStream decides whether
     * the source is closed, and errDetail may be null.
     */
    private static boolean copyStreamToFile(InputStream inputStream, String destFilePath, boolean isCloseInputStream, StringBuilder errDetail) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(destFilePath);
            byte[] buffer = new byte[8192];
            while (true) {
                int readLen = inputStream.read(buffer);
                if (readLen <= 0) {
                    break;
                }
                fos.write(buffer, 0, readLen);
            }
            if (isCloseInputStream) {
                inputStream.close();
            }
            // The output is closed inside the try so a failed close counts as a failure. The
            // closeQuietly calls in finally cover the exception paths.
            fos.close();
            return true;
        } catch (Exception ex) {
            String msg = "copyAndClose err:" + ex;
            Logger.e(TAG, msg);
            if (errDetail != null) {
                errDetail.append(msg);
            }
            return false;
        } finally {
            if (isCloseInputStream) {
                IoUtils.closeQuietly(inputStream);
            }
            IoUtils.closeQuietly(fos);
        }
    }

    /**
     * Runs on the shared handler after the 20 s delay and starts the next readiness check.
     */
    private static void recheckLoop(String soName, SoReadyListener callback) {
        loopCheckReady(soName, callback);
    }

    private static void notifyLoopReady(SoReadyListener callback, String soName) {
        callback.onReady(soName);
    }

    private static void notifyReady(SoReadyListener callback, String soName) {
        callback.onReady(soName);
    }

    /**
     * Returns only subfolder names, not loose files. It creates the so folder if it is missing and
     * returns an empty array when the path is null or the listing fails.
     */
    static String[] listSoDirs() {
        String parentDir = PddSoLoader.getSoDirPath();
        if (parentDir == null) {
            Logger.e(TAG, "getSoDirs parentDir is null");
            return new String[0];
        }
        File parent = new File(parentDir);
        if (!NullSafeOps.exists(parent)) {
            parent.mkdirs();
        }
        File[] dirs = parent.listFiles();
        if (dirs == null) {
            return new String[0];
        }
        List<String> names = new ArrayList<>();
        for (File dir : dirs) {
            if (dir.isDirectory()) {
                names.add(dir.getName());
            }
        }
        return (String[]) names.toArray(new String[NullSafeOps.sizeOf(names)]);
    }

    /**
     * Used when a requested name has no unique name and is not ready, reported as ILLEGAL_SO_NAME.
     */
    private static void notifyInvalidName(SoReadyListener callback, String soName) {
        callback.onFailWithCode(soName, "invalid so name:" + soName, DynamicSoError.ILLEGAL_SO_NAME);
    }

    private static void notifyReadyWithoutComp(SoReadyListener callback, String soName) {
        callback.onReady(soName);
    }

    private static void notifyLocalCheckEnd(SoReadyListener listener, boolean isLocalReady, List<String> localSoNames) {
        listener.onLocalCheckEnd(isLocalReady, localSoNames);
    }

    /**
     * unpackErrDetail is the builder shared across the whole checkAndFetchSo call, so the message
     * may include reasons from earlier names.
     */
    private static void notifyUnpackFailed(StringBuilder unpackErrDetail, SoReadyListener callback, String soName, DynamicSoError error) {
        callback.onFailWithCode(soName, "unpack assetsSo failed:" + unpackErrDetail, error);
    }

    /**
     * Each of these fail helpers forwards a message to PddSoLoader.notifyLoadFailed, with
     * HANDLE_COMP_FAIL, or MOVE_COMP_FAIL for a failed move. checkAndFetchSo's SoLoadCallback
     * turns such notices into listener failures.
     */
    private static void failSoMd5(String soName, String fileMd5, String nameMd5, String libPrefix) {
        PddSoLoader.notifyLoadFailed(soName,
                "checkFileReady fileMd5(" + fileMd5 + ") != nameMd5(" + nameMd5 + ")  libprefix:" + libPrefix,
                DynamicSoError.HANDLE_COMP_FAIL.getCode());
    }

    private static void failSoMd5Zip(String soName, String fileMd5, String nameMd5, String libPrefix) {
        PddSoLoader.notifyLoadFailed(soName,
                "checkFileReady fileMd5(" + fileMd5 + ") != nameMd5(" + nameMd5 + ")  libprefix:" + libPrefix,
                DynamicSoError.HANDLE_COMP_FAIL.getCode());
    }

    private static void failSoException(String soName, String libPrefix, Exception ex) {
        PddSoLoader.notifyLoadFailed(soName, "libprefix:" + libPrefix + "  Exception:" + ex,
                DynamicSoError.HANDLE_COMP_FAIL.getCode());
    }

    private static void notifySoReady(String soName) {
        PddSoLoader.notifyLoaded(soName);
    }

    private static void failSoRenameMd5(String soName, String libPrefix, String tempPath, String destPath) {
        PddSoLoader.notifyLoadFailed(soName,
                "checkFileReady rename suc md5 err libprefix:" + libPrefix + ", " + tempPath + "->" + destPath,
                DynamicSoError.HANDLE_COMP_FAIL.getCode());
    }

    private static void failSoRename(String soName, String libPrefix, String tempPath, String destPath) {
        PddSoLoader.notifyLoadFailed(soName, "checkFileReady rename error  libprefix:" + libPrefix + ", " + tempPath + "->" + destPath,
                DynamicSoError.HANDLE_COMP_FAIL.getCode());
    }

    private static void notifyMovedSoReady(String soName) {
        PddSoLoader.notifyLoaded(soName);
    }

    private static void failSoMove(String soName, String libPrefix, String version, String newDirPath) {
        PddSoLoader.notifyLoadFailed(soName,
                "checkFileReady moveComp error, prefix:" + libPrefix + ", version:" + version + ", newDirPath:" + newDirPath,
                DynamicSoError.MOVE_COMP_FAIL.getCode());
    }

    /**
     * Runs on the pool during checkMainSoComponent with fromInit set. Its error text goes to a
     * fresh builder that is then dropped.
     */
    private static void unpackComponent(SoBuildInfo buildInfo) {
        checkUnpackAssetsSo(buildInfo.soName, true, new StringBuilder());
    }

    /**
     * The order matters. Loose files, bad folders and stale components are removed before any
     * library is prepared, and the folders are listed again afterwards so preparation sees only
     * what survived. Asset unpacks are started on the pool and run alongside the preparation loop.
     */
    public static void checkMainSoComponent() {
        String soPath = PddSoLoader.getSoDirPath();
        if (soPath == null) {
            Logger.e(TAG, "checkMainSoComponent parentDir is null");
            return;
        }
        // A copy of the map, so changes to the shared map cannot affect this pass.
        Map<String, SoBuildInfo> allSoInfos = new HashMap<>(SoBuildInfoMap.getSoInfoByUniqueName());
        if (allSoInfos.isEmpty()) {
            return;
        }
        // This listing feeds removeInvalidSoDirs. It is taken before removeOldSoFiles, which
        // deletes only loose files and so cannot change it.
        String[] soDirsBeforeClean = listSoDirs();
        removeOldSoFiles();
        removeInvalidSoDirs(soPath, soDirsBeforeClean, allSoInfos);
        removeOldSoComponents(allSoInfos);
        List<SoBuildInfo> localAssetsSoInfos = getAssetsSoInfos();
        if (!localAssetsSoInfos.isEmpty()) {
            Iterator it = NullSafeOps.iterator(localAssetsSoInfos);
            while (it.hasNext()) {
                SoBuildInfo info = (SoBuildInfo) it.next();
                ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "DynamicSOTask#checkUnpackAssetsSo", () -> unpackComponent(info));
            }
        }
        String[] soDirsAfterClean = listSoDirs();
        for (SoBuildInfo info2 : allSoInfos.values()) {
            // Build type 2 turns on the build-in checks in cleanOtherSoDirs. Type 4, the assets
            // type, queues deletions of folders that do not match the prefix until preparation
            // ends.
            boolean isBuildIn = info2.soBuildType == 2;
            boolean delayDel = info2.soBuildType == 4;
            checkAndPrepareSo(soPath, soDirsAfterClean, info2, isBuildIn, delayDel);
        }
    }

    public static void onCompUpdated(String soName, String version) {
        // Looked up by library name. The version argument is only logged, and preparation reads
        // the component's version itself.
        SoBuildInfo localSoBuildInfo = (SoBuildInfo) NullSafeOps.get(SoBuildInfoMap.getSoInfoByName(), soName);
        if (localSoBuildInfo == null) {
            Logger.w(TAG, "onCompUpdated local not exit:%s", soName);
            return;
        }
        String soPath = PddSoLoader.getSoDirPath();
        if (soPath == null) {
            Logger.e(TAG, "onCompUpdated parentDir is null");
            return;
        }
        Logger.i(TAG, "onCompUpdated:%s, vVersion:%s, version:%s", localSoBuildInfo.uniqueName, localSoBuildInfo.virtualVersion, version);
        // BuildInSoFixManager hears about the update only when a usable folder exists afterwards.
        if (checkAndPrepareSo(soPath, listSoDirs(), localSoBuildInfo, false, false)) {
            BuildInSoFixManager.onSoUpdated(localSoBuildInfo.soName, "CompUpdate");
        }
    }

    /**
     * The store works across processes, so the unpack timestamps written here can be seen by every
     * process of the app.
     */
    public static KvStore getPrefs() {
        if (prefs == null) {
            prefs = new MmkvStoreBuilder(BizModule.HX, "dynamic_so").processMode(ProcessMode.multiProcess).build();
        }
        return prefs;
    }

    /**
     * Returns the text after "version_" of the first marker file that is not "0.0.0". It returns
     * null when there is none or the folder cannot be listed. listFiles order is unspecified, so a
     * folder with two markers gives either one.
     */
    static String findVersionFromDir(String dirPath) {
        File[] files = new File(dirPath).listFiles();
        if (files == null) {
            return null;
        }
        for (int i = 0; i < files.length; i++) {
            String filename = files[i].getName();
            if (!TextUtils.isEmpty(filename) && filename.startsWith("version_")) {
                String version = SafeOperations.safeSubstring(filename, NullSafeOps.length("version_"));
                if (!NullSafeOps.strEquals("0.0.0", version)) {
                    return version;
                }
            }
        }
        return null;
    }

    /**
     * Passes the folder's version first and srcVersion second to DynamicSoUtils.isNewerVersion.
     * The folder's version may be null.
     */
    static boolean isDirLowerVersion(String path, String srcVersion) {
        return DynamicSoUtils.isNewerVersion(findVersionFromDir(path), srcVersion);
    }

    /**
     * The overloads default to no priority fetch, a null fetch biz, a normal fetch rather than
     * cache-only, TIME_OUT_DURATION and no repeated ready notices.
     */
    public static void checkAndFetchSo(List<String> soNames, SoReadyListener callback) {
        checkAndFetchSo(soNames, callback, false);
    }

    public static void checkAndFetchSo(List<String> soNames, SoReadyListener callback, boolean highPriorityFetch) {
        checkAndFetchSo(soNames, callback, null, highPriorityFetch);
    }

    public static void checkAndFetchSo(List<String> soNames, SoReadyListener callback, String fetchBiz, boolean highPriorityFetch) {
        checkAndFetchSo(soNames, callback, fetchBiz, highPriorityFetch, false);
    }

    public static void checkAndFetchSo(List<String> srcSoNames, SoReadyListener callback, String fetchBiz, boolean highPriorityFetch, boolean onlyTryGetCacheVersion) {
        checkAndFetchSo(srcSoNames, callback, fetchBiz, highPriorityFetch, onlyTryGetCacheVersion, TIME_OUT_DURATION);
    }

    public static void checkAndFetchSo(List<String> srcSoNames, SoReadyListener callback, String fetchBiz, boolean highPriorityFetch, boolean onlyTryGetCacheVersion, long forceUnZipTimeOut) {
        checkAndFetchSo(srcSoNames, callback, fetchBiz, highPriorityFetch, onlyTryGetCacheVersion, forceUnZipTimeOut, false);
    }

    /**
     * Works in two phases. First, each assets-type (build type 4) name that is not ready is
     * unpacked synchronously, and onLocalCheckEnd reports whether all succeeded. Second, for every
     * name, ready ones are notified at once and the rest wait for a SoLoadCallback. Components for
     * both are then fetched, with fetch failures reported through FetchReporter.
     */
    static void checkAndFetchSo(List<String> srcSoNames, SoReadyListener callback, String fetchBiz, boolean highPriorityFetch, boolean onlyTryGetCacheVersion, long forceUnZipTimeOut, boolean sendLoadedEvenIfReadyBefore) {
        Logger.i(TAG, "checkAndFetchSo libNames:%s, bizType:%s, immediately:%s", srcSoNames, fetchBiz, Boolean.valueOf(highPriorityFetch));
        List<String> waitingLoadNameList = new ArrayList<>();
        // Copy-on-write, because the SoLoadCallback and the FetchReporter remove entries from
        // other threads.
        List<String> waitingCallbackNameList = new CopyOnWriteArrayList<>();
        Map<String, String> compName2SoNameMap = new HashMap<>();
        List<String> localReadyList = new ArrayList<>();
        StringBuilder unpackErrDetail = new StringBuilder();
        Iterator it = NullSafeOps.iterator(srcSoNames);
        boolean hasSoUnpackFailed = false;
        while (it.hasNext()) {
            String libSoName = (String) it.next();
            // Only build type 4 libraries are unpacked locally. Others skip the first phase and
            // are not listed in localReadyList unless handled later.
            if (DynamicSoInit.getSoBuildType(libSoName) != 4) {
                continue;
            }
            if (PddSoLoader.isSoReady(NewBaseApplication.getContext(), libSoName)) {
                localReadyList.add(libSoName);
            } else {
                long startTime = System.currentTimeMillis();
                long cpuTime = Process.getElapsedCpuTime();
                // This call runs on the caller's thread and can block for up to forceUnZipTimeOut
                // while another unpack finishes.
                long unpackRet = unpackAssetsSoWithWait(libSoName, unpackErrDetail, forceUnZipTimeOut);
                long spendTime = System.currentTimeMillis() - startTime;
                long spendCpuTime = Process.getElapsedCpuTime() - cpuTime;
                // Success needs result 0, or readiness that another thread or process produced
                // despite a nonzero result.
                if (unpackRet != 0L && !PddSoLoader.isSoReady(NewBaseApplication.getContext(), libSoName)) {
                    // A -2 (blacklisted version) result is not sent to the listener, but it still
                    // makes onLocalCheckEnd report false.
                    if (unpackRet != -2L) {
                        String errorDetail = unpackErrDetail.toString();
                        DynamicSoError error = DynamicSoUtils.getUnzipFailType(errorDetail);
                        ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "DynamicSOTask#onunpack_failed", () -> notifyUnpackFailed(unpackErrDetail, callback, libSoName, error));
                        SoMonitor.reportFetchOrUnzip(libSoName, false, false, spendTime, spendCpuTime, errorDetail, error);
                    }
                    hasSoUnpackFailed = true;
                } else {
                    localReadyList.add(libSoName);
                    SoMonitor.reportFetchOrUnzip(libSoName, false, true, spendTime, spendCpuTime, null, null);
                }
            }
        }
        boolean isAllLocalReady = !hasSoUnpackFailed;
        Logger.i(TAG, "checkAndFetchSo now call onLocalSoCheckEnd, localAllReady:%s", Boolean.valueOf(isAllLocalReady));
        // On the main thread the local-check notice is posted to the pool. Elsewhere it runs
        // inline, so it reaches the listener before any fetch starts.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            callback.onLocalCheckEnd(isAllLocalReady, localReadyList);
        } else {
            ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "DynamicSOTask#onLocalSoCheckEnd", () -> notifyLocalCheckEnd(callback, isAllLocalReady, localReadyList));
        }
        PddSoLoader.SoLoadCallback libSoCallback;
        synchronized (callbackLock) {
            // Libraries in this list, by default ["titan","marsxlog"], are downloaded only by the
            // main process. Other processes just poll until they are ready.
            List<String> onlyDownloadByMainList = JSONFormatUtils.fromJson2List(Configuration.getInstance().getConfiguration("dynamic_so.just_main_download", "[\"titan\",\"marsxlog\"]"), String.class);
            boolean isMainProcess = ProcessInfo.isMainProcess();
            Iterator it2 = NullSafeOps.iterator(srcSoNames);
            while (it2.hasNext()) {
                String libSoName2 = (String) it2.next();
                String libUniqueName = DynamicSoInit.getSoUniqueName(libSoName2);
                // A name with no component unique name cannot be fetched. It is reported ready if
                // it is already present, and invalid otherwise.
                if (libUniqueName == null) {
                    if (PddSoLoader.isSoReady(NewBaseApplication.getContext(), libSoName2)) {
                        ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "DynamicSOTask#onReady0", () -> notifyReadyWithoutComp(callback, libSoName2));
                        continue;
                    }
                    ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "DynamicSOTask#onSoFail3", () -> notifyInvalidName(callback, libSoName2));
                    continue;
                }
                if (!isMainProcess && onlyDownloadByMainList.contains(libSoName2)) {
                    loopCheckReady(libSoName2, callback);
                    continue;
                }
                if (PddSoLoader.isSoReady(NewBaseApplication.getContext(), libSoName2)) {
                    ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "DynamicSOTask#onReady", () -> notifyReady(callback, libSoName2));
                    // A ready library is still sent to the fetch so its component can update, but
                    // no callback waits for it.
                    waitingLoadNameList.add(libUniqueName);
                    continue;
                }
                // Maps the component id back to the library name for FetchReporter failures, and
                // adds the library to the names whose result is still owed.
                NullSafeOps.put(compName2SoNameMap, libUniqueName, libSoName2);
                waitingLoadNameList.add(libUniqueName);
                waitingCallbackNameList.add(libSoName2);
            }
            long fetchCompStartTime = System.currentTimeMillis();
            long prevAllCpuTime = Process.getElapsedCpuTime();
            // Turns load results into listener calls. For names still owed it sends onReady or
            // onFailWithCode and reports timing. With sendLoadedEvenIfReadyBefore set, it also
            // sends onReady for any other loaded name. It unregisters itself once nothing is owed.
            libSoCallback = new PddSoLoader.SoLoadCallback() {
                @Override
                public void onLibLoaded(String soName) {
                    if (waitingCallbackNameList.contains(soName)) {
                        waitingCallbackNameList.remove(soName);
                        callback.onReady(soName);
                        SoMonitor.reportFetchOrUnzip(soName, true, true, System.currentTimeMillis() - fetchCompStartTime, Process.getElapsedCpuTime() - prevAllCpuTime, null, null);
                    } else if (sendLoadedEvenIfReadyBefore) {
                        callback.onReady(soName);
                    }
                    // Runs after every event, so a callback with an empty list from the start is
                    // removed on the first event it sees.
                    if (waitingCallbackNameList.isEmpty()) {
                        PddSoLoader.removeSoLoadCallback(this);
                    }
                }

                @Override
                public void onLibLoadFailed(String soName, String errMsg, int errCode) {
                    if (waitingCallbackNameList.contains(soName)) {
                        waitingCallbackNameList.remove(soName);
                        DynamicSoError error = DynamicSoUtils.fromCode(errCode);
                        callback.onFailWithCode(soName, errMsg, error);
                        SoMonitor.reportFetchOrUnzip(soName, true, false, System.currentTimeMillis() - fetchCompStartTime, Process.getElapsedCpuTime() - prevAllCpuTime, errMsg, error);
                    }
                    if (waitingCallbackNameList.isEmpty()) {
                        PddSoLoader.removeSoLoadCallback(this);
                    }
                }
            };
            // Registered inside callbackLock, so pool tasks posted by checkAndPrepareSo under the
            // same lock come after the lists above are complete.
            PddSoLoader.addSoLoadCallback(libSoCallback);
        }
        // The fetch starts outside the lock. Success arrives through libSoCallback, and fetch
        // failures through fetchLatestComps' reporter.
        fetchLatestComps(callback, fetchBiz, highPriorityFetch, onlyTryGetCacheVersion, waitingLoadNameList, waitingCallbackNameList, compName2SoNameMap, libSoCallback);
    }

    /**
     * Returns "" instead of throwing when the file cannot be read or the digest is null, so
     * callers' equalsIgnoreCase checks simply fail. The checks ignore case because the hex case is
     * not fixed.
     */
    public static String fileMd5(String filepath) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filepath);
            String digest = MD5Utils.digest(fis);
            if (digest == null) {
                digest = "";
            }
            return digest;
        } catch (IOException e) {
            return "";
        } finally {
            IoUtils.closeQuietly(fis);
        }
    }

    static String parseSoNameFromDir(String rawSoName) {
        try {
            // directory name: lib<soName>_<version>_<md5>
            String[] fileNameSplitArr = rawSoName.split("_");
            // Needs at least three "_" parts and a "lib" start. The version is second from last,
            // and the name is whatever lies between "lib" and "_<version>_<md5>".
            if (fileNameSplitArr != null && fileNameSplitArr.length >= 3 && rawSoName.startsWith("lib")) {
                String version = fileNameSplitArr[fileNameSplitArr.length - 2];
                // Worked example: "libfoo_12_<32 hex>" is 42 characters and the cut is 2+32+2 =
                // 36, leaving substring(3,6) = "foo". In short mode the cut is 12 on the
                // 18-character "libfoo_12_<8 hex>", giving the same result.
                int cutSuffixForReadyPath = version.length() + 32 + 2;
                if (PddSoLoader.isShortMode()) {
                    cutSuffixForReadyPath -= 24;
                }
                // A name too short for the cut throws here and is caught, so the method returns
                // null rather than failing.
                return rawSoName.substring(3, rawSoName.length() - cutSuffixForReadyPath);
            }
            Logger.i(TAG, "getSoNameFromDir invalid filename format:%s", rawSoName);
            return null;
        } catch (Exception ex) {
            Logger.e(TAG, "getSoNameFromDir err:" + ex);
            return null;
        }
    }

    /**
     * Loaded once per process. The volatile field plus the second check inside the lock make sure
     * only one thread calls SoBuildInfoMap.
     */
    private static List<SoBuildInfo> getAssetsSoInfos() {
        if (assetsSoInfos == null) {
            synchronized (assetsLock) {
                if (assetsSoInfos == null) {
                    assetsSoInfos = SoBuildInfoMap.getSoInfosByType(4);
                }
            }
        }
        return assetsSoInfos;
    }

    /**
     * A folder is deleted when its name does not parse, or it is empty or unreadable. It is also
     * deleted when no configured library has its name, or when it lacks lib<soName>.so.
     */
    private static void removeInvalidSoDirs(String parentDir, String[] soDirs, Map<String, SoBuildInfo> allSoInfos) {
        for (String dirName : soDirs) {
            String soName = parseSoNameFromDir(dirName);
            String wrapDirPath = parentDir + "/" + dirName;
            File fatherFile = new File(wrapDirPath);
            File[] filelist = fatherFile.listFiles();
            // listFiles is null for a missing or unreadable folder, and that is treated the same
            // as an empty one.
            if (soName == null || !NullSafeOps.exists(fatherFile) || filelist == null || filelist.length == 0) {
                Logger.i(TAG, "removeInvalidSoDir del fileList is empty or invalid filename format:%s", wrapDirPath);
                PddSoLoader.deleteRecursively(new File(wrapDirPath));
            } else {
                boolean existInConfig = false;
                Iterator<SoBuildInfo> it = allSoInfos.values().iterator();
                while (it.hasNext()) {
                    if (TextUtils.equals(it.next().soName, soName)) {
                        existInConfig = true;
                        break;
                    }
                }
                if (!existInConfig) {
                    Logger.i(TAG, "removeInvalidSoDir del, not valid\uff08old rename\uff09:%s", wrapDirPath);
                    PddSoLoader.deleteRecursively(new File(wrapDirPath));
                }
                boolean fileSoNameExist = false;
                for (File dd : filelist) {
                    if (NullSafeOps.strEquals("lib" + soName + ".so", dd.getName())) {
                        fileSoNameExist = true;
                        break;
                    }
                }
                if (!fileSoNameExist) {
                    Logger.i(TAG, "removeInvalidSoDir del, dir not contains so file, dir:%s, paths.size:%s", wrapDirPath, Integer.valueOf(filelist.length));
                    PddSoLoader.deleteRecursively(new File(wrapDirPath));
                }
            }
        }
    }

    /**
     * Looks only at local components whose unique names start with the library prefixes and whose
     * privateProperties hold a virtualVersion. A component whose unique name is not configured is
     * removed entirely. With the A/B flag on, a configured one with a different virtual version
     * and a newer local version loses just that version.
     */
    private static void removeOldSoComponents(Map<String, SoBuildInfo> allSoInfos) {
        List<String> toRemove = new ArrayList<>();
        if (allSoInfos.isEmpty()) {
            return;
        }
        List<Pair<String, String>> delBigVerList = new ArrayList<>();
        boolean isOpt = AbTest.isTrue("dynamic_so_opt_remove_so_comp_in_vita_7130", false);
        Iterator it = NullSafeOps.iterator(VitaManager.getInstance().getLocalComps());
        while (it.hasNext()) {
            LocalComponentInfo localCompInfo = (LocalComponentInfo) it.next();
            if (!TextUtils.isEmpty(localCompInfo.privateProperties) && (localCompInfo.uniqueName.startsWith("com.valdanor.pinduoduo.lib")
                    || localCompInfo.uniqueName.startsWith("com.valdanor.pinduoduo.v7alib")
                    || localCompInfo.uniqueName.startsWith("com.valdanor.pinduoduo.v64lib"))) {
                try {
                    // A JSON parse error is logged and that component is skipped. An empty
                    // virtualVersion also skips it.
                    String compVVersion = new JSONObject(localCompInfo.privateProperties).optString("virtualVersion");
                    if (TextUtils.isEmpty(compVVersion)) {
                        continue;
                    }
                    if (allSoInfos.containsKey(localCompInfo.uniqueName)) {
                        SoBuildInfo soBuildInfo = (SoBuildInfo) NullSafeOps.get(allSoInfos, localCompInfo.uniqueName);
                        if (isOpt && soBuildInfo != null && !TextUtils.equals(compVVersion, soBuildInfo.virtualVersion) && DynamicSoUtils.isLocalVersionNewer(localCompInfo, soBuildInfo)) {
                            Logger.i(TAG, "removeOldSoComponent:%s, because component big version:%s larger then so info version:%s", localCompInfo.uniqueName, localCompInfo.version, soBuildInfo.version);
                            delBigVerList.add(new Pair<>(localCompInfo.uniqueName, localCompInfo.version));
                            SoMonitor.reportDelBigVersion(localCompInfo.uniqueName, localCompInfo.version, soBuildInfo.version, compVVersion, soBuildInfo.virtualVersion);
                        }
                        continue;
                    }
                    Logger.i(TAG, "removeOldSoComponent :%s, privateProperties:%s", localCompInfo.uniqueName, localCompInfo.privateProperties);
                    toRemove.add(localCompInfo.uniqueName);
                } catch (JSONException e) {
                    Logger.i(TAG, "removeOldSoComponent e:%s", Log.getStackTraceString(e));
                }
            }
        }
        // Removals run after the scan so the component list is not changed while it is being
        // iterated.
        Iterator it2 = NullSafeOps.iterator(toRemove);
        while (it2.hasNext()) {
            String compName = (String) it2.next();
            VitaManager.getInstance().removeComponent(compName);
        }
        if (isOpt) {
            Logger.i(TAG, "removeOldSoComponent opt size=" + NullSafeOps.size(delBigVerList));
            Iterator it3 = NullSafeOps.iterator(delBigVerList);
            while (it3.hasNext()) {
                Pair removePair = (Pair) it3.next();
                if (removePair != null && !TextUtils.isEmpty((CharSequence) removePair.first) && !TextUtils.isEmpty((CharSequence) removePair.second) && removePair.first != null) {
                    VitaManager.getInstance().removeCompVersion((String) removePair.first, (String) removePair.second);
                }
            }
        }
    }

    /**
     * Deletes loose files in the so folder, never folders. It keeps .tmp files newer than 36001000
     * ms (10 h 0 min 1 s), which covers temp files of unpacks that may still be running. It also
     * keeps files ending in BuildInSoFixManager's config suffix or ".config".
     */
    private static void removeOldSoFiles() {
        String soPath = PddSoLoader.getSoDirPath();
        if (soPath == null) {
            return;
        }
        File soDir = new File(soPath);
        if (!NullSafeOps.exists(soDir)) {
            return;
        }
        File[] paths = soDir.listFiles();
        if (paths == null) {
            return;
        }
        String buildInSoFixFileSuffix = BuildInSoFixManager.getConfigSuffix();
        for (File fff : paths) {
            if (fff.isFile() && (!fff.getName().endsWith(".tmp") || System.currentTimeMillis() - fff.lastModified() >= 36001000L)
                    && !fff.getName().endsWith(buildInSoFixFileSuffix) && !fff.getName().endsWith(".config")) {
                Storage.deleteFile(fff, "com.valdanor.pinduoduo.dynamic_so.DynamicSOTask");
                boolean delSuc = !fff.exists();
                Logger.i(TAG, "removeOldSoFile file:%s, delete:%s", fff.getAbsolutePath(), Boolean.valueOf(delSuc));
            }
        }
    }

    /**
     * String.intern returns one shared instance per distinct text, so every caller in the process
     * gets the same monitor for a given library name.
     */
    private static Object getUnzipLock(String soName) {
        return (soName + "_unzip_assets").intern();
    }

    /**
     * Return codes: -1 means not an asset library, or the unpack failed. -2 means the version is
     * blacklisted. 0 means there is nothing to do or the unpack succeeded. 1 means this process is
     * already unpacking it. Any other positive value is the ms since another process recorded its
     * start, always under 10000.
     */
    private static long checkUnpackAssetsSo(String soName, boolean fromInit, StringBuilder errDetail) {
        String soDir = PddSoLoader.getSoDirPath();
        String[] soDirs = listSoDirs();
        List<SoBuildInfo> assetsInfos = getAssetsSoInfos();
        Logger.i(TAG, "checkUnpackAssetsSo , fromInit:%s, soName:%s, assetsSOMap.size:%s", Boolean.valueOf(fromInit), soName, NullSafeOps.size(assetsInfos));
        SoBuildInfo soInfo = null;
        Iterator it = NullSafeOps.iterator(assetsInfos);
        while (it.hasNext()) {
            SoBuildInfo local = (SoBuildInfo) it.next();
            if (TextUtils.equals(local.soName, soName)) {
                soInfo = local;
                break;
            }
        }
        if (soInfo == null) {
            Logger.e(TAG, "checkUnpackAssetsSo not found soInfo:%s", soName);
            return -1L;
        }
        boolean needToUnPack;
        String soLowerVersionDirName = null;
        // A ready library needs unpacking only if no folder with the build's virtual version
        // exists, or that folder's version is lower. The lower folder is passed on so
        // unpackAssetsSo can delete it afterwards.
        if (PddSoLoader.isSoReady(NewBaseApplication.getContext(), soName)) {
            for (String soDirName : soDirs) {
                String realSoName = parseSoNameFromDir(soDirName);
                if (realSoName == null) {
                    continue;
                }
                String[] soDirNameSplitArr = NullSafeOps.split(soDirName, "_");
                // The split index matches parseSoNameFromDir, which has already accepted this
                // name, so at least three parts exist.
                String version = soDirNameSplitArr[soDirNameSplitArr.length - 2];
                if (NullSafeOps.strEquals(soInfo.soName, realSoName) && NullSafeOps.strEquals(soInfo.virtualVersion, version)) {
                    soLowerVersionDirName = soDirName;
                    break;
                }
            }
            if (soLowerVersionDirName == null) {
                Logger.i(TAG, "checkUnpackAssetsSo:%s, soDirName is null!!!", soInfo.soName);
                needToUnPack = true;
            } else if (!isDirLowerVersion(soDir + "/" + soLowerVersionDirName, soInfo.version)) {
                // The existing folder is at least the asset version, so the asset copy is not
                // needed.
                needToUnPack = false;
            } else {
                Logger.i(TAG, "checkUnpackAssetsSo del latter, lowerVersion to assests so:%s", soLowerVersionDirName);
                needToUnPack = true;
            }
        } else {
            needToUnPack = true;
        }
        // The blacklist check comes before the claim, so a blacklisted name is never added to
        // unpackingSoNames.
        if (PddSoLoader.isBlackVersion(soName, soInfo.version, "checkUnpackAssetsSo")) {
            Logger.w(TAG, "checkUnpackAssetsSo isBlackVersion soInfo:%s,version:%s", soName, soInfo.version);
            return -2L;
        }
        if (!needToUnPack) {
            Logger.i(TAG, "checkUnpackAssetsSo no need to unPack:%s", soName);
            return 0L;
        }
        Set<String> set = unpackingSoNames;
        // Set.add is the claim. A thread that loses it returns 1, and unpackAssetsSoWithWait then
        // waits on the per-name lock.
        if (!set.add(soName)) {
            Logger.i(TAG, "checkUnpackAssetsSo just unpacking!!-- %s", soName);
            return 1L;
        }
        // This runs once per process, and only the main process clears the store. That clears
        // every key in it, including timestamps left by a run that ended mid-unpack.
        if (!restartChecked) {
            restartChecked = true;
            if (ProcessInfo.isMainProcess()) {
                Logger.i(TAG, "checkUnpackAssetsSo reset unpacking time by restart app %s", soName);
                getPrefs().clear();
            }
        }
        // -1 means no record. A zero difference is moved to 2 so a start recorded in this same
        // millisecond counts as in progress and is returned as a positive value, never the 0 that
        // means success.
        long unpackPutTime = getPrefs().getLong("unpacking_assetsso_time_" + soName, -1L);
        long delt = System.currentTimeMillis() - unpackPutTime;
        if (delt == 0L) {
            delt = 2L;
        }
        // another process started unpacking within the last 10s
        if (unpackPutTime != -1L && delt > 0L && delt < 10000L) {
            Logger.i(TAG, "checkUnpackAssetsSo just unpacking before:%s, %s", Long.valueOf(delt), soName);
            // The claim is dropped because this process will not unpack. The caller waits on the
            // other process instead.
            set.remove(soName);
            return delt;
        }
        set.add(soName);
        // The copied 7z goes to a temp name unique to this process and moment. removeUnpackRecord
        // deletes it, and removeOldSoFiles deletes it later if it is left behind.
        String unzipFilePath = soDir + "/" + soName + "_" + SoFileUtils.getProcessSuffix() + "_" + System.currentTimeMillis() + ".tmp";
        long unpackResult = unpackAssetsSo(soName, fromInit, errDetail, soInfo, soLowerVersionDirName, unzipFilePath);
        // MemSoUnpacker gets the first result and error text and decides the final result.
        // onUnpackFailed runs whenever the file unpack returned -1, even if that final result is
        // 0.
        long finalUnpackResult = MemSoUnpacker.retryUnpackToMemory(unpackResult, soName, soInfo, errDetail.toString());
        if (unpackResult == -1L) {
            onUnpackFailed(soName, unzipFilePath, fromInit, errDetail, finalUnpackResult == 0L);
        }
        return finalUnpackResult;
    }

    /**
     * Goes over the folders of matchSoName and returns the one that matches libPrefix, or null.
     * When a second match turns up, either the new folder or the one already picked is deleted,
     * using findVersionFromDir and isNewerVersion. Build-in libraries also drop a prefixed folder
     * that is lower than, or has the same MD5 as, the packaged copy. Folders that do not match the
     * prefix may be kept by compatVersion or queued.
     */
    private static String cleanOtherSoDirs(String soPath, String[] soWrapDirs, SoBuildInfo soInfo, boolean isBuildIn, String matchSoName, String libPrefix, boolean delayDel, List<Pair<String, String>> pendingDelPathList) {
        String compatVersion = soInfo.compatVersion;
        String libLocalDirName = null;
        String libVersionRemains = null;
        for (String wd : soWrapDirs) {
            String[] wdSplit = NullSafeOps.split(wd, "_");
            String soName = parseSoNameFromDir(wd);
            if (soName == null || !NullSafeOps.strEquals(soName, matchSoName)) {
                continue;
            }
            if (libLocalDirName != null) {
                String thisVer = findVersionFromDir(soPath + "/" + wd);
                // A second folder without the prefix, or one where isNewerVersion(thisVer,
                // libVersionRemains) holds, is deleted. Otherwise the folder picked earlier is
                // deleted and this one takes its place below.
                if (!wd.startsWith(libPrefix) || DynamicSoUtils.isNewerVersion(thisVer, libVersionRemains)) {
                    Logger.i(TAG, "checkFileReady [another so] del:%s, libprefix:%s, thisVer:%s, cmpVer:%s", soPath + "/" + wd, libPrefix, thisVer, libVersionRemains);
                    deleteSoFile(matchSoName, soPath + "/" + wd, false);
                    continue;
                }
                Logger.i(TAG, "checkFileReady [another so] del[last check]:%s, libprefix:%s, thisVer:%s, cmpVer:%s", soPath + "/" + wd, libPrefix, thisVer, libVersionRemains);
                deleteSoFile(matchSoName, soPath + "/" + libLocalDirName, false);
            }
            if (wd.startsWith(libPrefix)) {
                libVersionRemains = findVersionFromDir(soPath + "/" + wd);
                if (isBuildIn) {
                    // The MD5 is the last "_" part, so in short mode only 8 digits are compared.
                    // That is why startsWith is used against the build's full MD5.
                    String md5 = wdSplit[wdSplit.length - 1];
                    if (isDirLowerVersion(soPath + "/" + wd, soInfo.version)) {
                        Logger.i(TAG, "checkFile del, lowerVersion to build-in so:%s", soPath + "/" + wd);
                        deleteSoFile(matchSoName, soPath + "/" + wd, false);
                    } else if (soInfo.md5 != null && soInfo.md5.startsWith(md5)) {
                        // A folder with the same MD5 as the packaged copy is kept only when the
                        // build-in fix is enabled and the folder has a buildInFix_<build number>
                        // marker.
                        boolean skipDel = !BuildInSoFixManager.isBuildInSoFixDisabled()
                                && NullSafeOps.exists(new File(soPath + "/" + wd, "buildInFix_" + AppBuildConfig.buildNumber));
                        Logger.i(TAG, "checkFile del, md5 equal to build-in so:%s,skipDel by buildInFix:%s", soPath + "/" + wd, Boolean.valueOf(skipDel));
                        deleteSoFile(matchSoName, soPath + "/" + wd, skipDel);
                    }
                }
                libLocalDirName = wd;
            } else {
                // compatVersion is a comma-separated list. A folder with a version_ marker for any
                // of these versions is kept, but only while no prefixed folder has been picked
                // earlier in this scan.
                if (!TextUtils.isEmpty(compatVersion)) {
                    String[] compatVersions = NullSafeOps.split(compatVersion, ",");
                    String matchedVersion = "";
                    boolean isMatch = false;
                    for (String cVersion : compatVersions) {
                        if (NullSafeOps.exists(new File(soPath + "/" + wd, "version_" + cVersion))) {
                            matchedVersion = cVersion;
                            isMatch = true;
                            break;
                        }
                    }
                    Logger.i(TAG, "fixCompatVersion dir:%s, libprefix:%s, compatVersion:%s", soPath + "/" + wd, libPrefix, compatVersion);
                    Logger.i(TAG, "fixCompatVersion compatVersionFlag:%s, is empty libLocalDirName:%s, cVersion:%s", Boolean.valueOf(isMatch), Boolean.valueOf(TextUtils.isEmpty(libLocalDirName)), matchedVersion);
                    if (isMatch && TextUtils.isEmpty(libLocalDirName)) {
                        continue;
                    }
                }
                // With delayDel the folder is queued for checkAndPrepareSo's finally block.
                // Otherwise skipDel is !delayDel, which is true here, so deleteSoFile only logs
                // and the folder stays.
                if (delayDel && pendingDelPathList != null) {
                    Logger.i(TAG, "checkFileReady[not prefix] del pending:%s, libprefix:%s, compatVersion:%s", soPath + "/" + wd, libPrefix, compatVersion);
                    pendingDelPathList.add(new Pair<>(matchSoName, soPath + "/" + wd));
                } else {
                    Logger.i(TAG, "checkFileReady[not prefix] del:%s, libprefix:%s, compatVersion:%s", soPath + "/" + wd, libPrefix, compatVersion);
                    deleteSoFile(matchSoName, soPath + "/" + wd, !delayDel);
                }
            }
        }
        return libLocalDirName;
    }

    /**
     * Handles the zip layout, reading only the first entry of lib<soName>.zip. If the entry starts
     * with the current local folder name, nothing changed and the component is blocked. If it
     * lacks libPrefix, it is skipped. Otherwise it is extracted to a temp file and checked against
     * the MD5 in its name.
     */
    private static SoReportParams checkFromZip(String soPath, String soName, String uniqueName, String libPrefix, boolean localDirExit, String libLocalDirName, SoBuildInfo soInfo, VitaComp comp) {
        SoReportParams params = new SoReportParams();
        File soFile = comp.getFileForPath("lib" + soName + ".zip");
        if (soFile == null || !NullSafeOps.exists(soFile)) {
            Logger.i(TAG, "checkFileReady hasn't downloaded or cleaned(zipFile not exists), libprefix:%s, localDirExit:%s", libPrefix, Boolean.valueOf(localDirExit));
            return params;
        }
        String nameMd5 = null;
        ZipFile zipFileObj = null;
        String tempFilePath = null;
        try {
            zipFileObj = new ZipFile(soFile);
            Enumeration<? extends ZipEntry> enumeration = zipFileObj.entries();
            // An empty zip is logged and the local folder stays as it is.
            if (!enumeration.hasMoreElements()) {
                Logger.e(TAG, "checkFileReady unzip error,libprefix:%s", libPrefix);
                zipFileObj.close();
                return params;
            }
            ZipEntry zipEntry = enumeration.nextElement();
            String zipEntryName = zipEntry.getName();
            // startsWith rather than equals lets a short-mode local folder, with 8 MD5 digits,
            // match an entry name carrying all 32.
            if (libLocalDirName != null && zipEntryName.startsWith(libLocalDirName)) {
                Logger.i(TAG, "Component no update %s", libPrefix);
                zipFileObj.close();
                blockComponent(soInfo, comp);
                return params;
            }
            if (!zipEntryName.startsWith(libPrefix)) {
                Logger.w(TAG, "checkFileReady hasn't updated, libprefix:%s", libPrefix);
                zipFileObj.close();
                return params;
            }
            // Dropping 27 characters (".so" plus 24 MD5 digits) keeps "lib<soName>_<version>_" and
            // the first 8 MD5 digits, as in unpackAssetsSo.
            tempFilePath = soPath + "/" + zipEntryName.substring(0, zipEntryName.length() - 27) + "_"
                    + SoFileUtils.getProcessSuffix() + System.currentTimeMillis() + ".tmp";
            Logger.i(TAG, "checkFileReady[old] unzip before: %s. zipEntryName:%s", libPrefix, zipEntryName);
            // true closes the entry stream after copying. The zip file is closed just below, and
            // again in finally.
            boolean unzipSuc = copyStreamToFile(zipFileObj.getInputStream(zipEntry), tempFilePath, true, null);
            Logger.i(TAG, "checkFileReady[old] unzip suc\uff1a%s: prefix:%s. zipEntryName:%s, tempFilePath:%s", Boolean.valueOf(unzipSuc), libPrefix, zipEntryName, tempFilePath);
            zipFileObj.close();
            if (!unzipSuc) {
                Logger.e(TAG, "checkFileReady copy failed %s", libPrefix);
                return params;
            }
            // nameMd5 stays null when the entry is not a .so or splits into fewer than four parts,
            // so the check below fails and the temp file is deleted.
            String[] zipFileNameSplit = zipEntryName.split("_|\\.");
            if (zipEntryName.endsWith(".so") && zipFileNameSplit != null && zipFileNameSplit.length >= 4) {
                nameMd5 = zipFileNameSplit[zipFileNameSplit.length - 2];
            }
            String gotMd5 = fileMd5(tempFilePath);
            if (gotMd5.equalsIgnoreCase(nameMd5)) {
                // The label is the entry name without ".so", with the full MD5. checkAndPrepareSo
                // shortens it in short mode.
                String verDirName = zipEntryName.substring(0, zipEntryName.length() - 3);
                params.setDetail(nameMd5);
                params.setLabel(verDirName);
                params.setValue(tempFilePath);
                return params;
            }
            Logger.e(TAG, "checkFileReady fileMd5(%s) != nameMd5(%s)  libprefix:%s", gotMd5, nameMd5, libPrefix);
            Storage.deleteFile(new File(tempFilePath), "com.valdanor.pinduoduo.dynamic_so.DynamicSOTask");
            reportSoEvent(1000, "file_md5_err", soName, nameMd5, libPrefix,
                    new Pair[]{new Pair<>("delTempFilePath", tempFilePath), new Pair<>("fileMd5", gotMd5), new Pair<>("is_new_structure", "false")});
            synchronized (callbackLock) {
                String md5InName = nameMd5;
                ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "DynamicSOTask#onSoFail", () -> failSoMd5Zip(soName, gotMd5, md5InName, libPrefix));
            }
            return params;
        } catch (Exception ex) {
            // The temp file is deleted if it was created, and the exception is posted as a load
            // failure with empty params returned.
            Logger.e(TAG, "checkFileReady unzip error, libprefix:%s  Exception:%s", libPrefix, ex);
            if (tempFilePath != null && NullSafeOps.exists(new File(tempFilePath))) {
                Storage.deleteFile(new File(tempFilePath), "com.valdanor.pinduoduo.dynamic_so.DynamicSOTask");
            }
            synchronized (callbackLock) {
                ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "DynamicSOTask#onSoFail#2", () -> failSoException(soName, libPrefix, ex));
            }
            return params;
        } finally {
            if (zipFileObj != null) {
                try {
                    zipFileObj.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Only failures are handled here. A successful fetch is noticed through soLoadCallback, once
     * the loader reports the library loaded. A failure removes the name from the waiting list and
     * unregisters the callback when nothing is owed.
     */
    private static void fetchLatestComps(SoReadyListener callback, String fetchBiz, boolean immediately, boolean onlyTryGetCacheVersion, List<String> compNames, List<String> waitingCallbackNameList,
            Map<String, String> compName2SoNameMap, PddSoLoader.SoLoadCallback soLoadCallback) {
        long startTime = System.currentTimeMillis();
        long startCpuTime = Process.getElapsedCpuTime();
        VitaManager.getInstance().fetchCompsWithOptions(compNames, fetchBiz, new FetchReporter() {
            @Override
            public void report(String componentId, FetchReporter.FetchOutcome result, String errMsg) {
            }

            @Override
            public void reportEndInfo(FetchReporter.FetchEndInfo endInfo) {
                String componentId = endInfo.compId;
                FetchReporter.FetchOutcome result = endInfo.result;
                FetchReporter.FetchResultType resultType = endInfo.resultType;
                String errMsg = endInfo.errorMsg;
                Logger.i(TAG, "fetchLatestComps callback\uff0c componentId:%s, result:%s, resultType:%s, errMsg:%s", componentId, result, resultType, errMsg);
                if (result == FetchReporter.FetchOutcome.FAIL) {
                    if (compName2SoNameMap.containsKey(componentId)) {
                        String soName = (String) NullSafeOps.get(compName2SoNameMap, componentId);
                        waitingCallbackNameList.remove(soName);
                        // A "version block" failure for a library that is already ready is
                        // reported as ready, since a usable copy exists.
                        if (TextUtils.equals("version block", errMsg) && PddSoLoader.isSoReady(NewBaseApplication.getContext(), soName)) {
                            Logger.i(TAG, "fetchLatestComps callback\uff0c componentId:%s, opt to succ by checkReady");
                            callback.onReady(soName);
                            SoMonitor.reportVersionBlock(soName, componentId);
                        } else {
                            DynamicSoError error = DynamicSoUtils.toFetchFailType(resultType);
                            callback.onFailWithCode(soName, errMsg, error);
                            SoMonitor.reportFetchOrUnzip(soName, true, false, System.currentTimeMillis() - startTime, Process.getElapsedCpuTime() - startCpuTime, errMsg, error);
                        }
                    }
                    // Also runs for failed ids not in the map, so the load callback is removed as
                    // soon as no result is owed.
                    if (waitingCallbackNameList.isEmpty()) {
                        PddSoLoader.removeSoLoadCallback(soLoadCallback);
                    }
                }
            }
        }, immediately, onlyTryGetCacheVersion);
    }

    /**
     * Receives results from checkAndFetchSo. onReady and onFail must be implemented.
     * onFailWithCode defaults to onFail and drops the error code. onLocalCheckEnd is optional and
     * receives the names found ready during the local check.
     */
    public interface SoReadyListener {
        default void onFailWithCode(String soName, String msg, DynamicSoError error) {
            onFail(soName, msg);
        }

        default void onLocalCheckEnd(boolean isLocalReady, List<String> localReadySoNames) {
        }

        void onReady(String soName);

        void onFail(String soName, String msg);
    }
}
