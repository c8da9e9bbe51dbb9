/*
 * Builds and sends telemetry on how an upload ended, gathering fields from the request, the error
 * entity, the shared upload config and the client timeout limits. reportAbnormalUpload fills a
 * string tags map, a string extras map and a long values map. When the app id is "10" it hands
 * them to the registered UploadStatListener; otherwise it sends them as a CustomReport through
 * ITracker, then calls reportUploadDetails when an A/B switch is on. reportUploadDetails
 * normalizes codes, hosts and flags into a second, separately keyed CustomReport.
 * reportUploadError flattens a smaller field set plus the root-cause stack into one string map,
 * then sends an ErrorReport or calls the listener's failure callback. All methods are static and
 * build fresh maps on each call.
 */
package com.valdanor.pinduoduo.common.upload.media;

import android.text.TextUtils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.core.track.api.report.model.ErrorReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.common.upload.interfaces.SignatureProvider;
import com.valdanor.pinduoduo.common.upload.interfaces.UploadStatListener;
import com.valdanor.pinduoduo.common.upload.entity.BaseUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.UploadErrorEntity;
import com.valdanor.pinduoduo.common.upload.entity.UploadTask;
import com.valdanor.pinduoduo.common.upload.galerie.GalerieUploadConfig;
import com.valdanor.pinduoduo.common.upload.task.BaseUploadTask;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;
import com.valdanor.pinduoduo.common.upload.types.UploadTypes;
import com.valdanor.pinduoduo.http.error.NetworkErrorClassifier;
import com.valdanor.pinduoduo.net_base.hera.util.UrlUtils2;
import com.valdanor.pinduoduo.upload.UploadClientFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 用来上报上传出现异常的详情
 */
public class AbnormalUploadReporter {

