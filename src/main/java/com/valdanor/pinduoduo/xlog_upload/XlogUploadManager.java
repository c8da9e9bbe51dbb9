/*
 * Runs a log upload request. uploadLogs passes the request through a series of gates (setup, retry
 * count, scene, network, traffic limit). It then collects the matching .xlog files, skips names
 * already listed in the request's parts, flushes the log and starts one asynchronous upload per
 * file. A static copy-on-write list of UploadTask entries lets a file path that is still being
 * tracked be rejected rather than uploaded again, and stale entries are pruned before each run.
 * Per-file outcomes go through reportResult, which posts a JSON ReportData carrying a CRC32
 * checksum to the report host without waiting for the reply.
 */
package com.valdanor.pinduoduo.xlog_upload;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.HttpErrorResponse;
import com.valdanor.pinduoduo.common.upload.interfaces.PartUploadListener;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadRequest;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;
import com.valdanor.pinduoduo.net_base.hera.util.HeraNetUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

class XlogUploadManager {
    /**
     * Shared by all requests. Iteration works on a snapshot, so tasks added by a concurrent
     * uploadLogs call cannot throw ConcurrentModificationException during the loops in
     * clearTimeoutTasks and uploadFile.
     */
    private static final CopyOnWriteArrayList<UploadTask> uploadTasks = new CopyOnWriteArrayList<>();

    /**
     * Source of the per-report random number that goes into the checksum.
     */
    private static final Random random = new Random();

