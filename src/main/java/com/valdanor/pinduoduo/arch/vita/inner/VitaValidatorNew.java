/*
 * Checks the files of locally installed components against each component's md5 manifest file and
 * keeps track of components whose files fail. The manifest is parsed when a component is indexed
 * at startup, on update or on patch. Its entries go into filesMd5Checker, keyed by relative file
 * path, and one path may be claimed by several components. Validation requests run on an executor:
 * each takes a per-component thread lock and a cross-process file lock, hashes files and compares
 * them with the index. Failures add the compId to an error set that is mirrored in mmkv under a
 * separate process lock; ignored compId prefixes, file-separate patch components and ignored file
 * names are skipped.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.c.b_2;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.IConfigCenter;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.Maps;
import com.valdanor.pinduoduo.arch.vita.utils.ReportUtil;
import com.valdanor.pinduoduo.arch.vita.utils.SafeUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.q.a.c.a_2;
import com.valdanor.pinduoduo.q.a.d.c;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.m;
import com.valdanor.pinduoduo.threadpool.s;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton; its shared state is held in concurrent collections because calls come
 * from caller threads and from background tasks.
 */
public class VitaValidatorNew {

    private final static String TAG = "Vita.VitaValidatorNew";

    /**
     * Volatile so the double-checked locking in get publishes a fully constructed instance.
     */
    private static volatile VitaValidatorNew INSTANCE;

    /**
     * 正在校验的任务集合 Set<CheckInfo/>
     */
    private final Set<CheckInfo> workSet = new CopyOnWriteArraySet<>();
    /**
     * 文件对应的md5 Map<filePath, FilesMd5Infos/>
     */
    private final Map<String, List<FilesMd5Infos>> filesMd5Checker = new ConcurrentHashMap<>();
    /**
     * 已经解析的CompId Set<compId/>
     */
    private final Set<String> md5CheckerCompIds = new CopyOnWriteArraySet<>();
    /**
     * 错误的CompId Set<compId/>
     */
    private final Set<String> md5CheckerErrorCompIds = new CopyOnWriteArraySet<>();
    private final Gson gson = new Gson();
    private final IVitaMMKV mmkv = VitaFileManager.get().getMmkv();
    /**
     * Runs the validate tasks; the error-set updates and startup indexing are scheduled through a
     * separate call.
     */
    private final m validateExecutor = s.d().a();
	/**
	 * Read once in the constructor; when false the ignore sets stay null and startup indexing
	 * returns early.
	 */
	private final boolean isFileErrorCheckSwitch;

    /**
     * Exact file names (last path segment) that validateFile passes without hashing; null when the
     * switch is off, so readers check for null first.
     */
    private Set<String> checkerIgnoreFiles;
    /**
     * compId prefixes matched with startsWith in isIgnoreCompId; null when the switch is off.
     */
    private Set<String> checkerIgnoreCompIds;

    /**
     * 保存md5错误的compId的mmkv key
     */
    private final static String KEY_MD5_CHECKER_ERROR_COMPIDS = "md5_checker_error_compids";
    private final static String MD5_CHECKER_FILE_SUFFIX = ".md5checker";

    /**
     * Lock file that serializes the read-modify-write of the persisted error set across processes.
     */
    private final static String FILE_NAME_MD5_CHECKER_ERROR_COMPID_LOCK = "mmkv_md5_checker_error_compid_lock_file";

    public static VitaValidatorNew get() {
        if (INSTANCE == null) {
            synchronized (VitaValidatorNew.class) {
                if (INSTANCE == null) {
                    INSTANCE = new VitaValidatorNew();
                }
            }
        }
        return INSTANCE;
    }


