/*
 * Runs one log-upload request from start to finish. It first passes a chain of gates in order:
 * enabled state and domain helper, retry limit, scene, Wi-Fi and flow control. Scene, Wi-Fi and
 * flow-control rejections are posted to the server as a single "all" entry. Requests that pass
 * have their candidate .xlog files listed, excluded and missing files dropped, sizes summed and a
 * summary reported, and then one asynchronous upload is started per file. The static uploadTasks
 * list is shared across calls and holds the uploads that are started, so that the same path is not
 * uploaded twice; clearTasks prunes it before each batch. Per-file results are posted by
 * reportUploadResult with a CRC32 checksum.
 */
package com.valdanor.pinduoduo.xlog;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.common.upload.callback.UploadFileCallback;
import com.valdanor.pinduoduo.common.upload.entity.UploadFileRequest;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

class XlogUploadManager {
    private static final String TAG = "XlogUploadManager";
    /**
     * A single shared generator provides the random nonce placed in each report.
     */
    private static final Random random = new Random();
    /**
     * Copy-on-write lets clearTasks and the duplicate check iterate while other calls add or
     * remove tasks, without a ConcurrentModificationException.
     */
    private static final CopyOnWriteArrayList<UploadTask> uploadTasks = new CopyOnWriteArrayList<>();

