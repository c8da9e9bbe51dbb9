package com.valdanor.pinduoduo.common.upload.task;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.common.upload.constants.UploadConstants;
import com.valdanor.pinduoduo.common.upload.entity.UploadErrorEntity;
import com.valdanor.pinduoduo.common.upload.entity.UploadMetrics.Extras;
import com.valdanor.pinduoduo.common.upload.entity.UploadRequest;
import com.valdanor.pinduoduo.common.upload.galerie.ParallelUploadManager;
import com.valdanor.pinduoduo.common.upload.manager.PartUploadManager;
import com.valdanor.pinduoduo.common.upload.manager.UploadConfigManager;
import com.valdanor.pinduoduo.common.upload.utils.ErrorUtils;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Singleton task for video uploaded while it is still being produced. Parts are sent as input
 * arrives, then the rest are sent in parallel and the upload is completed.
 */
public class VideoPipelineUploadTask extends BaseUploadTask {
    private static final String TAG = "Galerie.Upload.UploadVideoPipelineTask";

    /**
     * 同步上传视频
     *
     * @return push file 返回 url，否则null
     */
    public String syncVideoPipelineUpload(UploadRequest request) {

        // These flags are set before initRequest and checkRequest so both see a video pipeline
        // request.
        request.setVideo(true);
        request.setPipeline(true);

        boolean isApiPrefixEnabled = UploadConfigManager.getInstance().isAbEnableUploadApiPrefix();
        List<String> forcePrefixList = UploadConfigManager.getInstance().getForceUploadPrefixHosts();
        boolean isForceUpload = forcePrefixList != null && !TextUtils.isEmpty(request.getUploadHost()) && forcePrefixList.contains(request.getUploadHost());
        request.setUseApiPrefix(isApiPrefixEnabled || isForceUpload);
        Logger.i(TAG, "syncVideoPipeLineUpload start: %s, isAbEnableUploadApiPrefix:%b, isForceUploadPrefix:%b",
                request.toString(), isApiPrefixEnabled, isForceUpload);

        request.setStartTime(System.currentTimeMillis());

        initRequest(request);

        // Passing false here differs from the file and video tasks. The pipeline request is
        // checked before the whole file exists.
        UploadErrorEntity errorEntity = checkRequest(request, false);
        if (errorEntity != null) {
            ErrorUtils.handleError(request, errorEntity);
            onUploadFinish(errorEntity, request, null);
            return null;
        }

        //待确定可否无签名
        request.setNoSignature(false);
        Logger.i(TAG, "video upload need signature");

        boolean canUseEndpoint = false;
        if (getMultiPointConfig() != null) {
            List<String> excludeList = (List<String>) SafeCalls.get(getMultiPointConfig(), "exclude_multi_point");
            if (excludeList != null && !excludeList.contains(request.getBucket())) {
                canUseEndpoint = true;
            }
        }
        // Break points are never used here, so only the host being empty is checked.
        if (isMultiPointEnabled() && canUseEndpoint && request.isMultiPointAllowed() && TextUtils.isEmpty(request.getUploadHost())) {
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

        Pair<String, UploadErrorEntity> uploadPair = uploadVideoPipeline(request);
        while (TextUtils.isEmpty(uploadPair.first) && uploadPair.second != null) {
            ErrorUtils.handleError(request, uploadPair.second);

            // A failed pipeline ends at once, because parts already consumed cannot be replayed by
            // retrying.
            if (request.isPipelineFailed() || request.getRetryCount() >= request.getMaxRetryCount() || request.isCanceled() || request.isRetryForbidden()) {
                onUploadFinish(uploadPair.second, request, null);
                return null;
            }
            request.increaseRetryCount();
            Logger.i(TAG, "pipeline upload Retry Time: %s", request.getRetryCount());
            uploadPair = uploadVideoPipeline(request);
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
        this.uploadType = UploadConstants.UploadType.VIDEO_PIPELINE_UPLOAD;
    }


    private VideoPipelineUploadTask() {
        execute();
    }

    private static class SingletonHolder {
        private static final VideoPipelineUploadTask INSTANCE = new VideoPipelineUploadTask();
    }

    public static VideoPipelineUploadTask getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    Pair<String, UploadErrorEntity> uploadPipeline(UploadRequest request) {
        PartUploadManager manager = new PartUploadManager(request, uploadType, partSize);

        // The started flag is set before the first part is sent.
        request.setPipelineStarted(true);
        while (!request.isPipelineInputFinished()) {
            Pair<Integer, UploadErrorEntity> rsp = manager.uploadPart(request.getNextPartNumber());
            // A part number of 0 or less, including a null result, means the body upload failed.
            if (UnboxGuard.intValue(rsp.first) <= 0) {
                //上传body失败
                return new Pair<>(null, rsp.second);
            }
            //提前补充下个请求
            request.getPendingPartCount().decrementAndGet();
        }

        // If input finished with every part already sent, the upload completes straight away.
        if (request.isAllPartsUploaded()) {
            return completeSplitUpload(request);
        }


        boolean useParallel = true;
        // When the parallel limit is on and no slot is free, parts are sent serially on this
        // thread. Without the limit, a slot is never acquired, yet release() still runs in
        // finally.
        if (UploadConfigManager.getInstance().isParallelLimitEnabled() && !ParallelUploadManager.getInstance().tryAcquire()) {
            useParallel = false;
        }

        if (useParallel) {
            Logger.i(TAG, "parallel, uploadBody.start");
            // Three workers share the manager. The latch is expected to be counted down once by
            // the workers when they finish.
            request.setLatch(new CountDownLatch(1));
            //增加并发上传
            for (int i = 0; i < 3; i++) {
                ParallelPartTask parallelPartTask = new ParallelPartTask(request, manager, uploadType);
                ParallelUploadManager.getInstance().submit(parallelPartTask);
            }
            try {
                // The wait is capped at one hour: 60 * 60 * 1000 = 3,600,000 ms. A timeout or an
                // interrupt cancels the request so the workers stop, and returns error code 25.
                boolean awaitResult = request.getLatch().await(60 * 60 * 1000, TimeUnit.MILLISECONDS);
                if (!awaitResult) {
                    throw new Exception("latch wait too long");
                }
            } catch (Exception e) {
                request.cancel();
                Logger.i(TAG, "latch exception");
                UploadErrorEntity latchError = UploadErrorEntity.Builder.create().setCode(25).setMessage("Parallel Latch Exception").setException(e).build();
                return new Pair<>(null, latchError);
            } finally {
                ParallelUploadManager.getInstance().release();
            }
            Logger.i(TAG, "parallel uploadBody end, count down");
            // A failure counts only when the manager also holds an error. Otherwise the upload is
            // completed.
            if (manager.hasFailed() && manager.getError() != null) {
                Logger.i(TAG, "parallel uploadBody failed, return error");
                return new Pair<>(null, manager.getError());
            } else {
                Logger.i(TAG, "parallel uploadBody success, just complete");
                return completeSplitUpload(request);
            }
        } else {
            Logger.i(TAG, "no parallel, uploadBody.start");
            while (!request.isAllPartsUploaded()) {
                Pair<Integer, UploadErrorEntity> rsp = manager.uploadPart(request.getNextPartNumber());
                if (UnboxGuard.intValue(rsp.first) <= 0) {
                    //上传body失败
                    return new Pair<>(null, rsp.second);
                }
                //提前补充下个请求
                request.getPendingPartCount().decrementAndGet();
            }
            return completeSplitUpload(request);
        }
    }

    /**
     * Signs the request, tries a quick upload by content hash when enabled, and otherwise starts a
     * split upload.
     */
    private Pair<String, UploadErrorEntity> uploadVideoPipeline(UploadRequest request) {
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
                        return initSplitUpload(request);
                    } else {
                        return new Pair<>(null, signPair.second);
                    }
                } else {
                    return quickPair;
                }
            } else {
                //申请分片请求
                return initSplitUpload(request);
            }
        } else {
            return new Pair<>(null, signPair.second);
        }
    }
}
