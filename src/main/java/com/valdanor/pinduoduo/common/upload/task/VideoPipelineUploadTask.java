/*
 * Uploads a video synchronously as a pipeline of parts and returns a URL, or null.
 * syncVideoPipelineUpload marks the request merged and sealed, validates it, optionally picks an
 * endpoint, and then retries uploadVideoPipeline. uploadVideoPipeline signs the request, tries a
 * quick upload through the CDN cache, and otherwise starts a split upload; it never sends the file
 * whole. The overridden uploadPipeline sends parts one at a time at first, then either runs three
 * parallel part tasks that wait on a latch or continues serially, and completes the split upload
 * once no parts are pending. It sets fileChecked before sending, and once that flag is set the
 * outer retry loop stops instead of replaying the pipeline.
 */
package com.valdanor.pinduoduo.common.upload.task;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.common.upload.types.UploadTypes;
import com.valdanor.pinduoduo.common.upload.entity.UploadErrorEntity;
import com.valdanor.pinduoduo.common.upload.entity.BaseUploadRequest.UploadExtras;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadRequest;
import com.valdanor.pinduoduo.common.upload.galerie.GalerieThreadManager;
import com.valdanor.pinduoduo.common.upload.galerie.ParallelUploadManager;
import com.valdanor.pinduoduo.common.upload.galerie.GalerieUploadConfig;
import com.valdanor.pinduoduo.common.upload.media.AbnormalUploadReporter;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class VideoPipelineUploadTask extends BaseUploadTask {
    private static final String TAG = "Galerie.Upload.UploadVideoPipelineTask";

    /**
     * 同步上传视频
     *
     * @return push file 返回 url，否则null
     */
    public String syncVideoPipelineUpload(ImageUploadRequest request) {

        // Both flags are set before validation and the endpoint lookup, and nothing in this class
        // clears them.
        request.setMerged(true);
        request.setSealed(true);

        boolean isApiPrefixEnabled = GalerieUploadConfig.getInstance().isAbEnableUploadApiPrefix();
        List<String> forcePrefixList = GalerieUploadConfig.getInstance().getForceUploadPrefixList();
        boolean isForceUpload = forcePrefixList != null && !TextUtils.isEmpty(request.getUploadHost()) && forcePrefixList.contains(request.getUploadHost());
        // Compression is skipped when the API-prefix experiment is on or a non-empty upload host
        // appears in the force list.
        request.setSkipCompress(isApiPrefixEnabled || isForceUpload);
        Logger.i(TAG, "syncVideoPipeLineUpload start: %s, isAbEnableUploadApiPrefix:%b, isForceUploadPrefix:%b",
                request.toString(), isApiPrefixEnabled, isForceUpload);

        request.setLastActiveTime(System.currentTimeMillis());

        notifyStart(request);

        // Unlike the file and video tasks, validation is called with false here. A non-null error
        // is reported and finished, and the call returns null.
        UploadErrorEntity errorEntity = validateUploadParams(request, false);
        if (errorEntity != null) {
            AbnormalUploadReporter.reportUploadError(request, errorEntity);
            notifyFinish(errorEntity, request, null);
            return null;
        }

        //待确定可否无签名
        request.setSecure(false);
        // Secure is cleared unconditionally. uploadVideoPipeline also requests a signature on
        // every attempt, whatever this flag holds.
        Logger.i(TAG, "video upload need signature");

        // The lookup needs an exclude_multi_point list that does not contain the bucket tag; a
        // null map or a null list keeps it off.
        boolean canUseEndpoint = false;
        if (getHostIpMapV3() != null) {
            List<String> excludeList = SafeCalls.get(getHostIpMapV3(), "exclude_multi_point");
            if (excludeList != null && !excludeList.contains(request.getBucketTag())) {
                canUseEndpoint = true;
            }
        }
        // There is no break-point check here, so only an unset host, speed limiting and multi-set
        // support decide whether the lookup runs.
        if (isSpeedLimitEnabled() && canUseEndpoint && request.isSupportMultiSet() && TextUtils.isEmpty(request.getUploadHost())) {
            Pair<String, UploadErrorEntity> endPointPair = getEndPoint(request);
            // Endpoint retries increment the same retryCount that the pipeline retry loop below
            // checks, so they use up the same budget.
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

            if (!TextUtils.isEmpty(endPointPair.first)) {
                UploadExtras extras = request.getExtras();
                if (extras != null) {
                    extras.enableSign = true;
                }
                request.setUploadHost(endPointPair.first);
            }
        }

        // Failures are reported and retried through uploadVideoPipeline, continuing from whatever
        // retryCount the endpoint loop left.
        Pair<String, UploadErrorEntity> uploadPair = uploadVideoPipeline(request);
        while (TextUtils.isEmpty(uploadPair.first) && uploadPair.second != null) {
            AbnormalUploadReporter.reportUploadError(request, uploadPair.second);

            // A pipeline that has started sending parts ends at once, because parts already
            // consumed cannot be replayed by retrying.
            if (request.isCancelled() || request.getRetryCount() >= request.getMaxRetryCount() || request.isCancelled() || request.isMogrParamsSet() || request.isFileChecked()) {
                notifyFinish(uploadPair.second, request, null);
                return null;
            }
            request.setRetryCount(request.getRetryCount() + 1);
            Logger.i(TAG, "pipeline upload Retry Time: %s", request.getRetryCount());
            uploadPair = uploadVideoPipeline(request);
        }

        // A missing error entity is replaced by defaultResult, both when a URL is returned and
        // when the loop ends with neither a URL nor an error.
        if (!TextUtils.isEmpty(uploadPair.first)) {
            notifyFinish(uploadPair.second == null ? defaultResult : uploadPair.second, request, uploadPair.first);
            return uploadPair.first;
        } else {
            notifyFinish(uploadPair.second == null ? defaultResult : uploadPair.second, request, null);
            return null;
        }
    }

    /**
     * Tags this singleton as the pipeline upload type. The constructor calls this, and the tag is
     * passed to every ParallelUploadManager and ParallelPartTask created in uploadPipeline.
     */
    @Override
    void execute() {
        this.uploadType = UploadTypes.UploadType.VIDEO_PIPELINE_UPLOAD;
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
    Pair<String, UploadErrorEntity> uploadPipeline(ImageUploadRequest request) {
        // One manager, built with this task's type and partSize, serves every part sent during
        // this call, in both the serial and the parallel phase.
        ParallelUploadManager manager = new ParallelUploadManager(request, uploadType, partSize);

        // fileChecked is set before any part is sent, so any failure returned from this method
        // makes syncVideoPipelineUpload finish rather than retry.
        request.setFileChecked(true);
        // The first serial phase lasts as long as the request is not retryable. Each positive
        // result counts one pending part down, and a zero or negative result returns that part's
        // error.
        while (!request.isRetryable()) {
            Pair<Integer, UploadErrorEntity> rsp = manager.uploadPipelinePart(request.getPartTimestamps());
            if (UnboxGuard.intValue(rsp.first) <= 0) {
                //上传body失败
                return new Pair<>(null, rsp.second);
            }
            //提前补充下个请求
            request.getPendingParts().decrementAndGet();
        }

        // If the serial phase already brought the pending count to zero, the upload is completed
        // at once, with no threads and no slot.
        if ((request.getPendingParts().get() == 0)) {
            return completeSplitUpload(request);
        }


        boolean useParallel = true;
        // Parallel mode is the default. With pipeline control on, it also needs a free slot from
        // the thread manager; without one, the remaining parts go serially.
        if (GalerieUploadConfig.getInstance().isAbEnablePipelineControl() && !GalerieThreadManager.getInstance().tryAcquireSlot()) {
            useParallel = false;
        }

        if (useParallel) {
            Logger.i(TAG, "parallel, uploadBody.start");
            // A fresh latch with a count of one is placed on the request before the three part
            // tasks start, and the wait below returns once that latch reaches zero.
            request.setCompletionLatch(new CountDownLatch(1));
            //增加并发上传
            for (int i = 0; i < 3; i++) {
                ParallelPartTask parallelPartTask = new ParallelPartTask(request, manager, uploadType);
                GalerieThreadManager.getInstance().executeParallelPartTask(parallelPartTask);
            }
            try {
                // The wait is capped at 60*60*1000 = 3,600,000 ms, one hour. A timeout is turned
                // into an exception so it takes the same path as an interrupt.
                boolean awaitResult = request.getCompletionLatch().await(60 * 60 * 1000, TimeUnit.MILLISECONDS);
                if (!awaitResult) {
                    throw new Exception("latch wait too long");
                }
            } catch (Exception e) {
                // Any wait failure cancels the request and returns error code 25 with the
                // exception attached. Because the request is now cancelled and file-checked, the
                // outer loop ends without a retry.
                request.cancel();
                Logger.i(TAG, "latch exception");
                UploadErrorEntity latchError = UploadErrorEntity.UploadErrorEntityBuilder.create().setErrorCode(25).setErrorMsg("Parallel Latch Exception").setException(e).build();
                return new Pair<>(null, latchError);
            } finally {
                // The slot is released in finally on every exit from the parallel branch, whether
                // the wait succeeded or failed.
                GalerieThreadManager.getInstance().releaseSlot();
            }
            Logger.i(TAG, "parallel uploadBody end, count down");
            // The manager's failure is returned only when it is both flagged and present. A failed
            // flag without a failure entity still goes on to completion.
            if (manager.isFailed() && manager.getFailure() != null) {
                Logger.i(TAG, "parallel uploadBody failed, return error");
                return new Pair<>(null, manager.getFailure());
            } else {
                Logger.i(TAG, "parallel uploadBody success, just complete");
                return completeSplitUpload(request);
            }
        } else {
            Logger.i(TAG, "no parallel, uploadBody.start");
            // The serial fallback repeats the part loop until the pending count reaches zero and
            // returns at the first failed part.
            while (!(request.getPendingParts().get() == 0)) {
                Pair<Integer, UploadErrorEntity> rsp = manager.uploadPipelinePart(request.getPartTimestamps());
                if (UnboxGuard.intValue(rsp.first) <= 0) {
                    //上传body失败
                    return new Pair<>(null, rsp.second);
                }
                //提前补充下个请求
                request.getPendingParts().decrementAndGet();
            }
            return completeSplitUpload(request);
        }
    }

    /**
     * A fresh signature is requested on each attempt, so every retry from syncVideoPipelineUpload
     * starts with a new upload key.
     */
    private Pair<String, UploadErrorEntity> uploadVideoPipeline(ImageUploadRequest request) {
        //申请签名
        Pair<String, UploadErrorEntity> signPair = getSignature(request);
        if (!TextUtils.isEmpty(signPair.first)) {
            //check是否秒传
            request.setUploadKey(signPair.first);
            // A quick upload is tried only when CDN caching is on and a CDN domain is set. A URL
            // from it is the final result and marks the request as compressed.
            if (request.isEnableCdnCache() && !TextUtils.isEmpty(request.getCdnDomain())) {
                Pair<String, UploadErrorEntity> quickPair = quickUpload(request);
                if (!TextUtils.isEmpty(quickPair.first)) {
                    request.setCompressed(true);
                    //秒传成功
                    return quickPair;
                } else if (quickPair.second.getErrorCode() != 7) {//check秒传失败的情况
                    //check秒传完成，重新申请签名并初始化分片请求
                    signPair = getSignature(request);
                    // Any quick-upload error other than code 7 means the check finished without a
                    // hit, so a second signature replaces the first and a split upload is started
                    // with it.
                    if (!TextUtils.isEmpty(signPair.first)) {
                        request.setUploadKey(signPair.first);
                        return initSplitUpload(request);
                    } else {
                        return new Pair<>(null, signPair.second);
                    }
                } else {
                    // Error code 7 returns the quick-upload failure as it is, leaving the decision
                    // to the retry loop in syncVideoPipelineUpload.
                    return quickPair;
                }
            } else {
                //申请分片请求
                return initSplitUpload(request);
            }
        } else {
            // A failed signature returns its error with no URL, and the caller's loop may retry
            // it.
            return new Pair<>(null, signPair.second);
        }
    }
}