    static void uploadLogs(final XlogUploadRequest request) {
        final XlogUploadTracker tracker = new XlogUploadTracker(request);
        tracker.start();
        // This gate has to come first, because later steps dereference domainHelper for the upload
        // host and the report URL.
        if (!XlogManager.enabled || XlogManager.domainHelper == null) {
            tracker.fail("check-scene", "xlog upload domain helper may not init.");
            PLog.i(TAG, "xlog upload may not init. return.");
            return;
        }

        // 检查失败上传, 是否超过最大重试次数，超过则抛弃
        if (request.getRetryCount() > XlogManager.maxRetry) {
            // For example, with maxRetry 3 a request on retry 4 is passed to the limiter by uuid
            // and dropped, and nothing is reported to the server.
            XlogLimiter.getInstance().limit(request.getUuid());
            return;
        }

        // 如果日志场景不允许上传
        if (!XlogManager.getInstance().isSceneAllowed(request.getScene())) {
            String errorMessage = "scenes:" + request.getScene() + " is not allow to upload.";
            tracker.fail("check-scene", errorMessage);
            // A placeholder entry named "all", with empty path, process and date, stands for the
            // whole request in the rejection report.
            XlogUploadManager.UploadFile file = new XlogUploadManager.UploadFile();
            file.name = "all";
            reportUploadState(request, "", file, false, errorMessage);
            PLog.i(TAG, errorMessage);
            return;
        }

        // 检查wifi
        if (request.isNeedWifi() && !XlogManager.getInstance().isWifi()) {
            tracker.fail("check-wifi", "current NetworkType not wifi ,ignore this upload!");
            XlogUploadManager.UploadFile file = new XlogUploadManager.UploadFile();
            file.name = "all";
            reportUploadState(request, "", file, false, "current NetworkType not wifi ,ignore this upload!");
            PLog.i(TAG, "current NetworkType not wifi ,ignore this upload!");
            return;
        }

        // The map is created before the check so it can be passed to isAllowed and then filled
        // with request details for the limit report.
        Map<String, String> extraTags = new HashMap<>();
        // 检查流控
        if (!request.isIgnoreUploadLimit() && !XlogFlowController.getInstance().isAllowed(extraTags)) {
            Pair<String, String> token = XlogManager.getInstance().getUserInfo();
            if (token != null) {
                // hasLogin is "true" only when the token's second element is non-empty; with no
                // token at all it is "unknown".
                SafeCalls.put(extraTags, "hasLogin", !TextUtils.isEmpty(token.second) ? "true" : "false");
            } else {
                SafeCalls.put(extraTags, "hasLogin", "unknown");
            }
            SafeCalls.put(extraTags, "logProc", request.getProcessNames().toString());
            SafeCalls.put(extraTags, "dateStr", request.getDates() + "");
            SafeCalls.put(extraTags, "uuid", request.getUuid() + "");
            SafeCalls.put(extraTags, "scenes", String.valueOf(request.getScene()));
            SafeCalls.put(extraTags, "desc", request.getExtras().toString());

            XlogManager.reporter.report(extraTags);
            String flowControlLimitMsg = "Xlog Upload Limited! upload cancel!";
            tracker.fail("check-netflow", flowControlLimitMsg);
            XlogUploadManager.UploadFile file = new XlogUploadManager.UploadFile();
            file.name = "all";
            reportUploadState(request, "", file, false, flowControlLimitMsg);
            PLog.i(TAG, flowControlLimitMsg);
            return;
        }

        // The pair's first element says whether the local date is wrong and the second gives the
        // correction in days. The day difference is stored only when an error is flagged, and
        // reportUploadResult appends it when it is non-zero.
        Pair<Boolean, Integer> datePair = XlogUtils.checkLocalDate();
        //校验本地时间是否存在问题
        request.setDateError(UnboxGuard.booleanValue(datePair.first));
        if (UnboxGuard.booleanValue(datePair.first)) {
            request.setDiffDays(UnboxGuard.intValue(datePair.second));
            Logger.i(TAG, "local date error, correct date diff: %d", datePair.second);
        }

        final List<UploadFile> list = listLogFiles(request.getProcessNames(), request.getDates());
        PLog.i(TAG, "upload file:%s, date:%s,ignoreUploadLimit:%s", list.toString(), request.getDates() + "", request.isIgnoreUploadLimit());
        // 删除过期的上传任务
        clearTasks();
        // 计算一共上传的文件大小，并检查存在性
        long tSize = 0;
        final List<UploadFile> needUploadList = new ArrayList<>();
        // The count is listed files minus excluded names: 5 listed and 1 excluded gives 4.
        tracker.setFileCount(SafeCalls.size(list) - SafeCalls.size(request.getExcludedFiles()));
        Iterator<UploadFile> iterator = SafeCalls.iterator(list);
        while (iterator.hasNext()) {
            UploadFile item = iterator.next();
            // 除去业务指定不需要的上传的日志文件
            if (request.getExcludedFiles().contains(item.name)) {
                continue;
            }
            File logFile = new File(item.path);
            // A file that is missing is reported and recorded on its own and left out of both the
            // size total and the upload list.
            if (!SafeCalls.exists(logFile)) {
                reportUploadState(request, "", item, false, "LogFile_not_exist_in_mobile");
                tracker.record(logFile.getName(), false, logFile.getName() + "_LogFile_not_exists", false);
                PLog.i(TAG, "listenerWrapper:file:%s not exist", item);
                continue;
            }
            needUploadList.add(item);
            // tSize sums the byte lengths of the files that exist; it is reported as
            // total_upload_size and passed to the tracker.
            tSize += logFile.length();
        }

        tracker.setTotalSize(tSize);

        //上传信息上报
        Map<String, String> logTag = new HashMap<>();
        SafeCalls.put((Map) logTag, "total_upload_size", (Object) String.valueOf(tSize));
        SafeCalls.put((Map) logTag, "ignore_upload_limit", (Object) String.valueOf(request.isIgnoreUploadLimit()));
        SafeCalls.put((Map) logTag, "need_wifi", (Object) String.valueOf(request.isNeedWifi()));
        SafeCalls.put((Map) logTag, "uuid", (Object) request.getUuid());

        Logger.i(TAG, "report_type:" + request.getScene());
        // The summary is reported once per batch, before any file upload starts, even when
        // needUploadList is empty.
        XlogManager.reporter.report(request.getScene(), request, logTag);
        //本地也记录一下上传信息：有上传就记录一下
        XlogManager.getInstance().recordUpload();
        // 真正进行文件上传任务
        Iterator<UploadFile> uploadIterator = SafeCalls.iterator(needUploadList);
        while (uploadIterator.hasNext()) {
            XlogUploadManager.UploadFile item = uploadIterator.next();
            // uploadFile returns false only when the file vanished after the size pass. A
            // duplicate returns true after reporting itself, so it is not reported twice.
            if (!uploadFile(item, request, tracker)) {
                reportUploadState(request, "", item, false, "LogFile_not_exist_in_mobile");
                tracker.record(item.name, false, "LogFile_not_exist_in_mobile", false);
            }
        }
    }