    private VitaValidatorNew() {
        // Seeds the in-memory error set from the persisted one, so components flagged earlier or
        // by another process stay flagged here.
        Set<String> errorCompIdsSet = mmkv.getStringSet(KEY_MD5_CHECKER_ERROR_COMPIDS, new CopyOnWriteArraySet<>());
        md5CheckerErrorCompIds.addAll(errorCompIdsSet);

        IConfigCenter configCenter = VitaContext.getConfigCenter();
		isFileErrorCheckSwitch = ABUtils.isFileErrorCheckSwitch();
        if (isFileErrorCheckSwitch) {
            // When the config center is null or has no value, the defaults apply: README.md files
            // are ignored, and so are three compId prefixes.
            String filesJson = configCenter != null ? configCenter.getConfiguration("component.component_checker_ignore_files", "[\"README.md\"]")
                : "[\"README.md\"]";
            checkerIgnoreFiles = (Set<String>) SafeUtils.fromJson(gson, filesJson, new TypeToken<Set<String>>() {
            }.getType());

            String compIdsJson = configCenter != null ? configCenter.getConfiguration("component.component_checker_ignore_compid",
                "[\"com.valdanor.pinduoduo.lib\",\"com.valdanor.pinduoduo.v64lib\",\"com.valdanor.pinduoduo.v7alib\"]") :
                "[\"com.valdanor.pinduoduo.lib\",\"com.valdanor.pinduoduo.v64lib\",\"com.valdanor.pinduoduo.v7alib\"]";
            checkerIgnoreCompIds = (Set<String>) SafeUtils.fromJson(gson, compIdsJson, new TypeToken<Set<String>>() {
            }.getType());
        }
    }

    /**
     * 异步校验所有组件
     */
    public void verifyAllComponentsAsyn() {
        // Runs on a background thread after a 10 second delay, so the caller never waits for
        // indexing.
        s.d().a(ThreadBiz.BS, "VitaValidatorNew#verifyAllComponentsAsyn", () -> {
            b_2.c(TAG, "VitaValidatorNew verifyAllComponentsAsyn");
            // Only the main process builds the md5 index; in other processes filesMd5Checker stays
            // empty unless a patch or an explicit update fills it.
            if (!VitaUtils.isMainProcess()) {
                b_2.c(TAG, "not mainProcess, not need to init md5Infos");
                return;
            }

            // 是否打开md5校验
            if (!isFileErrorCheckSwitch) {
                b_2.c(TAG, "file check swtich is off");
                return;
            }


            long timeCost = System.currentTimeMillis();

            List<LocalComponentInfo> localComponentInfoList = VitaFileManager.get().getAllLocalCompInfo();
            // 更新md5Checker
            Iterator<LocalComponentInfo> iterator = SafeCalls.iterator(localComponentInfoList);
            while (iterator.hasNext()) {
                LocalComponentInfo localComponentInfo = iterator.next();
                // Null entries and one fixed directory name are skipped; every other component
                // goes through the locking updateCompMd5Infos, one component at a time.
                if (localComponentInfo != null && !TextUtils.equals(localComponentInfo.dirName, "web.pinduoduo")) {
                    updateCompMd5Infos(localComponentInfo);
                }
            }


            b_2.b(TAG, "start time cost is " + (System.currentTimeMillis() - timeCost) + " compIds num is " + SafeCalls.size(localComponentInfoList));
        }, 10, TimeUnit.SECONDS);
    }

    /**
     * 添加md5校验异常的compId
     */
    private void addMd5CheckerErrorCompId(String compId) {
        // Asynchronous, so the caller returns before the id is visible through
        // isMd5CheckerErrorCompId.
        s.d().a(ThreadBiz.BS, "VitaValidatorNew#addMd5CheckerErrorCompId", () -> {
            b_2.c(TAG, "add compid is " + compId + ", md5CheckerErrorCompIds is " + md5CheckerErrorCompIds);
            // An id that is already flagged is only reported again and is not rewritten to mmkv.
            if (md5CheckerErrorCompIds.contains(compId)) {
                ReportUtil.reportMd5Checker("finishRecovery", compId, false);
                return;
            }
            // The process lock is taken before either set changes, so another process's
            // read-modify-write of the same key cannot interleave.
            Pair<FileChannel, FileLock> pair = VitaFileManager.get().createProcessLock(FILE_NAME_MD5_CHECKER_ERROR_COMPID_LOCK);
            md5CheckerErrorCompIds.add(compId);

            Set<String> set = mmkv.getStringSet(KEY_MD5_CHECKER_ERROR_COMPIDS, new HashSet<>());
            // An empty persisted set is replaced by the whole in-memory set, which also holds the
            // ids loaded at construction; otherwise only this id is added, which keeps ids written
            // by other processes.
            if (set.isEmpty()) {
                mmkv.putStringSet(KEY_MD5_CHECKER_ERROR_COMPIDS, md5CheckerErrorCompIds);
            } else {
                set.add(compId);
                mmkv.putStringSet(KEY_MD5_CHECKER_ERROR_COMPIDS, set);
            }

            VitaFileManager.get().releaseLock(pair);

            ReportUtil.reportMd5Checker("checkError", compId, false);
        });
    }

