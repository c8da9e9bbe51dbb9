/*
 * Reacts to HTTP 403, 424 and 429 responses either by reporting the event or by posting a login
 * prompt to the main thread. handle gates on the router service's useLoginTokenService, filters
 * the status, asks the service whether the response is a downgrade, then hands off to
 * sendLoginMessage. handle returns false on every path, whatever sendLoginMessage decides; the
 * login launch itself happens later through the service.
 */
package com.valdanor.pinduoduo.net_adapter.hera.specialcode.login;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.net_adapter.hera.specialcode.SpecialCodeContext;
import com.valdanor.pinduoduo.net_adapter.hera.specialcode.SpecialCodeHandler;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

public class Login40001Handler implements SpecialCodeHandler {

    private static String TAG = "SpecialCode40001Handler";

    private static int STATUS_CODE_424 = 424;
    private static int STATUS_CODE_403 = 403;
    private static int STATUS_CODE_429 = 429;
    private static int ERROR_CODE_40001 = 40001;

    @Override
    public boolean handle(Response response, QuickCall call, String body,
                          SpecialCodeContext specialCodeContext) {
        if (!SpecialCode40001ServiceHolder.getService().useLoginTokenService()) {
            return false;
        }
        int statusCode = response.code();
        Request request = response.request();
        // A missing request or URL gives an empty string, which is what isDowngradeResponse
        // receives.
        String url =
            null == request || null == request.url() ? "" :
                request.url().toString();
        // Only 424, 403 and 429 continue; any other status returns false at once.
        if (statusCode != STATUS_CODE_424 && statusCode != STATUS_CODE_403 &&
            statusCode != STATUS_CODE_429) {
            return false;
        }
        try {
            boolean downgradeResponse =
                SpecialCode40001ServiceHolder.getService().isDowngradeResponse(url, statusCode);
            sendLoginMessage(statusCode, request, ERROR_CODE_40001, downgradeResponse);
        } catch (Throwable e) {
            Logger.e(TAG,"");
        }
        return false;
    }

    /**
     * 处理login业务
     */
    private boolean sendLoginMessage(final int statusCode, final Request apiRequest, int errorCode, boolean downgradeResponse) {
        // handle always passes ERROR_CODE_40001, so this check never rejects calls made from
        // handle.
        if (errorCode != ERROR_CODE_40001) {
            return false;
        }

        Logger.i(TAG, "sendLoginApiMessage url:%s,statusCode:%d, errorCode:%d, downgradeResponse:%s", apiRequest.url().toString(),statusCode, errorCode, downgradeResponse);

        // Downgraded responses are ignored while the A/B switch (queried with default true) is on;
        // e.g. downgradeResponse true with the switch unset returns false without prompting.
        if (downgradeResponse && AbTest.isTrue("ab_ignore_downgrade_response_40001_67100", true)) {
            Logger.i(TAG, "hit downgradResponse logic,return");
            return false;
        }

        if (SpecialCode40001ServiceHolder.getService().isNativeRequest(apiRequest)) {
            // A logged-in user getting 403 or 429 is only reported, under custom report id 91295,
            // with the status as a tag and the error code and URL as extras; no login is launched.
            boolean sendLogin403 = (statusCode == STATUS_CODE_403 || statusCode == STATUS_CODE_429) && SpecialCode40001ServiceHolder.getService().currentIsLogin();
            if (sendLogin403) {
                HashMap<String, String> tags = new HashMap<>();
                NullSafeOps.safeHashMapPut(tags, "statusCode", String.valueOf(statusCode));

                HashMap<String, String> extrasMap = new HashMap<>();
                NullSafeOps.safeHashMapPut(extrasMap, "errorCode", "40001");
                NullSafeOps.safeHashMapPut(extrasMap, "url", apiRequest.url().toString());

                CustomReport customReport = new CustomReport.CustomReportBuilder()
                        .setReportId(91295L).setTags(tags).setExtras(extrasMap).build();

                ITracker.PMMReport().report(customReport);
                return false;
            } else if (statusCode == STATUS_CODE_403 || statusCode == STATUS_CODE_429 || statusCode == STATUS_CODE_424) {
                Logger.i(TAG, "sendLoginApiMessageNew,statusCode:%d", statusCode);
                // launchLoginIfNeed runs later on the main handler, so the true result only means
                // the task was posted.
                HandlerBuilder.getMainHandler(ThreadBiz.Network)
                        .post("CquickCallBizLogicDelegate#sendLoginApiMessageNew",
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        SpecialCode40001ServiceHolder.getService().launchLoginIfNeed(statusCode,ERROR_CODE_40001,apiRequest);
                                    }
                                });
                return true;
            }
            return false;
        }
        // Requests the service does not judge native are skipped entirely.
        Logger.i(TAG, "sendLoginApiMessage but is not native request ,ignore!");
        return false;
    }

}