    static void uploadLogs(final XlogUploadRequest request) {

        XlogUploadProgressListenerWrapper listenerWrapper =
                new XlogUploadProgressListenerWrapper(request);
        // onStart fires before any gate, so the listener sees a start even for a request that is
        // rejected immediately.
        listenerWrapper.onStart();

        // This gate returns before reportResult, because building the report URL dereferences
        // hostProvider.
        if (!XlogUploadSetup.initialized || XlogUploadSetup.hostProvider == null) {
            String allow_upload_scene = "check-scene";
            String errorMsg = "xlog upload domain helper may not init.";
            listenerWrapper.onLimit(allow_upload_scene, errorMsg);
            PLog.i("XlogUploadManager", "xlog upload may not init. return.");
            return;
        }

        final int totalAllowedFailures = XlogUploadSetup.maxPendingFiles;

        // With maxPendingFiles 3, a retry count of 4 ends the task here and 3 proceeds. This path
        // makes no listener callback and sends no report.
        if (request.getRetryCount() > totalAllowedFailures) {
            XlogUploadRecorder.getInstance().recordTaskEnd(request.getTaskKey());
            return;
        }

        // The DEFAULT settings allow every scene; a rejection is reported under the pseudo file
        // name "all".
        if (!XlogUploadSetup.getHelper().shouldUpload(request.getScene())) {
            String errorMsg = "scenes:" + request.getScene() + " is not allow to upload.";
            String allow_upload_scene = "check-scene";
            listenerWrapper.onLimit(allow_upload_scene, errorMsg);

            LogFileInfo logFileInfo = new LogFileInfo();
            logFileInfo.name = "all";
            reportResult(request, "", logFileInfo, false, errorMsg);
            PLog.i("XlogUploadManager", errorMsg);
            return;
        }

        //非Wifi不上传
        if (request.getZipEnabled() && !XlogUploadSetup.getHelper().isNetworkAllowed()) {
            String allow_upload_netflow = "check-wifi";
            String errorMsg = "current NetworkType not wifi ,ignore this upload!";
            listenerWrapper.onLimit(allow_upload_netflow, errorMsg);

            LogFileInfo logFileInfo = new LogFileInfo();
            logFileInfo.name = "all";
            reportResult(request, "", logFileInfo, false, errorMsg);
            PLog.i("XlogUploadManager", errorMsg);
            return;
        }

        //检查上传流量
        HashMap<String, String> storedInfo = new HashMap<>();
        // Skipped when getNeedsReport is true (logged as ignoreUploadLimit). storedInfo is passed
        // to checkUploadLimit and then extended with request details before it goes to
        // onReportRecorded.
        if (!request.getNeedsReport() && !XlogUploadLimitManager.getInstance().checkUploadLimit(storedInfo)) {
            String allow_upload_netflow = "check-netflow";
            Pair<String, String> loginToken = XlogUploadSetup.getHelper().getLoginToken();
            if (loginToken != null) {
                // hasLogin is "true" only when a token pair exists with a non-empty value, "false"
                // for an empty value, and "unknown" when there is no pair.
                NullSafeOps.safeHashMapPut(storedInfo, "hasLogin", TextUtils.isEmpty(loginToken.second) ? "false" : "true");
            } else {
                NullSafeOps.safeHashMapPut(storedInfo, "hasLogin", "unknown");
            }
            NullSafeOps.safeHashMapPut(storedInfo, "logProc", request.getTags().toString());
            NullSafeOps.safeHashMapPut(storedInfo, "dateStr", request.getDates() + "");
            NullSafeOps.safeHashMapPut(storedInfo, "uuid", request.getTaskKey() + "");
            NullSafeOps.safeHashMapPut(storedInfo, "scenes", String.valueOf(request.getScene()));
            NullSafeOps.safeHashMapPut(storedInfo, "desc", request.getExtras().toString());

            XlogUploadSetup.defaultConfig.onReportRecorded(storedInfo);
            String errorMsg = "Xlog Upload Limited! upload cancel!";
            listenerWrapper.onLimit(allow_upload_netflow, errorMsg);

            LogFileInfo logFileInfo = new LogFileInfo();
            logFileInfo.name = "all";
            reportResult(request, "", logFileInfo, false, errorMsg);
            PLog.i("XlogUploadManager", errorMsg);
            return;
        }

        // first marks whether a date correction applies and also sets the request's valid flag;
        // second, the day difference, becomes the attempt count that reportAddress appends as
        // diff_days.
        Pair<Boolean, Integer> localDateCorrect = XlogUploadUtil.getDaysSinceLastUpload();
        request.setValid(UnboxGuard.unboxBoolean(localDateCorrect.first));
        if (UnboxGuard.unboxBoolean(localDateCorrect.first)) {
            request.setAttemptCount(UnboxGuard.unboxInteger(localDateCorrect.second));
            Logger.i("XlogUploadManager", "local date error, correct date diff: %d", localDateCorrect.second);
        }

        List<LogFileInfo> logFiles = collectLogFiles(request.getTags(), request.getDates());
        PLog.i("XlogUploadManager", "upload file:%s, date:%s,ignoreUploadLimit:%s", logFiles.toString(), request.getDates() + "", request.getNeedsReport());

        // Pruning runs before uploadFile's duplicate check, so timed-out or failed entries no
        // longer block a fresh upload of the same path.
        clearTimeoutTasks();

        long totalSize = 0;
        List<LogFileInfo> needUploadLogFiles = new ArrayList<>();
        // The expected count is files found minus parts listed; with 4 collected files and 1 part,
        // the listener expects 3 completions.
        listenerWrapper.setFileCount(NullSafeOps.safeListSize(logFiles) - NullSafeOps.safeListSize(request.getParts()));
        //需要上传的文件（不包括指定分片）
        for (LogFileInfo logFileInfo : logFiles) {
            // 如果当前文件已经包含
            if (request.getParts().contains(logFileInfo.name)) {
                continue;
            }
            File logFile = new File(logFileInfo.path);
            // Missing files count as completed failures on the listener and are left out of
            // totalSize and the upload list.
            if (!NullSafeOps.safeFileExists(logFile)) {
                String errorMsg = "LogFile_not_exist_in_mobile";
                reportResult(request, "", logFileInfo, false, errorMsg);
                listenerWrapper.onFileComplete(logFile.getName(), false, logFile.getName() + "_LogFile_not_exists", false);
                PLog.i("XlogUploadManager", "listenerWrapper:file:%s not exist", logFileInfo);
                continue;
            }
            needUploadLogFiles.add(logFileInfo);
            // For example, two existing files of 300 and 500 bytes give a totalSize of 800.
            totalSize += logFile.length();
        }

        // add total size
        listenerWrapper.addTotalSize(totalSize);

        HashMap<String, String> report_info = new HashMap<>();
        NullSafeOps.safeMapPut(report_info, "total_upload_size", String.valueOf(totalSize));
        NullSafeOps.safeMapPut(report_info, "ignore_upload_limit", String.valueOf(request.getNeedsReport()));
        NullSafeOps.safeMapPut(report_info, "need_wifi", String.valueOf(request.getZipEnabled()));
        NullSafeOps.safeMapPut(report_info, "uuid", request.getTaskKey());
        Logger.i("XlogUploadManager", "report_type:" + request.getScene());
        // The observer receives the size summary before any file upload has begun.
        XlogUploadSetup.defaultConfig.onUploadSuccess(request.getScene(), request, report_info);

        // Flushing first makes buffered log entries reach the files before they are read for
        // upload.
        XlogUploadSetup.getHelper().flushLog();

        //进行上传
        for (LogFileInfo logFileInfo : needUploadLogFiles) {
            // uploadFile returns false only when the file disappeared after collection; a
            // duplicate skip returns true because it has already reported itself.
            boolean isUploadTaskSuccess = uploadFile(logFileInfo, request, listenerWrapper);
            if (!isUploadTaskSuccess) {
                String errorMsg = "LogFile_not_exist_in_mobile";
                reportResult(request, "", logFileInfo, false, errorMsg);
                listenerWrapper.onFileComplete(logFileInfo.name, false, errorMsg, false);
            }
        }
    }

