/*
 * Static helpers around component download info. resolveDiffType works out which package variant
 * an md5 belongs to. The other two methods forward to the meta monitor supplied by VitaContext:
 * one hands it a batch of download infos and the other fetches its DownloadingRegistry.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.text.TextUtils;

import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.List;

public class DownloadDiffHelper {


    /**
     * Each variant carries a display label and a numeric code; UNKNOWN uses -1.
     */
    public enum DiffType {
        ZIP_DIFF("Zip Diff", 1),
        ZIP_FULL("Zip Full", 2),
        Z7_DIFF("7z Diff", 3),
        Z7_FULL("7z Full", 4),
        BR_DIFF("Br Diff", 5),
        BR_FULL("Br Full", 6),
        UNKNOWN("Unknown", -1);


        public final String label;
        public final int code;

        DiffType(String label, int code) {
            this.label = label;
            this.code = code;
        }
    }

    /**
     * Checks the diff variants before the full ones, brotli then 7z then zip, and returns the
     * first whose pair's first element equals md5. If two pairs share an md5, the earlier check
     * wins. An empty or null md5 gives UNKNOWN without touching downloadInfo; otherwise
     * downloadInfo and its remoteInfo must be non-null.
     */
    public static DiffType resolveDiffType(CompDownloadInfo downloadInfo, String md5) {
        if (TextUtils.isEmpty(md5)) {
            return DiffType.UNKNOWN;
        }
        if (NullSafeOps.safeStringEquals(md5, downloadInfo.remoteInfo.getBrotliDiffPair().first)) {
            return DiffType.BR_DIFF;
        }
        if (NullSafeOps.safeStringEquals(md5, downloadInfo.remoteInfo.getSevenzDiffPair().first)) {
            return DiffType.Z7_DIFF;
        }
        if (NullSafeOps.safeStringEquals(md5, downloadInfo.remoteInfo.getZipDiffPair().first)) {
            return DiffType.ZIP_DIFF;
        }
        if (NullSafeOps.safeStringEquals(md5, downloadInfo.remoteInfo.getBrotliPair().first)) {
            return DiffType.BR_FULL;
        }
        if (NullSafeOps.safeStringEquals(md5, downloadInfo.remoteInfo.getSevenzPair().first)) {
            return DiffType.Z7_FULL;
        }
        if (NullSafeOps.safeStringEquals(md5, downloadInfo.remoteInfo.getZipPair().first)) {
            return DiffType.ZIP_FULL;
        }
        return DiffType.UNKNOWN;
    }

    public static void reportDownloadInfos(List<CompDownloadInfo> downloadInfos) {
        VitaContext.getModuleProvider().getMetaMonitor().updateDownloadInfos(downloadInfos);
    }

    public static DownloadingRegistry getDownloadingRegistry() {
        return VitaContext.getModuleProvider().getMetaMonitor().getPatchProcess();
    }
}
