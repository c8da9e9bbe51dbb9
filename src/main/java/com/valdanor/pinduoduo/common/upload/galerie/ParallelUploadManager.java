/*
 * Uploads one file to the upload service as numbered parts, with several callers running part
 * uploads at once against one shared manager. uploadStreamPart cuts a file or stream into fixed
 * partSize slices in index order. uploadPipelinePart pulls video chunks of any size from the
 * request's producer, and when a chunk is larger than partSize it keeps the chunk in pendingSplit
 * and hands it out over several calls. Both methods pick their part under partLock and then call
 * uploadPart, which builds the request, runs it while adding throttled progress to the shared
 * totalProgress, and checks that the response names the same part number. Retries draw on a
 * sequence counter held by the request, and once markFailed records a failure, later part
 * selections, retries and sends return without uploading.
 */
package com.valdanor.pinduoduo.common.upload.galerie;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.common.upload.entity.BaseUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.PipelineSplitInfo;
import com.valdanor.pinduoduo.common.upload.entity.UploadErrorEntity;
import com.valdanor.pinduoduo.common.upload.entity.UploadResult;
import com.valdanor.pinduoduo.common.upload.entity.VideoChunkCache;
import com.valdanor.pinduoduo.common.upload.media.DomainHelper;
import com.valdanor.pinduoduo.common.upload.media.IpControl;
import com.valdanor.pinduoduo.common.upload.media.UploadBreakPointHelper;
import com.valdanor.pinduoduo.common.upload.media.UploadUtils;
import com.valdanor.pinduoduo.common.upload.interfaces.ResultProvider;
import com.valdanor.pinduoduo.common.upload.task.FileUploadTask;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;
import com.valdanor.pinduoduo.common.upload.task.VideoPipelineUploadTask;
import com.valdanor.pinduoduo.common.upload.types.UploadTypes;
import com.valdanor.pinduoduo.net_base.hera.util.HeraNetUtils;
import com.valdanor.pinduoduo.upload.UploadClientFactory;
import com.valdanor.pinduoduo.upload.task.Task;
import com.valdanor.pinduoduo.upload.task.TransferListener;
import com.valdanor.pinduoduo.upload.request.UploadRequest;
import com.valdanor.pinduoduo.upload.request.UploadResponse;
import com.valdanor.pinduoduo.upload.part.UploadPart;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParallelUploadManager {
    private static final String TAG = "galerie.upload.ParallelUploadManager";
    // 单个分片大小
    private int partSize = 5 * 1024 * 1024;
    /**
     * Guards the one-time switch of failed and failure inside markFailed.
     */
    private final Object stateLock = new Object();
    /**
     * Serializes updates to totalProgress together with the notification that carries the new
     * total, so parts reporting at the same moment add up correctly.
     */
    private final Object progressLock = new Object();
    /**
     * Held while a caller takes its part index and reads or splits its data, so each index is
     * handed out once and the reads stay in index order.
     */
    private final Object partLock = new Object();
    /**
     * Only the four-argument constructor sets this. uploadStreamPart reads it in sequence when the
     * file-range mode is not used.
     */
    private FileInputStream inputStream;
    /**
     * Set to true only through markFailed. It is checked before a part is chosen, before a request
     * runs and before each retry.
     */
    private boolean failed = false;
    /**
     * The last stream part index handed out. It starts at 0, so the first part is 1.
     */
    private int partCounter = 0;
    /**
     * The sum of all progress deltas from every part, including parts skipped through the
     * break-point record.
     */
    private long totalProgress = 0;
    private UploadErrorEntity failure;
    private ImageUploadRequest task;
    private UploadTypes.UploadType uploadType;
    /**
     * A running byte count kept apart from totalProgress. Only addUploadedBytes changes it.
     */
    private AtomicLong uploadedBytes = new AtomicLong(0);
    /**
     * Holds the rest of a pipeline chunk that was larger than partSize. It stays non-null while
     * pieces remain and is cleared once its last piece is read.
     */
    private VideoChunkCache pendingSplit;

    /**
     * Leaves inputStream unset. uploadStreamPart reads inputStream whenever the custom input
     * stream mode is off or a speed limit is set.
     */
    public ParallelUploadManager(ImageUploadRequest task, UploadTypes.UploadType uploadType, int partSize) {
        this.task = task;
        this.uploadType = uploadType;
        this.partSize = partSize;
    }

    public ParallelUploadManager(ImageUploadRequest task, FileInputStream inputStream,
                                 UploadTypes.UploadType uploadType, int partSize) {
        this.task = task;
        this.inputStream = inputStream;
        this.uploadType = uploadType;
        this.partSize = partSize;
    }

    /**
     * A map from host to IP list in the shared upload config. uploadPart picks a replacement
     * address from it.
     */
    private Map<String, List<String>> getDnsCache() {
        return GalerieUploadConfig.getInstance().getReplaceIpMap();
    }

    /**
     * Asks IpControl whether IP replacement is allowed for the given type. uploadPart passes
     * request.getAttemptCount() here.
     */
    private boolean isTypeEnabled(int type) {
        return IpControl.getInstance().isReplaceIpAvailable(type);
    }

    /**
     * Adds atomically and returns the new total, so callers running at the same time each see a
     * distinct running sum.
     */
    public long addUploadedBytes(long length) {
        return uploadedBytes.addAndGet(length);
    }

    /**
     * Adds a delta, not an absolute value, to totalProgress. It then sends the new total either to
     * the pipeline task or to FileUploadTask, with the full upload size as the denominator. The
     * notification stays inside the lock, so listeners get totals in the order they were summed.
     */
    public void reportProgress(long length, ImageUploadRequest task, UploadTypes.UploadType uploadType) {
        synchronized (progressLock) {
            totalProgress += length;
            Logger.d(TAG, "parallel total progress:%d", Long.valueOf(totalProgress));
            if (uploadType == UploadTypes.UploadType.VIDEO_PIPELINE_UPLOAD) {
                VideoPipelineUploadTask.getInstance().notifyPipelineProgress(totalProgress, task);
            } else {
                FileUploadTask.getInstance().notifyProgress(totalProgress, task.getUploadSize(), task, false);
            }
        }
    }

    public boolean isFailed() {
        return failed;
    }

    /**
     * Records only the first failure. A false argument changes nothing and returns false. The
     * first call with true stores its entity and returns true, and every later call returns false.
     * The unlocked check skips the lock once failed is set, and the check inside the lock stops
     * two racing callers from both winning.
     */
    public boolean markFailed(boolean failed, UploadErrorEntity entity) {
        // 判断一下，只修改一次
        if (!failed) {
            return false;
        }
        // do double-check
        if (!this.failed) {
            synchronized (stateLock) {
                if (!this.failed) {
                    this.failed = failed;
                    this.failure = entity;
                    return failed;
                }
            }
        }
        return false;
    }

    public UploadErrorEntity getFailure() {
        return failure;
    }

    /**
     * This method has no lock of its own. uploadStreamPart calls it only while holding partLock.
     */
    public int nextPartIndex() {
        partCounter++;
        return partCounter;
    }

    /**
     * Uploads the next pipeline part. It returns the part's byte count with
     * UploadErrorEntity.DEFAULT, (0, null) when nothing is left to send, or (0, error) on failure.
     * The part number sent to the server comes from task.nextPartCounter(). The original chunk
     * number comes from the producer's chunk counter or from the cached split, so one original
     * chunk can map to several real parts.
     */
    public Pair<Integer, UploadErrorEntity> uploadPipelinePart(Map<Integer, Long> progressMap) {
        byte[] partData;
        PipelineSplitInfo pipelineExtraSplitInfo;
        int originUploadPartIndex;
        int realUploadPartIndex;
        synchronized (partLock) {
            // Retryable is set only after a piece is taken from a chunk whose result reported
            // success, and for a split chunk only at its last piece. Once it is set, every later
            // call ends here.
            if (task.isRetryable()) {
                Logger.i(TAG, "video pipeline end");
                return new Pair<>(0, null);
            }
            // 已失败，结束
            if (failed) {
                Logger.i(TAG, "video pipeline failed");
                return new Pair<>(0, null);
            }
            // Drawn before choosing where the data comes from, so every piece, cached or fresh,
            // gets its own real part number.
            realUploadPartIndex = task.nextPartCounter();
            // 说明存在预切缓存
            if (pendingSplit != null) {
                // Cached pieces are served before the producer is asked again, so one chunk's
                // pieces take real numbers in the order callers take partLock.
                originUploadPartIndex = pendingSplit.getPartIndex();
                partData = pendingSplit.readNextChunk();
                // Mirrors the direct path, which sets finished for chunk index 1. Here it happens
                // only once the last piece of a split chunk 1 has been taken.
                if (pendingSplit.getPartIndex() == 1 && pendingSplit.isLastChunk()) {
                    task.setFinished(true);
                    Logger.i(TAG, "video pipeline cache end");
                }
                // Counts every piece handed out, whether it came from the cache or straight from
                // the producer.
                task.getPendingParts().addAndGet(1);
                if (pendingSplit.isResumable() && pendingSplit.isLastChunk()) {
                    task.setRetryable(true);
                }
                pipelineExtraSplitInfo = new PipelineSplitInfo.PipelineSplitInfoBuilder()
                        .setOriginPartIndex(pendingSplit.getPartIndex())
                        .setRealPartList(pendingSplit.getPartListStr())
                        .setExtraParams(pendingSplit.getExtra())
                        .build();
                // The cache is dropped only after its final piece, so the next call goes back to
                // the producer.
                if (pendingSplit.isLastChunk()) {
                    pendingSplit = null;
                }
            } else {
                Logger.i(TAG, "getVideoInfo start");
                // If the producer is missing or returns no data, the upload ends with error code
                // 20 after the task's active call is cancelled.
                ResultProvider producer = task.getUploadTarget();
                if (producer == null) {
                    Logger.i(TAG, "Video Pipeline No Producer");
                    UploadErrorEntity errorNoSplit = UploadErrorEntity.UploadErrorEntityBuilder.create()
                            .setErrorCode(20)
                            .setErrorMsg("Video Pipeline No Producer")
                            .build();
                    task.cancelActiveCall();
                    return new Pair<>(0, errorNoSplit);
                }
                UploadResult videoResult = producer.getResult();
                if (videoResult != null) {
                    partData = videoResult.getData();
                } else {
                    partData = null;
                }
                if (videoResult == null || partData == null) {
                    Logger.i(TAG, "Video Pipeline No Entity");
                    UploadErrorEntity noParts = UploadErrorEntity.UploadErrorEntityBuilder.create()
                            .setErrorCode(20)
                            .setErrorMsg("Video Pipeline No Entity")
                            .build();
                    task.cancelActiveCall();
                    return new Pair<>(0, noParts);
                }

                JSONObject chunkExtra = videoResult.getJson();
                // The chunk number is drawn only after a valid result, so a failed fetch does not
                // use one up.
                originUploadPartIndex = task.nextChunkCounter();
                // 分片计数器+1
                task.getPendingParts().addAndGet(1);
                Logger.i(TAG, "getVideoInfo end");

                // 判断分片大小
                int partLength = partData.length;
                // 判断返回值是否大于指定的阈值大小，存在预切分逻辑
                if (partLength > partSize && GalerieUploadConfig.getInstance().isAbEnablePipelineReSplit()) {
                    Logger.i(TAG, "originUploadPartIndex:%d, pipeline partLength:%d > 5M, pre split", originUploadPartIndex, partLength);
                    // The whole oversized chunk goes into the cache. This call sends its first
                    // piece, and later calls take the rest until isLastChunk reports true.
                    // resumable carries the chunk's success flag, and endPart carries the real
                    // number of this first piece.
                    pendingSplit = new VideoChunkCache.VideoChunkCacheBuilder()
                            .setChunkSize(partSize)
                            .setData(partData)
                            .setResumable(videoResult.isSuccess())
                            .setPartIndex(originUploadPartIndex)
                            .setEndPart(realUploadPartIndex)
                            .setExtra(chunkExtra)
                            .build();
                    partData = pendingSplit.readNextChunk();
                    pipelineExtraSplitInfo = new PipelineSplitInfo.PipelineSplitInfoBuilder()
                            .setOriginPartIndex(pendingSplit.getPartIndex())
                            .setRealPartList(pendingSplit.getPartListStr())
                            .setExtraParams(pendingSplit.getExtra())
                            .build();
                    BaseUploadRequest.UploadExtras extras = task.getExtras();
                    if (extras != null) {
                        // Raises extras.maxParallel by one for each chunk that gets split.
                        extras.maxParallel += 1;
                    }
                } else {
                    Logger.i(TAG, "originUploadPartIndex:%d, pipeline partLength:%d < 5M, just upload",
                            originUploadPartIndex, partLength);
                    // A whole chunk 1 marks the task finished. A successful result marks it
                    // retryable, so the next call returns (0, null).
                    if (originUploadPartIndex == 1) {
                        task.setFinished(true);
                    }
                    if (videoResult.isSuccess()) {
                        task.setRetryable(true);
                    }

                    // An unsplit chunk maps to a list holding only its own real part number.
                    JSONArray realPartList = new JSONArray();
                    realPartList.put(realUploadPartIndex);
                    pipelineExtraSplitInfo = new PipelineSplitInfo.PipelineSplitInfoBuilder()
                            .setOriginPartIndex(originUploadPartIndex)
                            .setRealPartList(realPartList.toString())
                            .setExtraParams(chunkExtra)
                            .build();
                }
            }
        }
        // Reached when readNextChunk yields nothing. The producer path has already returned for
        // null data.
        if (partData == null) {
            Logger.i(TAG, "Video Pipeline Byte Empty");
            UploadErrorEntity emptyPart = UploadErrorEntity.UploadErrorEntityBuilder.create()
                    .setErrorCode(28)
                    .setErrorMsg("Video Pipeline Byte Empty")
                    .build();
            task.cancelActiveCall();
            return new Pair<>(0, emptyPart);
        }
        int partLength = partData.length;
        Logger.i(TAG, "get realUploadPartIndex:%d, OriginPartIndex:%d, partDataLength:%d, pipelineExtraSplitInfo:%s", realUploadPartIndex, originUploadPartIndex,
                partLength, pipelineExtraSplitInfo == null ? "" : pipelineExtraSplitInfo.toString());
        BaseUploadRequest.UploadExtras extras = task.getExtras();
        if (extras != null) {
            // Counts each pipeline part sent through this request's extras.
            extras.partSize++;
        }
        String regionHost = task.getRegionHost();
        ImageUploadRequest request = task;
        Pair<Boolean, UploadErrorEntity> result = uploadPart(partData, null, regionHost,
                realUploadPartIndex, request, task.getCurrentPart(), uploadType, progressMap, pipelineExtraSplitInfo, partLength);
        // The retry budget is the request's sequence counter, not a per-part one, so retries by
        // any part draw on the same getBigPartMaxRetryCount limit. The host is fetched again for
        // each attempt, and the same bytes and split info are resent.
        while (!UnboxGuard.unboxBoolean(result.first)) {
            if (task.getSequence() < task.getBigPartMaxRetryCount() && !task.isCancelled() && !failed) {
                int sequence = task.nextSequence();
                task.incrementPartRetryCount(realUploadPartIndex);
                Logger.i(TAG, "part index:%d retry count:%d", realUploadPartIndex, sequence);
                String retryHost = task.getRegionHost();
                result = uploadPart(partData, null, retryHost, realUploadPartIndex, task, task.getCurrentPart(),
                        uploadType, progressMap, pipelineExtraSplitInfo, partLength);
            } else {
                // Gives up on cancel, a recorded failure or a spent budget, and passes back the
                // last attempt's error. The manager's failed flag is not set here.
                return new Pair<>(0, result.second);
            }
        }
        return new Pair<>(partData.length, UploadErrorEntity.DEFAULT);
    }

    /**
     * Uploads the next fixed-size part, using the same return convention as uploadPipelinePart.
     * Parts are numbered from 1 to task.getCurrentPart(). A part already listed in the break-point
     * record is counted as progress without being sent.
     */
    public Pair<Integer, UploadErrorEntity> uploadStreamPart(Map<Integer, Long> progressMap) {
        int partLength;
        // Stays empty when the part is read straight from the file through UploadPart, so
        // uploadPart gets zero bytes plus a file range.
        byte[] partData = new byte[0];
        int partIndex;
        UploadPart uploadPart = null;
        // 从inputstream里读数据
        synchronized (partLock) {
            // 已经到头了，结束
            partIndex = nextPartIndex();
            Logger.i(TAG, "readInputStream partIndex:%s", partIndex);
            if (partIndex > task.getCurrentPart()) {
                Logger.i(TAG, "parallel upload end");
                return new Pair<>(0, null);
            }
            if (failed) {
                Logger.i(TAG, "parallel upload failed");
                return new Pair<>(0, null);
            }
            // File-range mode is used only when the feature is on and no speed limit is set.
            // Otherwise the shared stream is read.
            if (GalerieUploadConfig.getInstance().isAbEnableCustomInputStreamModel() && UnboxGuard.unboxLong(task.getSpeedLimitKb()) <= 0L) {
                if (partIndex != task.getCurrentPart()) {
                    partLength = partSize;
                } else {
                    // The last part takes whatever remains. Example with a 12 MB file, 5 MB parts
                    // and getCurrentPart() of 3: parts 1 and 2 are 5 MB at offsets 0 and 5 MB, and
                    // part 3 is 12 - 2 × 5 = 2 MB at offset 10 MB.
                    partLength = (int) (task.getUploadSize() - ((long) (partIndex - 1) * partSize));
                }
                uploadPart = new UploadPart.Builder()
                        .setFilePath(task.getFilePath())
                        .setPartIndex(partIndex)
                        .setPartSize(partLength)
                        .setBufferSize((int) GalerieUploadConfig.getInstance().getCustomInputStreamReadSize())
                        .setOffset((long) (partIndex - 1) * partSize)
                        .build();
            } else {
                try {
                    partData = new byte[partSize];
                    // A short read is trimmed with Arrays.copyOf, so the part carries only the
                    // bytes actually read.
                    partLength = inputStream.read(partData, 0, partSize);
                    if (partLength > 0) {
                        if (partLength != partSize) {
                            partData = Arrays.copyOf(partData, partLength);
                        }
                    }
                } catch (IOException e) {
                    UploadErrorEntity readPart = UploadErrorEntity.UploadErrorEntityBuilder.create()
                            .setErrorCode(7).setErrorMsg("Big File Part IOException").setException(e)
                            .build();
                    return new Pair<>(0, readPart);
                }
            }
        }
        // enable断点续传
        if (task.isCdnReady() && task.getProgressState().getPartSet().contains(partIndex)) {
            Logger.i(TAG, "parallel use break point, skip part:%d", partIndex);
            // In stream mode the slice was already read above, so skipping still keeps later reads
            // aligned. Progress is credited as if the part had been sent.
            reportProgress(partLength, task, uploadType);
            return new Pair<>(partLength, UploadErrorEntity.DEFAULT);
        }
        UploadPart finalUploadPart = uploadPart;
        String regionHost = task.getRegionHost();
        ImageUploadRequest request = task;
        Pair<Boolean, UploadErrorEntity> result = uploadPart(partData, finalUploadPart, regionHost,
                partIndex, request, request.getCurrentPart(), uploadType, progressMap, null, partLength);
        while (!UnboxGuard.unboxBoolean(result.first)) {
            if (task.getSequence() < task.getBigPartMaxRetryCount() && !task.isCancelled() && !failed) {
                int sequence = task.nextSequence();
                task.incrementPartRetryCount(partIndex);
                Logger.i(TAG, "part index:%d retry count:%d", partIndex, sequence);
                // File-range mode builds a fresh UploadPart with the same offset and length for
                // each retry instead of reusing the previous one.
                if (GalerieUploadConfig.getInstance().isAbEnableCustomInputStreamModel() && UnboxGuard.unboxLong(task.getSpeedLimitKb()) <= 0L) {
                    finalUploadPart = new UploadPart.Builder()
                            .setFilePath(task.getFilePath())
                            .setPartIndex(partIndex)
                            .setPartSize(partLength)
                            .setBufferSize((int) GalerieUploadConfig.getInstance().getCustomInputStreamReadSize())
                            .setOffset((long) (partIndex - 1) * partSize)
                            .build();
                }
                String retryHost = task.getRegionHost();
                result = uploadPart(partData, finalUploadPart, retryHost, partIndex, task, task.getCurrentPart(),
                        uploadType, progressMap, null, partLength);
            } else {
                return new Pair<>(0, result.second);
            }
        }
        // Only a successful multipart part is added to the saved part set, which is the set the
        // skip check above consults. The record is stored under the request's image key.
        if (task.isMultipart()) {
            task.getProgressState().getPartSet().add(partIndex);
            UploadBreakPointHelper.getInstance().updateBreakPoint(task.getImageKey(), task.getProgressState());
        }
        return new Pair<>(partLength, UploadErrorEntity.DEFAULT);
    }

    /**
     * upload partData as a part of chunks
     *
     * @param partData 分片内容
     * @param partIndex 分片index
     * @param dataLength 当前partdata长度
     * @return boolean, success or fail
     */
    public Pair<Boolean, UploadErrorEntity> uploadPart(byte[] partData, UploadPart uploadPart,
                                                       String host, int partIndex, ImageUploadRequest request,
                                                       int totalPart, UploadTypes.UploadType uploadType,
                                                       Map<Integer, Long> progressMap, PipelineSplitInfo pipelineExtraSplitInfo, int dataLength) {
        // Sends one part and reports success only when the response names the same part number.
        // Failures return an error entity: 27 for an oversize pipeline part, 18 when cancelled, 26
        // when failure was recorded elsewhere, 7 or 13 for an empty body, 16 for a part-number
        // mismatch, and 8 for an unparsable body.
        Logger.i(TAG, "partData length :%d", dataLength);
        // 做一层特殊处理，拦掉大于20M的分片
        if (uploadType == UploadTypes.UploadType.VIDEO_PIPELINE_UPLOAD && dataLength > 20971520L) {
            UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder.create()
                    .setErrorCode(27)
                    .setErrorMsg("Big File Part Oversize")
                    .build();
            request.setSmartCut(true);
            return new Pair<>(false, errorEntity);
        }
        HashMap<String, String> headers = new HashMap<>();
        String bizTag = request.getBizTag();
        if (!TextUtils.isEmpty(bizTag)) {
            NullSafeOps.safeHashMapPut(headers, "User-Agent", bizTag);
        }
        String defaultHost = DomainHelper.getHostOrDefault(request, request.getUploadHost());
        // A random address for the default host is picked from the DNS cache. It is used only when
        // replacement is enabled for this attempt count, the address differs from the host itself,
        // and verification is off.
        String hostVerified = DomainHelper.pickRandomValue(getDnsCache(), defaultHost);
        String url;
        HashMap<String, List<String>> replaceIpMap;
        if (!isTypeEnabled(request.getAttemptCount()) || TextUtils.equals(defaultHost, hostVerified) || request.isEnableVerify()) {
            url = DomainHelper.getUploadPartUrl(request, uploadType);
            replaceIpMap = null;
        } else {
            url = DomainHelper.getUploadPartUrl(request, uploadType);
            // If either value is empty, no replacement map is built and the request goes without
            // one.
            if (!TextUtils.isEmpty(hostVerified) && !TextUtils.isEmpty(defaultHost)) {
                List<String> ips = new ArrayList<>();
                ips.add(hostVerified);
                replaceIpMap = new HashMap<>(1);
                NullSafeOps.safeHashMapPut(replaceIpMap, defaultHost, ips);
            } else {
                replaceIpMap = null;
            }
        }

        NullSafeOps.safeHashMapPut(headers, "Content-Type", "multipart/form-data; boundary=---011000010111000001101001");
        // The URL is rewritten for IPv6 and given SDK parameters before the anti-token is
        // computed, because the token is computed from the final URL.
        url = UploadUtils.rewriteIpv6Host(url, request);
        url = UploadUtils.appendSdkParams(url, request);
        // 每次重新获取一次token
        String verify = UploadUtils.getAntiToken(request, url);
        if (!TextUtils.isEmpty(verify)) {
            NullSafeOps.safeHashMapPut(headers, "anti-token", verify);
        }
        NullSafeOps.safeHashMapPut(headers, "User-Agent", UploadUtils.getUaInfo());
        HashMap<String, String> bodyMap = new HashMap<>();
        UploadRequest uploadRequest;
        // Secure requests and both video types use the sign and part_num fields and are checked
        // against uploaded_part_num. Every other request uses upload_sign with total_part_num and
        // part_num1 and is checked against uploaded_part_num_list.
        if (request.isSecure() || uploadType == UploadTypes.UploadType.VIDEO_UPLOAD || uploadType == UploadTypes.UploadType.VIDEO_PIPELINE_UPLOAD) {
            NullSafeOps.safeMapPut(bodyMap, "sign", request.getFileMd5());
            NullSafeOps.safeMapPut(bodyMap, "part_num", "" + partIndex);
            if (pipelineExtraSplitInfo != null) {
                // extra_params is sent whenever split info is present. The original index and part
                // list are sent only while re-splitting is enabled.
                JSONObject extraSplitJson = pipelineExtraSplitInfo.getExtraParams();
                if (extraSplitJson != null) {
                    NullSafeOps.safeMapPut(bodyMap, "extra_params", extraSplitJson.toString());
                }
                // 可再判一次ab，确保安全
                if (GalerieUploadConfig.getInstance().isAbEnablePipelineReSplit()) {
                    NullSafeOps.safeMapPut(bodyMap, "original_video_part_index", "" + pipelineExtraSplitInfo.getOriginPartIndex());
                    NullSafeOps.safeMapPut(bodyMap, "original_video_part_num_list", pipelineExtraSplitInfo.getRealPartList());
                }
            }
            uploadRequest = UploadRequest.Builder.create()
                    .setPath(request.getMediaType())
                    .setFileData("", partData)
                    .setObjectKeyAndContentType("part_file", host)
                    .setFormFields(headers)
                    .setQueryParams(bodyMap)
                    .setUrl(url)
                    .setMultiHeaders(replaceIpMap)
                    .setPart(uploadPart)
                    .build();
        } else {
            NullSafeOps.safeMapPut(bodyMap, "upload_sign", request.getUploadKey());
            NullSafeOps.safeMapPut(bodyMap, "total_part_num", "" + totalPart);
            NullSafeOps.safeMapPut(bodyMap, "part_num1", "" + partIndex);
            uploadRequest = UploadRequest.Builder.create()
                    .setPath(request.getMediaType())
                    .setFileData("", partData)
                    .setObjectKeyAndContentType("part_file1", host)
                    .setFormFields(headers)
                    .setQueryParams(bodyMap)
                    .setUrl(url)
                    .setMultiHeaders(replaceIpMap)
                    .setPart(uploadPart)
                    .build();
        }
        Logger.i(TAG, "uploadPartUrl: %s, uploadPartHeaders: %s, bodyMap: %s", url, HeraNetUtils.formatHeaders(headers), bodyMap.toString());
        HashMap<String, String> customReqHeaders = new HashMap<>();
        // 设置限速参数
        if (UnboxGuard.unboxLong(request.getSpeedLimitKb()) <= 0L) {
            // Null custom headers mean this call has no speed limit.
            customReqHeaders = null;
        } else {
            NullSafeOps.safeMapPut(customReqHeaders, "speedLimit", String.valueOf(request.getSpeedLimitKb()));
        }
        // Checked before a transport task is built, so a cancelled request sends nothing.
        if (request.isCancelled()) {
            Logger.e(TAG, "Task Is Canceled");
            UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder.create()
                    .setErrorCode(18)
                    .setErrorMsg("Task Is Canceled")
                    .setStatusMsg(url)
                    .setPreResolveIps(replaceIpMap)
                    .build();
            return new Pair<>(false, errorEntity);
        }
        // 将结果存入request
        BaseUploadRequest.UploadExtras extras = request.getExtras();
        if (extras != null) {
            // Each attempt stores its final part URL in extras.signToken.
            extras.signToken = url;
        }
        // 构建一个存活的Task
        Task<UploadResponse> task;
        // Verification mode also passes the SHA values for the upload host along with the DNS.
        if (request.isEnableVerify()) {
            task = UploadClientFactory.getTaskFactory().newCallWithHeaders(uploadRequest,
                    UploadUtils.getShaListForHost("*.upload-host.example"),
                    GalerieService.getInstance().getDns(), customReqHeaders
            );
        } else {
            task = UploadClientFactory.getTaskFactory().newCall(uploadRequest, GalerieService.getInstance().getDns(), customReqHeaders);
        }
        // The task stays registered on the request while execute runs and is removed right after
        // execute returns.
        request.addCaller(task);
        Logger.i(TAG, "part:%s add caller task", partIndex);
        // If another part has recorded a failure since the earlier checks, this part stops here
        // before any bytes go out.
        if (failed) {
            request.removeCaller(task);
            Logger.e(TAG, "Big File Part Fail");
            UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder.create()
                    .setErrorCode(26)
                    .setErrorMsg("Big File Part Fail")
                    .setStatusMsg(url)
                    .setPreResolveIps(replaceIpMap)
                    .build();
            return new Pair<>(false, errorEntity);
        }
        UploadResponse uploadResponse = task.execute(new TransferListener<UploadResponse>() {
            @Override
            public void onProgress(long uploadedBytes, long totalBytes) {
                // Transport counts are scaled onto dataLength, so per-part progress is in the
                // part's own byte units. progressMap holds the last reported value for each part
                // index.
                long progress = UploadUtils.scaleLong(uploadedBytes, totalBytes, dataLength);
                // 已经包含key，说明不是第一次
                if (progressMap.containsKey(partIndex)) {
                    // Reports only the increase since the last recorded value, and only when it
                    // exceeds 1% of the total upload size or the part has just completed. Example
                    // for a 100 MB upload, where the step is 1 MB: with 1.2 MB recorded, 2.0 MB is
                    // skipped and 2.3 MB reports 1.1 MB. After a retry the old entry remains, so
                    // nothing is reported until the new transfer passes it.
                    long prolong = progress - UnboxGuard.unboxLong((Long) NullSafeOps.safeMapGet(progressMap, partIndex));
                    // 差值大于最大值的百分之一，回调通知进度
                    if (prolong > request.getUploadSize() / 100
                            || (progress == dataLength && prolong > 0)) {
                        Logger.d(TAG, "set part:%d prepro:%d pretotal:%d ; nowpro:%d nowtotal:%d",
                                partIndex, uploadedBytes, totalBytes, progress, dataLength);
                        NullSafeOps.safeMapPut(progressMap, partIndex, progress);
                        reportProgress(prolong, request, uploadType);
                    }
                } else {
                    // 第一次，大于最大值的百分之一，放到进度记录表中
                    if (progress > request.getUploadSize() / 100 || progress == dataLength) {
                        Logger.d(TAG, "set part:%d prepro:%d pretotal:%d ; nowpro:%d nowtotal:%d",
                                partIndex, uploadedBytes, totalBytes, progress, dataLength);
                        // The first value is reported whole once it crosses the 1% step or the
                        // part completes.
                        NullSafeOps.safeMapPut(progressMap, partIndex, progress);
                        reportProgress(progress, request, uploadType);
                    }
                }
            }
        });
        request.removeCaller(task);
        // Code 424 triggers a token refresh. The latest sign time from the inner implementation
        // replaces the request's access token when the two differ.
        if (uploadResponse.getPartIndex() == 424) {
            String latestToken = GalerieService.getInstance().getGalerieInnerImpl().getSignTime();
            if (!TextUtils.isEmpty(latestToken) && !TextUtils.equals(request.getAccessToken(), latestToken)) {
                Logger.i(TAG, "response code 424, fresh new token:" + HeraNetUtils.maskToken(latestToken));
                request.setAccessToken(latestToken);
            }
        }
        String responseStr = uploadResponse != null ? uploadResponse.toString() : "";
        String bodyStr = uploadResponse != null && uploadResponse.getBodyString() != null ? uploadResponse.getBodyString() : "";
        try {
            if (!TextUtils.isEmpty(bodyStr)) {
                JSONObject partJson = new JSONObject(bodyStr);
                if (request.isSecure() || uploadType == UploadTypes.UploadType.VIDEO_UPLOAD || uploadType == UploadTypes.UploadType.VIDEO_PIPELINE_UPLOAD) {
                    // The -1 default means a missing field never matches a positive part index and
                    // counts as a mismatch.
                    int uploadPartIndex = partJson.optInt("uploaded_part_num", -1);
                    if (uploadPartIndex != partIndex) {
                        Logger.i(TAG, "uploadPart fail, part index error, partIndex:" + partIndex + "&& response is:" + responseStr + "&& response body string is:" + bodyStr);
                        UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder.create()
                                .setErrorCode(16).setErrorMsg("Big File Part Fail").setResCode(uploadResponse.getPartIndex())
                                .setResMsg(uploadResponse.getBodyString()).setException(uploadResponse.getReason())
                                .setStatusMsg(url).setPreResolveIps(replaceIpMap)
                                .build();
                        return new Pair<>(false, errorEntity);
                    }
                } else {
                    // Only the first element of the list is compared with partIndex.
                    List<Integer> array = JSONFormatUtils.fromJson2List(partJson.optString("uploaded_part_num_list"), Integer.class);
                    if (NullSafeOps.safeListSize(array) > 0 && UnboxGuard.unboxInt((Integer) NullSafeOps.safeListGet(array, 0)) == partIndex) {
                        // 当前分片上传成功
                    } else {
                        Logger.i(TAG, "uploadPart fail, list error, partIndex:" + partIndex + "&& response is:" + responseStr + "&& response body string is:" + bodyStr);
                        UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder.create()
                                .setErrorCode(16).setErrorMsg("Big File Part Fail").setResCode(uploadResponse.getPartIndex())
                                .setResMsg(uploadResponse.getBodyString()).setException(uploadResponse.getReason())
                                .setStatusMsg(url).setPreResolveIps(replaceIpMap)
                                .build();
                        return new Pair<>(false, errorEntity);
                    }
                }
            } else {
                String msg;
                int code;
                // An empty body is classed by the transport's reason: IOException gives 7, and
                // anything else gives 13.
                if (uploadResponse.getReason() instanceof IOException) {
                    code = 7;
                    msg = "Big File Part IOException";
                } else {
                    code = 13;
                    msg = "Big File Part Fail";
                }
                Logger.i(TAG, "uploadPart fail, response.body string null, partIndex:" + partIndex + "&& response is:" + responseStr + "&& response body string is:" + bodyStr);
                UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder.create()
                        .setErrorCode(code).setErrorMsg(msg).setResCode(uploadResponse.getPartIndex())
                        .setResMsg(uploadResponse.getBodyString()).setException(uploadResponse.getReason())
                        .setStatusMsg(url).setPreResolveIps(replaceIpMap)
                        .build();
                return new Pair<>(false, errorEntity);
            }
        } catch (JSONException e) {
            Logger.e(TAG, "uploadPart.json error:" + e.getMessage() + "&& response is:" + responseStr + "&& response body string is:" + bodyStr);
            UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder.create()
                    .setErrorCode(8).setErrorMsg("Big File Part JSONException").setResCode(uploadResponse.getPartIndex())
                    .setResMsg(uploadResponse.getBodyString()).setException(e)
                    .setStatusMsg(url).setPreResolveIps(replaceIpMap)
                    .build();
            return new Pair<>(false, errorEntity);
        }
        Logger.i(TAG, "uploadPart success, partIndex: %d", partIndex);
        return new Pair<>(true, UploadErrorEntity.DEFAULT);
    }
}
