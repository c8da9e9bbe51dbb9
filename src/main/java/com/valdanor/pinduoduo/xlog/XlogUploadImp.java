/*
 * Uploads one log file to a server in a chain of HTTP steps: it requests an upload signature,
 * initialises the upload, sends the file in 5 MB parts, completes the upload and then reports the
 * download address. Each step starts the next one from its success callback. The part upload is
 * handed to ThreadPool because it reads the file, posts synchronously and sleeps between tries.
 * The signature from the first step is sent as upload_sign in every later request. Failures go
 * through fail(), update the public state and errorCode fields, and, before completion, end the
 * XlogUploadCallback with onFinish.
 */
package com.valdanor.pinduoduo.xlog;

import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.basekit.thread.ThreadPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ad;

public class XlogUploadImp {

    /**
     * Shared instance used only to serialise ReportBody; retryUploadPart parses part responses
     * with its own new Gson.
     */
    private static final Gson gson = new Gson();

    private String filePath; // 文件路径
    /**
     * The constructor sets this to the full filePath, so the whole path is sent as file_name in
     * initUpload and as the file name of every part.
     */
    private String fileName; // 上传时使用的文件名

    private String authToken;
    private String clientInfo;

    private String pddUid;
    private String uuid;

    private boolean isOnline = true;
    /**
     * Set only through setExtras and passed on untouched to UploadHttp.reportError.
     */
    private int resultCode = 0;
    private String pddId;
    /**
     * reportAddress reads only app_version and additional_info from this map; fail passes the
     * whole map to reportError.
     */
    private Map<String, String> extras = new HashMap<>();
    private String description;

    private String signature; // 签名
    /**
     * Taken from the file length when uploadBody starts; zero ends the upload with error -3.
     */
    private long totalLength; //logFile总长度

    /**
     * Stays 0 while the upload runs; it becomes 1 only after reportAddress succeeds, which happens
     * after the callback has already been told of success.
     */
    public int state = 0; // 0-初始，1-成功，2-失败
    /**
     * Assigned inside fail. -3 has no name in errorName and is reported as "other".
     */
    public int errorCode = 0; // 0-正常， -1-获取签名，-2初始化，-3读取文件，-4上传，-5 complete，-6同步地址

    private String taskId;
    XlogUploadCallback callback;

    /**
     * The entries are copied into the existing map rather than keeping the caller's map, so later
     * changes to that map do not reach this object; null or empty input just clears it.
     */
    protected void setExtras(int resultCode, Map<String, String> extras) {
        this.resultCode = resultCode;
        if (extras != null && extras.size() > 0) {
            this.extras.clear();
            this.extras.putAll(extras);
        } else {
            this.extras.clear();
        }
    }