    // 查询指定日期日志文件
    private static List<UploadFile> listLogFiles(Set<String> processes, Set<String> dates) {
        List<UploadFile> list = new ArrayList<>();
        File[] fileList = new File(XlogManager.logDir).listFiles();
        // listFiles returns null when the directory is missing or unreadable; either case, or an
        // empty directory, yields an empty list in both modes.
        if (fileList == null || fileList.length == 0) {
            Logger.d(TAG, "log file all not exists!");
            return list;
        }
        // 按进程查询日志，all则查询全部日志
        if (!processes.contains("all")) {
            for (String process : processes) {
                for (String date : dates) {
                    XlogUploadManager.UploadFile file = new XlogUploadManager.UploadFile();
                    // No existence check is made here; uploadLogs checks each path afterwards.
                    file.name = XlogManager.getInstance().getProcessPrefix(process) + "_" + date + ".xlog";
                    file.path = XlogManager.logDir + File.separator + file.name;
                    file.processName = process;
                    file.date = date;
                    list.add(file);
                }
            }
        } else {
            for (File file : fileList) {
                // 循环查询，直接查找date
                if (!SafeCalls.exists(file)) {
                    continue;
                }

                String filename = file.getName();
                // 只处理.xlog文件
                if (!filename.endsWith(".xlog")) {
                    continue;
                }

                for (String date : dates) {
                    // This is a substring match, so a file whose name contains two of the
                    // requested dates produces two entries.
                    if (filename.contains(date)) {
                        XlogUploadManager.UploadFile f = new XlogUploadManager.UploadFile();
                        f.name = filename;
                        f.path = XlogManager.logDir + File.separator + f.name;
                        // Only the exact "_date.xlog" suffix is removed; if the date appears
                        // elsewhere in the name, the replace changes nothing and the whole file
                        // name becomes the process name.
                        f.processName = filename.replace("_" + date + ".xlog", "");
                        f.date = date;
                        list.add(f);
                    }
                }
            }
        }
        return list;
    }

    /**
     * A task is removed when its state is not 1 (finished or never started) or when it is older
     * than 10 minutes (600000 ms of elapsedRealtime). Tasks are collected first and then removed
     * together with removeAll.
     */
    private static void clearTasks() {
        PLog.i(TAG, "clearTask task size:%s", SafeCalls.size(uploadTasks));
        List<XlogUploadManager.UploadTask> deletedReq = new LinkedList<>();
        for (XlogUploadManager.UploadTask task : uploadTasks) {
            if (task.state != 1 || SystemClock.elapsedRealtime() - task.startTime > 10 * 60 * 1000) {
                deletedReq.add(task);
                PLog.i(TAG, "clearTask deletedReq filePath:%s, size:%s", task.request.getFilePath(), SafeCalls.size(uploadTasks));
            }
        }
        uploadTasks.removeAll(deletedReq);
    }

