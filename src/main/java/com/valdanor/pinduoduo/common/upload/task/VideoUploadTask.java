/*
 * Uploads a video file synchronously through a singleton task and returns the URL, or null.
 * syncVideoUpload prepares the request the same way as the file task: compression flag, split or
 * whole choice by size, break-point resume and endpoint lookup. Unlike the file task, it always
 * requires a signature and marks the request merged. uploadVideoFile then either resumes stored
 * parts, or signs, tries a quick upload through the CDN cache and falls back to a split or whole
 * upload chosen by request.uploadType. The request carries the state between steps, and the
 * endpoint and upload retry loops share one retry counter.
 */
package com.valdanor.pinduoduo.common.upload.task;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.common.upload.types.UploadTypes;
import com.valdanor.pinduoduo.common.upload.entity.UploadSessionInfo;
import com.valdanor.pinduoduo.common.upload.entity.UploadErrorEntity;
import com.valdanor.pinduoduo.common.upload.entity.BaseUploadRequest.UploadExtras;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadRequest;
import com.valdanor.pinduoduo.common.upload.galerie.GalerieUploadConfig;
import com.valdanor.pinduoduo.common.upload.media.UploadBreakPointHelper;
import com.valdanor.pinduoduo.common.upload.media.AbnormalUploadReporter;
import com.valdanor.pinduoduo.common.upload.media.VerifyMd5Utils;

import java.io.File;
import java.util.List;

public class VideoUploadTask extends BaseUploadTask {
    private static final String TAG = "Galerie.Upload.UploadVideoTask";

