/*
 * Static helpers for component downloads. They classify a download's patch type from its
 * CompDownloadInfo and URL, check downloaded files, and sort failures into retryable or storage
 * errors. They also report failures with a map of download context and pick the next URL pair to
 * try, falling back from diff packages to full packages. One static DownloadingRegistry is shared
 * by all callers: reset clears it and deleteComponent records an md5 in it.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;
import com.valdanor.pinduoduo.arch.vita.utils.StringMapBuilder;

import java.io.File;
import java.util.Map;

final class VitaInnerUtils {

    private static final DownloadingRegistry componentManager = new DownloadingRegistry();

    static void reset() {
        componentManager.clear();
    }

    static void deleteComponent(String md5) {
        componentManager.addComponent(md5);
    }

    static DownloadingRegistry getManager() {
        return componentManager;
    }

    /**
     * DownloadDiffHelper may resolve no type; a null result is reported as the UNKNOWN label
     * instead of being passed on.
     */
    static String getPatchType(CompDownloadInfo info, String url) {
        DownloadDiffHelper.DiffType diffType = DownloadDiffHelper.resolveDiffType(info, url);
        if (diffType != null) {
            return diffType.label;
        } else {
            return DownloadDiffHelper.DiffType.UNKNOWN.label;
        }
    }

    /**
     * A null or empty path is invalid, and so is an existing file of zero length, so an empty
     * download is rejected as well as a missing one.
     */
    static boolean isFileValid(String file) {
        if (TextUtils.isEmpty(file)) {
            return false;
        }
        File targetFile = new File(file);
        return NullSafeOps.safeFileExists(targetFile) && targetFile.length() > 0;
    }


    /**
     * Only the three diff labels count; full-package types and UNKNOWN, including the unresolved
     * case from getPatchType, return false.
     */
    static boolean isDiffPatch(CompDownloadInfo info, String url) {
        String patchType = getPatchType(info, url);
        return NullSafeOps.safeStringEquals(DownloadDiffHelper.DiffType.BR_DIFF.label, patchType) ||
                NullSafeOps.safeStringEquals(DownloadDiffHelper.DiffType.Z7_DIFF.label, patchType) ||
                NullSafeOps.safeStringEquals(DownloadDiffHelper.DiffType.ZIP_DIFF.label, patchType);
    }

    /**
     * Either condition alone is enough. For example, code 404 is retryable, code 488 is not unless
     * errorCode is in -100..-1 (say -3), and code 200 with errorCode 0 is not retryable.
     */
    static boolean isRetryableError(int code, int errorCode) {
        return (400 <= code && code < 488) || (500 <= code && code < 600) || (-100 <= errorCode && errorCode < 0);
    }

    /**
     * Both checks match substrings of the message text, so a null or empty message is never a
     * storage error.
     */
    static boolean isStorageError(String err) {
        return isDiskFullError(err) || isReadOnlyError(err);
    }

    static boolean isDiskFullError(String err) {
        if (TextUtils.isEmpty(err)) {
            return false;
        }
        return err.contains("No space left on device")
                || err.contains("Disk space overflow")
                || err.contains("write failed: ENOSPC (No space left on device)")
                || err.contains("open failed: ENOSPC (No space left on device)");
    }

    static boolean isReadOnlyError(String err) {
        if (TextUtils.isEmpty(err)) {
            return false;
        }
        return err.contains("Read-only file system")
                || err.contains("Permission denied");
    }

    static void reportDownloadError(int err, String errInfo, CompDownloadInfo info, String finalUrl) {
        reportDownloadErrorWithExtras(err, errInfo, info, finalUrl, null);
    }

    /**
     * info.remoteInfo is dereferenced here, so it must not be null. Extras are merged after the
     * base fields, so an extra with the same key, such as "patchType", replaces the computed
     * value. Null or empty extras leave the base map as it is.
     */
    static void reportDownloadErrorWithExtras(int err, String errInfo, CompDownloadInfo info, String finalUrl, Map<String, String> extras) {
        Map<String, String> reportInfo = StringMapBuilder
                .create()
                .put("compName", CompIdUtils.getCompId(info.remoteInfo.componentId))
                .put("localVersion", info.localVersion)
                .put("newVersion", info.remoteInfo.version)
                .put("downloadUrl", finalUrl)
                .put("patchType", getPatchType(info, finalUrl))
                .put("realLocalVersion", VitaContext.getFileManager().getComponentVersion(info.remoteInfo.componentId))
                .put("irisDownloader", "true")
                .getParams();
        if (extras != null && !extras.isEmpty()) {
            reportInfo.putAll(extras);
        }

        VitaContext.getModuleProvider().getReporter().report(
                info.remoteInfo.componentId,
                err,
                errInfo,
                reportInfo);
    }

    /**
     * The type is resolved against the URL currently held in downloadingMeta.first. Known diff
     * types retry their own format first and then fall back to the zip pair. Full types and
     * ZIP_DIFF go straight to the zip pair.
     */
    static Pair<String, String> acquireNextDownloadUrl(boolean finalAttempt, CompDownloadInfo info) {
        RemoteComponentInfo remoteComponentInfo = info.remoteInfo;
        Pair<String, String> pair = Pair.create("", "");
        DownloadDiffHelper.DiffType diffType = DownloadDiffHelper.resolveDiffType(info, info.downloadingMeta.first);
        switch (diffType) {
            case BR_DIFF:
                pair = remoteComponentInfo.getBrotliPair();
                if (isEmptyUrl(pair)) {
                    pair = remoteComponentInfo.getZipPair();
                }
                break;
            case Z7_DIFF:
                pair = remoteComponentInfo.getSevenzPair();
                if (isEmptyUrl(pair)) {
                    pair = remoteComponentInfo.getZipPair();
                }
                break;
            case BR_FULL:
            case Z7_FULL:
            case ZIP_DIFF:
                pair = remoteComponentInfo.getZipPair();
                break;
            // With diffFlag set, the brotli diff pair is kept only on the final attempt; otherwise
            // the 7z diff pair is tried, then the zip diff pair. For example, if not final, 7z
            // diff is empty and zip diff has a URL, the zip diff pair is returned. If no diff pair
            // is usable, control falls through to the full packages below.
            case UNKNOWN:
                if (remoteComponentInfo.diffFlag) {
                    pair = remoteComponentInfo.getBrotliDiffPair();
                    if (finalAttempt && !isEmptyUrl(pair)) {
                        break;
                    }
                    pair = remoteComponentInfo.getSevenzDiffPair();
                    if (isEmptyUrl(pair)) {
                        pair = remoteComponentInfo.getZipDiffPair();
                        if (isEmptyUrl(pair)) {
                            // 什么都没获取到，回退到全量包
                        } else {
                            // 选择zipDiff方式
                            break;
                        }
                    } else {
                        // 选择7zDiff方式
                        break;
                    }
                }
                // Full packages follow the same order: brotli is kept only on the final attempt,
                // then 7z, then zip.
                pair = remoteComponentInfo.getBrotliPair();
                if (finalAttempt && !isEmptyUrl(pair)) {
                    break;
                }
                pair = remoteComponentInfo.getSevenzPair();
                if (isEmptyUrl(pair)) {
                    pair = remoteComponentInfo.getZipPair();
                    // If even the zip pair is empty, that empty or null pair is returned, and
                    // callers must check it themselves.
                    if (isEmptyUrl(pair)) {
                        // 什么都拿不到，无解
                        break;
                    } else {
                        // full patch zip
                    }
                }
                break;
        }
        Logger.d("Vita.VitaInnerUtils", "[acquireNextDownloadUrl] compId:%s, type:%s, ret:%s", info.remoteInfo.componentId, diffType, pair);
        return pair;
    }

    /**
     * Only the first element is checked; a pair whose second element is empty still counts as
     * usable.
     */
    private static boolean isEmptyUrl(Pair<String, String> pair) {
        return pair == null || TextUtils.isEmpty(pair.first);
    }
}
