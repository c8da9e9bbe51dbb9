/*
 * Keeps resumable-upload sessions keyed by file MD5, both in memory and in a persistent key-value
 * store, so an interrupted upload can resume from its saved session. The store holds an index set
 * under "md5_set" plus one serialized session string per MD5. updateBreakPoint and
 * removeBreakPoint keep the index, the per-MD5 entry and the in-memory map in step.
 * searchBreakPoint also claims the MD5, and the claim holds until releaseMd5, so a second search
 * for the same file fails in between. All public instance methods synchronize on the single
 * instance.
 */
package com.valdanor.pinduoduo.common.upload.media;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.common.upload.entity.UploadSessionInfo;
import com.valdanor.pinduoduo.common.upload.types.UploadTypes;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.module.BizModule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class UploadBreakPointHelper {
    private final HashMap<String, UploadSessionInfo> breakPoints = new HashMap<>();
    /**
     * Holds the MD5s currently claimed by a search. It lives only in memory, so it starts empty
     * each time the process starts.
     */
    private final Set<String> md5InUse = new HashSet<>();
    private final KvStore kvStore = KvStoreFactory.create(BizModule.Network, "galerie_break_point", false);

    private static class BreakPointHelperHolder {
        private static final UploadBreakPointHelper INSTANCE = new UploadBreakPointHelper();
    }

    public static UploadBreakPointHelper getInstance() {
        return BreakPointHelperHolder.INSTANCE;
    }

    /**
     * Runs once, on the first getInstance call, and loads every stored session into memory.
     * Sessions signed more than 10 hours ago (36,000,000 ms) are deleted instead.
     */
    private UploadBreakPointHelper() {
        Set<String> allMd5Set = kvStore.getStringSet("md5_set", new HashSet<>());
        Set<String> removeOverTimeMd5Set = new HashSet<>();
        UploadSessionInfo breakPointInfo;
        long currentTimeStamp = System.currentTimeMillis();
        for(String md5 : allMd5Set) {
            String breakPointString = kvStore.getString(md5, null);
            // Missing or unparseable entries are skipped but remain listed in the index.
            if (TextUtils.isEmpty(breakPointString)) {
                continue;
            }
            breakPointInfo = BreakPointInfoParseUtil.stringToInfo(breakPointString);
            if (breakPointInfo == null) {
                continue;
            }
            // 如果签名时长超过10小时，则删除相应的session
            if (currentTimeStamp - breakPointInfo.getSignTime() > 10 * 3600 * 1000) {
                // Removals from the index are collected here and applied after the loop, because
                // removing from a set during a for-each over it throws
                // ConcurrentModificationException.
                removeOverTimeMd5Set.add(md5);
                kvStore.remove(md5);
                continue;
            }
            NullSafeOps.safeHashMapPut(breakPoints, md5, breakPointInfo);
        }

        // 删除过期的md5
        for (String md5 : removeOverTimeMd5Set) {
            allMd5Set.remove(md5);
        }

        // 更新md5集合
        kvStore.putStringSet("md5_set", allMd5Set);
        Logger.i("Galerie.Upload.UploadBreakPointHelper", "load all break point" + allMd5Set.toString() + "remove over time break point:" + removeOverTimeMd5Set.toString());
    }

    public synchronized Pair<String, UploadSessionInfo> searchBreakPoint(String md5, long fileSize, long timestamp) {
        Logger.i("Galerie.Upload.UploadBreakPointHelper", "search BreakPointStore by md5:" + md5);
        if (TextUtils.isEmpty(md5)) {
            return new Pair<>(UploadTypes.UploadCheckResult.MD5_FAIL.getValue(), null);
        }

        // A file that is already claimed returns MD5_IN_USE, so two uploads of the same content
        // never share one session at the same time.
        boolean isMd5Use = md5InUse.contains(md5);
        Logger.i("Galerie.Upload.UploadBreakPointHelper", "isMd5Use:" + isMd5Use);
        if (isMd5Use) {
            return new Pair<>(UploadTypes.UploadCheckResult.MD5_IN_USE.getValue(), null);
        }
        // 将md5标记为占用
        md5InUse.add(md5);

        // The MD5 is claimed before any check, so every outcome after this point, including
        // conflicts and NONE_MATCH, needs a later releaseMd5.
        UploadSessionInfo breakPointInfo = (UploadSessionInfo) NullSafeOps.safeHashMapGet(breakPoints, md5);
        if (breakPointInfo != null) {
            // Checks run in order: size, then modification time, then signature age. The first
            // mismatch decides the result, and only the expired case deletes the stored session.
            if (fileSize != breakPointInfo.getFileSize()) {
                return new Pair<>(UploadTypes.UploadCheckResult.SIZE_CONFLICT.getValue(), null);
            }
            // 文件修改时间冲突
            if (timestamp != breakPointInfo.getLastModified()) {
                return new Pair<>(UploadTypes.UploadCheckResult.MODIFY_CONFLICT.getValue(), null);
            }

            // 签名失效时间超限制
            if (System.currentTimeMillis() - breakPointInfo.getSignTime() > 10 * 3600 * 1000) {
                removeBreakPoint(md5);
                return new Pair<>(UploadTypes.UploadCheckResult.SIGN_TIME_OVER.getValue(), null);
            }

            return new Pair<>(UploadTypes.UploadCheckResult.SUCCESS.getValue(), breakPointInfo);
        }

        // Reached only when no session is saved for this MD5.
        return new Pair<>(UploadTypes.UploadCheckResult.NONE_MATCH.getValue(), null);
    }

    /**
     * Overwrites any earlier session for the MD5 and adds it to the stored index. Adding an MD5
     * that is already present leaves the set unchanged.
     */
    public synchronized void updateBreakPoint(String md5, UploadSessionInfo info) {
        Logger.i("Galerie.Upload.UploadBreakPointHelper", "update BreakPointStore" + md5);
        NullSafeOps.safeHashMapPut(breakPoints, md5, info);
        Set<String> allMd5Set = kvStore.getStringSet("md5_set", new HashSet<>());
        allMd5Set.add(md5);
        kvStore.putStringSet("md5_set", allMd5Set);
        kvStore.putString(md5, BreakPointInfoParseUtil.infoToString(info));
    }

    /**
     * Deletes the session from memory, the index and the store, but does not release the MD5
     * claim.
     */
    public synchronized void removeBreakPoint(String md5) {
        Logger.i("Galerie.Upload.UploadBreakPointHelper", "remove BreakPointStore" + md5);
        breakPoints.remove(md5);
        Set<String> allMd5Set = kvStore.getStringSet("md5_set", new HashSet<>());
        allMd5Set.remove(md5);
        kvStore.putStringSet("md5_set", allMd5Set);
        kvStore.remove(md5);
    }

    /*
     *@Description: 释放md5占用
     */
    public synchronized void releaseMd5(String md5) {
        Logger.i("Galerie.Upload.UploadBreakPointHelper", "release md5" + md5);
        // Removing an MD5 that is not claimed has no effect.
        md5InUse.remove(md5);
    }

}
