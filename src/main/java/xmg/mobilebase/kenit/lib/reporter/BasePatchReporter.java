package xmg.mobilebase.kenit.lib.reporter;

import android.content.Context;
import android.content.Intent;

import java.io.File;

import xmg.mobilebase.kenit.lib.util.KenitLog;
import xmg.mobilebase.kenit.loader.shareutil.SharePatchInfo;

/**
 * The patch reporter that logs each step of a patch install; apps extend it to add their own.
 */
public class BasePatchReporter implements PatchReporter {

    private static final String TAG = "Kenit.BasePatchReporter";

    protected final Context context;

    public BasePatchReporter(Context context) {
        this.context = context;
    }

    @Override
    public void onPatchServiceStart(Intent intent) {
        KenitLog.info(TAG, "patch service start");
    }

    @Override
    public void onPatchException(File patchFile, Throwable e) {
        KenitLog.info(TAG, "patch exception, file: " + patchFile + ", error: " + e);
    }

    @Override
    public void onPatchInfoCorrupted(File patchFile, String oldVersion, String newVersion) {
        KenitLog.info(TAG, "patch info corrupted, file: " + patchFile + ", old: " + oldVersion + ", new: " + newVersion);
    }

    @Override
    public void onPatchPackageCheckFail(File patchFile, int errorCode) {
        KenitLog.info(TAG, "patch package check fail, file: " + patchFile + ", code: " + errorCode);
    }

    @Override
    public void onPatchResult(File patchFile, boolean success, long cost) {
        KenitLog.info(TAG, "patch result, file: " + patchFile + ", success: " + success + ", cost: " + cost);
    }

    @Override
    public void onPatchTypeExtractFail(File patchFile, File extractTo, String filename, int fileType) {
        KenitLog.info(TAG, "patch extract fail, file: " + patchFile + ", to: " + extractTo + ", name: " + filename + ", type: " + fileType);
    }

    @Override
    public void onPatchVersionCheckFail(File patchFile, SharePatchInfo oldPatchInfo, String patchFileVersion) {
        KenitLog.info(TAG, "patch version check fail, file: " + patchFile + ", version: " + patchFileVersion);
    }
}