    /**
     * Success is judged later from errorMsg alone: an empty message produces a "[Success]" report.
     */
    public static void reportResult(XlogUploadRequest request, String addr, final LogFileInfo logFileInfo, boolean isUploadSuccess, String errorMsg) {
        reportAddress(request, addr, logFileInfo, errorMsg);
    }

    /**
     * Builds a ReportData from the request, the file info and the identity values from the
     * settings helper, serializes it with Gson and posts it asynchronously. The callbacks only log
     * the outcome and elapsed time.
     */
    public static void reportAddress(XlogUploadRequest request, String addr, final LogFileInfo logFileInfo, String errorMsg) {
        final ReportData reportData = new ReportData();
        reportData.addr = addr;
        reportData.appId = XlogUploadSetup.retryTimes;
        // 0 for success and -1 for any failure, matching the branch that writes the message below.
        reportData.code = TextUtils.isEmpty(errorMsg) ? 0 : -1;
        reportData.uuid = UUID.randomUUID().toString();
        reportData.appVersion = XlogUploadSetup.appVersion;
        reportData.taskType = request.getPriority();
        // A non-empty request name is used as the task id; otherwise the request uuid is used.
        reportData.taskId = !TextUtils.isEmpty(request.getName()) ? request.getName() : request.getUuid();
        reportData.processName = logFileInfo.processName;

        String uid = XlogUploadSetup.getHelper().getUid();
        String pdd_id = XlogUploadSetup.getHelper().getPddId();
        String mall_id = XlogUploadSetup.getHelper().getMallId();

        // The DEFAULT settings return null for these ids, so they are normalized to empty strings.
        reportData.uid = TextUtils.isEmpty(uid) ? "" : uid;
        reportData.mallId = TextUtils.isEmpty(mall_id) ? "" : mall_id;
        reportData.pddId = TextUtils.isEmpty(pdd_id) ? "" : pdd_id;

        //多个键值之间通过“|”分隔，键值与值之间使用“=”连接
        final StringBuilder message = new StringBuilder();
        // A failure with a day difference yields
        // "[Failed]error_msg=LogFile_not_exist_in_mobile|diff_days=2".
        if (TextUtils.isEmpty(errorMsg)) {
            message.append("[Success]");
            message.append("date=");
            message.append(logFileInfo.date);
            message.append("|");
            message.append("scene=");
            message.append(request.getScene().name());
            message.append("|");
            message.append("timezone=");
            message.append(XlogUploadUtil.getTimeZoneId());
        } else {
            message.append("[Failed]");
            message.append("error_msg=");
            message.append(errorMsg);
        }
        // diff_days is appended in both the success and failure forms whenever the attempt count
        // is non-zero.
        if (request.getAttemptCount() != 0) {
            message.append("|");
            message.append("diff_days=");
            message.append(request.getAttemptCount());
        }

        String desc = (String) NullSafeOps.safeMapGet(request.getExtras(), "description");
        if (!TextUtils.isEmpty(desc)) {
            message.append("|");
            message.append("description=");
            message.append(desc);
        }

        reportData.message = message.toString();
        // The range is 0 inclusive to 999999999 exclusive, and the value is sent alongside the
        // checksum so the receiver can recompute it.
        int random_ = random.nextInt(999999999);
        long timestamp = XlogUploadSetup.getHelper().getCurrentTime();
        long signature = computeChecksum(timestamp, random_);
        reportData.random = random_;
        reportData.timestamp = timestamp;
        reportData.checkSum = signature;
        String reportBody = XlogUploadUtil.getGson().toJson(reportData);
        Logger.i("XlogUploadManager", "report address body:" + reportBody);

        // The monotonic clock is used only to measure the request's cost in the callback logs.
        final long current = SystemClock.elapsedRealtime();
        QuickCall.newWebBuilder(getReportUrl())
                .setJsonString(reportBody)
                .addHeader("Content-Type", "application/json;charset=UTF-8")
                .build()
                .enqueue(new QuickCall.Callback<String>() {
                    @Override
                    public void onFailure(IOException e) {
                        Logger.e("XlogUploadManager", SafeCalls.formatSafely("reportAddress onFailure cost:%d, err:%s", SystemClock.elapsedRealtime() - current, e));
                    }

                    @Override
                    public void onResponse(HttpErrorResponse<String> response) {
                        long cost = SystemClock.elapsedRealtime() - current;
                        if (response != null) {
                            final int code = response.getCode();
                            if (response.isSuccessful()) {
                                Logger.i("XlogUploadManager", SafeCalls.formatSafely("reportAddress onResponseSuccess cost:%d, response:%s", cost, response.body()));
                            } else {
                                Logger.i("XlogUploadManager", "reportAddress  fail:code:%d", code);
                            }
                        } else {
                            Logger.e("XlogUploadManager", "reportAddress  fail:response is null");
                        }
                    }
                });
    }

