/*
 * Uploads dated xlog files from a configured directory. UploadConfig sets static state (mode,
 * helper, hosts, directory, bucket tag), and UploadBuilder collects the values for one upload and
 * passes them to uploadLog. uploadLog checks the helper's permission, the wifi requirement and an
 * optional count limit, turns the date into yyyyMMdd and works out which file prefixes to send. It
 * then starts one XlogUploadImp per existing file and tracks it in a shared task list, reporting
 * missing files instead. An UploadSession built from the caller's callback collects progress and
 * errors across all prefixes.
 */
package com.valdanor.pinduoduo.xlog;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XlogUpload {
    public static int uploadMode = 1;
    public static String defaultBeginUploadStr = "default-beginUploadStr";
    static String bucketTag = "ant_log";
    private static XlogStrategy strategy = null;
    private static String fileDir = "";
    /**
     * Shared by every uploadLog call; each entry pairs a started task with the elapsedRealtime at
     * its start, which clearTasks uses to expire it and uploadLog uses to skip a file already
     * being sent.
     */
    private static List<Pair<XlogUploadImp, Long>> uploadTasks = new LinkedList<>();
    private static IXlogUploadHelper helper;

    public static UploadConfig createConfig(int uploadMode) {
        return new UploadConfig(uploadMode);
    }

    public static UploadBuilder builder() {
        return new UploadBuilder();
    }

    /**
     * Reads from the upload-limit module with 0 as the default passed to the store; with no
     * strategy set it returns -1 instead.
     */
    static long getLimitLong(String key) {
        if (strategy != null) {
            return strategy.getLong("MMKV_MODULE_FOR_UPLOAD_LIMIT", key, 0L);
        } else {
            Logger.log("XlogUpload", "Strategy is null.");
        }
        return -1;
    }

    static int getUploadCount() {
        if (strategy != null) {
            return strategy.getInt("MMKV_MODULE_FOR_UPLOAD_LIMIT", "MMKV_KEY_FOR_UPLOAD_COUNTS", 0);
        } else {
            Logger.log("XlogUpload", "Strategy is null.");
        }
        return -1;
    }

    static void setLimitLong(String key, long value) {
        if (strategy != null) {
            strategy.putLong("MMKV_MODULE_FOR_UPLOAD_LIMIT", key, value);
        } else {
            Logger.log("XlogUpload", "Strategy is null.");
        }
    }

    static void setUploadCount(int value) {
        if (strategy != null) {
            strategy.putInt("MMKV_MODULE_FOR_UPLOAD_LIMIT", "MMKV_KEY_FOR_UPLOAD_COUNTS", value);
        } else {
            Logger.log("XlogUpload", "Strategy is null.");
        }
    }


    /**
     * This method and the two below forward to helper when one is set, and otherwise only write a
     * log line.
     */
    static void reportLimitMap(Map<String, String> param) {
        if (helper != null) {
            helper.reportLimit(param);
        } else {
            Logger.log("XlogUpload", "Strategy is null, report limit failed.");
        }
    }

    static void reportType2(int type, Map<String, String> param) {
        if (helper != null) {
            helper.reportType(type, param);
        } else {
            Logger.log("XlogUpload", "Strategy is null, report type failed.");
        }
    }

    static void reportSteps2(int step, String desc) {
        if (helper != null) {
            helper.reportSteps(step, desc);
        } else {
            Logger.log("XlogUpload", "Strategy is null, report steps failed.");
        }
    }

    private static void uploadLog(final String deviceId, String uid, String[] processNames, String dateStr, String tag, String tagValue, final String uuid, final int reportType, Map<String, String> extras, boolean ignoreUploadLimit, boolean needWifi, final XlogUploadCallback listener) {
        // True only when both uid and tagValue are non-empty; it goes into the limit report, each
        // task and the missing-file report.
        boolean hasLogin = !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(tagValue);
        // helper is dereferenced without a null check, so UploadConfig.setHelper must have run
        // before any upload.
        if (!helper.isAllowedUpload(reportType)) {
            Logger.log("XlogUpload", "reportType:" + reportType + " is not allow to upload.");
            return;
        }
        // The session starts before the wifi and limit checks, so both exits can report through
        // session.onFinish(false, ...) with a message.
        final UploadSession session = new UploadSession(listener);
        session.onStart();
        if (needWifi && !helper.isWifiEnv()) {
            PLog.i("XlogUpload", "current NetworkType not wifi ,ignore this upload!");
            List<String> msgList = new ArrayList<>();
            msgList.add("current NetworkType not wifi ,ignore this upload!");
            session.onFinish(false, null, msgList);
            return;
        }
        Map<String, String> paramMap = new HashMap<>();
        // The limit applies only when the caller does not ignore it and a strategy is set.
        // paramMap goes to the checker first, then the upload details are added and sent through
        // reportLimitMap.
        if (!ignoreUploadLimit && strategy != null && !UploadLimitChecker.getInstance().isAllowed(paramMap)) {
            paramMap.put("hasLogin", hasLogin ? "true" : "false");
            paramMap.put("logProc", Arrays.toString(processNames));
            paramMap.put("dateStr", dateStr == null ? "null" : dateStr);
            paramMap.put("uuid", uuid == null ? "null" : uuid);
            paramMap.put("reportType", String.valueOf(reportType));
            paramMap.put("desc", (extras == null ? "" : extras.toString()));

            reportLimitMap(paramMap);
            PLog.i("XlogUpload", " upload cancel!");
            List<String> msgList = new ArrayList<String>();
            msgList.add("exceed XlogUpLimit  upload cancel！");
            session.onFinish(false, null, msgList);
            return;
        }
        PLog.i("XlogUpload", "upload pddUid:%s, processName:%s, date:%s, hasLogin:%s, pddid:%s ignoreUploadLimit:%s", uid, Arrays.toString(processNames), dateStr, hasLogin, deviceId, ignoreUploadLimit);
        // A null or unparsable dateStr leaves date as the current time; the value is then
        // rewritten from yyyy-MM-dd to yyyyMMdd, the form used in file names such as
        // prefix_yyyyMMdd.xlog.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date date = new Date();
        try {
            if (dateStr != null) {
                date = format.parse(dateStr);
            }
        } catch (ParseException e) {
            PLog.w("XlogUpload", "SimpleDateFormat.parse error, dateStr:%s, e:%s", dateStr, e);
        }
        dateStr = new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);

        HashSet<String> prefixSet = new HashSet<>();
        // No process names means every prefix, and an "all" entry among named processes also
        // replaces the whole set with the prefixes found on disk for that date.
        if (processNames == null || processNames.length == 0) {
            prefixSet.add("all");
        } else {
            prefixSet.addAll(Arrays.asList(processNames));
        }
        if (prefixSet.contains("all")) {
            // Example: with main_X.xlog and push_X.xlog in fileDir for date X, the set becomes
            // {main, push}. An unreadable directory leaves the set empty, so the per-prefix loops
            // below do nothing.
            collectPrefixes(fileDir, prefixSet, dateStr);
        }

        // Dropping expired and non-initial tasks first means the duplicate check below matches
        // only tasks still in state 0 and started within ten minutes.
        clearTasks();
        long total_upload_size = 0;
        // Part totals are counted only when a callback exists; missing files add no parts here and
        // are handled in the loop below.
        if (session.hasListener()) {
            for (String prefix : prefixSet) {
                session.addPrefix(prefix);
                String fileName = fileDir + File.separator + prefix + "_" + dateStr + ".xlog";
                File file = new File(fileName);
                if (!file.exists()) {
                    PLog.i("XlogUpload", "listenerWrapper:file:%s not exist", fileName);
                    continue;
                }
                // The ceiling division below gives 1 part for 5242880 bytes and 2 for 5242881; an
                // empty file still counts as 1, since -1 / 5242880 is 0 in integer division.
                long length = file.length();
                total_upload_size += length;
                // number of 5 MB parts the file is uploaded in
                session.addTotalParts((int) ((length - 1) / 5242880L + 1));
            }
        }
        Map<String, String> param2 = new HashMap<>();
        param2.put("total_upload_size", String.valueOf(total_upload_size));
        param2.put("ignore_upload_limit", String.valueOf(ignoreUploadLimit));
        param2.put("need_wifi", String.valueOf(needWifi));
        param2.put("uuid", uuid);
        Logger.log("XlogUpload", "report_type:" + reportType);
        reportType2(reportType, param2);
        for (String prefix : prefixSet) {
            // Each prefix either joins a task already running for the same path or starts a new
            // one. When its file is missing, it is reported over HTTP with a not-found marker and
            // handed to the session with an error message and its finished flag set.
            String product_key = uid + "-" + prefix + "-" + dateStr;
            String s_fileName = fileDir + File.separator + prefix + "_" + dateStr + ".xlog";
            boolean isSuccessStart = false;
            boolean fileExists = new File(s_fileName).exists();
            if (!fileExists) {
                PLog.i("XlogUpload", "file:%s not exist", s_fileName);
            } else {
                // Matching by full file path keeps two calls for the same prefix and date from
                // starting a second upload of one file.
                for (Pair<XlogUploadImp, Long> task : uploadTasks) {
                    if (task.first.getFilePath().equals(s_fileName)) {
                        PLog.i("XlogUpload", "the task is doing, pddUid:%s, fileName:%s", uid, s_fileName);
                        isSuccessStart = true;
                        break;
                    }
                }
            }
            if (fileExists && !isSuccessStart) {
                PLog.i("XlogUpload", "start upload, pddUid:%s, fileName:%s", uid, s_fileName);
                XlogUploadImp xlogUploadImp = new XlogUploadImp(uid, s_fileName, prefix, product_key, uuid, hasLogin, deviceId, session, tag, tagValue);
                xlogUploadImp.setExtras(reportType, extras);
                // Recorded with its start time before start(), so a call made while it runs finds
                // the path already taken.
                uploadTasks.add(new Pair<>(xlogUploadImp, SystemClock.elapsedRealtime()));
                xlogUploadImp.start();
                isSuccessStart = true;
            }
            if (!isSuccessStart) {
                UploadHttp.report(uid, product_key + "------LogFile_not_exit_in_mobile", "", uuid, hasLogin, deviceId, reportType, extras, tag, tagValue);
                session.setErrorMsg(prefix, product_key + "------LogFile_not_exit_in_mobile");
                session.appendErrorMsg(prefix + product_key + "------LogFile_not_exit_in_mobile");
                session.setPrefixFinished(prefix, true);
            }
        }
    }

    private static void clearTasks() {
        PLog.i("XlogUpload", "clearTask task size:%s", uploadTasks.size());
        // Entries are gathered into a separate list and removed after the loop, since removing
        // from a LinkedList while iterating it throws ConcurrentModificationException.
        List<Pair<XlogUploadImp, Long>> toDel = new LinkedList<>();
        for (Pair<XlogUploadImp, Long> k : uploadTasks) {
            // drop tasks that are no longer in the initial state or older than ten minutes
            if (k.first.state != 0 || (SystemClock.elapsedRealtime() - k.second > 10 * 60 * 1000)) {
                toDel.add(k);
                PLog.i("XlogUpload", "clearTask toDel filePath:%s, size:%s", k.first.getFilePath(), uploadTasks.size());
            }
        }
        uploadTasks.removeAll(toDel);
    }

    private static void collectPrefixes(String logDir, HashSet<String> prefixSet, String log) {
        // The caller's set, which holds "all", is emptied and refilled in place with the prefixes
        // found; directories are skipped.
        prefixSet.clear();
        PLog.i("XlogUpload", "clear prefix:" + prefixSet.size());
        File file = new File(logDir);
        File[] fListFiles = file.listFiles();
        if (fListFiles == null) {
            PLog.i("XlogUpload", "lopFilePath get file is null, return");
            return;
        }
        String pattern = "_" + log + ".xlog";
        for (int j = 0; j < fListFiles.length; j++) {
            if (!fListFiles[j].isDirectory()) {
                String filename = fListFiles[j].getName();
                PLog.i("XlogUpload", "filename：" + filename);
                if (filename.endsWith(pattern)) {
                    // The pattern is matched literally, and only the suffix at the end of the
                    // name is removed.
                    Pattern compile = Pattern.compile(Pattern.quote(pattern) + "$");
                    Matcher matcher = compile.matcher(filename);
                    String result = matcher.replaceAll("");
                    // Example: for date X, main_X.xlog yields main; a name that contains the
                    // suffix but does not end with it fails the endsWith check and is ignored.
                    prefixSet.add(result);
                }
            }
        }
        PLog.i("XlogUpload", "all prefix:" + prefixSet.size());
    }


    public interface IXlogUploadHelper {
        boolean isWifiEnv();

        void reportLimit(Map<String, String> params);

        void reportType(int reportType, Map<String, String> params);

        void reportSteps(int steps, String error);

        boolean isAllowedUpload(int reportType);
    }

    public interface XlogStrategy {
        int getInt(String moduleName, String intKey, int defaultValue);

        void putInt(String moduleName, String intKey, int intValue);

        long getLong(String moduleName, String longKey, long defaultValue);

        void putLong(String moduleName, String longKey, long longValue);
    }

    /**
     * Each setter writes straight into XlogUpload's static fields or HostConfig, so the values
     * apply to every later upload; empty host strings are logged and ignored.
     */
    public static final class UploadConfig {
        public UploadConfig(int uploadMode) {
            XlogUpload.uploadMode = uploadMode;
        }

        public UploadConfig setHelper(IXlogUploadHelper helper) {
            XlogUpload.helper = helper;
            return this;
        }


        public UploadConfig setApiHost(String apiHost) {
            if (!TextUtils.isEmpty(apiHost)) {
                HostConfig.setApiHost(apiHost);
                Logger.log("XlogUpload", "init api host:" + apiHost);
            } else {
                Logger.log("XlogUpload", "init api host is empty.");
            }
            return this;
        }

        public UploadConfig setFileHost(String host) {
            if (!TextUtils.isEmpty(host)) {
                HostConfig.setFileHost(host);
                Logger.log("XlogUpload", "init file host:" + host);
            } else {
                Logger.log("XlogUpload", "init file host is empty.");
            }
            return this;
        }

        public UploadConfig setSignatureApi(String string) {
            if (!TextUtils.isEmpty(string)) {
                HostConfig.setSignatureApi(string);
                Logger.log("XlogUpload", "init signatureApi:" + string);
            } else {
                Logger.log("XlogUpload", "init signatureApi is empty.");
            }
            return this;
        }

        public UploadConfig setFileDir(String fileDir) {
            XlogUpload.fileDir = fileDir;
            Logger.log("XlogUpload", "init fileDir：" + fileDir);
            return this;
        }

        public UploadConfig setBucketTag(String bucketTag) {
            XlogUpload.bucketTag = bucketTag;
            Logger.log("XlogUpload", "init bucketTag：" + bucketTag);
            return this;
        }

    }

    public static final class UploadBuilder {
        private String[] processNames;
        private String tag;
        private String tagValue;
        private String uid;
        private String dateStr;
        private String uuid;
        private String deviceId;
        private int reportType;
        private Map<String, String> extraInfo = new HashMap<>();
        /**
         * No builder method changes ignoreUploadLimit or reportType, so builder uploads skip the
         * limit check and pass report type 0 to the helper.
         */
        private boolean ignoreUploadLimit = true;
        private boolean needWifi = true;
        private XlogUploadCallback listener = null;

        private UploadBuilder() {
        }

        public UploadBuilder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public UploadBuilder setUid(String uid) {
            this.uid = uid;
            return this;
        }

        public UploadBuilder setProcessNames(String[] processNames) {
            this.processNames = processNames;
            return this;
        }

        public UploadBuilder setDateStr(String dateStr) {
            this.dateStr = dateStr;
            return this;
        }

        public UploadBuilder setUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public UploadBuilder setTag(String tag, String tagValue) {
            this.tag = tag;
            this.tagValue = tagValue;
            return this;
        }



        public UploadBuilder setNeedWifi(boolean needWifi) {
            this.needWifi = needWifi;
            return this;
        }

        public UploadBuilder setListener(XlogUploadCallback listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Runs uploadLog on the calling thread with the collected values; nothing is validated
         * here.
         */
        public void upload() {
            XlogUpload.uploadLog(deviceId, uid, processNames, dateStr, tag, tagValue, uuid, reportType, extraInfo, ignoreUploadLimit, needWifi, listener);
        }
    }
}
