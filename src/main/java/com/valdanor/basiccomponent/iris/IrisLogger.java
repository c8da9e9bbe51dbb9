/*
 * Records the lifecycle of download tasks for telemetry. a stores a task's info together with a
 * start record. b queues removal of that start record on the shared worker thread, then has c
 * build and send a metrics report. c gathers string tags, string extras and numeric fields from
 * the task info and the download response, logs them, and submits them as one custom report. d and
 * e send error events separately, gated by an A/B flag, and catch exceptions on that path.
 */
package com.valdanor.basiccomponent.iris;

import com.liulishuo.okdownload.core.Util;

import android.os.Process;
import android.text.TextUtils;

import com.valdanor.basiccomponent.iris.config.IrisConfig;
import com.valdanor.basiccomponent.iris.storage.IrisInfo;
import com.valdanor.basiccomponent.iris.storage.IrisInfoStore;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadEngine;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;
import java.util.Map;

public class IrisLogger {
    private static final String TAG = "Iris.CMTReporter";

    /**
     * Both rows go through the same store singleton. The start record keeps the wall-clock time of
     * this call and the current process id, and b later deletes start info by the response id.
     */
    public static void a(IrisInfo irisInfo) {
        IrisInfoStore.getInstance().insertIrisInfo(irisInfo);
        IrisInfoStore.getInstance().insertStartInfo(irisInfo, System.currentTimeMillis(), String.valueOf(Process.myPid()));
    }