    /**
     * The flow: check that the file exists, record its size, reject an in-flight duplicate path,
     * build the callback and request, start the upload asynchronously, then register the task. The
     * result is false only when the file is missing.
     */
    private static boolean uploadFile(final UploadFile file, final XlogUploadRequest request, final XlogUploadTracker tracker) {
        File logFile = new File(file.path);
        if (!SafeCalls.exists(logFile)) {
            PLog.i(TAG, "file:%s not exist", file.path);
            return false;
        }

        // 记录流量
        XlogFlowController.getInstance().recordSize(logFile.length());

        // 检测重复任务
        for (XlogUploadManager.UploadTask uploadTask : uploadTasks) {
            // Duplicates are detected by comparing the local file path with the path in each
            // registered request.
            if (uploadTask != null && uploadTask.request != null && SafeCalls.equals(file.path, uploadTask.request.getFilePath())) {
                String errorMsg = "the task is uploading, fileName:" + file.path;
                PLog.i(TAG, errorMsg);
                reportUploadState(request, "", file, false, errorMsg);
                tracker.record(file.name, false, errorMsg, false);
                return true;
            }
        }

        // elapsedRealtime does not move when the wall clock is changed, so the 10-minute expiry in
        // clearTasks is measured reliably.
        final XlogUploadManager.UploadTask task = new XlogUploadManager.UploadTask(SystemClock.elapsedRealtime());
        UploadFileCallback callBack = new UploadFileCallback() {
            @Override
            public void onStart(UploadFileRequest abstractFileUploadRequest) {
                PLog.i(TAG, XlogManager.uploadStartMessage);
                task.state = 1;
            }

            @Override
            public void onProgressChange(long l, long l1, UploadFileRequest abstractFileUploadRequest) {
                PLog.d(TAG, "current:" + l + " total:" + l1);
                tracker.updateProgress(file.name, l);
            }

            @Override
            public void onFinish(int endCode, String msg, UploadFileRequest abstractFileUploadRequest, String remoteKey) {
                // State 2 marks the task finished, so the next clearTasks removes it and the path
                // can be uploaded again.
                task.state = 2;
                Logger.i(TAG, "endCode:%d, msg:%s", endCode, msg);
                // On end code 0 the remote key becomes the report address. On any other code the
                // message is reported, and the final tracker flag is true only on this failure
                // path.
                if (endCode == 0) {
                    reportUploadState(request, remoteKey, file, true, "");
                    tracker.record(file.name, true, remoteKey + "", false);
                } else {
                    reportUploadState(request, "", file, false, msg);
                    tracker.record(file.name, false, msg, true);
                }
            }
        };

        Map<String, String> extraHeaders = new HashMap<>();
        Pair<String, String> token = XlogManager.getInstance().getUserInfo();
        PLog.i(TAG, "start upload, fileName:%s , hasToken:%s", file.path, token != null);
        // The token's first element becomes the header name, and it is added only when both the
        // name and the value are non-empty.
        if (token != null && !TextUtils.isEmpty(token.first) && !TextUtils.isEmpty(token.second)) {
            SafeCalls.put((Map) extraHeaders, (Object) token.first, (Object) token.second);
        }
        SafeCalls.put((Map) extraHeaders, "Content-Disposition", "attachment");

        String fileName = file.name;
        // The prefix changes only the uploaded file name; the local path, and so the duplicate
        // check, stays unchanged.
        String prefix = XlogManager.getInstance().getFileNamePrefix();
        if (!TextUtils.isEmpty(prefix)) {
            fileName = prefix + file.name;
            PLog.i(TAG, "new upload name:%s", fileName);
        }
        UploadFileRequest uploadReq = UploadFileRequest.Builder.create()
                .businessType("3")
                .uploadType(1)
                .url(XlogManager.uploadUrl)
                .filePath(file.path)
                .fileName(fileName)
                .host(XlogManager.domainHelper.getUploadHost())
                .contentType("application/octet-stream")
                .headers(extraHeaders)
                .callback(callBack).build();

        task.request = uploadReq;
        // Setting state 1 before registration makes clearTasks treat the task as in progress from
        // the moment it appears in the list.
        task.state = 1;

        GalerieService.getInstance().asyncUpload(uploadReq);
        // The task is added only after asyncUpload is called; a finish callback that comes first
        // leaves state 2, and the task is removed at the next clearTasks.
        uploadTasks.add(task);

        return true;
    }

    /**
     * reportUploadResult decides success only from whether errorMessage is empty.
     */
    public static void reportUploadState(XlogUploadRequest request, String addr, final XlogUploadManager.UploadFile file, boolean success, String errorMessage) {
        reportUploadResult(request, addr, file, errorMessage);
    }

