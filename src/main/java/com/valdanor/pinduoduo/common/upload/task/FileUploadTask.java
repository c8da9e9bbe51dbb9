/*
 * Uploads one local file synchronously through a shared singleton task and returns the resulting
 * URL, or null. syncUpload prepares the request in several steps: the compression flag, whether a
 * signature is needed, split or whole mode, resuming a stored break point, and choosing an
 * endpoint. It then calls uploadFile2 in a retry loop, which chooses between resuming parts,
 * starting a split upload and sending the whole file. The request object carries all state between
 * these steps, and the endpoint loop and the upload loop share one retry counter. Every return in
 * syncUpload comes after a notifyFinish that matches the earlier notifyStart.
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

public class FileUploadTask extends BaseUploadTask {
    private static final String TAG = "Galerie.Upload.UploadFileTask";

    /**
     * 同步上传文件
     *
     * @return push file 返回 url，否则null
     */
    public String syncUpload(ImageUploadRequest request) {
        // Compression is skipped when the API-prefix experiment is on or the request's upload host
        // is in the configured force list. An empty host or a null list never matches, so in that
        // case only the experiment flag decides.
        boolean isApiPrefixEnabled = GalerieUploadConfig.getInstance().isAbEnableUploadApiPrefix();
        List<String> forcePrefixList = GalerieUploadConfig.getInstance().getForceUploadPrefixList();
        boolean isForceUpload = forcePrefixList != null && !TextUtils.isEmpty(request.getUploadHost()) && forcePrefixList.contains(request.getUploadHost());
        request.setSkipCompress(isApiPrefixEnabled || isForceUpload);
        Logger.i(TAG, "syncUpload start: %s, isAbEnableUploadApiPrefix:%b, isForceUploadPrefix:%b", request.toString(), isApiPrefixEnabled, isForceUpload);

        request.setLastActiveTime(System.currentTimeMillis());
        // notifyStart runs before validation, so a rejected request still gets a start followed by
        // a finish that carries the validation error.
        notifyStart(request);

        // A non-null entity means the request failed validation. It is reported as abnormal and
        // handed to notifyFinish, and no network step runs.
        UploadErrorEntity errorEntity = validateUploadParams(request, true);
        if (errorEntity != null) {
            AbnormalUploadReporter.reportUploadError(request, errorEntity);
            notifyFinish(errorEntity, request, null);
            return null;
        }

        //待确定可否无签名
        if (TextUtils.equals(request.getAppId(), "3") && !TextUtils.isEmpty(request.getAccessToken()) && !request.hasMogrTemplate()) {
            // Secure means uploadFile2 later skips fetching a signature. It is set only for app id
            // "3" with a non-empty access token and no mogr template; every other request must be
            // signed first.
            request.setSecure(true);
            Logger.i(TAG, "upload no signature");
        } else {
            request.setSecure(false);
            Logger.i(TAG, "upload need signature");
        }

        String filePath = request.getFilePath();
        File file = new File(filePath);
        // File.length() returns 0 for a missing file. The size is stored on the request and drives
        // the automatic split decision below.
        long fileSize = file.length();
        Logger.i(TAG, "file size:%d", fileSize);
        request.setUploadSize(fileSize);

        boolean isSplitUpload;
        // An explicit type 1 forces a split upload and type 2 forces a whole upload. Any other
        // value falls back to the size: a file one byte larger than the split threshold is split,
        // while one exactly at the threshold is sent whole.
        if (request.getUploadType() == 1) {
            isSplitUpload = true;
        } else if (request.getUploadType() == 2) {
            isSplitUpload = false;
        } else {
            isSplitUpload = fileSize > GalerieUploadConfig.getInstance().getSplitThreshold();
        }

        // The decision is written back to request.uploadType, which uploadFile2 reads to choose
        // initSplitUpload (1) or uploadFile (2).
        if (isSplitUpload) {
            Logger.i(TAG, "syncUpload splitUpload");
            request.uploadType = 1;
        } else {
            Logger.i(TAG, "syncUpload not splitUpload");
            request.uploadType = 2;
        }

        // Break-point resume is allowed only when the V2 host map has an enable_break_point list
        // that names this request's bucket tag. A missing map or list leaves it off.
        boolean canBreakPointTransfer = false;
        if (getHostIpMapV2() != null) {
            List<String> enableList = SafeCalls.get(getHostIpMapV2(), "enable_break_point");
            if (enableList != null && enableList.contains(request.getBucketTag())) {
                canBreakPointTransfer = true;
            }
        }
        // Multipart is flagged from the experiment and the bucket check alone, before anything is
        // known about a stored session. The block below can turn it off again.
        request.setMultipart(GalerieUploadConfig.getInstance().isAbEnableSupportBreakPoint() && canBreakPointTransfer);

        // A stored break point is searched for only in split mode. The file's MD5 becomes the
        // image key and, together with the size and last-modified time, forms the search key.
        if (GalerieUploadConfig.getInstance().isAbEnableSupportBreakPoint() && canBreakPointTransfer && request.uploadType == 1) {
            String md5 = VerifyMd5Utils.computeBreakPointMd5(file);
            request.setImageKey(md5);
            Logger.i(TAG, "upload file md5:%s", md5);

            Pair<String, UploadSessionInfo> searchPair = UploadBreakPointHelper.getInstance().searchBreakPoint(md5, fileSize, file.lastModified());
            String searchStatus = searchPair.first;
            Logger.i(TAG, "searchBreakPointStatus:%s", searchStatus);
            request.setCdnUrl(searchStatus);
            UploadSessionInfo breakPoint = searchPair.second;
            // An empty MD5 or an MD5_IN_USE status turns multipart off and resumes nothing.
            // Otherwise a found session is used only if its sign id is non-empty.
            if (TextUtils.isEmpty(md5) || SafeCalls.stringEquals(searchPair.first, UploadTypes.UploadCheckResult.MD5_IN_USE.getValue())) {
                request.setMultipart(false);
                Logger.i(TAG, "md5 in use, disable breakPoint function");
            } else if (breakPoint != null && !TextUtils.isEmpty(breakPoint.getSignId())) {
                Logger.i(TAG, "match break point:%s", breakPoint.toString());
                // When the request already names a host that differs from the session's host, the
                // session is only logged and the upload starts afresh. With no host on the
                // request, the stored session is adopted.
                if (!TextUtils.isEmpty(request.getUploadHost()) && !TextUtils.equals(request.getUploadHost(), breakPoint.getUploadHost())) {
                    Logger.i(TAG, "upload host conflict " + request.getUploadHost() + ", " + breakPoint.getUploadHost());
                } else {
                    // Marking cdnReady makes uploadFile2 skip signing and send only the remaining
                    // parts from the saved progress. It also stops the endpoint lookup below from
                    // running.
                    request.setCdnReady(true);
                    request.setProgressState(breakPoint);
                    request.setFileMd5(breakPoint.getSignId());
                    // The session's host is taken over only when speed limiting is on and the
                    // request supports multi-set.
                    if (isSpeedLimitEnabled() && request.isSupportMultiSet() && !TextUtils.isEmpty(breakPoint.getUploadHost())) {
                        request.setUploadHost(breakPoint.getUploadHost());
                    }
                }
            }
        }

        // Endpoint lookup is allowed when the V3 host map has an exclude_multi_point list that
        // does not name the bucket tag. A missing list disables the lookup instead of allowing
        // every bucket.
        boolean canUseEndpoint = false;
        if (getHostIpMapV3() != null) {
            List<String> excludeList = SafeCalls.get(getHostIpMapV3(), "exclude_multi_point");
            if (excludeList != null && !excludeList.contains(request.getBucketTag())) {
                canUseEndpoint = true;
            }
        }
        if (isSpeedLimitEnabled() && canUseEndpoint && request.isSupportMultiSet() && !request.isCdnReady() && TextUtils.isEmpty(request.getUploadHost())) {
            Pair<String, UploadErrorEntity> endPointPair = getEndPoint(request);
            // The loop runs while the lookup returns no host but an error, reporting each failure,
            // and gives up on cancellation or once retryCount reaches maxRetryCount. The count is
            // not reset afterwards, so with a max of 3 and a start of 0, two endpoint retries
            // leave only one upload retry below.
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

            // If the lookup returns an empty host with no error, the loop exits and nothing
            // changes. A found host is set on the request, and signing is enabled in its extras
            // when extras exist.
            if (!TextUtils.isEmpty(endPointPair.first)) {
                UploadExtras extras = request.getExtras();
                if (extras != null) {
                    extras.enableSign = true;
                }
                request.setUploadHost(endPointPair.first);
            }
        }

        // Each attempt goes through uploadFile2. A failure is reported and retried until the
        // shared retry budget is spent, the request is cancelled or mogr parameters are set; any
        // of these ends the upload at once.
        Pair<String, UploadErrorEntity> uploadPair = uploadFile2(request);
        while (TextUtils.isEmpty(uploadPair.first) && uploadPair.second != null) {
            AbnormalUploadReporter.reportUploadError(request, uploadPair.second);

            if (request.getRetryCount() >= request.getMaxRetryCount() || request.isCancelled() || request.isMogrParamsSet()) {
                notifyFinish(uploadPair.second, request, null);
                return null;
            }
            request.setRetryCount(request.getRetryCount() + 1);
            Logger.i(TAG, "file upload Retry Time: %s", request.getRetryCount());
            uploadPair = uploadFile2(request);
        }

        // When the final pair has no error entity, defaultResult is passed to notifyFinish in its
        // place. This also covers an empty URL with no error, which leaves the loop without a
        // retry and finishes with a null URL.
        if (!TextUtils.isEmpty(uploadPair.first)) {
            notifyFinish(uploadPair.second == null ? defaultResult : uploadPair.second, request, uploadPair.first);
            return uploadPair.first;
        } else {
            notifyFinish(uploadPair.second == null ? defaultResult : uploadPair.second, request, null);
            return null;
        }
    }


    /**
     * @param request 请求对象
     * @return Pair<String, UploadErrorEntity> url + errorEntity
     */
    public Pair<String, UploadErrorEntity> uploadFile2(ImageUploadRequest request) {
        // A resumed break point goes straight to uploadParts, skipping both signing and the
        // split-or-whole choice.
        if (request.isCdnReady()) {
            Logger.i(TAG, "use break point, just upload body");
            return uploadParts(request);
        }

        // Requests that need a signature fetch one first. An empty signature returns its error so
        // syncUpload can retry, and a non-empty one becomes the upload key.
        if (!request.isSecure()) {
            Pair<String, UploadErrorEntity> signaturePair = getSignature(request);
            if (TextUtils.isEmpty(signaturePair.first)) {
                return new Pair<>(null, signaturePair.second);
            }
            request.setUploadKey(signaturePair.first);
        }

        if (request.uploadType == 1) {
            return initSplitUpload(request);
        } else {
            return uploadFile(request);
        }
    }

    /**
     * Sets the base task's own uploadType tag. The private constructor calls this, so the
     * singleton carries the tag from the moment it is created.
     */
    @Override
    void execute() {
        this.uploadType = UploadTypes.UploadType.FILE_UPLOAD;
    }

    private FileUploadTask() {
        execute();
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialisation
     * makes that creation thread-safe.
     */
    private static class SingletonHolder {
        private static final FileUploadTask INSTANCE = new FileUploadTask();
    }

    public static FileUploadTask getInstance() {
        return SingletonHolder.INSTANCE;
    }
}