    public static String getReportUrl() {
        return "https://" + XlogUploadSetup.hostProvider.getFilePath() + "/api/pmm/log";
    }

    /**
     * Returns an empty list when the log directory is missing or empty, even for explicit
     * processes. For named processes, it builds the expected names without checking that the files
     * exist: with the default normalizer and date string X, "main" gives "_X.xlog" and "push"
     * gives "push_X.xlog". When "all" is present, it instead scans the directory for .xlog names
     * that contain each date string. A file that contains two date strings is added twice.
     */
    private static List<LogFileInfo> collectLogFiles(Set<String> processes, Set<String> dates) {
        List<LogFileInfo> logFiles = new ArrayList<>();
        File logDir = new File(XlogUploadSetup.fileDir);
        File[] allFile = logDir.listFiles();
        if (null == allFile || 0 == allFile.length) {
            Logger.w("XlogUploadManager", "log file all not exists!");
        } else if (!processes.contains("all")) {
            for (String process : processes) {
                for (String dateStr : dates) {
                    LogFileInfo logFileInfo = new LogFileInfo();
                    logFileInfo.name = XlogUploadSetup.getHelper().normalizeProcessName(process) + "_" + dateStr + ".xlog";
                    logFileInfo.path = XlogUploadSetup.fileDir + File.separator + logFileInfo.name;
                    logFileInfo.processName = process;
                    logFileInfo.date = dateStr;
                    logFiles.add(logFileInfo);
                }
            }
        } else {
            for (File logPath : allFile) {
                if (NullSafeOps.safeFileExists(logPath)) {
                    String logName = logPath.getName();
                    if (logName.endsWith(".xlog")) {
                        for (String dateStr : dates) {
                            if (logName.contains(dateStr)) {
                                LogFileInfo logFileInfo = new LogFileInfo();
                                logFileInfo.name = logName;
                                logFileInfo.path = XlogUploadSetup.fileDir + File.separator + logFileInfo.name;
                                // The process name is what remains after removing "_<date>.xlog";
                                // a name that only contains the date elsewhere keeps its full
                                // text.
                                String sp = logName.replace("_" + dateStr + ".xlog", "");
                                logFileInfo.processName = sp;
                                logFileInfo.date = dateStr;
                                logFiles.add(logFileInfo);
                            }
                        }
                    }
                }
            }
        }
        return logFiles;
    }