    /*
     * param pddUid pdduid
     * param path 要上传的文件路径
     * param uuid 文件上传后的标示
     */
    public XlogUploadImp(String pddUid, String path, String taskId, String description, String uuid, boolean isOnline,
            String pddId, XlogUploadCallback callback, String authToken, String clientInfo) {
        this.pddUid = pddUid;
        this.uuid = uuid;
        this.filePath = path;
        this.isOnline = isOnline;
        this.pddId = pddId;
        this.callback = callback;
        this.authToken = authToken;
        this.clientInfo = clientInfo;
        this.taskId = taskId;
        this.description = description;
        // fileName and filePath start out identical; only filePath is used to open the file.
        fileName = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * 获取签名
     */
    public void start() {
        // Status 1 marks the start of an upload. The rest of the chain runs from the enqueued
        // request's callbacks, not from this method.
        PLog.i("Pdd.XlogUploadImp", XlogUpload.defaultBeginUploadStr);
        reportStatus(1);
        requestSignature();
    }

    private void requestSignature() {
        HashMap<String, String> data = new HashMap<>();
        data.put("bucket_tag", XlogUpload.bucketTag);

        HashMap<String, String> header = UploadHttp.buildHeaders(authToken, clientInfo);

        String baseUrl;
        // isOnline picks the host for the signature request only; initUpload, the parts, complete
        // and reportAddress always use HostConfig.getHost().
        if (isOnline) {
            baseUrl = HostConfig.getOnlineHost() + HostConfig.signaturePath;
        } else {
            baseUrl = HostConfig.getHost() + HostConfig.signaturePath;
        }
        PLog.i("Pdd.XlogUploadImp", "url:%s, header:%s, params:%s", baseUrl, header, data);

        // Kept final so the anonymous callback can compute the request cost that goes into the log
        // and error text.
        final long startTime = SystemClock.elapsedRealtime();
        QuickCall
                .ofBusiness(baseUrl)
                .headers(header)
                .postJson(data)
                .build()
                .enqueue(new QuickCall.Callback<GetSignatureResp>() {
                    @Override
                    public void onResponse(Response<GetSignatureResp> response) {
                        GetSignatureResp signatureResp = response.body();
                        String body = String.format("getSignature onResponseSuccess cost:%d, response:%s, err:%s",
                                (SystemClock.elapsedRealtime() - startTime), signatureResp, response.errorBody());
                        PLog.i("Pdd.XlogUploadImp", body);

                        // A null, missing or empty signature is treated as failure, and the
                        // callback is told, as in onFailure.
                        if (signatureResp == null || signatureResp.signature == null
                                || signatureResp.signature.length() <= 0) {
                            // fail runs first so the error step and errorCode are reported before
                            // the callback learns of the failure.
                            fail(-1, body);
                            state = 2;
                            callback.onResult(taskId, body);
                            callback.onError(taskId + ":" + body);
                            callback.onFinish(taskId, true);
                            return;
                        }

                        PLog.i("Pdd.XlogUploadImp", "signature.len :%s", signatureResp.signature.length());
                        // Must be stored before initUpload, because that request and every later
                        // one read this field as upload_sign.
                        signature = signatureResp.signature;
                        initUpload();
                    }

                    @Override
                    public void onFailure(IOException e) {
                        String errInfo = String.format("getSignature onFailure cost:%d, err:%s",
                                (SystemClock.elapsedRealtime() - startTime), e);
                        PLog.e("Pdd.XlogUploadImp", errInfo);
                        fail(-1, errInfo);
                        state = 2;
                        callback.onResult(taskId, errInfo);
                        callback.onError(taskId + ":" + errInfo);
                        callback.onFinish(taskId, true);
                    }
                });
    }

    private void initUpload() {
        HashMap<String, String> header = UploadHttp.buildHeaders(authToken, clientInfo);
        header.put("content-type", "application/json");

        HashMap<String, String> data = new HashMap<>();
        data.put("upload_sign", signature);
        data.put("file_name", fileName);
        data.put("content_type", "application/json");

        final long startTime = SystemClock.elapsedRealtime();
        QuickCall
                .ofBusiness(HostConfig.getHost() + HostConfig.initUploadPath)
                .headers(header)
                .postJson(data)
                .build()
                .enqueue(new QuickCall.Callback<UploadInitResp>() {
                    @Override
                    public void onResponse(Response<UploadInitResp> response) {
                        UploadInitResp initResp = response.body();
                        String body = String.format("initUpload onResponseSuccess cost:%d, response:%s, err:%s",
                                (SystemClock.elapsedRealtime() - startTime), initResp, response.errorBody());
                        PLog.i("Pdd.XlogUploadImp", body);

                        // A null body or success == false both count as init failure with code -2;
                        // error_code and error_msg are only logged.
                        if (initResp == null || !initResp.success) {
                            fail(-2, body);
                            state = 2;
                            callback.onResult(taskId, "initUpload  response is null");
                            callback.onError(taskId + "initUpload  response is null");
                            callback.onFinish(taskId, true);
                            return;
                        }

                        // Moved off the callback thread because uploadBody blocks on file reads
                        // and synchronous multipart posts, and can sleep up to 40 seconds per part
                        // between tries.
                        ThreadPool.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                uploadBody();
                            }
                        });
                    }

                    @Override
                    public void onFailure(IOException e) {
                        String errInfo = String.format("initUpload onFailure cost:%d, err:%s",
                                (SystemClock.elapsedRealtime() - startTime), e);
                        PLog.e("Pdd.XlogUploadImp", errInfo);
                        fail(-2, errInfo);
                        state = 2;

                        callback.onResult(taskId, "initUpload onFailure");
                        callback.onError(taskId + ":initUpload onFailure");
                        callback.onFinish(taskId, true);
                    }
                });
    }

    private void uploadBody() {
        // Flushes PLog's appender before the file length is read, so the size taken covers what
        // PLog has buffered.
        PLog.appenderFlush(true);
        ad client = new ad();

        File file = new File(filePath);
        // File.length() returns 0 for a missing file, so a missing file also ends in the
        // zero-length branch; the size is recorded with UploadLimitChecker before that check.
        totalLength = file.length();
        UploadLimitChecker.getInstance().record(totalLength);

        PLog.i("Pdd.XlogUploadImp", "uploadBody totolLen:%d", totalLength);
        if (totalLength == 0) {
            fail(-3, "uploadBody totolLen is 0");
            state = 2;
            callback.onResult(taskId, "uploadBody totalen is 0");
            callback.onError(taskId + "uploadBody totalen is 0");
            callback.onFinish(taskId, true);
            return;
        }

        // 每片 5MB
        long indeed_part_num = (totalLength - 1) / (5 * 1024 * 1024) + 1;
        FileInputStream inStream = null;

        try {
            inStream = new FileInputStream(filePath);

            for (int i = 0; i < indeed_part_num; i++) {
                // A new 5 MB buffer for each part. read may return fewer bytes, as for the last
                // part, and byteLen carries that count so only the bytes read are sent.
                byte[] buffer = new byte[5 * 1024 * 1024];
                int byteLen = inStream.read(buffer, 0, 5 * 1024 * 1024);
                UploadHttp.UploadTrace trace = new UploadHttp.UploadTrace();
                boolean isUploadSuc = false;

                // Status 2 is reported once for each part, before its first try.
                reportStatus(2);
                // retryUploadPart takes the 1-based part number, while uploadPart takes the
                // 0-based i and adds 1 itself. The same trace object is reused by all three tries,
                // so errInfo captures trace.detail after each one.
                isUploadSuc = retryUploadPart(client, buffer, indeed_part_num, i + 1, byteLen, trace); // 第1次
                String errInfo = "";
                if (!isUploadSuc) {
                    errInfo = "err1:" + trace.detail;
                    // The second try waits 10 s and the third 30 s, so a failing part can hold
                    // this thread for 40 s plus three request times.
                    isUploadSuc = uploadPart(client, buffer, i, indeed_part_num, byteLen, 10 * 1000, trace); // 第2次, 等待10s
                }
                if (!isUploadSuc) {
                    errInfo += ";  err2:" + trace.detail;
                    isUploadSuc = uploadPart(client, buffer, i, indeed_part_num, byteLen, 30 * 1000, trace); // 第3次,
                                                                                                             // 等待30s
                }
                if (!isUploadSuc) {
                    errInfo += ";  err3:" + trace.detail;
                    errInfo = String.format("uploadBody error at:%d/%d, errInfo:%s", i + 1, indeed_part_num, errInfo);
                    PLog.e("Pdd.XlogUploadImp", errInfo);
                    fail(-4, errInfo);
                    state = 2;
                    callback.onResult(taskId, errInfo);
                    callback.onError(taskId + ":" + errInfo);
                    callback.onFinish(taskId, true);
                    return;
                } else {
                    // Fired once for each part that succeeds on any of its three tries.
                    callback.onPartUploaded();
                }
            }
        } catch (IOException e) {
            String errInfo = String.format("uploadBody err:%s", e);
            fail(-3, errInfo);
            state = 2;
            callback.onResult(taskId, errInfo);
            callback.onFinish(taskId, true);
            return;
        } finally {
            // Runs on every exit from the try, including the early return after a part fails all
            // its tries.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        PLog.i("Pdd.XlogUploadImp", "uploadBody now do logUploadComplete");
        // Reached only when every part has succeeded.
        completeUpload();
    }

    /**
     * i is 0-based here. A sleepTime of 0 skips the wait; if the sleep is interrupted, the stack
     * trace is printed and the try still goes ahead.
     */
    private boolean uploadPart(ad client, byte[] buffer, int i, long indeed_part_num, int byteLen, long sleepTime,
            UploadHttp.UploadTrace trace) {
        PLog.e("Pdd.XlogUploadImp", "uploadBody retry %d/%d, len:%d, sleepTime:%d", i + 1, indeed_part_num, byteLen,
                sleepTime);
        boolean isUploadSuc = false;
        if (sleepTime != 0) {
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        isUploadSuc = retryUploadPart(client, buffer, indeed_part_num, i + 1, byteLen, trace);
        return isUploadSuc;
    }

    /**
     * Sends one part per request: total_part_num is always "1" and part_num1 holds the 1-based
     * index i. It returns true only when a body came back, parsed as JSON and has error_code 0. A
     * parse exception is swallowed and gives false, and a JSON object without error_code leaves
     * the int at 0 and counts as success.
     */
    private boolean retryUploadPart(ad client, byte[] buffer, long indeed_part_num, int i, int byteLen,
            UploadHttp.UploadTrace trace) {
        PLog.i("Pdd.XlogUploadImp", "upoadPart totalNum:%d, index:%d, byteLen:%d", indeed_part_num, i, byteLen);

        HashMap<String, String> header = UploadHttp.buildHeaders(authToken, clientInfo);
        header.put("content-type", "multipart/form-data; boundary=---011000010111000001101001");

        HashMap<String, String> data = new HashMap<>();
        data.put("upload_sign", signature);
        data.put("total_part_num", "1");
        data.put("part_num1", i + "");

        final long startTime = SystemClock.elapsedRealtime();
        String body = UploadHttp.postMultipart(client, HostConfig.getHost() + HostConfig.uploadPartPath, header,
                data, "part_file1", fileName, "application/octet-stream", buffer, byteLen, trace);
        // Appended after the request, so the detail from UploadHttp is followed by this try's cost
        // in milliseconds.
        trace.detail += "cost:" + (SystemClock.elapsedRealtime() - startTime);

        // A null body from postMultipart marks a failed request.
        if (body == null) {
            return false; // 异常
        }
        UploadPartResp uploadPartResp = null;
        try {
            uploadPartResp = new Gson().fromJson(body, UploadPartResp.class);
        } catch (Exception ignored) {
        }
        PLog.i("Pdd.XlogUploadImp", "upoadPart, uploadDetail:%s,  resp: %s", trace.detail, uploadPartResp);

        if (uploadPartResp != null && uploadPartResp.error_code == 0) {
            return true;
        }
        return false;
    }

    private void completeUpload() {
        HashMap<String, String> header = UploadHttp.buildHeaders(authToken, clientInfo);
        header.put("content-type", "application/json");

        HashMap<String, String> data = new HashMap<>();
        data.put("upload_sign", signature);

        final long startTime = SystemClock.elapsedRealtime();
        QuickCall
                .ofBusiness(HostConfig.getHost() + HostConfig.completePath)
                .headers(header)
                .postJson(data)
                .build()
                .enqueue(new QuickCall.Callback<UploadCompleteResp>() {
                    @Override
                    public void onResponse(Response<UploadCompleteResp> response) {
                        UploadCompleteResp completeResp = response.body();
                        String body = String.format("uploadComplete onResponseSuccess cost:%d, response:%s, err:%s",
                                (SystemClock.elapsedRealtime() - startTime), completeResp, response.errorBody());
                        PLog.i("Pdd.XlogUploadImp", body);

                        // A missing body or any non-zero error_code fails completion with -5.
                        if (completeResp == null || completeResp.error_code != 0) {
                            fail(-5, body);
                            state = 2;
                            callback.onResult(taskId, "onComplete:response is null or response.errorCode !=0");
                            callback.onError(taskId + "onComplete:response is null or response.errorCode !=0");
                            callback.onFinish(taskId, true);
                            return;
                        }
                        // The address report is enqueued first, but its result never reaches the
                        // callback, which receives the download URL through onResult and
                        // onSuccess.
                        reportAddress(completeResp.download_url);
                        callback.onResult(taskId, completeResp.download_url);
                        callback.onSuccess(completeResp.download_url);
                        callback.onFinish(taskId, true);
                    }

                    @Override
                    public void onFailure(IOException e) {
                        String errInfo = String.format("uploadComplete onFailure cost:%d, err:%s",
                                (SystemClock.elapsedRealtime() - startTime), e);
                        PLog.e("Pdd.XlogUploadImp", errInfo);
                        fail(-5, errInfo);
                        state = 2;
                        callback.onResult(taskId, errInfo);
                        callback.onError(taskId + ":" + errInfo);
                        callback.onFinish(taskId, true);
                    }
                });
    }

    private void reportAddress(String downloadUrl) {
        String baseUrl = HostConfig.getHost() + HostConfig.reportPath;
        ReportBody data = new ReportBody();
        // Package-private fields serialised by Gson under their own names, so the field names are
        // the JSON keys of the report.
        data.appid = XlogUpload.appId;
        data.address = downloadUrl;
        data.uuid = uuid;
        data.pddid = pddId;
        data.pdduid = pddUid;
        data.os = "1";
        String app_version = extras.get("app_version");
        String additional_info = extras.get("additional_info");
        // Left null when empty, and Gson omits null fields by default, so the keys are absent
        // rather than empty strings.
        if (!TextUtils.isEmpty(app_version)) {
            data.app_version = app_version;
        }
        if (!TextUtils.isEmpty(additional_info)) {
            data.additional_info = additional_info;
        }
        data.description = description;

        String jsonData = gson.toJson(data);
        Logger.log("Pdd.XlogUploadImp", "report address body:" + jsonData);

        final long startTime = SystemClock.elapsedRealtime();
        QuickCall
                .ofBusiness(baseUrl)
                .headers(UploadHttp.buildHeaders(authToken, clientInfo))
                .postJson(jsonData)
                .build()
                .enqueue(new QuickCall.Callback<ReportLogFileResp>() {
                    @Override
                    public void onResponse(Response<ReportLogFileResp> response) {
                        ReportLogFileResp result = response.body();
                        String body = String.format("reportAddress onResponseSuccess cost:%d, response:%s, err:%s",
                                (SystemClock.elapsedRealtime() - startTime), result, response.errorBody());
                        PLog.i("Pdd.XlogUploadImp", body);

                        // A report failure only records -6 and state 2, because the callback has
                        // already finished; fail also skips reportError for -6.
                        if (result == null || !result.success) {
                            fail(-6, body);
                            state = 2;
                            return;
                        }

                        // Status 0 and state 1 together mark the end of the whole chain.
                        reportStatus(0);
                        state = 1;
                    }

                    @Override
                    public void onFailure(IOException e) {
                        String errInfo = String.format("reportAddress onFailure cost:%d, err:%s",
                                (SystemClock.elapsedRealtime() - startTime), e);
                        PLog.e("Pdd.XlogUploadImp", errInfo);
                        fail(-6, errInfo);
                        state = 2;
                    }
                });
    }

    /**
     * The negative code goes out through the same status channel as steps 1, 2 and 0. The summary
     * passed to reportError is cut to 200 characters while the full errInfo is sent as well: a
     * 350-character errInfo gives a summary with its first 200.
     */
    private void fail(final int errorCode, final String errInfo) {
        notifyStatus(errorCode, errInfo);
        this.errorCode = errorCode;
        // 同步地址失败(-6)不额外上报错误
        if (errorCode != -6) {
            String s_ErrInfo = errInfo;
            if (s_ErrInfo.length() > 200) {
                s_ErrInfo = s_ErrInfo.substring(0, 200);
            }
            UploadHttp.reportError(pddUid, description + "-failed-" + errorName(errorCode) + ":" + s_ErrInfo,
                    errInfo, uuid, isOnline, pddId, resultCode, extras, authToken, clientInfo);
        }
    }

    /**
     * Both helpers send to XlogUpload.reportSteps2, with positive progress steps and negative
     * error codes going through the same method.
     */
    private static void reportStatus(final int status) {
        notifyStatus(status, "");
    }

    private static void notifyStatus(final int status, final String errInfo) {
        XlogUpload.reportSteps2(status, errInfo);
    }

    /**
     * Turns a failure code into the stage name used in the reported error summary; -3 and any code
     * not listed become "other".
     */
    private String errorName(int code) {
        String codeName;
        switch (code) {
            case -1:
                codeName = "getSignature"; // 获取签名
                break;
            case -2:
                codeName = "initUpload"; // 初始化
                break;
            case -4:
                codeName = "upload_body"; // 上传阶段
                break;
            case -5:
                codeName = "complete"; // complete阶段
                break;
            case -6:
                codeName = "reportAddress"; // 同步地址
                break;
            default:
                codeName = "other";
                break;
        }
        return codeName;
    }

    /**
     * Body of the address report; gson turns each field into a JSON key of the same name.
     */
    public static class ReportBody {
        String uuid;
        String pddid;
        String pdduid;
        String address;
        int appid;
        String os;
        String app_version;
        String additional_info;
        String description;
    }

    /**
     * Response bodies below are filled by QuickCall or Gson; their toString output goes into log
     * and error text.
     */
    static class ReportLogFileResp {
        protected boolean success;

        @Override
        public String toString() {
            return String.format("success:%s", success);
        }
    }

    static class UploadCompleteResp {
        protected int error_code;
        protected String error_msg;
        protected String download_url;

        @Override
        public String toString() {
            return String.format("error_code:%d, error_msg:%s, download_url:%s", error_code, error_msg, download_url);
        }
    }

    /**
     * Only error_code is checked; uploaded_part_num_list is printed but never read.
     */
    static class UploadPartResp {
        protected int error_code;
        protected String error_msg;
        protected List<Integer> uploaded_part_num_list;

        @Override
        public String toString() {
            return String.format("error_code:%d, error_msg:%s, uploaded_part_num_list:%s", error_code,
                    error_msg,
                    uploaded_part_num_list);
        }
    }

    /**
     * Only success is checked; error_code and error_msg are only logged.
     */
    static class UploadInitResp {
        protected boolean success;
        protected int error_code;
        protected String error_msg;

        @Override
        public String toString() {
            return String.format("success:%b, error_code:%d, error_msg:%s", success, error_code, error_msg);
        }
    }

    /**
     * A null or empty signature counts as failure with code -1.
     */
    static class GetSignatureResp {
        protected String signature;

        @Override
        public String toString() {
            return String.format("signature:%s", signature);
        }
    }

}
