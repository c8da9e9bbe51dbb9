package com.valdanor.pinduoduo.common.upload.task;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.common.upload.constants.UploadConstants;
import com.valdanor.pinduoduo.common.upload.entity.BreakPointInfo;
import com.valdanor.pinduoduo.common.upload.entity.UploadErrorEntity;
import com.valdanor.pinduoduo.common.upload.entity.UploadMetrics.Extras;
import com.valdanor.pinduoduo.common.upload.entity.UploadRequest;
import com.valdanor.pinduoduo.common.upload.manager.UploadConfigManager;
import com.valdanor.pinduoduo.common.upload.utils.BreakPointManager;
import com.valdanor.pinduoduo.common.upload.utils.ErrorUtils;
import com.valdanor.pinduoduo.common.upload.utils.Md5Utils;

import java.io.File;
import java.util.List;

/**
 * Singleton task for finished video files. Its flow matches FileUploadTask, but it always signs
 * and may try a quick upload by content hash first.
 */
public class VideoUploadTask extends BaseUploadTask {
    private static final String TAG = "Galerie.Upload.UploadVideoTask";

    /**
     * 同步上传视频
     *
     * @return push file 返回 url，否则null
     */
    public String syncVideoUpload(UploadRequest request) {

        request.setVideo(true);

        boolean isApiPrefixEnabled = UploadConfigManager.getInstance().isAbEnableUploadApiPrefix();
        List<String> forcePrefixList = UploadConfigManager.getInstance().getForceUploadPrefixHosts();
        boolean isForceUpload = forcePrefixList != null && !TextUtils.isEmpty(request.getUploadHost()) && forcePrefixList.contains(request.getUploadHost());
        request.setUseApiPrefix(isApiPrefixEnabled || isForceUpload);
        Logger.i(TAG, "syncVideoUpload start: %s, isAbEnableUploadApiPrefix:%b, isForceUploadPrefix:%b", request.toString(),
                isApiPrefixEnabled, isForceUpload);

        request.setStartTime(System.currentTimeMillis());

        initRequest(request);
        // The check is the same as for files, with the whole file present. This differs from the
        // pipeline task, which passes false.
        UploadErrorEntity errorEntity = checkRequest(request, true);
        if (errorEntity != null) {
            ErrorUtils.handleError(request, errorEntity);
            onUploadFinish(errorEntity, request, null);
            return null;
        }

        //待确定可否无签名
        request.setNoSignature(false);
        Logger.i(TAG, "video upload need signature");

        String filePath = request.getFilePath();
        File file = new File(filePath);
        long fileSize = file.length();
        Logger.i(TAG, "file size:%d", fileSize);
        request.setFileSize(fileSize);

        boolean isSplitUpload;
        if (request.getSplitMode() == 1) {
            isSplitUpload = true;
        } else if (request.getSplitMode() == 2) {
            isSplitUpload = false;
        } else {
            // Auto mode splits only when the size is strictly above the threshold. A missing file
            // has length 0 and is sent as a single request.
            isSplitUpload = fileSize > UploadConfigManager.getInstance().getSplitUploadThreshold();
        }

        if (isSplitUpload) {
            Logger.i(TAG, "syncUpload splitUpload");
            request.uploadMode = 1;
        } else {
            Logger.i(TAG, "syncUpload not splitUpload");
            request.uploadMode = 2;
        }

        boolean canBreakPointTransfer = false;
        if (getBreakPointConfig() != null) {
            List<String> enableList = (List<String>) SafeCalls.get(getBreakPointConfig(), "enable_break_point");
            if (enableList != null && enableList.contains(request.getBucket())) {
                canBreakPointTransfer = true;
            }
        }
        request.setBreakPointEnabled(isBreakPointEnabled() && canBreakPointTransfer);

        // Resuming needs split mode, an enabled bucket and a usable MD5. An MD5 already in use
        // turns break points off for this request.
        if (isBreakPointEnabled() && canBreakPointTransfer && request.uploadMode == 1) {
            String md5 = Md5Utils.getFileMd5(file);
            request.setFileMd5(md5);
            Logger.i(TAG, "upload file md5:%s", md5);

            Pair<String, BreakPointInfo> searchPair = BreakPointManager.getInstance().searchBreakPoint(md5, fileSize, file.lastModified());
            String searchStatus = searchPair.first;
            Logger.i(TAG, "searchBreakPointStatus:%s", searchStatus);
            request.setBreakPointStatus(searchStatus);
            BreakPointInfo breakPoint = searchPair.second;
            if (TextUtils.isEmpty(md5) || SafeCalls.stringEquals(searchPair.first, UploadConstants.BreakPointStatus.MD5_IN_USE.getValue())) {
                request.setBreakPointEnabled(false);
                Logger.i(TAG, "md5 in use, disable breakPoint function");
            } else if (breakPoint != null && !TextUtils.isEmpty(breakPoint.getUploadId())) {
                Logger.i(TAG, "match break point:%s", breakPoint.toString());
                // A break point recorded under another host is ignored so its upload id is not
                // sent to the wrong server.
                if (!TextUtils.isEmpty(request.getUploadHost()) && !TextUtils.equals(request.getUploadHost(), breakPoint.getUploadHost())) {
                    Logger.i(TAG, "upload host conflict " + request.getUploadHost() + ", " + breakPoint.getUploadHost());
                } else {
                    request.setUseBreakPoint(true);
                    request.setBreakPointInfo(breakPoint);
                    request.setUploadId(breakPoint.getUploadId());

                    if (isMultiPointEnabled() && request.isMultiPointAllowed() && !TextUtils.isEmpty(breakPoint.getUploadHost())) {
                        request.setUploadHost(breakPoint.getUploadHost());
                    }
                }
            }
        }

        boolean canUseEndpoint = false;
        if (getMultiPointConfig() != null) {
            List<String> excludeList = (List<String>) SafeCalls.get(getMultiPointConfig(), "exclude_multi_point");
            if (excludeList != null && !excludeList.contains(request.getBucket())) {
                canUseEndpoint = true;
            }
        }
        // A resumed break point or a fixed host skips the endpoint lookup. Endpoint retries use
        // the same counter as upload retries.
        if (isMultiPointEnabled() && canUseEndpoint && request.isMultiPointAllowed() && !request.isUseBreakPoint() && TextUtils.isEmpty(request.getUploadHost())) {
            Pair<String, UploadErrorEntity> endPointPair = getEndpoint(request);
            while (TextUtils.isEmpty(endPointPair.first) && endPointPair.second != null) {
                ErrorUtils.handleError(request, endPointPair.second);
                if (request.getRetryCount() >= request.getMaxRetryCount() || request.isCanceled()) {
                    onUploadFinish(endPointPair.second, request, null);
                    return null;
                }
                request.increaseRetryCount();
                Logger.i(TAG, "endpoint Retry Time: %s", request.getRetryCount());
                endPointPair = getEndpoint(request);
            }

            if (!TextUtils.isEmpty(endPointPair.first)) {
                Extras extras = request.getExtras();
                if (extras != null) {
                    extras.endpointApplied = true;
                }
                request.setUploadHost(endPointPair.first);
            }
        }

        Pair<String, UploadErrorEntity> uploadPair = uploadVideoFile(request);
        // The loop needs a non-null error to retry. A forbidden retry or a cancel stops it before
        // the retry limit is reached.
        while (TextUtils.isEmpty(uploadPair.first) && uploadPair.second != null) {
            ErrorUtils.handleError(request, uploadPair.second);
            if (request.getRetryCount() >= request.getMaxRetryCount() || request.isCanceled() || request.isRetryForbidden()) {
                onUploadFinish(uploadPair.second, request, null);
                return null;
            }
            request.increaseRetryCount();
            Logger.i(TAG, "video upload Retry Time: %s", request.getRetryCount());
            uploadPair = uploadVideoFile(request);
        }

        if (!TextUtils.isEmpty(uploadPair.first)) {
            onUploadFinish(uploadPair.second == null ? defaultResult : uploadPair.second, request, uploadPair.first);
            return uploadPair.first;
        } else {
            onUploadFinish(uploadPair.second == null ? defaultResult : uploadPair.second, request, null);
            return null;
        }
    }