    /**
     * 同步上传视频
     *
     * @return push file 返回 url，否则null
     */
    public String syncVideoUpload(ImageUploadRequest request) {

        // Only merged is set here; unlike the pipeline task, sealed is left as the caller supplied
        // it.
        request.setMerged(true);

        boolean isApiPrefixEnabled = GalerieUploadConfig.getInstance().isAbEnableUploadApiPrefix();
        List<String> forcePrefixList = GalerieUploadConfig.getInstance().getForceUploadPrefixList();
        boolean isForceUpload = forcePrefixList != null && !TextUtils.isEmpty(request.getUploadHost()) && forcePrefixList.contains(request.getUploadHost());
        // A non-empty host found in the force list, or the API-prefix experiment, makes the upload
        // skip compression.
        request.setSkipCompress(isApiPrefixEnabled || isForceUpload);
        Logger.i(TAG, "syncVideoUpload start: %s, isAbEnableUploadApiPrefix:%b, isForceUploadPrefix:%b", request.toString(),
                isApiPrefixEnabled, isForceUpload);

        request.setLastActiveTime(System.currentTimeMillis());

        notifyStart(request);
        // Validation is called with true, as in the file task. A returned error is reported and
        // finished before null is returned.
        UploadErrorEntity errorEntity = validateUploadParams(request, true);
        if (errorEntity != null) {
            AbnormalUploadReporter.reportUploadError(request, errorEntity);
            notifyFinish(errorEntity, request, null);
            return null;
        }

        //待确定可否无签名
        request.setSecure(false);
        // Secure is always false for videos, and uploadVideoFile fetches a signature on every
        // attempt that is not resuming a break point.
        Logger.i(TAG, "video upload need signature");

        String filePath = request.getFilePath();
        File file = new File(filePath);
        // A missing file reports a length of 0, which is stored as the upload size and leads to a
        // whole upload unless type 1 is forced.
        long fileSize = file.length();
        Logger.i(TAG, "file size:%d", fileSize);
        request.setUploadSize(fileSize);

        boolean isSplitUpload;
        // Type 1 forces a split upload and type 2 a whole one. Otherwise a file one byte over the
        // split threshold is split, and one exactly at it is sent whole.
        if (request.getUploadType() == 1) {
            isSplitUpload = true;
        } else if (request.getUploadType() == 2) {
            isSplitUpload = false;
        } else {
            isSplitUpload = fileSize > GalerieUploadConfig.getInstance().getSplitThreshold();
        }

        // uploadVideoFile later reads this field to choose initSplitUpload (1) or uploadFile (2).
        if (isSplitUpload) {
            Logger.i(TAG, "syncUpload splitUpload");
            request.uploadType = 1;
        } else {
            Logger.i(TAG, "syncUpload not splitUpload");
            request.uploadType = 2;
        }

        // Resume is possible only for a bucket tag named in the V2 map's enable_break_point list.
        boolean canBreakPointTransfer = false;
        if (getHostIpMapV2() != null) {
            List<String> enableList = SafeCalls.get(getHostIpMapV2(), "enable_break_point");
            if (enableList != null && enableList.contains(request.getBucketTag())) {
                canBreakPointTransfer = true;
            }
        }
        // This multipart flag is provisional; an empty MD5 or an MD5 already in use clears it
        // below.
        request.setMultipart(GalerieUploadConfig.getInstance().isAbEnableSupportBreakPoint() && canBreakPointTransfer);

        // Only split uploads look for a stored session, keyed by MD5, size and last-modified time.
        if (GalerieUploadConfig.getInstance().isAbEnableSupportBreakPoint() && canBreakPointTransfer && request.uploadType == 1) {
            String md5 = VerifyMd5Utils.computeBreakPointMd5(file);
            request.setImageKey(md5);
            Logger.i(TAG, "upload file md5:%s", md5);

            Pair<String, UploadSessionInfo> searchPair = UploadBreakPointHelper.getInstance().searchBreakPoint(md5, fileSize, file.lastModified());
            String searchStatus = searchPair.first;
            Logger.i(TAG, "searchBreakPointStatus:%s", searchStatus);
            request.setCdnUrl(searchStatus);
            UploadSessionInfo breakPoint = searchPair.second;
            // An empty MD5 or an MD5_IN_USE status disables resume. A session is adopted only when
            // it has a non-empty sign id.
            if (TextUtils.isEmpty(md5) || SafeCalls.stringEquals(searchPair.first, UploadTypes.UploadCheckResult.MD5_IN_USE.getValue())) {
                request.setMultipart(false);
                Logger.i(TAG, "md5 in use, disable breakPoint function");
            } else if (breakPoint != null && !TextUtils.isEmpty(breakPoint.getSignId())) {
                Logger.i(TAG, "match break point:%s", breakPoint.toString());
                // A request that already names a different host keeps that host and does not
                // resume the session.
                if (!TextUtils.isEmpty(request.getUploadHost()) && !TextUtils.equals(request.getUploadHost(), breakPoint.getUploadHost())) {
                    Logger.i(TAG, "upload host conflict " + request.getUploadHost() + ", " + breakPoint.getUploadHost());
                } else {
                    // cdnReady sends uploadVideoFile straight to uploadParts with the saved
                    // progress, and also keeps the endpoint lookup below from running.
                    request.setCdnReady(true);
                    request.setProgressState(breakPoint);
                    request.setFileMd5(breakPoint.getSignId());

                    // The session's host replaces the empty request host only under speed limiting
                    // with multi-set support.
                    if (isSpeedLimitEnabled() && request.isSupportMultiSet() && !TextUtils.isEmpty(breakPoint.getUploadHost())) {
                        request.setUploadHost(breakPoint.getUploadHost());
                    }
                }
            }
        }

        // A null exclude list disables the endpoint lookup instead of allowing every bucket.
        boolean canUseEndpoint = false;
        if (getHostIpMapV3() != null) {
            List<String> excludeList = SafeCalls.get(getHostIpMapV3(), "exclude_multi_point");
            if (excludeList != null && !excludeList.contains(request.getBucketTag())) {
                canUseEndpoint = true;
            }
        }
        // The lookup runs only for a request with no host that is not resuming a break point.
        if (isSpeedLimitEnabled() && canUseEndpoint && request.isSupportMultiSet() && !request.isCdnReady() && TextUtils.isEmpty(request.getUploadHost())) {
            Pair<String, UploadErrorEntity> endPointPair = getEndPoint(request);
            // Each endpoint retry raises the retryCount that the upload loop below also checks, so
            // both loops draw on one budget.
            while (TextUtils.isEmpty(endPointPair.first) && endPointPair.second != null) {
                AbnormalUploadReporter.reportUploadError(request, endPointPair.second);
                if (request.getRetryCount() >= request.getMaxRetryCount() || request.isCancelled()) {
                    notifyFinish(endPointPair.second, request, null);
                    return null;
                }
                request.setRetryCount(request.getRetryCount() + 1);
                Logger.i(TAG, "endpoint Retry Time: %s", request.getRetryCount());
                endPointPair = getEndPoint(request);
            }

            // If the lookup returns no host and no error, the loop exits and the request keeps its
            // empty host. A found host also enables signing in the extras when they exist.
            if (!TextUtils.isEmpty(endPointPair.first)) {
                UploadExtras extras = request.getExtras();
                if (extras != null) {
                    extras.enableSign = true;
                }
                request.setUploadHost(endPointPair.first);
            }
        }

        Pair<String, UploadErrorEntity> uploadPair = uploadVideoFile(request);
        while (TextUtils.isEmpty(uploadPair.first) && uploadPair.second != null) {
            AbnormalUploadReporter.reportUploadError(request, uploadPair.second);
            // Cancellation, a spent retry budget or set mogr parameters end the upload with the
            // last error; otherwise the attempt is repeated.
            if (request.getRetryCount() >= request.getMaxRetryCount() || request.isCancelled() || request.isMogrParamsSet()) {
                notifyFinish(uploadPair.second, request, null);
                return null;
            }
            request.setRetryCount(request.getRetryCount() + 1);
            Logger.i(TAG, "video upload Retry Time: %s", request.getRetryCount());
            uploadPair = uploadVideoFile(request);
        }

        // defaultResult stands in for a missing error entity, both on success and when the loop
        // ends with neither a URL nor an error.
        if (!TextUtils.isEmpty(uploadPair.first)) {
            notifyFinish(uploadPair.second == null ? defaultResult : uploadPair.second, request, uploadPair.first);
            return uploadPair.first;
        } else {
            notifyFinish(uploadPair.second == null ? defaultResult : uploadPair.second, request, null);
            return null;
        }
    }

