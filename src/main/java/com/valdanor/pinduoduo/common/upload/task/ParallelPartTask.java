/*
 * One upload worker that keeps asking a shared ParallelUploadManager for the next part and adds
 * each finished part to the running total until the request is complete. It then counts down the
 * request's completion latch. The upload type picks between the stream loop, used for video and
 * file uploads, and the pipeline loop, which also decrements the request's pending-part counter. A
 * part id of zero ends the worker. If the manager accepts the failure through markFailed, this
 * worker cancels the active call and releases the latch itself.
 */
package com.valdanor.pinduoduo.common.upload.task;

import android.util.Pair;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.UploadErrorEntity;
import com.valdanor.pinduoduo.common.upload.galerie.ParallelUploadManager;
import com.valdanor.pinduoduo.common.upload.types.UploadTypes;

import java.util.HashMap;
import java.util.Map;

public class ParallelPartTask implements Runnable {

    private static final String TAG = "Galerie.Upload.ParallelPartTask";

    private final UploadTypes.UploadType uploadType;
    private final ParallelUploadManager partManager;
    private final ImageUploadRequest request;
    /**
     * Created per task and passed to the manager on every part call; this class never reads it.
     */
    private Map<Integer, Long> partLengths = new HashMap<>();


    public ParallelPartTask(ImageUploadRequest request, ParallelUploadManager partManager, UploadTypes.UploadType uploadType) {
        this.request = request;
        this.partManager = partManager;
        this.uploadType = uploadType;
    }


    @Override
    public void run() {
        Logger.i(TAG, "thread:%s start", Thread.currentThread().getName());
        // Any other upload type, image uploads included, does nothing here and never counts down
        // the latch.
        if (uploadType == UploadTypes.UploadType.VIDEO_UPLOAD || uploadType == UploadTypes.UploadType.FILE_UPLOAD) {
            uploadPartsSequentially();
        } else if (uploadType == UploadTypes.UploadType.VIDEO_PIPELINE_UPLOAD) {
            uploadPipelineParts();
        }
        Logger.i(TAG, "thread:%s end", Thread.currentThread().getName());

    }


    private void uploadPartsSequentially() {
        while (true) {
            Pair<Integer, UploadErrorEntity> partPair = partManager.uploadStreamPart(partLengths);
            Integer id = partPair.first;
            // Zero is the stop signal from the manager. Only when markFailed returns true does
            // this worker cancel and count down; otherwise it just returns.
            if (UnboxGuard.unboxInteger(id) == 0) {
                if (partPair.second != null && partManager.markFailed(true, partPair.second)) {
                    request.cancelActiveCall();
                    request.getCompletionLatch().countDown();
                }
                return;
            }
            // Passes the part id and gets back the running uploaded total, which is then compared
            // with the request's upload size.
            long uploadedSize = partManager.addUploadedBytes(UnboxGuard.unboxInteger(id));
            Logger.i(TAG, "current length:%d", uploadedSize);
            // Finishes once the running total reaches the upload size. With size 300 and a total
            // that grows to 100, 200, then 300, the third pass breaks out.
            if (uploadedSize >= request.getUploadSize()) {
                break;
            }
        }
        request.getCompletionLatch().countDown();
    }

    private void uploadPipelineParts() {
        int remainPart;
        while (true) {
            Pair<Integer, UploadErrorEntity> partPair = partManager.uploadPipelinePart(partLengths);
            Integer id = partPair.first;
            if (UnboxGuard.unboxInteger(id) == 0) {
                if (partPair.second != null && partManager.markFailed(true, partPair.second)) {
                    request.cancelActiveCall();
                    request.getCompletionLatch().countDown();
                }
                return;
            }
            long uploadedSize = partManager.addUploadedBytes(UnboxGuard.unboxInteger(id));
            remainPart = request.getPendingParts().decrementAndGet();
            Logger.i(TAG, "video PipelineRemainPartNum: %d, current length:%d", remainPart, uploadedSize);
            // Without the retryable flag, the count never ends the loop, and the worker leaves
            // only through the zero-id return.
            if (request.isRetryable()) {
                if (remainPart == 0) {
                    Logger.i(TAG, "video pipeline last part end");
                    break;
                }
            }
        }
        request.getCompletionLatch().countDown();
    }

}
