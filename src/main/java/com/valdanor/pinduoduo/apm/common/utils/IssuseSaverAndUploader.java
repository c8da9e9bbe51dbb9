/*
 * Turns a recorded issue into a JSON report, stores the report in a file named by a millisecond
 * timestamp, and uploads stored reports later. buildIssuseInfo merges tags from several sources
 * and passes them to buildIssuseJson, which assembles the device, OS, time, stack and scene
 * sections. The caller keeps the returned JSON and saves it with saveIssuse. uploadCachedIssuse
 * then walks the directory, drops files older than a day or unreadable, and hands each remaining
 * report to uploadIssuseInfo. That method deletes the file once the upload completes, and on an
 * HTTP 413 reply re-saves a slimmer copy under the same timestamp.
 */
package com.valdanor.pinduoduo.apm.common.utils;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.api.ActionCallback;
import com.valdanor.pinduoduo.apm.common.api.ApmConfig;
import com.valdanor.pinduoduo.apm.common.api.ExceptionExtrasProvider;
import com.valdanor.pinduoduo.apm.common.safe.SafeLongParser;
import com.valdanor.pinduoduo.apm.anr.CatonItem;
import com.valdanor.pinduoduo.apm.common.protocol.AppInfoProtocol;
import com.valdanor.pinduoduo.apm.common.protocol.CatonInfoProtocol;
import com.valdanor.pinduoduo.apm.common.protocol.CatonItemProtocol;
import com.valdanor.pinduoduo.apm.common.protocol.DeviceInfoProtocol;
import com.valdanor.pinduoduo.apm.common.protocol.FrameJsonBuilder;
import com.valdanor.pinduoduo.apm.common.protocol.IssuseRecord;
import com.valdanor.pinduoduo.apm.common.protocol.MemoryInfoProtocol;
import com.valdanor.pinduoduo.apm.common.protocol.ProcessInfoProtocol;
import com.valdanor.pinduoduo.apm.common.protocol.ProtocolConfig;
import com.valdanor.pinduoduo.apm.common.protocol.ReportProtocol;
import com.valdanor.pinduoduo.apm.common.upload.HttpUploader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IssuseSaverAndUploader {

    /**
     * Evaluated once, when the class is first initialised, so PapmContext must already know its
     * directory by then; every report file lives directly under this path.
     */
    private static String issuseDirPath = PapmContext.getInstance().getPapmDir() +
            File.separator + "issuse" + File.separator;

    /**
     * Collects tags into the config's tag map, builds the report JSON from the record's fields,
     * and returns null if building throws JSONException.
     */
    public static JSONObject buildIssuseInfo(IssuseRecord issuseRecord, Set<? extends ExceptionExtrasProvider> exceptionExtrasProviders) {
        String pageLog = issuseRecord.getName();
        long durationMs = issuseRecord.getTimestamp();
        String activityName = issuseRecord.getScene();
        // The record's duration in milliseconds becomes float seconds: 2500 ms gives 2.5.
        float activityOnCreateCostTime = (float) (issuseRecord.getDurationMs() / 1000.0);
        ApmConfig apmConfig = PapmContext.getInstance().getConfig();
        String urlPrefix = apmConfig.getUrlPrefix();
        String logcat = CommonUtil.getLogcatTail(Process.myPid());
        Map<String, String> localTags = apmConfig.getTags();
        Map<String, String> customData = PapmContext.getInstance().getCommonOtherData();
        // Sources are merged in a fixed order and each putAll overwrites equal keys: common data,
        // then providers, then record extras, then global custom data. A key set both by a
        // provider and by the record's extras ends up with the extras' value.
        if ((customData != null) && (!customData.isEmpty())) {
            localTags.putAll(customData);
        }
        // The provider set is locked only while it is copied and iterated. A provider that throws,
        // or returns null or an empty map, is logged or skipped without stopping the loop.
        synchronized (exceptionExtrasProviders) {
            List<ExceptionExtrasProvider> exceptionExtrasProviderList = new ArrayList<>(exceptionExtrasProviders);

            Iterator iterator = NullSafeOps.safeListIterator(exceptionExtrasProviderList);
            while (iterator.hasNext()) {
                ExceptionExtrasProvider exceptionExtrasProvider = (ExceptionExtrasProvider) iterator.next();
                Map<String, String> extraData = null;
                try {
                    extraData = exceptionExtrasProvider.getExtraInfo();
                } catch (Throwable e) {
                    Log2.errorWithCause("Papm.Issuse.SaverAndUploader", "", e);
                }

                if (extraData == null || extraData.isEmpty()) {
                    continue;
                }
                localTags.putAll(extraData);
            }
        }

        Map<String, String> extras = issuseRecord.getExtras();
        if ((extras != null) && (!extras.isEmpty())) {
            localTags.putAll(extras);
        }

        Map<String, String> globalCustomData = apmConfig.getCustomData();
        if ((globalCustomData != null) && (!globalCustomData.isEmpty())) {
            localTags.putAll(globalCustomData);
        }

        // Written after every merge, so this value replaces any "foreground" key that came from
        // the sources above.
        NullSafeOps.safeMapPut(localTags, "foreground", PapmContext.getInstance().isInForeground() ? "1" : "0");

        // Runs last, so it sees the fully merged map.
        MapSanitizer.appendUdMap(localTags);

        try {
            // The record timestamp and the current time are both divided by 1000 before being
            // passed, so they arrive in whole seconds.
            return IssuseSaverAndUploader.buildIssuseJson(pageLog, activityName,
                    activityOnCreateCostTime, durationMs / 1000L, System.currentTimeMillis() / 1000, issuseRecord
                            .getCatonItems(), urlPrefix, logcat, localTags);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The file name ends with the current time in milliseconds, which uploadCachedIssuse later
     * uses for its one-day expiry check; returns the path, or null on empty input or a failed
     * create.
     */
    public static String saveIssuse(String issueInfo) {
        return saveIssuseInfo2File(issueInfo, System.currentTimeMillis());
    }

    /**
     * Each call is one pass over the directory. Files that fail any check are deleted, and each
     * file that passes is uploaded with its own path, so that path can be deleted or rewritten
     * afterwards.
     */
    public static void uploadCachedIssuse() {
        ApmConfig apmConfig = PapmContext.getInstance().getConfig();
        Log2.debug("Papm.Issuse.SaverAndUploader", "uploadCachedIssuseInfo.");
        File issuseDir = new File(IssuseSaverAndUploader.issuseDirPath);
        if ((!NullSafeOps.safeFileExists(issuseDir)) || (!issuseDir.canRead())) {
            Log2.debug("Papm.Issuse.SaverAndUploader", "uploadCachedIssuseInfo dir not exist or unread, return.");
            return;
        }

        File[] files = issuseDir.listFiles();
        if ((files == null || (files.length == 0))) {
            Log2.debug("Papm.Issuse.SaverAndUploader", "uploadCachedIssuseInfo child file is empty, return.");
            return;
        }

        for (File issuseFile : files) {
            if (issuseFile == null) {
                continue;
            }
            String name = issuseFile.getName();
            // Only files with the save prefix are touched; anything else in the directory is left
            // alone.
            if (TextUtils.isEmpty(name) || !name.startsWith("issuse_trace_")) {
                continue;
            }
            try {
                // file name ends with the save timestamp
                long timestamp = SafeLongParser.parseLong(name.substring(name.lastIndexOf("_") + 1));
                // 86,400,000 ms is one day. A file with suffix 5000 checked at 86,405,000 is
                // exactly a day old and is deleted without uploading.
                if (apmConfig.getCurrentTimeMillis() - timestamp >= 86400000L) {
                    // 文件超过1天未上传，则删除
                    FileUtils.deleteFile(issuseFile);
                    Log2.debug("Papm.Issuse.SaverAndUploader", "delete the overdue file: " + issuseFile.getName());
                    continue;
                }

                // Files with no bytes, or whose decoded text is empty, cannot hold a report and
                // are removed.
                byte[] fileContent = FileUtils.readBytesFromFile(issuseFile);
                if ((fileContent == null) || (fileContent.length == 0)) {
                    FileUtils.deleteFile(issuseFile);
                    Log2.debug("Papm.Issuse.SaverAndUploader", "delete the byte[] empty file: " + issuseFile.getName());
                    continue;
                }
                String strContent = new String(fileContent, Charset.forName("UTF-8"));
                if (TextUtils.isEmpty(strContent)) {
                    FileUtils.deleteFile(issuseFile);
                    Log2.debug("Papm.Issuse.SaverAndUploader", "delete the content empty file: " + issuseFile.getName());
                    continue;
                }

                // Text that is not valid JSON throws here and ends in the catch below, which
                // deletes the file.
                JSONObject jsonObject = new JSONObject(strContent);
                uploadIssuseInfo(jsonObject, issuseFile.getPath());
            } catch (Exception e) {
                Log2.error("Papm.Issuse.SaverAndUploader", "uploadCachedIssuseInfo fail.", e);
                FileUtils.deleteFile(issuseFile);
                Log2.debug("Papm.Issuse.SaverAndUploader", "delete the error file: " + issuseFile.getName());
            }
        }
    }

    /**
     * Does nothing when filePath is empty. Otherwise it sends the report and uses the file path to
     * delete or rewrite the stored copy from the callback.
     */
    public static void uploadIssuseInfo(JSONObject jsonObject, final String filePath) {
        Log2.debug("Papm.Issuse.SaverAndUploader", "uploadIssuseInfo, filePath: " + filePath);
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        File file = new File(filePath);
        String name = file.getName();
        // Reuses the save time from the file name so that a re-saved copy keeps its original age
        // for the one-day check.
        String filename = SafeOperations.safeSubstring(name, NullSafeOps.safeStringLastIndexOf(name, "_") + 1);
        final long timestamp = SafeLongParser.parseLong(filename);
        // Read from the config's enabled flag and passed through unchanged as quickReport's last
        // argument.
        boolean outputCache = PapmContext.getInstance().getConfig().isEnabled();
        HttpUploader.quickReport(jsonObject, new ActionCallback() {
            @Override
            public void onComplete() {
                Log2.debug("Papm.Issuse.SaverAndUploader", "uploadIssuseInfo, success. filePath: " + filePath);
                // A completed upload removes the stored copy so the next pass does not send it
                // again.
                FileUtils.deleteFile(file);
            }

            @Override
            public void onFailure(int code, String errorMsg) {
                Log2.debug("Papm.Issuse.SaverAndUploader", "uploadIssuseInfo, fail, filePath: " + filePath + " error: " + errorMsg);
                // 413: payload too large, drop pageLog and logcat and save again
                if (code != 413) {
                    return;
                }

                try {
                    // The old file is deleted first. The report is then shrunk by blanking pageLog
                    // and logcat in the first stack item's scene, and written back under the same
                    // timestamp, so the same path is created again. If any level of that path is
                    // missing, the exception is only logged and no copy is re-saved.
                    FileUtils.deleteFile(file);
                    JSONObject content = jsonObject.optJSONObject("content");
                    JSONArray catonItems = content.optJSONArray("catonItems");
                    JSONObject catonSceneBase = catonItems.optJSONObject(0).optJSONObject("catonSceneBase");
                    catonSceneBase.put("pageLog", "");
                    catonSceneBase.put("logcat", "");
                    saveIssuseInfo2File(jsonObject.toString(), timestamp);
                } catch (Throwable e) {
                    Log2.debug("Papm.Issuse.SaverAndUploader", Log.getStackTraceString(e));
                }
            }
        }, outputCache);
    }

    /**
     * 保存到本地
     *
     * @return 文件路径，失败返回null
     */
    private static String saveIssuseInfo2File(String issuseInfo, long currentTimeSecond) {
        // Empty text is never written; the caller gets null.
        if (TextUtils.isEmpty(issuseInfo)) {
            Log2.debug("Papm.Issuse.SaverAndUploader", "saveIssuseInfo2File content is empty.");
            return null;
        }

        Log2.debug("Papm.Issuse.SaverAndUploader", "saveIssuseInfo2File.");
        // The argument is appended as-is; both callers pass a millisecond value, matching the
        // expiry check.
        String fileName = issuseDirPath + "issuse_trace_" + currentTimeSecond;
        File file = new File(fileName);
        try {
            File parentFile = file.getParentFile();
            if (parentFile != null && !NullSafeOps.safeFileExists(parentFile)) {
                // Creates the directory on first save.
                parentFile.mkdirs();
            }
            // The result of createNewFile is not checked, so a file that already exists at this
            // path is simply written again.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        byte[] content = issuseInfo.getBytes(Charset.forName("UTF-8"));
        FileUtils.writeBytesToFile(content, file);
        return fileName;
    }

    /**
     * 构建appFreezeBody json对象
     *
     * @param pageLog      pageLog信息
     * @param activityName 页面名
     */
    private static JSONObject buildIssuseJson(String pageLog, String activityName, float activityOnCreateCostTime, long durationMs, long timeSpentTotalSec, List<CatonItem> catonItemList, String urlPrefix,
                                              String logcat, Map<String, String> data) throws JSONException {
        // id: UUID
        String id = UUID.randomUUID().toString().replace("-", "");
        // A random UUID with the dashes removed gives 32 hex characters. The same id also serves
        // as the process-info string and the scene id below.
        Log2.debug("Papm.Issuse.SaverAndUploader", "issuse id = " + id);
        ApmConfig config = PapmContext.getInstance().getConfig();
        // 卡顿问题来源的设备信息
        Context context = PapmContext.getInstance().getApplication();
        String packageName = NullSafeOps.safeGetPackageName(context);
        String osType = "ANDROID";
        String osVersion = config.getVersion();
        String versionNoDots = PapmContext.getInstance().getConfig().getVersionNoDots();
        String deviceBrand = config.getDeviceBrand();
        String sdkVersion = ProtocolConfig.getInstance().getSdkVersion();
        String accountId = config.getUserId();
        String sessionId = config.getSessionId();
        String appKey = config.getAppKey();
        // Set whenever the config says reporting is not allowed.
        boolean connectionAnomaly = !config.isReportAllowed();
        String jsonExtra = config.getJsonExtra();
        boolean foreground = CommonUtil.isAppInForeground(PapmContext.getInstance().getApplication());
        // The merged tag map travels inside the device-info section as a JSON object.
        JSONObject fecDeviceInfo = AppInfoProtocol.build(packageName, osType, osVersion, versionNoDots, deviceBrand, sdkVersion, sessionId, accountId, appKey, connectionAnomaly, jsonExtra, mapToJson(data));

        // 卡顿问题来源机器的os信息
        // 操作系统类型
        String osName = ProtocolConfig.getInstance().getOsName();
        // 操作系统版本
        String osVersions = ProtocolConfig.getInstance().getOsVersion();
        // 设备品牌
        String brand = CommonUtil.getBrand();
        // 设备型号
        String model = config.getModel();
        String osBuildFingerprint = Build.DISPLAY;
        // 设备主abi
        String primaryCpuAbi = Build.CPU_ABI;
        // Android版本号
        String androidVersion = Build.VERSION.RELEASE;
        // Android产品名称
        String compileSdkVersion = ProtocolConfig.getInstance().getProductName();
        // The country comes from the application's current resource configuration locale.
        String countryCode = context.getResources().getConfiguration().locale.getCountry();
        float availableSpace = (float) DeviceUtil2.getAvailableDataSize();
        JSONObject osInfo = DeviceInfoProtocol.build(osName, osVersions, brand, model, osBuildFingerprint, primaryCpuAbi,
                androidVersion, compileSdkVersion, countryCode, availableSpace);

        // 卡顿问题来源机时间戳信息
        String appTotalTimeStr = id;
        // Receives the current-time-in-seconds argument from buildIssuseInfo.
        long appCreationTimeSec = timeSpentTotalSec;
        long delayInfoElapsedTimeSec = PapmContext.getInstance().getElapsedSeconds();
        JSONObject timeInfo = ProcessInfoProtocol.build(appCreationTimeSec, appTotalTimeStr, delayInfoElapsedTimeSec);

        // Each stack item becomes one JSON entry; see buildCatonItems.
        JSONArray catonItems = buildCatonItems(catonItemList);

        // 卡顿现场
        // 卡顿出现的外部场景
        JSONObject catonSceneBaseJSONObject = buildSceneJson(pageLog, urlPrefix, logcat);
        // 卡顿问题场景id
        String catonSceneUuidStr = id;
        // An empty JSONArray fills one slot, alongside the scene, items, float cost in seconds and
        // the foreground state.
        JSONArray catonSceneObject = CatonInfoProtocol.build(catonSceneUuidStr, catonSceneBaseJSONObject, catonItems,
                new JSONArray(), activityOnCreateCostTime, durationMs, foreground);

        // 网络记录信息
        JSONArray networkRecordList = new JSONArray();

        JSONObject content = ReportProtocol.build(id, activityName, fecDeviceInfo, osInfo, timeInfo,
                catonSceneObject, networkRecordList);

        // The outer object has only "type" and "content"; uploadIssuseInfo reads "content" when
        // shrinking a report.
        JSONObject appFreezeJsonObject = new JSONObject();
        appFreezeJsonObject.put("type", "ANDROID_CATON");
        appFreezeJsonObject.put("content", content);
        return appFreezeJsonObject;
    }

    /**
     * Copies every entry as a string property; a later put with an equal key would replace the
     * earlier one.
     */
    private static JSONObject mapToJson(Map<String, String> map) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            jsonObject.put(entry.getKey(), entry.getValue());
        }
        return jsonObject;
    }

    /**
     * Null items are skipped. Each item's frame lines get indexes 0, 1, 2… in list order, and the
     * frame count equals the number of lines, so three lines give count 3.
     */
    private static JSONArray buildCatonItems(List<CatonItem> catonItemList) throws JSONException {
        JSONArray catonItems = new JSONArray();
        Iterator iterator = NullSafeOps.safeListIterator(catonItemList);
        while (iterator.hasNext()) {
            CatonItem item = (CatonItem) iterator.next();
            if (item == null) {
                continue;
            }

            String catonItemName = item.getThreadName();

            JSONArray logLines = new JSONArray();
            List<String> compressedLogLines = item.getFrameLines();
            int pos = 0;
            Iterator logLineIterator = NullSafeOps.safeListIterator(compressedLogLines);
            while (logLineIterator.hasNext()) {
                JSONObject logLine = FrameJsonBuilder.build((String) logLineIterator.next(), "", pos++);
                logLines.put(logLine);
            }

            JSONObject catonItemJsonObject = CatonItemProtocol.build(catonItemName, logLines.length(), item.getDuration(), item.getStartTime(), logLines);
            // Added after the protocol builder returns, so the detail sits beside the fields it
            // produced.
            catonItemJsonObject.put("catonDetail", item.getDetail());

            catonItems.put(catonItemJsonObject);
        }
        return catonItems;
    }

    /**
     * Memory and storage figures are read at build time, so they describe the device when the
     * report is built, not when the issue happened.
     */
    private static JSONObject buildSceneJson(String pageLog, String urlPrefix, String logcat) {
        Application application = PapmContext.getInstance().getApplication();
        String processName = CommonUtil.getProcessName(application);
        long availableSpace = DeviceUtil2.getAvailableMemory(application);
        long physicalMemory = DeviceUtil2.getTotalMemory(application);
        long remainingSpace = DeviceUtil2.getAvailableDataSize();
        long totalSpace = DeviceUtil2.getTotalDataSize();

        // The frame rate is always reported as 0.
        float fps = 0;

        return MemoryInfoProtocol.build(processName, totalSpace, physicalMemory, availableSpace, remainingSpace,
                urlPrefix, logcat, fps, pageLog, "", Build.MANUFACTURER);
    }
}
