/*
 * Handles the outcome of a Tinker patch install. It logs the result and reports success or failure
 * through PatchStatusReporter. Only from that report's callback, on upload success or failure
 * alike, does it run handlePatchResult. That step stops the patch service process. For a
 * successful patch it also deletes the raw patch file and records success, the need-kill flag and
 * a status value in PatchStateManager.
 */
package com.valdanor.pinduoduo.volantis.tinkerhelper;

import com.tencent.tinker.lib.service.DefaultTinkerResultService;
import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.lib.util.TinkerLog;
import com.tencent.tinker.lib.util.TinkerServiceInternals;
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.volantis.report.PatchStatusReporter;
import com.valdanor.pinduoduo.volantis.state.PatchStateManager;

import java.io.File;
import java.io.IOException;

public class PDDTinkerResultService extends DefaultTinkerResultService {


    @Override
    public void onPatchResult(final PatchResult result) {
        // A null result is logged and dropped, with no report and no clean-up.
        if (result == null) {
            TinkerLog.e("Pdd.PDDTinkerResultService", "PDDTinkerResultService received null result!!!!");
            return;
        }
        TinkerLog.i("Pdd.PDDTinkerResultService", "PDDTinkerResultService receive result: %s", result.toString());

        // Both callbacks lead to the same handling, so a failed upload still lets the local state
        // update run.
        PatchStatusReporter.getInstance(getApplicationContext()).reportInstallStatus(result.isSuccess, new QuickCall.Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response) {
                TinkerLog.i("Pdd.PDDTinkerResultService", "patch install status upload success");
                handlePatchResult(result);
            }

            @Override
            public void onFailure(IOException e) {
                TinkerLog.i("Pdd.PDDTinkerResultService", "patch install status upload fail");
                handlePatchResult(result);
            }
        }, null);
    }

    private void handlePatchResult(PatchResult result) {
        try {
            // A failure to stop the patch process is logged, and the rest still runs.
            TinkerServiceInternals.killTinkerPatchServiceProcess(getApplicationContext());
        } catch (Exception e) {
            TinkerLog.i("Pdd.PDDTinkerResultService", e.getMessage());
        }

        // if success, delete the raw patch file
        if (result.isSuccess) {

            File rawFile = new File(result.rawPatchFilePath);
            if (rawFile.exists()) {
                TinkerLog.i("Pdd.PDDTinkerResultService", "save delete raw patch file");
                SharePatchFileUtil.safeDeleteFile(rawFile);
            }
            // PatchStateManager is written only for successful patches; after a failure only the
            // process stop above has run.
            PatchStateManager.getInstance().setPatchSuccess(result.isSuccess);

            // checkIfNeedKill is inherited, and its answer is stored as is.
            boolean needKillByPatchResult = checkIfNeedKill(result);
            PatchStateManager.getInstance().setNeedKill(needKillByPatchResult);

            PatchStateManager.getInstance().setPatchStatus(3);
        }
    }

}
