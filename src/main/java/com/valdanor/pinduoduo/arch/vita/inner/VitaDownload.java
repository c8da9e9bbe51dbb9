/*
 * Classifies a component download URL as a diff or full patch of a given archive format by
 * matching it against the URL pairs in the component's remote info. It also forwards list
 * downloads and update-status queries to the instance returned by VitaDownloaderV2.get().
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;

import java.util.List;

public class VitaDownload {

    /**
     * Each constant pairs a display label with a numeric id; UNKNOWN alone carries -1.
     */
    public enum PatchType {
        ZIP_DIFF("Zip Diff", 1),
        ZIP_FULL("Zip Full", 2),
        Z7_DIFF("7z Diff", 3),
        Z7_FULL("7z Full", 4),
        BR_DIFF("Br Diff", 5),
        BR_FULL("Br Full", 6),
        UNKNOWN("Unknown", -1),
        ;

        public String val;
        public int id;

        PatchType(String val, int id) {
            this.val = val;
            this.id = id;
        }
    }


    public static PatchType getPatchType(CompDownloadInfo compInfo, String url) {
        // A null or empty url returns UNKNOWN before compInfo is read, so compInfo may be null
        // only in this case.
        if (TextUtils.isEmpty(url)) {
            return PatchType.UNKNOWN;
        }
        // The first match wins, checking diffs before fulls and brotli, then 7z, then zip. A URL
        // present in both the brotli diff pair and the zip pair yields BR_DIFF.
        if (SafeCalls.equals(url, compInfo.remoteInfo.getBrotliDiffPair().a)) {
            return PatchType.BR_DIFF;
        }
        if (SafeCalls.equals(url, compInfo.remoteInfo.getSevenzDiffPair().a)) {
            return PatchType.Z7_DIFF;
        }
        if (SafeCalls.equals(url, compInfo.remoteInfo.getZipDiffPair().a)) {
            return PatchType.ZIP_DIFF;
        }
        if (SafeCalls.equals(url, compInfo.remoteInfo.getBrotliPair().a)) {
            return PatchType.BR_FULL;
        }
        if (SafeCalls.equals(url, compInfo.remoteInfo.getSevenzPair().a)) {
            return PatchType.Z7_FULL;
        }
        if (SafeCalls.equals(url, compInfo.remoteInfo.getZipPair().a)) {
            return PatchType.ZIP_FULL;
        }
        return PatchType.UNKNOWN;
    }

    public static void downloadList(List<CompDownloadInfo> downloads) {
        VitaDownloaderV2.get().downloadList(downloads);
    }

    public static UpdateStatus getUpdateStatus() {
        return VitaDownloaderV2.get().getUpdateStatus();
    }


}