    /**
     * Keeps only tasks whose status is uploading and that started no more than 600000 ms ago. A
     * task whose listener has reported an end (status 2) or that never reached uploading (status
     * 0) is removed.
     */
    private static void clearTimeoutTasks() {
        PLog.i("XlogUploadManager", "clearTask task size:%s", NullSafeOps.safeCopyOnWriteListSize(uploadTasks));
        List<UploadTask> deletedReq = new LinkedList<>();
        //超过10分钟的任务标记为过时任务，不再等待
        for (UploadTask it : uploadTasks) {
            if (it.status == UploadTask.TASK_STATUS_UPLOADING
                    && (SystemClock.elapsedRealtime() - it.startTime) <= 10 * 60 * 1000) {
                continue;
            } else {
                deletedReq.add(it);
                PLog.i("XlogUploadManager", "clearTask deletedReq filePath:%s, size:%s", it.request.getFilePath(), NullSafeOps.safeCopyOnWriteListSize(uploadTasks));
            }
        }
        // Removal happens in one batch after the loop so each copy-on-write rewrite is done once.
        uploadTasks.removeAll(deletedReq);
    }

    /**
     * Returns false only when the file is missing. Traffic is counted before the duplicate check,
     * so a skipped duplicate still adds its size to the net flow.
     */
    private static boolean uploadFile(final LogFileInfo logFile, final XlogUploadRequest request, final XlogUploadProgressListenerWrapper listenerWrapper) {
        final File file = new File(logFile.path);
        if (!NullSafeOps.safeFileExists(file)) {
            PLog.i("XlogUploadManager", "file:%s not exist", logFile.path);
            return false;
        }
        //记录上传文件流量和文件大小
        XlogUploadLimitManager.getInstance().addNetFlow(file.length());

        //判断文件是否已经在上传，有则跳出
        for (UploadTask it : uploadTasks) {
            if (it != null && it.request != null && NullSafeOps.safeStringEquals(logFile.path, it.request.getFilePath())) {
                String msg = "the task is uploading, fileName:" + logFile.path;
                PLog.i("XlogUploadManager", msg);
                reportResult(request, "", logFile, false, msg);
                listenerWrapper.onFileComplete(logFile.name, false, msg, false);
                return true;
            }
        }
        // startTime uses elapsedRealtime, the same clock clearTimeoutTasks compares against.
        final UploadTask task = new UploadTask(SystemClock.elapsedRealtime());
        final PartUploadListener uploadListener = new PartUploadListener() {
            @Override
            public void onPartStart(ImageUploadRequest request) {
                PLog.i("XlogUploadManager", XlogUploadSetup.beginUploadMarker);
                task.status = UploadTask.TASK_STATUS_UPLOADING;
            }

            @Override
            public void onPartProgress(long currentBytes, long totalBytes, ImageUploadRequest request) {
                PLog.d("XlogUploadManager", "current:" + currentBytes + " total:" + totalBytes);
                listenerWrapper.onFileProgress(logFile.name, currentBytes);
            }

            // This callback carries both outcomes: code 0 means success with the CDN address.
            // Inside it, request refers to the outer XlogUploadRequest, since the upload request
            // parameter here is named uploadRequest. Either way status becomes 2, so the next
            // prune drops the task.
            @Override
            public void onPartFailure(int code, String msg, ImageUploadRequest uploadRequest, String cdnAddress) {
                task.status = UploadTask.TASK_STATUS_UPLOAD_FAIL;
                Logger.i("XlogUploadManager", "endCode:%d, msg:%s", code, msg);

                boolean isUploadSuccess = code == 0;
                if (isUploadSuccess) {
                    //上传成功
                    reportResult(request, cdnAddress, logFile, true, "");
                    listenerWrapper.onFileComplete(logFile.name, true, cdnAddress + "", false);
                } else {
                    reportResult(request, "", logFile, false, msg);

                    // Only a real upload failure passes true as the last argument; every other
                    // completion passes false.
                    listenerWrapper.onFileComplete(logFile.name, false, msg, true);
                }
            }
        };

        final HashMap<String, String> headers = new HashMap<>();
        final Pair<String, String> loginToken = XlogUploadSetup.getHelper().getLoginToken();
        PLog.i("XlogUploadManager", "start upload, fileName:%s , tokenKey:%s , tokenValue:%s",
                logFile.path,
                loginToken != null ? loginToken.first : "null",
                loginToken != null ? HeraNetUtils.mask(loginToken.second) : "null");
        // The login token header is added only when both its name and value are non-empty; the log
        // above masks the value.
        if (loginToken != null && !TextUtils.isEmpty(loginToken.first) && !TextUtils.isEmpty(loginToken.second)) {
            NullSafeOps.safeMapPut(headers, loginToken.first, loginToken.second);
        }
        NullSafeOps.safeMapPut(headers, "Content-Disposition", "attachment");

        // A non-empty app token is prefixed directly to the file name, with no separator, and the
        // result is passed as the region host.
        String uploadName = logFile.name;
        String appToken = XlogUploadSetup.getHelper().getAppToken();
        if (!TextUtils.isEmpty(appToken)) {
            uploadName = appToken + logFile.name;
            PLog.i("XlogUploadManager", "new upload name:%s", uploadName);
        }

        // The part listener is attached through withCacheResult, and the upload host comes from
        // the host provider's getFileName.
        ImageUploadRequest uploadRequest = ImageUploadRequest.ImageUploadRequestBuilder.create()
                .withAppId("3").withUploadType(1).withBucketTag(XlogUploadSetup.logNamePrefix)
                .withFilePath(logFile.path).withRegionHost(uploadName)
                .withUploadHost(XlogUploadSetup.hostProvider.getFileName())
                .withMediaType("application/octet-stream").withHeaders(headers)
                .withCacheResult(uploadListener)
                .build();
        //放入任务队列
        task.request = uploadRequest;
        // The status is set before the task is submitted and tracked, so a prune running in
        // between keeps the task instead of dropping it as status 0.
        task.status = UploadTask.TASK_STATUS_UPLOADING;
        GalerieService.getInstance().asyncUpload(uploadRequest);
        uploadTasks.add(task);

        return true;
    }