    /**
     * compId校验通过后，移除
     */
    private void removeMd5CheckerErrorCompId(String compId) {
        // Mirror of addMd5CheckerErrorCompId; an id that is not flagged returns without locking or
        // reporting.
        s.d().a(ThreadBiz.BS, "VitaValidatorNew#removeMd5CheckerErrorCompId", () -> {
            if (!md5CheckerErrorCompIds.contains(compId)) {
                return;
            }

            b_2.c(TAG, "remove compid is " + compId + ", md5CheckerErrorCompIds is " + md5CheckerErrorCompIds);
            Pair<FileChannel, FileLock> pair = VitaFileManager.get().createProcessLock(FILE_NAME_MD5_CHECKER_ERROR_COMPID_LOCK);
            md5CheckerErrorCompIds.remove(compId);

            Set<String> set = mmkv.getStringSet(KEY_MD5_CHECKER_ERROR_COMPIDS, new HashSet<>());
            // Same empty versus non-empty split as in the add path: either the whole in-memory set
            // is written, or only this id is taken out of the persisted set.
            if (set.isEmpty()) {
                mmkv.putStringSet(KEY_MD5_CHECKER_ERROR_COMPIDS, md5CheckerErrorCompIds);
            } else {
                set.remove(compId);
                mmkv.putStringSet(KEY_MD5_CHECKER_ERROR_COMPIDS, set);
            }

            VitaFileManager.get().releaseLock(pair);

            // Reports finishRecovery with true, while the add path reports it with false for a
            // repeat failure.
            ReportUtil.reportMd5Checker("finishRecovery", compId, true);
        });
    }

    /**
     * 是否是错误的compId
     */
    public boolean isMd5CheckerErrorCompId(String compId) {
        // Reads only the in-memory set, so an add or remove that is queued but has not run yet is
        // not reflected.
        return md5CheckerErrorCompIds.contains(compId);
    }


