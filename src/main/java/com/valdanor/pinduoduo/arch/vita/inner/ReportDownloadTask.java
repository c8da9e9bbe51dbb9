/*
 * Sends one component deployment report to the server. The constructor fills a request with the
 * status, deploy id, component id and private properties. run serializes that request to JSON and
 * posts it asynchronously to the component report path under the delegate's base URL. The outcome
 * is only logged; nothing is retried or returned to the caller.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.quickcall.HttpErrorResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.io.IOException;
import java.io.Serializable;

public class ReportDownloadTask implements Runnable {

    /**
     * Filled once by the constructor and read by run.
     */
    private final DownloadReportRequest request = new DownloadReportRequest();

    public ReportDownloadTask(int status, long deployId, String cpntId, String privateProperties) {
        this.request.status = status;
        this.request.deployId = deployId;
        this.request.cpntId = cpntId;
        this.request.privateProperties = privateProperties;
    }

    @Override
    public void run() {
        DownloadReportRequest req = request;
        if (req == null) {
            return;
        }
        // If serialization yields an empty string, run stops silently and sends nothing.
        String json = JSONFormatUtils.toJson(req);
        if (TextUtils.isEmpty(json)) {
            return;
        }
        // enqueue returns at once and the callbacks fire later, so the return of run does not mean
        // the report was delivered.
        QuickCall.newWebBuilder(VitaContext.getDelegate().getBaseUrl() + "/api/app/v1/component/report")
                .setJsonString(json)
                .build()
                .enqueue(new QuickCall.Callback<String>() {

                    @Override
                    public void onFailure(IOException e) {
                        // A failure that comes with no exception object is not logged at all.
                        if (e != null) {
                            Logger.e("Vita.ReportDownloadTask", "report fail: %s", e.getMessage());
                        }
                    }

                    @Override
                    public void onResponse(HttpErrorResponse<String> httpErrorResponse) {
                        // Any response that reaches this callback is logged as success without its
                        // contents being inspected.
                        Logger.i("Vita.ReportDownloadTask", "report success");
                    }
                });
    }

    /**
     * The SerializedName annotations map fields to snake_case JSON keys, for example deployId is
     * written as deploy_id and cpntId as cpnt_id.
     */
    static class DownloadReportRequest implements Serializable {

        private static final long serialVersionUID = 140616392998572195L;

        @SerializedName("status")
        int status;

        @SerializedName("deploy_id")
        long deployId;

        @SerializedName("cpnt_id")
        String cpntId;

        @SerializedName("private_properties")
        String privateProperties;

    }
}