    //payload组成  时间戳-随机数， CRC32后为checksum
    private static long computeChecksum(long timestamp, int random) {
        // Returns the unsigned 32-bit CRC as a long, and 0 if anything throws; the payload is
        // digits and a hyphen, so the charset of getBytes does not change the bytes.
        try {
            CRC32 crc32 = new CRC32();
            String payload = timestamp + "-" + random;
            byte[] bytes = payload.getBytes();
            crc32.update(bytes);
            return crc32.getValue();
        } catch (Throwable th1) {
            Logger.e("XlogUploadManager", "signature:%s", NullSafeOps.safeThrowableMessage(th1));
        }
        return 0;
    }

    /**
     * Every field defaults to an empty string, so pseudo entries such as "all" still give reports
     * that do not contain null.
     */
    public static class LogFileInfo {
        public String name = "";
        public String path = "";
        public String processName = "";
        public String date = "";
    }

    /**
     * status is 0 until uploading, 1 while uploading and 2 once the part listener reports an end;
     * only 1 survives a prune within the ten-minute window.
     */
    static class UploadTask {
        static final int TASK_STATUS_UPLOADING = 1;
        static final int TASK_STATUS_UPLOAD_FAIL = 2;
        private int status = 0;
        private ImageUploadRequest request;
        private final long startTime;

        public UploadTask(long startTime) {
            this.startTime = startTime;
        }
    }

    /**
     * Serialized by Gson under these field names as the body of the report POST.
     */
    static class ReportData {
        int appId;
        String addr;
        int code;
        String message;
        String uuid;
        String appVersion;
        int taskType = 0;
        String taskId;
        String processName;
        String pddId;
        String uid;
        String mallId;

        int random;
        long timestamp;
        long checkSum;
    }
}