    /**
     * 在忽略的compId列表
     */
    private boolean isIgnoreCompId(String compId) {
        // A null or empty id is never ignored.
        if (TextUtils.isEmpty(compId)) {
            return false;
        }

        // 文件分离patch的compId不做校验
        if (VitaContext.getSeparatePatchManager().isFileSeparatePatchCompId(compId)) {
            return true;
        }

        if (checkerIgnoreCompIds != null && !checkerIgnoreCompIds.isEmpty()) {
            for (String ignoreCompId : checkerIgnoreCompIds) {
                // Prefix match, so an entry "a.lib" ignores both "a.lib" and "a.library".
                if (compId.startsWith(ignoreCompId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * patch更新时更新具体CompId的md5，不加组件更新锁
     */
    public void patchUpdateCompMd5Infos(LocalComponentInfo localComponentInfo) {
        // No component locks are taken here. A success only marks the id as indexed and does not
        // clear it from the error set; a failure schedules adding it.
        if (isIgnoreCompId(localComponentInfo.uniqueName)) {
            b_2.c(TAG, "patchUpdateCompMd5Infos ignoreCompId is " + localComponentInfo.uniqueName);
            return;
        }

        boolean result = updateCompMd5Info(localComponentInfo);
        if (result) {
            md5CheckerCompIds.add(localComponentInfo.uniqueName);
        } else {
            addMd5CheckerErrorCompId(localComponentInfo.uniqueName);
        }
    }

    /**
     * 更新具体CompId的md5
     */
    public void updateCompMd5Infos(LocalComponentInfo localComponentInfo) {
        if (isIgnoreCompId(localComponentInfo.uniqueName)) {
            b_2.c(TAG, "updateCompMd5Infos ignoreCompId is " + localComponentInfo.uniqueName);
            return;
        }

        // Two-level locking: an in-process lock keyed by this string, then a file lock for other
        // processes, released in reverse order after the update.
        String compUpdateLock = localComponentInfo.uniqueName + ".thread_comp_update_lock_file";
        VitaFileManager.get().lockCompUpdate(compUpdateLock);
        Pair<FileChannel, FileLock> pair = VitaFileManager.get().createProcessLock(localComponentInfo.uniqueName + ".process_comp_update_lock_file");

        boolean result = updateCompMd5Info(localComponentInfo);

        VitaFileManager.get().releaseLock(pair);
        VitaFileManager.get().unlockCompUpdate(compUpdateLock);

        // The result is handled after both locks are released; a successful index does not remove
        // an earlier error flag.
        if (result) {
            md5CheckerCompIds.add(localComponentInfo.uniqueName);
        } else {
            addMd5CheckerErrorCompId(localComponentInfo.uniqueName);
        }
    }


    /**
     * Skips ids already indexed in this process and ids with no local component. Failed ids are
     * not added to md5CheckerCompIds, so a later call retries them.
     */
    public void updateCompMd5Infos(List<String> compIds) {
        if (compIds == null || compIds.isEmpty()) {
            return;
        }

        // 更新md5Checker
        Iterator<String> iterator = SafeCalls.iterator(compIds);
        while (iterator.hasNext()) {
            String compId = iterator.next();
            if (md5CheckerCompIds.contains(compId)) {
                continue;
            }
            LocalComponentInfo localComponentInfo = VitaFileManager.get().getLocalComponent(compId);
            if (localComponentInfo == null) {
                continue;
            }
            updateCompMd5Infos(localComponentInfo);
        }
    }

    /**
     * 解析md5Checker文件生成VitaMD5Checker
     */
    private a_2 parseMd5Checker(String compId) {
        // Every failure (no local info, no manifest file, read or parse error, null result, id
        // mismatch) collapses to null, and callers treat null as a validation failure.
        long timeCost = System.currentTimeMillis();

        LocalComponentInfo localComponentInfo = VitaFileManager.get().getLocalComponent(compId);
        if (localComponentInfo == null) {
            b_2.e(TAG, "localComponentInfo is null, compId is " + compId);
            return null;
        }

        // Manifest location relative to the component dir: dirName "x" with compId "a.b" gives
        // "x/a.b.md5checker".
        String md5checkerPath = localComponentInfo.dirName + File.separator + compId + MD5_CHECKER_FILE_SUFFIX;
        File componentDir = VitaFileManager.get().getComponentDir();
        File md5CheckerFile = new File(componentDir, md5checkerPath);
        if (!md5CheckerFile.isFile()) {
            b_2.e(TAG, "invalid md5checker file for " + compId);
            return null;
        }

        a_2 checker;
        try {
            String content = com.valdanor.pinduoduo.q.a.d.a_2.c(md5CheckerFile);
            checker = c.a(gson, content, a_2.class);
            if (checker == null) {
                throw new IOException("empty md5checker: " + compId);
            }
            // Rejects a manifest whose inner id belongs to a different component.
            if (!TextUtils.equals(compId, checker.a)) {
                throw new IOException("wrong md5checker: " + md5checkerPath + "; innerId: " + checker.a);
            }
        } catch (IOException exp) {
            b_2.e(TAG, "md5checker error", exp);
            return null;
        }

        timeCost = System.currentTimeMillis() - timeCost;
        b_2.c(TAG, "parseMd5Checker time cost is " + timeCost + ", compId is " + compId);
        return checker;
    }


    /**
     * 根据md5Checker更新具体CompId下各文件的md5信息
     *
     * @return 更新是否成功
     */
    private boolean updateCompMd5Info(LocalComponentInfo localComponentInfo) {
        a_2 checker = parseMd5Checker(localComponentInfo.uniqueName);

        if (checker == null) {
            b_2.e(TAG, "updateCompMd5Info:checker is null, compId is " + localComponentInfo.uniqueName);
            return false;
        }

        // Maps each file path relative to the component's directory to a pack whose a and b fields
        // become the recorded length and md5.
        Map<String, a_2.a_3> packs = checker.c;
        if (packs == null) {
            b_2.e(TAG, "updateCompMd5Info:packs is null, compId is " + localComponentInfo.uniqueName);
            return false;
        }

        File componentDir = VitaFileManager.get().getComponentDir();

        // Fails on the first bad entry; entries indexed earlier in this loop stay in
        // filesMd5Checker.
        for (Map.Entry<String, a_2.a_3> timeEntry : packs.entrySet()) {
            // Key form dirName/relative path, the same form validateFile, validating and
            // checkFileLength look up.
            String filePath = localComponentInfo.dirName + File.separator + timeEntry.getKey();
            a_2.a_3 md5Pack = timeEntry.getValue();
            File file = new File(componentDir, filePath);
            // A missing pack or a file that is not on disk fails the whole component.
            if (md5Pack == null || !file.isFile()) {
                b_2.e(TAG, "empty md5 pack, compId is " + localComponentInfo.uniqueName + ", filePath is " + file.getAbsolutePath());
                return false;
            }

            List<FilesMd5Infos> list = (List<FilesMd5Infos>) SafeCalls.get(filesMd5Checker, filePath);
            if (list == null) {
                // New lists are synchronized and also serve as the monitor that every reader of
                // this path locks on.
                list = Collections.synchronizedList(new ArrayList<>());
            }
            // Starts unchecked, so the next validateFile hashes the file instead of trusting the
            // recorded timestamp.
            FilesMd5Infos filesMd5Infos = new FilesMd5Infos(localComponentInfo.uniqueName, md5Pack.a, md5Pack.b, file.lastModified(), false);
            synchronized (list) {
                // Equality is by compId only, so remove then add replaces this component's old
                // entry and keeps other components' entries: [A-old, B] becomes [B, A-new].
                list.remove(filesMd5Infos);
                list.add(filesMd5Infos);
                // Put on every pass so a newly created list gets stored; the put is redundant when
                // the list was already present.
                SafeCalls.put(filesMd5Checker, filePath, list);
            }
        }

        b_2.c(TAG, "updateCompMd5Info, compId is " + localComponentInfo.uniqueName);
        return true;
    }

    /**
     * A request equal to one already queued or running (same mode and key) is dropped; the entry
     * is removed from workSet after validating returns.
     */
    public void validate(CheckInfo checkInfo) {
        if (workSet.contains(checkInfo)) {
            b_2.c(TAG, "component is already in workQueue, checkInfo is " + checkInfo.toString());
            return;
        }

        workSet.add(checkInfo);

        validateExecutor.a(ThreadBiz.BS, "VitaValidatorNew#validating", () -> {
            validating(checkInfo);
            workSet.remove(checkInfo);
        });
    }

    /**
     * 按照compId去校验
     */
    public void validate(String compId) {
            // Not deduplicated, and it runs even for ids already in the error set. This is the
            // only path whose success takes an id out of the error set.
            validateExecutor.a(ThreadBiz.BS, "VitaValidatorNew#validateCompId", () -> {
                if (isIgnoreCompId(compId)) {
                    b_2.c(TAG, "validate ignoreCompId is " + compId);
                    return;
                }

                String compUpdateLock = compId + ".thread_comp_update_lock_file";
                VitaFileManager.get().lockCompUpdate(compUpdateLock);
                Pair<FileChannel, FileLock> pair = VitaFileManager.get().createProcessLock(compId + ".process_comp_update_lock_file");

                boolean validateResult = validateCompId(compId);

                VitaFileManager.get().releaseLock(pair);
                VitaFileManager.get().unlockCompUpdate(compUpdateLock);

                // 已经校验完成，更新状态
                if (!validateResult) {
                    addMd5CheckerErrorCompId(compId);
                } else {
                    removeMd5CheckerErrorCompId(compId);
                }

            });
    }

    /**
     * 执行校验
     */
    private void validating(CheckInfo checkInfo) {
        // Holds the owning compId used for ignore checks, locking and error flagging.
        String compId = "";
        // In file mode compKey is an indexed relative path; paths not in the index are skipped
        // without any error.
        if (checkInfo.isFilePath) {
            List<FilesMd5Infos> filesMd5Infos = (List<FilesMd5Infos>) SafeCalls.get(filesMd5Checker, checkInfo.compKey);
            if (filesMd5Infos == null) {
                b_2.c(TAG, "the filesMd5Infos is null, file is " + checkInfo.compKey);
                return;
            }
            synchronized (filesMd5Infos) {
                if (SafeCalls.size(filesMd5Infos) == 0) {
                    b_2.c(TAG, "the filesMd5Infos size is 0, file is " + checkInfo.compKey);
                    return;
                }

                Iterator<FilesMd5Infos> iterator = SafeCalls.iterator(filesMd5Infos);
                while (iterator.hasNext()) {
                    FilesMd5Infos filesMd5Infos1 = iterator.next();
                    // If any component that claims this path is already flagged, the whole check
                    // stops without hashing.
                    if (md5CheckerErrorCompIds.contains(filesMd5Infos1.compId)) {
                        b_2.c(TAG, "error compId, " + checkInfo.compKey);
                        return;
                    }
                }

                // The first entry's compId owns the check: for a list [B, A], B is locked and
                // flagged on failure.
                compId = ((FilesMd5Infos) SafeCalls.get(filesMd5Infos, 0)).compId;
            }

            // The ignore check comes after the owner is chosen, because in file mode the id is
            // only known from the index.
            if (isIgnoreCompId(compId)) {
                b_2.c(TAG, "validating ignoreCompId is " + compId);
                return;
            }

            String compUpdateLock = compId + ".thread_comp_update_lock_file";
            VitaFileManager.get().lockCompUpdate(compUpdateLock);
            Pair<FileChannel, FileLock> pair = VitaFileManager.get().createProcessLock(compId + ".process_comp_update_lock_file");

            boolean validateResult = validateFile(checkInfo.compKey, compId);

            VitaFileManager.get().releaseLock(pair);
            VitaFileManager.get().unlockCompUpdate(compUpdateLock);

            // 已经校验完成，更新状态
            if (!validateResult) {
                addMd5CheckerErrorCompId(compId);
            }
        } else {
            compId = checkInfo.compKey;

            if (isIgnoreCompId(compId)) {
                b_2.c(TAG, "validating ignoreCompId is " + compId);
                return;
            }

            // Already flagged components are not checked again through this path.
            if (md5CheckerErrorCompIds.contains(compId)) {
                return;
            }

            String compUpdateLock = compId + ".thread_comp_update_lock_file";
            VitaFileManager.get().lockCompUpdate(compUpdateLock);
            Pair<FileChannel, FileLock> pair = VitaFileManager.get().createProcessLock(compId + ".process_comp_update_lock_file");

            boolean validateResult = validateCompId(compId);

            VitaFileManager.get().releaseLock(pair);
            VitaFileManager.get().unlockCompUpdate(compUpdateLock);

            // 已经校验完成，更新状态
            if (!validateResult) {
                addMd5CheckerErrorCompId(compId);
            }
        }
    }

    /**
     * 按compid进行校验
     */
    private boolean validateCompId(String compId) {
        a_2 checker = parseMd5Checker(compId);

        if (checker == null) {
            b_2.e(TAG, "validateCompId:checker is null, compId is " + compId);
            return false;
        }

        Map<String, a_2.a_3> packs = checker.c;
        if (packs == null) {
            b_2.e(TAG, "validateCompId:packs is null, compId is " + compId);
            return false;
        }

        // Needed for dirName to build index keys; parseMd5Checker loads it too but returns only
        // the checker.
        LocalComponentInfo localComponentInfo = VitaFileManager.get().getLocalComponent(compId);
        if (localComponentInfo == null) {
            b_2.e(TAG, "localComponentInfo is null, compId is " + compId);
            return false;
        }

        // Stops at the first failing file, in the map's iteration order.
        for (Map.Entry<String, a_2.a_3> timeEntry : packs.entrySet()) {
            String filePath = localComponentInfo.dirName + File.separator + timeEntry.getKey();
            if (!validateFile(filePath, compId)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds distinct compId:md5 pairs for the path and reports only when there is more than one;
     * entries A:x and B:x give two pairs with md5Count 1.
     */
    private void reportMd5Checker(String filePath, List<FilesMd5Infos> filesMd5Infos, String md5) {
        Set<String> list = new HashSet<>();
        Set<String> md5Set = new HashSet<>();

        Iterator<FilesMd5Infos> iterator = SafeCalls.iterator(filesMd5Infos);
        while (iterator.hasNext()) {
            FilesMd5Infos filesMd5Info = iterator.next();
            list.add(filesMd5Info.compId + ":" + filesMd5Info.md5);
            md5Set.add(filesMd5Info.md5);
        }

        if (list.size() <= 1) { // 没有冲突
            return;
        }

        // The md5 sent is the digest just computed for the file on disk.
        ReportUtil.report("md5checker", Maps.create("eventType", "fileConflict").put("filePath", filePath).map(), Maps.create("md5Info", list.toString()).put("md5", md5).map(),
                null, Maps.create("md5Count", (long)md5Set.size()).map());
    }

    /**
     * 校验具体文件的md5
     */
    private boolean validateFile(String filePath, String compId) {
        if (checkerIgnoreFiles != null && !checkerIgnoreFiles.isEmpty()) {
            // With no separator, index is -1 and the whole path is used as the name:
            // "dir/README.md" gives "README.md", "README.md" stays as is.
            int index = SafeCalls.lastIndexOf(filePath, File.separator);
            String fileName = com.valdanor.pinduoduo.aop_defensor.SafeCalls.substringFrom(filePath, index + 1);
            if (checkerIgnoreFiles.contains(fileName)) {
                b_2.c(TAG, "the file skip, filename is " + fileName);
                return true;
            }
        }

        // An empty index (for example startup indexing skipped in this process) lets every file
        // pass.
        if (SafeCalls.size(filesMd5Checker) == 0) {
            b_2.c(TAG, "filesMd5Checker is empty");
            return true;
        }

        List<FilesMd5Infos> filesMd5Infos = (List<FilesMd5Infos>) SafeCalls.get(filesMd5Checker, filePath);
        // Once the index has content, a path it does not know counts as a failure.
        if (filesMd5Infos == null || SafeCalls.size(filesMd5Infos) == 0) {
            b_2.e(TAG, "file is not in md5Infos, filePath is " + filePath + ", compId is " + compId);
            return false;
        }

        File componentDir = VitaFileManager.get().getComponentDir();
        File file = new File(componentDir, filePath);
        // Read once before locking; File.lastModified gives 0 for a missing file, so a checked
        // entry passes the shortcut below, and an unchecked one goes on to hashing, which fails.
        long fileLastModifyTime = file.lastModified();
        synchronized (filesMd5Infos) {
            boolean reported = false;

            Iterator<FilesMd5Infos> iterator = SafeCalls.iterator(filesMd5Infos);
            while (iterator.hasNext()) {
                FilesMd5Infos filesMd5Infos1 = iterator.next();
                // Shortcut: an entry that was verified before and whose recorded time is not older
                // than the file's current time passes without hashing.
                if (filesMd5Infos1.isChecked && filesMd5Infos1.latestModifyTime >= fileLastModifyTime) {
                    return true;
                }

                // The file is hashed again for each entry reached, so a path with n entries can be
                // hashed up to n times per call.
                String md5 = null;

                try {
                    // Any error while hashing fails the file.
                    md5 = com.valdanor.pinduoduo.q.a.d.b_2.a(file);
                } catch (IOException exception) {
                    b_2.e(TAG, "md5 file is " + filePath + ", error message is " + exception.getMessage(), exception);
                    return false;
                } catch (NoSuchAlgorithmException exception) {
                    b_2.e(TAG, "md5 file is " + filePath + ", error message is " + exception.getMessage(), exception);
                    return false;
                }

                // 冲突才考虑上报
                if (SafeCalls.size(filesMd5Infos) > 1 && !reported) {
                    reported = true;

                    reportMd5Checker(filePath, filesMd5Infos, md5);
                }

                // The entry is marked checked only when the md5 matches, so the timestamp shortcut
                // above accepts only content that was verified.
                filesMd5Infos1.isChecked = TextUtils.equals(filesMd5Infos1.md5, md5);

                // Any entry whose md5 matches passes: with entries A:x and B:y and a file hashing
                // to y, A is left unchecked, B is marked checked and the result is true.
                if (TextUtils.equals(filesMd5Infos1.md5, md5)) {
                    return true;
                } else {
                    b_2.e(TAG, "check md5 failed, filePath is " + filePath + ", curmd5 is " + md5 + ", oldmd5 is " + filesMd5Infos1.md5);
                }
            }

            // Reached only when every entry mismatched and none took the timestamp shortcut.
            return false;
        }
    }


    /**
     * 校验文件长度
     */
    public boolean checkFileLength(File resultFile) {
        // Converts the file to the same relative key form used by the index; unindexed files pass.
        String filePath = VitaUtils.getRelativePath(resultFile, VitaFileManager.get().getComponentDir());
        List<FilesMd5Infos> filesMd5Infos = (List<FilesMd5Infos>) SafeCalls.get(filesMd5Checker, filePath);
        if (filesMd5Infos == null) {
            b_2.c(TAG, "the filesMd5Infos is null, filePath is " + filePath);
            return true;
        }

        synchronized (filesMd5Infos) {
            if (SafeCalls.size(filesMd5Infos) == 0) {
                b_2.c(TAG, "the filesMd5Infos size is 0, filePath is " + filePath);
                return true;
            }

            // Passes when the length matches any entry's recorded length, since several components
            // may claim the path.
            long fileLength = resultFile.length();
            Iterator<FilesMd5Infos> iterator = SafeCalls.iterator(filesMd5Infos);
            while (iterator.hasNext()) {
                FilesMd5Infos filesMd5Infos1 = iterator.next();
                if (fileLength == filesMd5Infos1.length) {
                    return true;
                }
            }

            b_2.e(TAG, "checkFileLength error, resultFile is " + resultFile.getAbsolutePath());
            // A mismatch flags the first entry's component, matching the owner choice in
            // validating.
            addMd5CheckerErrorCompId(((FilesMd5Infos) SafeCalls.get(filesMd5Infos, 0)).compId);
            return false;
        }
    }

    /**
     * 是否打开文件校验开关
     */
    public boolean isFileErrorCheckSwitch() {
		// Fixed at construction; config changes after startup are not seen.
		return isFileErrorCheckSwitch;
    }


    /**
     * Dedup key for queued checks in workSet, combining the mode flag with either a relative file
     * path or a compId.
     */
    public static class CheckInfo {
        /**
         * true, compKey是文件路径;
         * false, compKey是compId
         */
        boolean isFilePath;
        String compKey;

        public CheckInfo(boolean isFilePath, String compKey) {
            this.isFilePath = isFilePath;
            // A null key becomes an empty string so equals, hashCode and toString never see null.
            this.compKey = compKey == null ? "" : compKey;
        }


        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            if (object == null || getClass() != object.getClass()) return false;

            CheckInfo checkInfo = (CheckInfo) object;

            return isFilePath == checkInfo.isFilePath && TextUtils.equals(compKey, checkInfo.compKey);
        }

        @Override
        public int hashCode() {
            // Hashes the toString form such as "truea/b.js"; equal objects produce equal strings,
            // so this agrees with equals.
            return SafeCalls.stringHashCode(toString());
        }

        @Override
        public String toString() {
            return isFilePath + compKey;
        }
    }

    /**
     * One component's recorded length and md5 for one file path, plus the cache state validateFile
     * uses to skip hashing.
     */
    public static class FilesMd5Infos {
        String compId;
        long length;
        String md5;
        /**
         * File modification time taken when the entry was indexed, later raised only through
         * re-indexing.
         */
        long latestModifyTime;
        /**
         * Written by validateFile while it holds the list's lock.
         */
        boolean isChecked;

        public FilesMd5Infos(String compId, long length, String md5, long latestModifyTime, boolean isChecked) {
            this.compId = compId;
            this.length = length;
            this.md5 = md5;
            this.latestModifyTime = latestModifyTime;
            this.isChecked = isChecked;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            if (object == null || getClass() != object.getClass()) return false;

            FilesMd5Infos filesMd5Infos = (FilesMd5Infos) object;

            // Equality ignores length, md5 and time, so a list holds at most one entry per
            // component after updateCompMd5Info's remove and add.
            return TextUtils.equals(compId, filesMd5Infos.compId);
        }

        @Override
        public int hashCode() {
            return SafeCalls.stringHashCode(compId);
        }
    }
}