    /**
     * Collects one record per call: tags holds string dimensions, reportTags holds strings that
     * become the report extras, and values holds numeric fields. The request and error entity are
     * dereferenced without null checks. The task is only used when the A/B-gated detail report
     * runs.
     */
    public static void reportAbnormalUpload(BaseUploadRequest uploadRequest, UploadErrorEntity errorEntity, BaseUploadTask task) {
        Logger.i("Galerie.Upload.AbnormalUploadReporterNew", "CMT, errorEntity:" + errorEntity.toString());
        HashMap<String, String> tags = new HashMap<>();
        HashMap<String, String> reportTags = new HashMap<>();
        HashMap<String, Long> values = new HashMap<>();

        // The map a key is put into decides which builder setter receives it at the end. Moving a
        // key between tags, reportTags and values changes whether it is sent as a tag, an extra or
        // a long field.
        NullSafeOps.safeMapPut(tags, "AppId", uploadRequest.getAppId());
        ///是否是内网请求 0 非内网   1内网
        NullSafeOps.safeMapPut(tags, "NetworkEnvironment", uploadRequest.getNetworkEnvironment() == 0 ?
                "PUBLIC_NETWORK" : "OFFICE_NETWORK");
        ///是否是debug请求
        NullSafeOps.safeMapPut(tags, "ReleaseOrDebug", uploadRequest.isDebug() ? "Debug" : "Release");
        ///Bucket 标识
        NullSafeOps.safeMapPut(tags, "BucketTag", uploadRequest.getBucketTag());

        // The boolean is rendered with String.valueOf, so this tag reads "true" or "false", unlike
        // the "yes"/"no" tags that follow.
        NullSafeOps.safeMapPut(tags, "IsReplaceUrl", String.valueOf(errorEntity.hasPreResolveIps()));

        ///本次上传是否成功
        NullSafeOps.safeMapPut(tags, "IsSuccess", errorEntity.getErrorCode() == 0 ? "yes" : "no");
        ///是否是重试
        NullSafeOps.safeMapPut(tags, "IsRetry", uploadRequest.getAttemptCount() <= 0 ? "false" : "true");
        ///是否是无感上传
        NullSafeOps.safeMapPut(tags, "IsNoSignatureUpload", uploadRequest.isSecure() ? "yes" : "no");
        ///是否使用并行上传
        NullSafeOps.safeMapPut(tags, "IsParallel", uploadRequest.isKeepAlive() ? "yes" : "no");
        ///是否使用老的上传的逻辑
        NullSafeOps.safeMapPut(tags, "IsOldUpload", uploadRequest.isPrepared() ? "yes" : "no");
        ///上传的超时时间 limit
        NullSafeOps.safeMapPut(tags, "RwOverTime", String.valueOf(UploadClientFactory.getRwLimit()));
        // Both timeout limits are read from UploadClientFactory when the report is built, so they
        // show the factory's settings at that moment, not values stored on the request.
        NullSafeOps.safeMapPut(tags, "CoOverTime", String.valueOf(UploadClientFactory.getCoLimit()));
        ///异常码
        NullSafeOps.safeMapPut(tags, "ExceptionCode", String.valueOf(ErrorCodeUtils.getErrorCode(errorEntity.getException())));
        ///是否自定义了上传的 host
        NullSafeOps.safeMapPut(tags, "IsCustomUploadHost", uploadRequest.hasSignUrl() ? "true" : "false");

        // Two request shapes are handled. An UploadTask reports its bytes-versus-file source and
        // Exif-related extras; any other request is treated as an ImageUploadRequest and reports
        // merge, boost, breakpoint and quick-upload flags.
        if (uploadRequest instanceof UploadTask) {
            UploadTask uploadTask = (UploadTask) uploadRequest;
            ///上传的媒体种类
            NullSafeOps.safeMapPut(tags, "UploadFileType", uploadTask.getData() != null ? "imageBytes" : "imageFile");
            ///获取 Exif 是否成功
            NullSafeOps.safeMapPut(reportTags, "GetExifSuccess", uploadTask.isCompleted() ? "true" : "false");
            ///图片 Exif 含敏感信息
            if (uploadTask.isCancelled2()) {
                // These two extras are added only when isCancelled2() is true; otherwise both keys
                // are absent rather than set to "false".
                NullSafeOps.safeMapPut(reportTags, "IsExifSensitive", "true");
                NullSafeOps.safeMapPut(reportTags, "SensitiveExifInfo", uploadTask.getUploadId());
            }
            ///图片操作类型
            NullSafeOps.safeMapPut(reportTags, "ImageOperationType", uploadTask.getFileType());
        } else {
            // An upload type of 1 is labelled largeFile and any other value normalFile. The same
            // value 1 later selects getSequence() for PartRetryTime; other types report "0".
            int uploadType = uploadRequest.getUploadType();
            ///上传的媒体种类
            NullSafeOps.safeMapPut(tags, "UploadFileType", uploadType == 1 ? "largeFile" : "normalFile");

            // The cast relies on every request that is not an UploadTask being an
            // ImageUploadRequest.
            ImageUploadRequest imageUploadRequest = (ImageUploadRequest) uploadRequest;
            ///是否是合成的文件
            NullSafeOps.safeMapPut(tags, "IsCreateMedia", imageUploadRequest.isMerged() ? "true" : "false");
            ///是否使用加速上传
            NullSafeOps.safeMapPut(tags, "IsBoostMediaHandling", imageUploadRequest.isSealed() ? "true" : "false");
            ///是否使用了续传
            NullSafeOps.safeMapPut(tags, "UseBreakPoint", imageUploadRequest.isCdnReady() ? "true" : "false");
            // This goes to reportTags, so unlike UseBreakPoint just above it is sent as an extra
            // rather than as a tag.
            NullSafeOps.safeMapPut(reportTags, "SearchBreakPointStatus", imageUploadRequest.getCdnUrl());
            ///是否分片超过了最大的限制
            NullSafeOps.safeMapPut(reportTags, "IsPartOverMaxSize", imageUploadRequest.isSmartCut() ? "true" : "false");
            ///是否命中快速上传
            NullSafeOps.safeMapPut(reportTags, "IsMatchQuickUpload", imageUploadRequest.isCompressed() ? "true" : "false");
            ///是否使用了快速上传
            NullSafeOps.safeMapPut(reportTags, "IsEnableQuickUpload", imageUploadRequest.isEnableCdnCache() ? "true" : "false");

        }
        // From here on the fields apply to both request shapes.
        NullSafeOps.safeMapPut(reportTags, "MediaType", uploadRequest.getMediaType());
        // A null extension is written as the literal string "null". reportUploadDetails writes an
        // empty string for the same case, so the two reports differ there.
        NullSafeOps.safeMapPut(reportTags, "MediaTypeCheck",
                uploadRequest.getFileExtension() == null ? "null" : uploadRequest.getFileExtension());
        ///文件路径
        NullSafeOps.safeMapPut(reportTags, "FilePath", uploadRequest.getFilePath());
        ///上传的 url
        NullSafeOps.safeMapPut(reportTags, "LinkUrl", errorEntity.getLinkUrl());
        ///总的重试次数
        NullSafeOps.safeMapPut(reportTags, "RetryTime", String.valueOf(uploadRequest.getAttemptCount()));
        ///分片的重试次数
        NullSafeOps.safeMapPut(reportTags, "PartRetryTime",
                uploadRequest.getUploadType() == 1 ? String.valueOf(uploadRequest.getSequence()) : "0");
        ///error message
        NullSafeOps.safeMapPut(reportTags, "ErrorMessage", errorEntity.getErrorMsg());
        // The raw error code goes into the extras as a string. The ExceptionCode tag above is
        // instead derived from the exception by ErrorCodeUtils.
        NullSafeOps.safeMapPut(reportTags, "ErrorCodeValue", String.valueOf(errorEntity.getErrorCode()));
        //服务端返回的信息
        NullSafeOps.safeMapPut(reportTags, "ResponseMessage", errorEntity.getResMsg());
        //服务端返回的 errorCode
        NullSafeOps.safeMapPut(tags, "ResponseCodeValue", String.valueOf(errorEntity.getResCode()));
        ///error详情
        NullSafeOps.safeMapPut(reportTags, "ExceptionInfo", errorEntity.getException().toString());
        ///自定义的 error 信息
        NullSafeOps.safeMapPut(reportTags, "CustomErrorInfo", errorEntity.getLogMessage());
        ///分片阈值
        NullSafeOps.safeMapPut(reportTags, "SplitThreshold", String.valueOf(GalerieUploadConfig.getInstance().getSplitThreshold()));
        ///单次分片的大小
        NullSafeOps.safeMapPut(reportTags, "SplitPartSize", String.valueOf(GalerieUploadConfig.getInstance().getSplitPartSize()));
        ///自定义输入流读取的长度
        NullSafeOps.safeMapPut(reportTags, "CustomInputStreamReadSize", String.valueOf(GalerieUploadConfig.getInstance().getCustomInputStreamReadSize()));
        // These switches and the split sizes above come from the GalerieUploadConfig singleton,
        // not from the request, so they reflect the config in force when the report is built.
        NullSafeOps.safeMapPut(reportTags, "IsSingleThreadpool", GalerieUploadConfig.getInstance().isAbEnableSingleThreadpool() ? "true" : "false");
        NullSafeOps.safeMapPut(reportTags, "IsReSplit", GalerieUploadConfig.getInstance().isAbEnablePipelineReSplit() ? "true" : "false");
        NullSafeOps.safeMapPut(reportTags, "IsEnableCustomInputStreamModel", GalerieUploadConfig.getInstance().isAbEnableCustomInputStreamModel() ? "true" : "false");
        //自定义的上传 签名 地址
        NullSafeOps.safeMapPut(reportTags, "CustomUploadHost", uploadRequest.getSignUrl());
        //是否强制使用上传的api 地址
        NullSafeOps.safeMapPut(reportTags, "IsUploadApiPrefix", uploadRequest.isSkipCompress() ? "true" : "false");

        ///上传耗费的时间，超过 10 小时视为无效
        long uploadCostTime;
        // Elapsed time is measured from the request's last active time to now. A lastActiveTime of
        // 0 counts as never set.
        long lastActiveTime = uploadRequest.getLastActiveTime();
        long costTime = System.currentTimeMillis() - uploadRequest.getLastActiveTime();
        // Only 0 to 36,000,000 ms (10 hours) inclusive is accepted. A timestamp in the future or
        // older than that yields 0. Example: last active 2,500 ms ago gives about 2,500; 11 hours
        // ago gives 0.
        if (lastActiveTime != 0L && costTime >= 0 && costTime <= 10 * 3600L * 1000L) {
            uploadCostTime = System.currentTimeMillis() - uploadRequest.getLastActiveTime();
        } else {
            uploadCostTime = 0;
        }
        // values feeds setLongFields, so each entry must be a Long. That is why the int from
        // getRetryCount() is widened with an explicit cast below.
        NullSafeOps.safeMapPut(values, "CostTime", uploadCostTime);
        ///上传的文件的大小
        NullSafeOps.safeMapPut(values, "UploadSize", uploadRequest.getUploadSize());
        ///限速
        NullSafeOps.safeMapPut(values, "SpeedLimitKB", uploadRequest.getSpeedLimitKb());
        ///最大并行数
        NullSafeOps.safeMapPut(values, "MaxParallelNum", (long) uploadRequest.getRetryCount());
        ///上传进度回调间隔
        NullSafeOps.safeMapPut(values, "MaxProgressGap", uploadRequest.getChunkSize());
        // Finds the largest retry count of any single part, not a sum. With part retries {0:1,
        // 3:4} the loop ends with 4.
        int totalRetry = 0;
        for (Map.Entry<Integer, Integer> entry : uploadRequest.getPartRetryCounts().entrySet()) {
            totalRetry = Math.max(totalRetry, UnboxGuard.unboxInteger(entry.getValue()));
        }
        Logger.d("Galerie.Upload.AbnormalUploadReporterNew", "CMT, maxTotalRetry:" + totalRetry);
        // Adds whole-request attempts to that per-part maximum. With getAttemptCount() 2 and the
        // maximum 4 above, MaxTotalRetry is 6; the cast to long comes before the addition.
        NullSafeOps.safeMapPut(values, "MaxTotalRetry", (long) uploadRequest.getAttemptCount() + totalRetry);

        // Requests whose app id equals "10" go to the in-process listener instead of the tracker.
        // No detail report is sent on that path.
        if (NullSafeOps.safeStringEquals("10", uploadRequest.getAppId())) {
            final UploadStatListener uploadStatListener =
                    GalerieService.getInstance().getGalerieInnerImpl().getListener();
            // With no listener registered, nothing is sent for these requests.
            if (null != uploadStatListener) {
                SignatureProvider operations = uploadRequest.getImageOperations();
                // CustomSignatureUrl is added only on the listener path, after every other field
                // is already in place.
                if (operations != null) {
                    NullSafeOps.safeMapPut(reportTags, "CustomSignatureUrl", operations.getSignatureUrl());
                }
                // The three maps are passed to onUploadSuccess whatever the error code is, with
                // null as the last argument.
                uploadStatListener.onUploadSuccess(tags, reportTags, values, null);
            }
        } else {
            // tags become the report tags, reportTags the extras and values the long fields, all
            // under a fixed report id.
            CustomReport customReport = new CustomReport.CustomReportBuilder()
                    .setReportId(10673L)
                    .setTags(tags)
                    .setExtras(reportTags)
                    .setLongFields(values)
                    .build();
            // This report is sent before the detail report, so an exception in the detail path
            // cannot stop it.
            ITracker.PMMReport().reportCustom(customReport);
            //上报详情
            try {
                // The detail report is gated by an A/B key, with false passed to AbTest.isTrue as
                // the default.
                boolean useNew = AbTest.isTrue("ab_enable_use_new_galeria_report_67700", false);
                if (useNew) {
                    reportUploadDetails(uploadRequest, errorEntity, task);
                }
            } catch (Throwable throwable) {
                // Any Throwable from the flag lookup or the detail report is logged and swallowed,
                // so callers never see it from this step.
                Logger.e("Galerie.Upload.AbnormalUploadReporterNew", "occur error:%s", NullSafeOps.safeThrowableMessage(throwable));
            }
        }
    }