    public static void b(final DownloadResponse response, final IrisInfo iInfo) {
        // Deletion runs on the worker thread, separately from the report below, so a throw from c
        // does not stop it.
        IrisSharedHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                IrisInfoStore.getInstance().deleteStartInfo(response.getId());
            }
        });
        // Any Throwable from c is logged and dropped, so callers never see a reporting failure.
        try {
            c(response, iInfo);
        } catch (Throwable e) {
            Logger.e(TAG, "occur e:%s", NullSafeOps.safeThrowableMessage(e));
        }
    }

    public static void c(final DownloadResponse response, final IrisInfo iInfo) {
        Map<String, String> tags = new HashMap<>();
        NullSafeOps.safeMapPut(tags, "t_sceneId", iInfo.getBusiness());
        // A response status of 8 is reported as error code "200". Any other status reports the
        // response's own error code as text, e.g. 404 gives "404".
        NullSafeOps.safeMapPut(tags, "t_errorCode", (response.getStatus() == 8 ? "200" : (response.getErrorCode() + "")));
        NullSafeOps.safeMapPut(tags, "t_host", IrisUtils.getHost(iInfo.getUrl()));
        NullSafeOps.safeMapPut(tags, "t_cdnStrategyEnable", iInfo.getConnectionType() == DownloadEngine.CDN.port ? "yes" : "no");
        NullSafeOps.safeMapPut(tags, "t_rateLimitEnable", iInfo.getSpeedLimit() > 0 ? "yes" : "no");

        //网络参数
        Map<String, String> headers = response.getHeaders();
        // Content type is looked up under "content-type", then "Content-Type", then
        // "Content-type". Each later key is tried only while the earlier result is empty. With no
        // headers map, the tag is left out.
        if (headers != null) {
            String contentType = NullSafeOps.safeMapGet(headers, "content-type");
            if (TextUtils.isEmpty(contentType)) {
                contentType = NullSafeOps.safeMapGet(headers, "Content-Type");
            }
            NullSafeOps.safeMapPut(tags, "t_contentType", (TextUtils.isEmpty(contentType) ? (String) NullSafeOps.safeMapGet(headers, "Content-type") : contentType));
        }
        NullSafeOps.safeMapPut(tags, "t_cache", response.isFromCacheFile() ? "yes" : "no");
        NullSafeOps.safeMapPut(tags, "t_background", iInfo.isAutoResume() ? "yes" : "no");
        NullSafeOps.safeMapPut(tags, "t_resumeTask", response.isFromBreakpoint() ? "yes" : "no");
        NullSafeOps.safeMapPut(tags, "t_externalPath", !iInfo.isManualCallback() ? "no" : "yes");
        // Appending "" turns a null URL into the text "null", so the host tag below is skipped
        // only for an empty string. The same text is also sent as an extra.
        String innerRealUseUrl = response.getInnerRealUseUrl() + "";
        if (!TextUtils.isEmpty(innerRealUseUrl)) {
            NullSafeOps.safeMapPut(tags, "t_inner_realuse_host", IrisUtils.getHost(innerRealUseUrl));
        }
        // Priority maps to a rank: 2 gives 1, 4 gives 2 and 8 gives 3. Any other value, such as 6,
        // gives 0.
        NullSafeOps.safeMapPut(tags, "t_taskPriority", (iInfo.getIrisPriority() == 2 ? 1 : iInfo.getIrisPriority() == 4 ? 2 : iInfo.getIrisPriority() == 8 ? 3 : 0) + "");
        Map<String, String> extras = new HashMap<>();
        NullSafeOps.safeMapPut(extras, "f_download", iInfo.getUrl() + "");
        NullSafeOps.safeMapPut(extras, "f_inner_realuse_url", innerRealUseUrl);
        NullSafeOps.safeMapPut(extras, "f_errorInfo", response.getErrorMsg() + "");
        NullSafeOps.safeMapPut(extras, "f_saveFileDir", iInfo.getFilepath() + "");
        String irisId = iInfo.getIrisId();
        // True only when the iris id is non-empty and starts with "opt2Logic". It is sent next to
        // the global switch state from IrisOptHelper.
        NullSafeOps.safeMapPut(extras, "af_is_opt_logic_irisId", String.valueOf(!TextUtils.isEmpty(irisId) && irisId.startsWith("opt2Logic")));
        NullSafeOps.safeMapPut(extras, "af_open_opt_logic", String.valueOf(IrisOptHelper.isEnabled()));
        Map<String, Long> longFields = new HashMap<>();
        NullSafeOps.safeMapPut(longFields, "v_downloadTimeout", iInfo.getTimeout());
        // Always sent as the fixed value -1.
        NullSafeOps.safeMapPut(longFields, "v_maxRetryCount", -1L);
        NullSafeOps.safeMapPut(longFields, "v_curRetryCount", (long) response.getRetryCount());

        //耗时相关
        NullSafeOps.safeMapPut(longFields, "v_taskTotalCost", response.getTotalCost());
        NullSafeOps.safeMapPut(longFields, "v_taskWaitCost", response.getQueueCost());
        NullSafeOps.safeMapPut(longFields, "v_taskLoadCost", response.getDownloadCost());

        //文件大小
        NullSafeOps.safeMapPut(longFields, "v_fileSize", response.getTotalSize());
        NullSafeOps.safeMapPut(longFields, "v_downloadedSize", response.getCurrentSize());
        NullSafeOps.safeMapPut(longFields, "v_rateLimit", (long) iInfo.getSpeedLimit());
        NullSafeOps.safeMapPut(longFields, "av_readTimeoutInternal", IrisConfig.getReadTimeoutInternal());
        // Logging happens before sending, so the values reach the log even if the report call
        // throws, which b then catches.
        Logger.i(TAG, "reportNew: tags:%s,fields:%s,values:%s", tags, extras, longFields);
        ITracker.PMMReport().report(new CustomReport.CustomReportBuilder()
                .setReportId(91082L)
                .setTags(tags)
                .setExtras(extras)
                .setLongFields(longFields)
                .build());
    }

    /**
     * Same as e, with an empty payload map.
     */
    public static void d(int errorCode, String errorMsg) {
        e(errorCode, errorMsg, new HashMap<String, String>());
    }

    /**
     * Error events go out only while the A/B key "ab_iris_report_to_marmot_5200" is on, and both
     * branches log their outcome. An Exception is logged as a warning and swallowed, but an Error
     * still propagates. A null errorMsg is sent as "null".
     */
    public static void e(int errorCode, String errorMsg, Map<String, String> eTags) {
        try {
            if (AbTest.instance().isFlowControl("ab_iris_report_to_marmot_5200", true)) {
                ITracker.error().module(30528).errorCode(errorCode).msg(errorMsg + "").payload(eTags).track();
                Util.e(TAG, "report to marmot success, errorCode:" + errorCode + " msg:" + errorMsg, null);
            } else {
                Util.e(TAG, "report to marmot denied, errorCode:" + errorCode + " msg:" + errorMsg, null);
            }
        } catch (Exception e) {
            Util.w(TAG, "reportToMarmot error:" + NullSafeOps.safeExceptionMessage(e));
        }
    }
}
