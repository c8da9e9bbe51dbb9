/*
 * Sends patch lifecycle events to a batch report endpoint. reportBatch keeps only the actions
 * listed in reportTypes and turns them into their codes. It attaches the commit id, the current
 * and target patch versions, the report type and the APK architecture, then hands the request to
 * sendRequest, which queues it through QuickCall.
 */
package com.valdanor.pinduoduo.patch.report;

import android.content.Context;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.ServiceProvider;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.upgrade.PatchConfig;
import com.valdanor.pinduoduo.volantis2.PatchAction;
import com.valdanor.pinduoduo.upgrade.util.ApkArchUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import okhttp3.HttpUrl;

public class PatchReporter {
    /**
     * The only actions that get reported; any other action in a batch is dropped silently.
     */
    private static final List<PatchAction> reportTypes = Arrays.asList(PatchAction.PatchClear, PatchAction.InstallBegin, PatchAction.InstallOk, PatchAction.InstallFail, PatchAction.DownloadBegin, PatchAction.DownloadOk, PatchAction.DownloadFail, PatchAction.LoadOk, PatchAction.LoadFail);
    private final Context context;

    public PatchReporter(Context context) {
        this.context = context;
    }

    private <T> void sendRequest(HttpUrl.Builder builder,
                                 ServiceProvider.RequestBuilder requestBuilder, boolean sync,
                                 QuickCall.Callback<T> callback) {
        // The request is queued asynchronously with one retry.
        QuickCall quickCall = QuickCall.newWebBuilder(builder.build().toString())
                .setRequestBody(requestBuilder.build()).setRetryCount(1)
                .build();
        if (null != callback) {
            // With no callback, the call is queued fire-and-forget, so its outcome is never seen.
            quickCall.enqueue(callback);
        } else {
            quickCall.enqueueWithoutCallback();
        }
    }

    public void reportBatch(List<PatchAction> actionList, String commit_id, long newPatchVersion, String reportType, QuickCall.Callback<Void> callback) {
        List<Integer> codeList = new ArrayList<>();
        Iterator<PatchAction> iterator = NullSafeOps.safeIterator(actionList);
        while (iterator.hasNext()) {
            PatchAction action = iterator.next();
            // Filters and keeps order and duplicates. For example, [DownloadBegin, an unlisted
            // action, DownloadBegin] gives two identical codes.
            if (reportTypes.contains(action)) {
                codeList.add(action.code);
            }
        }

        // When nothing survives the filter, no request is sent and the callback is never invoked.
        if (NullSafeOps.safeListSize(codeList) == 0) return;
        // The old version is the one PatchConfig currently holds, so calling this before
        // PatchConfig is updated reports the pre-upgrade version.
        long oldPatchVersion = PatchConfig.getInstance().getPatchVersion();

        // Both versions go as decimal strings, while code_list goes as the integer list.
        ServiceProvider.RequestBuilder requestBuilder = Foundation.getInstance()
                .getServices().getRequestBuilder()
                .addParam("code_list", codeList)
                .addParam("commit_id", commit_id)
                .addParam("type", reportType)
                .addParam("old_patch_ver", String.valueOf(oldPatchVersion))
                .addParam("to_patch_ver", String.valueOf(newPatchVersion))
                .addParam("apk_arch", ApkArchUtil.getApkArch());
        HttpUrl.Builder builder = HttpUrl.get("https://meta.example/api/app/v1/patch/batch/report").newBuilder();
        sendRequest(builder, requestBuilder, false, callback);
    }
}
