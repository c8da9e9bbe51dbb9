package xmg.mobilebase.kenit.lib.reporter;

import android.content.Intent;

import java.io.File;

import xmg.mobilebase.kenit.loader.shareutil.SharePatchInfo;

/**
 * Told how applying a downloaded patch went: the service start, each failure kind and the result.
 */
public interface PatchReporter {
    void onPatchServiceStart(Intent intent);

    void onPatchException(File patchFile, Throwable e);

    void onPatchInfoCorrupted(File patchFile, String oldVersion, String newVersion);

    void onPatchPackageCheckFail(File patchFile, int errorCode);

    void onPatchResult(File patchFile, boolean success, long cost);

    void onPatchTypeExtractFail(File patchFile, File extractTo, String filename, int fileType);

    void onPatchVersionCheckFail(File patchFile, SharePatchInfo oldPatchInfo, String patchFileVersion);
}