    public static void reportUploadResult(XlogUploadRequest request, String addr, final XlogUploadManager.UploadFile file, String errorMessage) {
        ReportData reportData = new ReportData();
        reportData.addr = addr;
        reportData.appId = XlogManager.appId;
        // Code is 0 for an empty error message and -1 otherwise.
        reportData.code = TextUtils.isEmpty(errorMessage) ? 0 : -1;
        // A new random uuid is generated for each report, separate from the request's own uuid.
        reportData.uuid = UUID.randomUUID().toString();
        reportData.appVersion = XlogManager.appVersion;
        reportData.taskType = request.getTaskType();
        // The request id is used when the command did not supply a task id.
        reportData.taskId = !TextUtils.isEmpty(request.getTaskId()) ? request.getTaskId() : request.getRequestId();
        reportData.processName = file.processName;

        String uid = XlogManager.getInstance().getUid();
        String deviceId = XlogManager.getInstance().getDeviceId();
        String malId = XlogManager.getInstance().getMallId();
        // Null or empty identity values are sent as empty strings.
        reportData.uid = TextUtils.isEmpty(uid) ? "" : uid;
        reportData.mallId = TextUtils.isEmpty(malId) ? "" : malId;
        reportData.pddId = TextUtils.isEmpty(deviceId) ? "" : deviceId;

        // A success message reads "[Success]date=D|scene=NAME|timezone=TZ" and a failure reads
        // "[Failed]error_msg=M". Either form may end with "|diff_days=N" and "|description=...",
        // for example "[Failed]error_msg=x|diff_days=2".
        StringBuilder builder = new StringBuilder();
        if (TextUtils.isEmpty(errorMessage)) {
            builder.append("[Success]");
            builder.append("date=");
            builder.append(file.date);
            builder.append("|");
            builder.append("scene=");
            builder.append(request.getScene().name());
            builder.append("|");
            builder.append("timezone=");
            builder.append(XlogUtils.getTimeZone());
        } else {
            builder.append("[Failed]");
            builder.append("error_msg=");
            builder.append(errorMessage);
        }
        if (request.getDiffDays() != 0) {
            // 存在校正时间差，增加该参数。
            builder.append("|");
            builder.append("diff_days=");
            builder.append(request.getDiffDays());
        }
        String description = (String) SafeCalls.get(request.getExtras(), "description");
        if (!TextUtils.isEmpty(description)) {
            builder.append("|");
            builder.append("description=");
            builder.append(description);
        }
        reportData.message = builder.toString();

        // nextInt(999999999) gives a value from 0 to 999999998.
        int ran = random.nextInt(999999999);
        long timestamp = XlogManager.getInstance().getServerTime();
        // The checksum ties the timestamp and the nonce together in the body.
        long checkSum = computeChecksum(timestamp, ran);
        reportData.random = ran;
        reportData.timestamp = timestamp;
        reportData.checkSum = checkSum;

        String body = XlogUtils.getGson().toJson(reportData);
        Logger.i(TAG, "report address body:" + body);
        final long startTime = SystemClock.elapsedRealtime();
        Map<String, String> extraHeaders = new HashMap<>();
        SafeCalls.put(extraHeaders, "Content-Type", "application/json;charset=UTF-8");
        // The report is posted asynchronously, and the response or failure is only logged; there
        // is no retry.
        QuickCall.ofBusiness(getReportUrl())
                .postJson(body)
                .headers(extraHeaders)
                .build()
                .enqueue(new QuickCall.Callback<String>() {
                    @Override
                    public void onResponse(Response<String> response) {
                        long cost = SystemClock.elapsedRealtime() - startTime;
                        if (response != null) {
                            int code = response.code();
                            if (!response.isSuccessful()) {
                                Logger.i(TAG, "reportAddress  fail:code:%d", code);
                            } else {
                                Logger.i(TAG, SafeCalls.formatSafely("reportAddress onResponseSuccess cost:%d, response:%s", cost, response.body()));
                            }
                        } else {
                            Logger.e(TAG, "reportAddress  fail:response is null");
                        }
                    }

                    @Override
                    public void onFailure(IOException throwable) {
                        long cost = SystemClock.elapsedRealtime() - startTime;
                        Logger.e(TAG, SafeCalls.formatSafely("reportAddress onFailure cost:%d, err:%s", cost, throwable));
                    }
                });
    }

    /**
     * The host is read from domainHelper on each call, so configuration changes take effect for
     * the next report.
     */
    public static String getReportUrl() {
        return "https://" + XlogManager.domainHelper.getReportHost() + "/api/pmm/log";
    }

    /**
     * The input is the decimal text "<timestamp>-<random>": timestamp 1000 and random 7 give
     * "1000-7". CRC32 returns an unsigned 32-bit value inside a long, and 0 is returned when an
     * error is caught.
     */
    private static long computeChecksum(long timestamp, int random) {
        try {
            String stringData = timestamp + "-" + random;
            byte[] data = stringData.getBytes();
            CRC32 hashMethod = new CRC32();
            hashMethod.update(data);
            return hashMethod.getValue();
        } catch (Throwable e) {
            Logger.e(TAG, "signature:%s", SafeCalls.getMessage(e));
        }
        return 0;
    }

    /**
     * Gson serializes these fields under their own names as the JSON keys of the report body.
     */
    static class ReportData {
        String addr;
        int appId;
        String appVersion;
        int code;
        String uuid;
        String processName;
        String uid;
        String pddId;
        String mallId;
        int taskType = 0;
        String taskId;
        String message;
        int random;
        long timestamp;
        long checkSum;
    }

    /**
     * state is 0 when created, 1 once the upload is started or has begun, and 2 after onFinish.
     */
    static class UploadTask {
        private int state = 0;
        private final long startTime;
        private UploadFileRequest request;

        public UploadTask(long startTime) {
            this.startTime = startTime;
        }
    }

    /**
     * The empty-string defaults mean the "all" placeholder reports empty strings rather than null
     * for its path, process and date.
     */
    public static class UploadFile {
        public String name = "";
        public String path = "";
        public String processName = "";
        public String date = "";
    }
}