    @Override
    void execute() {
        this.uploadType = UploadConstants.UploadType.VIDEO_UPLOAD;
    }


    /**
     * @param request 请求对象
     * @return Pair<String, UploadErrorEntity> url + errorEntity
     */
    public Pair<String, UploadErrorEntity> uploadVideoFile(UploadRequest request) {
        if (request.isUseBreakPoint()) {
            Logger.i(TAG, "use break point, just upload body");
            return uploadBreakPointBody(request);
        }

        //申请签名
        Pair<String, UploadErrorEntity> signPair = getSignature(request);
        if (!TextUtils.isEmpty(signPair.first)) {
            //check是否秒传
            request.setSignature(signPair.first);
            if (request.isCheckQuickUpload() && !TextUtils.isEmpty(request.getContentHash())) {
                Pair<String, UploadErrorEntity> quickPair = quickUpload(request);
                if (!TextUtils.isEmpty(quickPair.first)) {
                    request.setQuickUploaded(true);
                    //秒传成功
                    return quickPair;
                } else if (quickPair.second.getCode() != 7) {//check秒传失败的情况
                    //check秒传完成，重新申请签名并初始化分片请求
                    signPair = getSignature(request);
                    if (!TextUtils.isEmpty(signPair.first)) {
                        request.setSignature(signPair.first);
                    } else {
                        return new Pair<>(null, signPair.second);
                    }
                } else {
                    return quickPair;
                }
            }

            // Mode 1 was chosen for a split upload in syncVideoUpload. Any other mode uses a
            // single request.
            if (request.uploadMode == 1) {
                return initSplitUpload(request);
            } else {
                return uploadFile(request);
            }
        } else {
            return new Pair<>(null, signPair.second);
        }
    }


    private VideoUploadTask() {
        execute();
    }

    private static class SingletonHolder {
        private static final VideoUploadTask INSTANCE = new VideoUploadTask();
    }

    public static VideoUploadTask getInstance() {
        return SingletonHolder.INSTANCE;
    }
}