    /**
     * Builds the second report. Values are first normalized into locals, then written under
     * prefixed keys: t_ and at_ into tags, f_ and af_ into extras, v_ into long fields. It reads
     * the upload type from task, so task must be non-null.
     */
    public static void reportUploadDetails(BaseUploadRequest uploadRequest, UploadErrorEntity errorEntity, BaseUploadTask task) {
        HashMap<String, String> reportTags = new HashMap<>();
        HashMap<String, String> reportExtras = new HashMap<>();
        HashMap<String, Long> reportValues = new HashMap<>();
        // reportTags start
        String bucketTag = uploadRequest.getBucketTag();
        String semanticsValueResourceType;
        // The resource type comes from the task's upload type, not the request. IMAGE_UPLOAD maps
        // to "0", FILE_UPLOAD to "1", both video types to "3", and any other type, null included,
        // falls back to "1".
        UploadTypes.UploadType uploadType = task.getUploadType();
        if (uploadType == UploadTypes.UploadType.IMAGE_UPLOAD) {
            semanticsValueResourceType = "0";
        } else if (uploadType == UploadTypes.UploadType.FILE_UPLOAD) {
            semanticsValueResourceType = "1";
        } else if (uploadType == UploadTypes.UploadType.VIDEO_UPLOAD
                || uploadType == UploadTypes.UploadType.VIDEO_PIPELINE_UPLOAD) {
            semanticsValueResourceType = "3";
        } else {
            semanticsValueResourceType = "1";
        }

        // Picks the first usable source. An error code of 0 becomes "200"; otherwise a non-zero
        // body error code wins; otherwise the non-zero ErrorCodeUtils code; otherwise the raw
        // error code. Example: error code 5, body code 0 and exception code 0 give "5"; error code
        // 5 with body code 4001 gives "4001".
        String tValueErrorCode;
        int errorCode = errorEntity.getErrorCode();
        if (errorCode == 0) {
            tValueErrorCode = "200";
        } else if (errorEntity.getBodyErrorCode() != 0) {
            tValueErrorCode = String.valueOf(errorEntity.getBodyErrorCode());
        } else {
            int econde = ErrorCodeUtils.getErrorCode(errorEntity.getException());
            tValueErrorCode = econde != 0 ? String.valueOf(econde) : String.valueOf(errorCode);
        }
        // Defaults used when the request has no extras: empty hosts, "no" flags and zero counts.
        String semanticsValueSignatureHost = "";
        String semanticsValueUploadHost = "";
        String semanticsValueMultiSetHost = "";
        String semanticsValueMultiSetEnable = "no";
        String semanticsValueMultiSetSuccess = "no";
        String semanticsValueQuickUpload = "no";
        long valueTwiceCount = 0;
        long valueTotalCount = 0;

        // Each host is taken with UrlUtils2.getHost only when its source string is non-empty. A
        // null or empty field keeps the empty default.
        BaseUploadRequest.UploadExtras extras = uploadRequest.getExtras();
        if (extras != null) {
            if (!TextUtils.isEmpty(extras.signKey)) {
                semanticsValueSignatureHost = UrlUtils2.getHost(extras.signKey);
            }
            if (!TextUtils.isEmpty(extras.signToken)) {
                semanticsValueUploadHost = UrlUtils2.getHost(extras.signToken);
            }
            if (!TextUtils.isEmpty(extras.signVersion)) {
                semanticsValueMultiSetHost = UrlUtils2.getHost(extras.signVersion);
            }
            // These extras booleans become "yes"/"no". Which t_ key each one ends up under follows
            // the local variable names, not the field names.
            semanticsValueMultiSetEnable = extras.enableSign ? "yes" : "no";
            semanticsValueMultiSetSuccess = extras.enableRetry ? "yes" : "no";
            semanticsValueQuickUpload = extras.enableResume ? "yes" : "no";
            // partSize feeds v_twice_count and maxParallel feeds v_total_count further down.
            valueTwiceCount = extras.partSize;
            valueTotalCount = extras.maxParallel;
        }
        String semanticsValueCertificatePinning = uploadRequest.isEnableVerify() ? "yes" : "no";
        String semanticsValueNoSignatureFeatureEnable = uploadRequest.isSecure() ? "yes" : "no";
        // Rate limiting counts as enabled only for a positive limit. The limit is unboxed through
        // UnboxGuard here and again for v_rateLimit.
        String semanticsValueLimitEnable = UnboxGuard.unboxLong(uploadRequest.getSpeedLimitKb()) > 0 ? "yes" : "no";
        String semanticsValueUploadMode = "0";
        // The upload mode stays "0" for upload type 2 and for every UploadTask. Other requests
        // report "2" when keep-alive is set and "1" otherwise.
        if (uploadRequest.getUploadType() != 2 && !(uploadRequest instanceof UploadTask)) {
            semanticsValueUploadMode = uploadRequest.isKeepAlive() ? "2" : "1";
        }
        String semanticsValueIsResumeTask = "no";
        String semanticsValueQuickUploadSuccess = "no";
        // This branch uses an instanceof check, unlike the cast in reportAbnormalUpload. Requests
        // of any other type keep both values at "no".
        if (uploadRequest instanceof ImageUploadRequest) {
            ImageUploadRequest uploadRequest1 = (ImageUploadRequest) uploadRequest;
            semanticsValueIsResumeTask = uploadRequest1.isCdnReady() ? "yes" : "no";
            semanticsValueQuickUploadSuccess = uploadRequest1.isCompressed() ? "yes" : "no";
        }
        // Only the two video types get a label; every other type sends an empty string.
        String videoResouceUploadType = "";
        if (uploadType == UploadTypes.UploadType.VIDEO_UPLOAD) {
            videoResouceUploadType = "normal";
        } else if (uploadType == UploadTypes.UploadType.VIDEO_PIPELINE_UPLOAD) {
            videoResouceUploadType = "sliced";
        }

        // reportExtras start
        String errorInfo = errorEntity.getLogMessage();
        String filePath = uploadRequest.getFilePath();

        // reportValues start
        long valueFileSize = uploadRequest.getUploadSize();
        long valueRateLimit = UnboxGuard.unboxLong(uploadRequest.getSpeedLimitKb());
        long valueMaxRetryCount = uploadRequest.getMaxRetryCount();
        long valueCurRetryCount = uploadRequest.getAttemptCount();
        long valueUploadCostTime = 0;
        long lastActiveTime = uploadRequest.getLastActiveTime();
        long costTime = System.currentTimeMillis() - uploadRequest.getLastActiveTime();
        // Uses the same 10-hour window as reportAbnormalUpload. Outside 0 to 36,000,000 ms, or
        // with lastActiveTime 0, the cost stays 0.
        if (lastActiveTime != 0L && costTime >= 0 && costTime <= 10 * 3600L * 1000L) {
            valueUploadCostTime = System.currentTimeMillis() - uploadRequest.getLastActiveTime();
        }
        // getRetryCount() is what gets reported as the maximum parallel count, as in the other two
        // methods.
        long valueUploadMaxParallelCount = uploadRequest.getRetryCount();
        long valueMaxPartRetry = 0;
        // Unlike the first method, this loop accepts a null map and skips null entries and null
        // values. The result is still the largest single value: {1:null, 2:3} gives 3.
        Map<Integer, Integer> partRetryCounts = uploadRequest.getPartRetryCounts();
        if (partRetryCounts != null) {
            for (Map.Entry<Integer, Integer> partRetry : partRetryCounts.entrySet()) {
                if (partRetry != null && partRetry.getValue() != null) {
                    valueMaxPartRetry = Math.max(valueMaxPartRetry, UnboxGuard.unboxInteger(partRetry.getValue()));
                }
            }
        }
        long valueMaxProgressInterval = uploadRequest.getChunkSize();

        // Here reportTags holds this report's tags. In reportAbnormalUpload the map of the same
        // name held the extras.
        NullSafeOps.safeHashMapPut(reportTags, "t_bucketTag", bucketTag);
        NullSafeOps.safeHashMapPut(reportTags, "t_resourceType", semanticsValueResourceType);
        NullSafeOps.safeHashMapPut(reportTags, "t_errorCode", tValueErrorCode);
        NullSafeOps.safeHashMapPut(reportTags, "t_signatureHost", semanticsValueSignatureHost);
        NullSafeOps.safeHashMapPut(reportTags, "t_uploadHost", semanticsValueUploadHost);
        NullSafeOps.safeHashMapPut(reportTags, "t_multiSetHost", semanticsValueMultiSetHost);
        NullSafeOps.safeHashMapPut(reportTags, "t_isMultiSet", semanticsValueMultiSetEnable);
        NullSafeOps.safeHashMapPut(reportTags, "t_multiSetSuccess", semanticsValueMultiSetSuccess);
        NullSafeOps.safeHashMapPut(reportTags, "t_quickUpload", semanticsValueQuickUpload);
        NullSafeOps.safeHashMapPut(reportTags, "t_certificatePinning", semanticsValueCertificatePinning);
        NullSafeOps.safeHashMapPut(reportTags, "t_noSignatureFeatureEnable", semanticsValueNoSignatureFeatureEnable);
        NullSafeOps.safeHashMapPut(reportTags, "t_limitEnable", semanticsValueLimitEnable);
        NullSafeOps.safeHashMapPut(reportTags, "t_uploadMode", semanticsValueUploadMode);
        NullSafeOps.safeHashMapPut(reportTags, "t_isResumeTask", semanticsValueIsResumeTask);
        NullSafeOps.safeHashMapPut(reportTags, "t_quickUploadSuccess",
                semanticsValueQuickUploadSuccess);
        NullSafeOps.safeHashMapPut(reportTags, "t_videoResouceUploadType", videoResouceUploadType);

        // Only the free-text log message and the file path go in as f_ extras.
        NullSafeOps.safeHashMapPut(reportExtras, "f_errorInfo", errorInfo);
        NullSafeOps.safeHashMapPut(reportExtras, "f_filePath", filePath);

        NullSafeOps.safeHashMapPut(reportValues, "v_total_count", valueTotalCount);
        NullSafeOps.safeHashMapPut(reportValues, "v_twice_count", valueTwiceCount);
        NullSafeOps.safeHashMapPut(reportValues, "v_fileSize", valueFileSize);
        NullSafeOps.safeHashMapPut(reportValues, "v_rateLimit", valueRateLimit);
        NullSafeOps.safeHashMapPut(reportValues, "v_maxRetryCount", valueMaxRetryCount);
        NullSafeOps.safeHashMapPut(reportValues, "v_curRetryCount", valueCurRetryCount);
        NullSafeOps.safeHashMapPut(reportValues, "v_uploadCostTime", valueUploadCostTime);
        NullSafeOps.safeHashMapPut(reportValues, "v_uploadMaxParallelCount", valueUploadMaxParallelCount);
        NullSafeOps.safeHashMapPut(reportValues, "v_maxPartRetry", valueMaxPartRetry);
        NullSafeOps.safeHashMapPut(reportValues, "v_maxProgressInterval", valueMaxProgressInterval);

        // This uses "yes"/"no" for the pre-resolved-IP flag, where the first report's IsReplaceUrl
        // used "true"/"false".
        NullSafeOps.safeHashMapPut(reportTags, "at_usePreResolveIps", errorEntity.hasPreResolveIps() ? "yes" : "no");

        NullSafeOps.safeHashMapPut(reportExtras, "af_appId", uploadRequest.getAppId());
        NullSafeOps.safeHashMapPut(reportExtras, "af_NetworkEnvironment", uploadRequest.getNetworkEnvironment() == 0 ? "PUBLIC_NETWORK" : "OFFICE_NETWORK");
        NullSafeOps.safeHashMapPut(reportExtras, "af_ReleaseOrDebug", uploadRequest.isDebug() ? "Debug" : "Release");
        // af_isRetry is "yes" for any attempt count above 0, matching IsRetry in the first report.
        NullSafeOps.safeHashMapPut(reportExtras, "af_isRetry", uploadRequest.getAttemptCount() > 0 ? "yes" : "no");
        NullSafeOps.safeHashMapPut(reportExtras, "af_isParallel", uploadRequest.isKeepAlive() ? "yes" : "no");
        NullSafeOps.safeHashMapPut(reportExtras, "af_ExceptionCode", String.valueOf(ErrorCodeUtils.getErrorCode(errorEntity.getException())));
        NullSafeOps.safeHashMapPut(reportExtras, "af_mediaType", uploadRequest.getMediaType());
        // A null extension becomes an empty string here, not "null".
        NullSafeOps.safeHashMapPut(reportExtras, "af_mediaTypeCheck", uploadRequest.getFileExtension() == null ? "" : uploadRequest.getFileExtension());
        NullSafeOps.safeHashMapPut(reportExtras, "af_linkUrl", errorEntity.getLinkUrl());
        NullSafeOps.safeHashMapPut(reportExtras, "af_errorMsg", errorEntity.getErrorMsg());
        NullSafeOps.safeHashMapPut(reportExtras, "af_RespCode", String.valueOf(errorEntity.getResCode()));
        NullSafeOps.safeHashMapPut(reportExtras, "af_sceneErrorCode", String.valueOf(errorEntity.getErrorCode()));

        // Only UploadTask requests carry the image operation type extra.
        if (uploadRequest instanceof UploadTask) {
            UploadTask uploadTask = (UploadTask) uploadRequest;
            NullSafeOps.safeHashMapPut(reportExtras, "af_imageOperationType", uploadTask.getFileType());
        }

        // Sent under its own fixed report id, separate from the first report's, with the three
        // maps as tags, extras and long fields.
        CustomReport customReport = new CustomReport.CustomReportBuilder()
                .setReportId(91089L)
                .setTags(reportTags)
                .setExtras(reportExtras)
                .setLongFields(reportValues)
                .build();
        ITracker.PMMReport().reportCustom(customReport);
        Logger.i("Galerie.Upload.AbnormalUploadReporterNew", "reportNew tags:%s ,reportTags:%s ,vaules:%s",
                reportTags, reportExtras, reportValues);
    }


