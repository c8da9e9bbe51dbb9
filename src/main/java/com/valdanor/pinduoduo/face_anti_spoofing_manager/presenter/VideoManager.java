/*
 * Records a face video and uploads it at most once per instance. A trigger (scene ready, a camera
 * status, or a scene 2 recording) calls tryUploadVideo, which runs uploadVideo on an IO thread.
 * That thread waits up to 10 seconds on recordLatch for recording to end, uploads the file, then
 * submits a LivenessRequest carrying the returned URL. Each early return and the final result
 * count down uploadLatch, so other code can wait on it and then read uploadSucceeded; release
 * deletes the file and opens both latches.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.presenter;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.LivenessRequest;
import com.valdanor.pinduoduo.faceantispoofing.detect.FileUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class VideoManager extends BasePresenter {

    // 视频录制结束
    private final CountDownLatch recordLatch = new CountDownLatch(1);
    /**
     * Set before the IO task is queued, so only the first trigger that finds a non-null callback
     * starts an upload.
     */
    private boolean uploadStarted; // 只发送一次

    /**
     * Written by onUploadDone just before uploadLatch opens; stays false after a timeout, an empty
     * path or an empty URL.
     */
    public boolean uploadSucceeded;
    public final CountDownLatch uploadLatch = new CountDownLatch(1);

    private String videoPath;

    @Override
    protected String getTag() {
        return "FaceAntiSpoofing.VideoManager";
    }

    public VideoManager(PresenterConfig config, PresenterCallback listener) {
        super(config, listener);
    }

    private void tryUploadVideo(int sceneCode) {
        Logger.i(getTag(), "[tryUploadVideo] " + sceneCode);
        if (uploadStarted || callback == null) {
            Logger.i(getTag(), "[tryUploadVideo] video upload called or released");
            return;
        }
        uploadStarted = true;
        ThreadPool.getInstance().ioTask(ThreadBiz.FAS, "FaceAntiSpoofing.VideoManager#uploadVideo", () -> uploadVideo(sceneCode));
    }

    private void deleteVideoFile() {
        Logger.i(getTag(), "[deleteVideoFile] " + TextUtils.isEmpty(videoPath));
        FileUtil.removeFaceFiles(videoPath);
        videoPath = "";
    }

    private void uploadVideo(int sceneCode) {
        boolean outTime = false;
        try {
            // 视频录制最长等10s
            outTime = !this.recordLatch.await(10L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Logger.e(getTag(), e.getMessage());
        }
        // A timeout or an empty path (never recorded, or already deleted) ends the attempt without
        // uploading, but still wakes anyone waiting on uploadLatch.
        if (outTime || TextUtils.isEmpty(videoPath)) {
            uploadLatch.countDown();
            return;
        }
        Logger.i(getTag(), "[uploadVideo] " + sceneCode);
        LivenessRequest request = new LivenessRequest();
        request.appId = appId;
        request.actionType = config.lastActionType;
        request.sdkVersion = "2";
        request.sceneCode = sceneCode;
        request.ticket = getTicket();
        request.flowId = config.flowId;
        request.extraParams = JSONFormatUtils.toJson(params.getExtraParams());
        // The scene code and other fields travel inside the prepared request until the file URL
        // comes back.
        repository.uploadFile(videoPath, url -> onUploadUrl(request, url));
    }

    private void onUploadUrl(LivenessRequest request, String url) {
        Logger.i(getTag(), "[uploadVideo] url: " + url);
        request.videoUrl = url;
        // videoUrl is set first, but an empty URL stops before the request is submitted.
        if (TextUtils.isEmpty(url)) {
            uploadLatch.countDown();
            return;
        }
        repository.submitVideo(request, this::onUploadDone);
    }

    private void onUploadDone(boolean result) {
        Logger.i(getTag(), "[uploadVideo] result: " + result);
        uploadSucceeded = result;
        uploadLatch.countDown();
    }

    @Override
    public void release() {
        super.release();
        // The file is deleted and the path cleared before the latches open, so an upload thread
        // woken here sees an empty path and returns without uploading.
        deleteVideoFile();
        recordLatch.countDown();
        uploadLatch.countDown();
    }

    /**
     * 人脸视频录制成功
     *
     * @param path 人脸视频缓存文件路径
     */
    public void onVideoRecorded(String path, int sceneId) {
        Logger.i(getTag(), "[onVideoRecorded] scene:" + sceneId);
        // The path is stored before recordLatch opens, so a waiting uploadVideo sees it.
        this.videoPath = path;
        this.recordLatch.countDown();
        // Only scenes 1 and 2 keep the file: scene 1 waits for a later trigger such as
        // onSceneReady, and scene 2 starts the upload at once with scene code 3.
        if (callback == null || (sceneId != 1 && sceneId != 2)) {
            // 异常情况，删除视频
            deleteVideoFile();
            return;
        }
        if (sceneId == 1) {
            Logger.i(getTag(), "video ready but not now");
        } else {
            tryUploadVideo(3);
        }


    }

    /**
     * 视频录制错误
     */
    public void onRecordError(int code) {
        Logger.e(getTag(), "[onRecordError] error code: " + code);
        if (listener != null) listener.onVideoRecordError(code);
        // Opens the latch so a waiting upload stops at once instead of waiting out 10 seconds; no
        // new path is stored, so it goes on only if an earlier path is still set.
        this.recordLatch.countDown();
    }

    /**
     * Camera 状态回调
     */
    public void onCameraStatus(int code) {
        // Any status other than 5 triggers the upload with scene code 4; status 5 deletes the file
        // instead, so a later upload attempt finds an empty path.
        if (code != 5) {
            tryUploadVideo(4);
        } else {
            deleteVideoFile();
        }
    }

    public void onSceneReady(int sceneCode) {
        tryUploadVideo(sceneCode);
    }


}
