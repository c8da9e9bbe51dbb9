/*
 * Receives patch-install callbacks from the Kenit reporter base. Each callback lets the base class
 * run first, then passes the call unchanged to an optional second PatchReporter, then records the
 * outcome for the app. Failure callbacks write to up to three places: an ErrorTracker report with
 * a fixed code, a patch_error custom parameter on PatchFlowKibanaReporter, and a short install
 * error string in PatchStatus that a later InstallFail event can read. onPatchServiceStart stamps
 * the install start time in PatchStatus, and onPatchResult passes the force-kill flag on to
 * PatchManager.
 */
package com.valdanor.pinduoduo.volantis.kenithelper;

import android.content.Context;
import android.content.Intent;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.volantis.kenithelper.util.ErrorTracker;
import com.valdanor.pinduoduo.volantis.kenithelper.util.PatchStatus;
import com.valdanor.pinduoduo.volantis.patch2.PatchManager;
import com.valdanor.pinduoduo.volantis.report2.PatchFlowKibanaReporter;

import java.io.File;

import xmg.mobilebase.kenit.lib.reporter.BasePatchReporter;
import xmg.mobilebase.kenit.lib.reporter.PatchReporter;
import xmg.mobilebase.kenit.loader.shareutil.SharePatchInfo;

class KenitPatchListener extends BasePatchReporter {
    /**
     * Optional downstream reporter that may be null, so every callback checks it before
     * forwarding.
     */
    private final PatchReporter listener;
    public KenitPatchListener(Context context, PatchReporter listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public void onPatchServiceStart(Intent intent) {
        super.onPatchServiceStart(intent);
        if(listener != null){
            listener.onPatchServiceStart(intent);
        }
        // Runs after forwarding. PatchStatus.getElapsedTime for InstallOk or InstallFail measures
        // from this stamp until PatchStatus.resetTiming clears it.
        PatchStatus.markInstallStart();
    }

    @Override
    public void onPatchException(File file, Throwable e) {
        super.onPatchException(file, e);
        if (listener != null) {
            listener.onPatchException(file, e);
        }
        // patch安装异常
        ErrorTracker.reportError(10031, "onPatchException:"+ NullSafeOps.safeThrowableMessage(e));
        PatchFlowKibanaReporter.addCustomParam("patch_error","onPatchException:"+ NullSafeOps.safeThrowableMessage(e));
        // Stores only the exception's simple class name, such as "IOException", as the install
        // error detail. The full message goes only to the two reports above.
        PatchStatus.setInstallErrorMessage(e.getClass().getSimpleName());
    }

    @Override
    public void onPatchInfoCorrupted(File file, String reason, String message) {
        super.onPatchInfoCorrupted(file, reason, message);
        if(listener != null){
            listener.onPatchInfoCorrupted(file, reason , message);
        }
        // patch元信息错误
        ErrorTracker.reportError(10032, "onPatchInfoCorrupted:"+reason+":"+message);
        PatchFlowKibanaReporter.addCustomParam("patch_error","onPatchInfoCorrupted:"+reason+":"+message);
        PatchStatus.setInstallErrorMessage("patch_info_corrupted");
    }

    @Override
    public void onPatchPackageCheckFail(File file, int errorCode) {
        super.onPatchPackageCheckFail(file , errorCode);
        if(listener != null){
            listener.onPatchPackageCheckFail(file ,errorCode);
        }
        // patch包检查失败
        PatchFlowKibanaReporter.addCustomParam("patch_error","onPatchPackageCheckFail");
        PatchFlowKibanaReporter.addCustomParam("errorCode",String.valueOf(errorCode));
        PatchStatus.setInstallErrorMessage("patch_package_check_fail");
    }

    @Override
    public void onPatchResult(File file, boolean forceKill, long tag) {
        super.onPatchResult(file, forceKill, tag);
        if(listener != null){
            listener.onPatchResult(file, forceKill, tag);
        }
        // Hands the force-kill decision to the PatchManager singleton; this class does nothing
        // else with it.
        PatchManager.getInstance().setForceKillFlag(forceKill);
    }

    @Override
    public void onPatchTypeExtractFail(File patchFile, File extractPatchRootPath, String tempPatchRootPath, int patchType) {
        super.onPatchTypeExtractFail(patchFile, extractPatchRootPath, tempPatchRootPath, patchType);
        if(listener != null){
            listener.onPatchTypeExtractFail(patchFile, extractPatchRootPath, tempPatchRootPath, patchType);
        }
        // patch type错误
        ErrorTracker.reportError(10033, "onPatchTypeExtractFail:"+patchType);
        PatchFlowKibanaReporter.addCustomParam("patch_error","onPatchTypeExtractFail");
        PatchStatus.setInstallErrorMessage("patch_type_extract_fail");
    }

    @Override
    public void onPatchVersionCheckFail(File file, SharePatchInfo info, String tag) {
        super.onPatchVersionCheckFail(file, info, tag);
        if(listener != null){
            listener.onPatchVersionCheckFail(file, info ,tag);
        }
        // patch version错误
        ErrorTracker.reportError(10034, "onPatchVersionCheckFail:"+tag);
        PatchFlowKibanaReporter.addCustomParam("patch_error","onPatchVersionCheckFail");
        PatchStatus.setInstallErrorMessage("patch_version_check_fail");
    }
}