    /**
     * Tags this singleton as the video upload type; the constructor calls this at creation.
     */
    @Override
    void execute() {
        this.uploadType = UploadTypes.UploadType.VIDEO_UPLOAD;
    }


    /**
     * @param request 请求对象
     * @return Pair<String, UploadErrorEntity> url + errorEntity
     */
    public Pair<String, UploadErrorEntity> uploadVideoFile(ImageUploadRequest request) {
        // A resumed break point sends only the remaining parts and skips signing and the quick
        // upload entirely.
        if (request.isCdnReady()) {
            Logger.i(TAG, "use break point, just upload body");
            return uploadParts(request);
        }

        //申请签名
        Pair<String, UploadErrorEntity> signPair = getSignature(request);
        if (!TextUtils.isEmpty(signPair.first)) {
            //check是否秒传
            request.setUploadKey(signPair.first);
            // A quick upload is attempted only with CDN caching on and a CDN domain set. A URL
            // from it is returned at once and marks the request as compressed.
            if (request.isEnableCdnCache() && !TextUtils.isEmpty(request.getCdnDomain())) {
                Pair<String, UploadErrorEntity> quickPair = quickUpload(request);
                if (!TextUtils.isEmpty(quickPair.first)) {
                    request.setCompressed(true);
                    //秒传成功
                    return quickPair;
                } else if (quickPair.second.getErrorCode() != 7) {//check秒传失败的情况
                    //check秒传完成，重新申请签名并初始化分片请求
                    signPair = getSignature(request);
                    // After a quick-upload miss with any code other than 7, a new signature
                    // replaces the first one and control falls through to the split-or-whole
                    // choice.
                    if (!TextUtils.isEmpty(signPair.first)) {
                        request.setUploadKey(signPair.first);
                    } else {
                        return new Pair<>(null, signPair.second);
                    }
                } else {
                    // Code 7 returns the quick-upload failure as it is, to the retry loop in
                    // syncVideoVideoUpload's caller chain, namely syncVideoUpload.
                    return quickPair;
                }
            }

            // Requests without CDN caching reach this point still holding the first signature as
            // their upload key.
            if (request.uploadType == 1) {
                return initSplitUpload(request);
            } else {
                return uploadFile(request);
            }
        } else {
            // An empty signature ends this attempt with its error, which syncVideoUpload may
            // retry.
            return new Pair<>(null, signPair.second);
        }
    }


    private VideoUploadTask() {
        execute();
    }

    /**
     * The holder class defers creating the instance until the first getInstance call, and class
     * initialisation makes that creation thread-safe.
     */
    private static class SingletonHolder {
        private static final VideoUploadTask INSTANCE = new VideoUploadTask();
    }

    public static VideoUploadTask getInstance() {
        return SingletonHolder.INSTANCE;
    }
}
