/*
 * Callback hooks the upload manager uses to hand out summary maps. onUploadSuccess receives the
 * size and flag summary before files are sent, and onReportRecorded receives the details of a
 * traffic-limited request. NOOP implements every hook as an empty method.
 */
package com.valdanor.pinduoduo.xlog_upload;

import java.util.Map;

public interface XlogUploadObserver {
    /**
     * @param scene       上传场景
     * @param request     上传请求
     * @param report_info 可用于上报用的信息
     */
    void onUploadSuccess(XlogUploadSetup.UploadScene scene, XlogUploadRequest request, Map<String, String> report_info);

    /**
     * reason is an int code whose meaning is left to the implementer.
     */
    void onUploadFailure(XlogUploadSetup.UploadScene scene, XlogUploadRequest request, int reason, Map<String, String> report_info);

    /**
     * Receives the traffic-limit map filled by the limit check plus login state, processes, dates,
     * uuid, scene and extras.
     */
    void onReportRecorded(Map<String, String> extras);

    /**
     * Ready-made empty implementation for callers that need no callbacks.
     */
    XlogUploadObserver NOOP = new XlogUploadObserver() {
        @Override
        public void onUploadSuccess(XlogUploadSetup.UploadScene scene, XlogUploadRequest request, Map<String, String> report_info) {

        }

        @Override
        public void onUploadFailure(XlogUploadSetup.UploadScene scene, XlogUploadRequest request, int reason, Map<String, String> report_info) {

        }

        @Override
        public void onReportRecorded(Map<String, String> extras) {

        }
    };
}