    /**
     * Sends a failure record in which every field, numeric ones included, is a string in one tags
     * map, since the ErrorReport below is given only tags. The request, the error entity and its
     * exception are dereferenced without checks.
     */
    public static void reportUploadError(BaseUploadRequest uploadRequest, UploadErrorEntity errorEntity) {
        Logger.i("Galerie.Upload.AbnormalUploadReporterNew", "MARMOT, errorEntity:" + errorEntity.toString());
        HashMap<String, String> tags = new HashMap<>();

        NullSafeOps.safeMapPut(tags, "AppId", uploadRequest.getAppId());
        ///是否是内网请求 0 非内网   1内网
        NullSafeOps.safeMapPut(tags, "NetworkEnvironment", uploadRequest.getNetworkEnvironment() == 0 ?
                "PUBLIC_NETWORK" : "OFFICE_NETWORK");
        ///是否是debug请求
        NullSafeOps.safeMapPut(tags, "ReleaseOrDebug", uploadRequest.isDebug() ? "Debug" : "Release");
        ///Bucket 标识
        NullSafeOps.safeMapPut(tags, "BucketTag", uploadRequest.getBucketTag());

        NullSafeOps.safeMapPut(tags, "IsReplaceUrl", String.valueOf(errorEntity.hasPreResolveIps()));

        ///是否是重试
        NullSafeOps.safeMapPut(tags, "IsRetry", uploadRequest.getAttemptCount() <= 0 ? "false" : "true");
        ///是否是无感上传
        NullSafeOps.safeMapPut(tags, "IsNoSignatureUpload", uploadRequest.isSecure() ? "yes" : "no");
        ///是否使用并行上传
        NullSafeOps.safeMapPut(tags, "IsParallel", uploadRequest.isKeepAlive() ? "yes" : "no");
        ///是否使用老的上传的逻辑
        NullSafeOps.safeMapPut(tags, "IsOldUpload", uploadRequest.isPrepared() ? "yes" : "no");
        ///上传的超时时间 limit
        NullSafeOps.safeMapPut(tags, "RwOverTime", String.valueOf(UploadClientFactory.getRwLimit()));
        NullSafeOps.safeMapPut(tags, "CoOverTime", String.valueOf(UploadClientFactory.getCoLimit()));
        ///异常码
        NullSafeOps.safeMapPut(tags, "ExceptionCode", String.valueOf(ErrorCodeUtils.getErrorCode(errorEntity.getException())));
        ///是否自定义了上传的 host
        NullSafeOps.safeMapPut(tags, "IsCustomUploadHost", uploadRequest.hasSignUrl() ? "true" : "false");
        ///错误堆栈信息
        Exception exception = NetworkErrorClassifier.unwrapRootCause(errorEntity.getException());
        // Arrays.toString flattens the stack frames of the exception returned by
        // NetworkErrorClassifier.unwrapRootCause into one bracketed, comma-separated string, which
        // can be long.
        NullSafeOps.safeMapPut(tags, "ExceptionStack", Arrays.toString(exception.getStackTrace()));
        Logger.d("Galerie.Upload.AbnormalUploadReporterNew", "MARMOT, errorCode:%s, errorStack: %s",
                String.valueOf(ErrorCodeUtils.getErrorCode(errorEntity.getException())),
                Arrays.toString(exception.getStackTrace()));

        ///自定义的 error 信息
        NullSafeOps.safeMapPut(tags, "CustomErrorInfo", errorEntity.getLogMessage());
        ///限速
        NullSafeOps.safeMapPut(tags, "SpeedLimitKB", String.valueOf(uploadRequest.getSpeedLimitKb()));
        ///最大并行数
        NullSafeOps.safeMapPut(tags, "MaxParallelNum", String.valueOf(uploadRequest.getRetryCount()));
        ///上传进度回调间隔
        NullSafeOps.safeMapPut(tags, "MaxProgressGap", String.valueOf(uploadRequest.getChunkSize()));

        // Unlike reportAbnormalUpload, this report has no MediaTypeCheck, Exif or image-operation
        // fields, and every image flag goes into the same tags map.
        NullSafeOps.safeMapPut(tags, "MediaType", uploadRequest.getMediaType());

        // Same branch rule as reportAbnormalUpload: any request that is not an UploadTask is cast
        // to ImageUploadRequest.
        if (uploadRequest instanceof UploadTask) {
            UploadTask uploadTask = (UploadTask) uploadRequest;
            ///上传的媒体种类
            NullSafeOps.safeMapPut(tags, "UploadFileType", uploadTask.getData() != null ? "imageBytes" : "imageFile");
        } else {
            int uploadType = uploadRequest.getUploadType();
            ///上传的媒体种类
            NullSafeOps.safeMapPut(tags, "UploadFileType", uploadType == 1 ? "largeFile" : "normalFile");

            ImageUploadRequest imageUploadRequest = (ImageUploadRequest) uploadRequest;
            ///是否是合成的文件
            NullSafeOps.safeMapPut(tags, "IsCreateMedia", imageUploadRequest.isMerged() ? "true" : "false");
            ///是否使用加速上传
            NullSafeOps.safeMapPut(tags, "IsBoostMediaHandling", imageUploadRequest.isSealed() ? "true" : "false");
            ///是否使用了续传
            NullSafeOps.safeMapPut(tags, "UseBreakPoint", imageUploadRequest.isCdnReady() ? "true" : "false");
            NullSafeOps.safeMapPut(tags, "SearchBreakPointStatus", imageUploadRequest.getCdnUrl());
            ///是否分片超过了最大的限制
            NullSafeOps.safeMapPut(tags, "IsPartOverMaxSize", imageUploadRequest.isSmartCut() ? "true" : "false");
            ///是否命中快速上传
            NullSafeOps.safeMapPut(tags, "IsMatchQuickUpload", imageUploadRequest.isCompressed() ? "true" : "false");
            ///是否使用了快速上传
            NullSafeOps.safeMapPut(tags, "IsEnableQuickUpload", imageUploadRequest.isEnableCdnCache() ? "true" : "false");

        }
        ///文件路径
        NullSafeOps.safeMapPut(tags, "FilePath", uploadRequest.getFilePath());
        ///上传的 url
        NullSafeOps.safeMapPut(tags, "LinkUrl", errorEntity.getLinkUrl());
        ///总的重试次数
        NullSafeOps.safeMapPut(tags, "RetryTime", String.valueOf(uploadRequest.getAttemptCount()));
        ///分片的重试次数
        NullSafeOps.safeMapPut(tags, "PartRetryTime",
                uploadRequest.getUploadType() == 1 ? String.valueOf(uploadRequest.getSequence()) : "0");
        //服务端返回的信息
        NullSafeOps.safeMapPut(tags, "ResponseMessage", errorEntity.getResMsg());
        //服务端返回的 errorCode
        NullSafeOps.safeMapPut(tags, "ResponseCodeValue", String.valueOf(errorEntity.getResCode()));
        ///error详情
        NullSafeOps.safeMapPut(tags, "ExceptionInfo", errorEntity.getException().toString());

        ///上传耗费的时间，超过 10 小时视为无效
        long uploadCostTime = 0L;
        long lastActiveTime = uploadRequest.getLastActiveTime();
        long costTime = System.currentTimeMillis() - uploadRequest.getLastActiveTime();
        // Uses the same 10-hour window as the other methods, then turns the result into a string,
        // since this report has no long fields.
        if (lastActiveTime != 0L && costTime >= 0 && costTime <= 10 * 3600L * 1000L) {
            uploadCostTime = System.currentTimeMillis() - uploadRequest.getLastActiveTime();
        }
        NullSafeOps.safeMapPut(tags, "CostTime", String.valueOf(uploadCostTime));
        ///上传的文件的大小
        NullSafeOps.safeMapPut(tags, "UploadSize", String.valueOf(uploadRequest.getUploadSize()));
        ///分片阈值
        NullSafeOps.safeMapPut(tags, "SplitThreshold", String.valueOf(GalerieUploadConfig.getInstance().getSplitThreshold()));
        ///单次分片的大小
        NullSafeOps.safeMapPut(tags, "SplitPartSize", String.valueOf(GalerieUploadConfig.getInstance().getSplitPartSize()));
        ///自定义输入流读取的长度
        NullSafeOps.safeMapPut(tags, "CustomInputStreamReadSize", String.valueOf(GalerieUploadConfig.getInstance().getCustomInputStreamReadSize()));
        NullSafeOps.safeMapPut(tags, "IsSingleThreadpool", GalerieUploadConfig.getInstance().isAbEnableSingleThreadpool() ? "true" : "false");
        NullSafeOps.safeMapPut(tags, "IsReSplit", GalerieUploadConfig.getInstance().isAbEnablePipelineReSplit() ? "true" : "false");
        NullSafeOps.safeMapPut(tags, "IsEnableCustomInputStreamModel", GalerieUploadConfig.getInstance().isAbEnableCustomInputStreamModel() ? "true" : "false");
        //自定义的上传 签名 地址
        NullSafeOps.safeMapPut(tags, "CustomUploadHost", uploadRequest.getSignUrl());
        //是否强制使用上传的api 地址
        NullSafeOps.safeMapPut(tags, "IsUploadApiPrefix", uploadRequest.isSkipCompress() ? "true" : "false");

        // The same "10" app id routing as the custom report. With no listener registered, nothing
        // is sent.
        if (NullSafeOps.safeStringEquals("10", uploadRequest.getAppId())) {
            final UploadStatListener uploadStatListener =
                    GalerieService.getInstance().getGalerieInnerImpl().getListener();
            if (null != uploadStatListener) {
                SignatureProvider operations = uploadRequest.getImageOperations();
                if (operations != null) {
                    NullSafeOps.safeMapPut(tags, "CustomSignatureUrl", operations.getSignatureUrl());
                }
                // The listener gets the error code and message apart from the tag map, with null
                // for the last two arguments.
                uploadStatListener.onUploadFailure(
                        errorEntity.getErrorCode(),
                        errorEntity.getErrorMsg(),
                        tags, null, null);
            }
        } else {
            // The error code and message go into their own builder fields under a fixed module
            // number, with the string map as tags.
            ErrorReport errorReport = new ErrorReport.ErrorReportBuilder()
                    .withErrorCode(errorEntity.getErrorCode())
                    .withModule(30370)
                    .withErrorMsg(errorEntity.getErrorMsg())
                    .setTags(tags)
                    .build();
            ITracker.PMMReport().reportError(errorReport);
        }
    }
}
