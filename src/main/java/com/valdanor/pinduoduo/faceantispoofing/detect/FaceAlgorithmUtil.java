/*
 * Runs one face liveness session on top of FaceAntiSpoofingManager and turns its state callbacks
 * into calls on the action and result listeners. The order of calls is fixed: initFaceModel until
 * onRecordStop marks the model ready, then startDetect, then detectFrame for each camera frame.
 * Frames reach the manager only while detecting is true. That flag is raised when an action type
 * has been set or a flash color applied, and cleared on completion, timeout and reset. When every
 * action is done, the session either runs a flash phase through FlashHelper or goes straight to
 * zipping with ZipUploader. onZipSuccess then reports the gathered FlashImageBundle.
 */
package com.valdanor.pinduoduo.faceantispoofing.detect;

import android.content.Context;
import android.text.TextUtils;

import com.valdanor.almighty.bean.LiveFaceData;
import com.valdanor.almighty.bean.LiveFaceImageFormat;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.faceantispoofing.config.ColorConfig;
import com.valdanor.pinduoduo.faceantispoofing.config.FaceAntiSpoofingConfig;
import com.valdanor.pinduoduo.faceantispoofing.data.FlashImage;
import com.valdanor.pinduoduo.faceantispoofing.data.FlashImageBundle;
import com.valdanor.pinduoduo.faceantispoofing.data.SpoofCheckState;
import com.valdanor.pinduoduo.faceantispoofing.listener.ActionListener;
import com.valdanor.pinduoduo.faceantispoofing.listener.FaceStateListener;
import com.valdanor.pinduoduo.faceantispoofing.listener.RecordListener;
import com.valdanor.pinduoduo.faceantispoofing.listener.ResultListener;

import java.util.List;

public class FaceAlgorithmUtil implements FaceStateListener, RecordListener, FlashHelper.FlashCallback, ZipUploader.UploadCallback {

    private static final String TAG = "FaceAntiSpoofing.FaceAlgorithmUtil";

    private final FaceAntiSpoofingManager manager;
    private final FaceAntiSpoofingConfig config;
    private final ResultListener resultCallback;
    private final ActionListener actionCallback;
    private final ActionSequencer recorder;
    private final FlashHelper flashHelper;
    private final Context context;

    /**
     * Set by onDetectResult; onFlashImages and onZipSuccess create it if still null before adding
     * their parts.
     */
    private FlashImageBundle result;
    /**
     * Both come from startDetect: colorName is passed to the zip step and imagePath to
     * recorder.startRecord.
     */
    private String colorName, imagePath;
    private boolean canRecord;
    /**
     * Gates detectFrame, so frames are dropped between actions and after completion or timeout.
     */
    private boolean detecting;
    /**
     * Decided once per session in startDetect; onDetectResult uses it to choose between flashing
     * and uploading directly.
     */
    private boolean flashRequired;
    /**
     * Set only by onRecordStop and cleared by release; startDetect refuses to run while it is
     * false.
     */
    private boolean modelReady;

    public FaceAlgorithmUtil(Context context, FaceAntiSpoofingConfig config, ActionSequencer recorder) {
        this.context = context;
        this.config = config;
        this.manager = new FaceAntiSpoofingManager();
        this.resultCallback = config.getBaseCallback();
        this.actionCallback = config.getStatusCallback();
        this.recorder = recorder;
        this.flashHelper = new FlashHelper(this, config);
    }

    /**
     * Registers this object twice: as the RecordListener for model loading and as the
     * FaceStateListener for detection results.
     */
    private void initModel() {
        if (modelReady) {
            Logger.i(TAG, "face anti spoofing model ready");
        } else {
            Logger.i(TAG, "[initFaceAntiSpoofingModel]");
            manager.init(context, config, this);
            manager.setCallback(this);
        }
    }

    /**
     * The two paths are built from separate clock reads, so their timestamps can differ. The
     * outcome arrives later through onZipSuccess or onZipFail, and an empty path or save path
     * fails at once with an error code.
     */
    private void uploadZip() {
        String zipPath = FileUtil.resolvePath(System.currentTimeMillis() + ".zip");
        String confZipPath = FileUtil.resolvePath(System.currentTimeMillis() + "_.zip");
        String savePath = config.getSavePath();
        if (!TextUtils.isEmpty(savePath) && !TextUtils.isEmpty(zipPath)
                && !TextUtils.isEmpty(confZipPath)) {
            new ZipUploader().zip(colorName,savePath,zipPath,confZipPath, this);
        } else {
            resultCallback.onResultFail(10020);
        }
    }

    /**
     * The manager calls this only for the first action of a session, so recording starts once per
     * session.
     */
    @Override
    public void onStepStarted(int step) {
        if (canRecord) {
            recorder.startRecord(imagePath);
        } else {
            Logger.i(TAG, "can not record");
        }
        actionCallback.onFirstType(step);
    }

    /**
     * The manager calls this after every successful setType, so it is what lets detectFrame feed
     * frames for the new action. The prompt is hidden while a flash is showing.
     */
    @Override
    public void onStepFailed(int step) {
        detecting = true;
        if (!flashHelper.isFlashing()) {
            actionCallback.onCurrentType(step);
        }
    }

    @Override
    public void onStepSucceeded(int step) {
        actionCallback.onCurrentActionSuccess(step);
    }

    /**
     * A face showing up during a flash restarts the flash and marks the manager as flashing, which
     * defers any timeout that fires meanwhile.
     */
    @Override
    public void onProgress(int step) {
        if (flashHelper.isFlashing()) {
            Logger.i(TAG, "face appear while flashing");
            flashHelper.startFlash();
            manager.setFlashing(true);
        } else {
            actionCallback.onFaceAppear(step);
        }
    }

    /**
     * Calling setFlashing(false) lets the manager run a timeout that was held back while flashing.
     */
    @Override
    public void onFaceLost() {
        if (flashHelper.isFlashing()) {
            Logger.i(TAG, "face disappear while flashing");
            flashHelper.stopFlash();
            manager.setFlashing(false);
        }
        actionCallback.onFaceDisappear();
    }

    /**
     * Every action has passed: recording stops with code 1, frames stop, and flashRequired picks
     * either the flash phase or the upload.
     */
    @Override
    public void onDetectResult(FlashImageBundle result) {
        this.result = result;
        recorder.stopRecord(1);
        actionCallback.onComplete(flashRequired);
        detecting = false;
        if (flashRequired) {
            flashHelper.startFlash();
            manager.setFlashing(true);
        } else {
            uploadZip();
        }
    }

    /**
     * The position is the manager's running count of confirmed flash colors.
     */
    @Override
    public void onAngleChanged(int position) {
        Logger.i(TAG, "[onColorPosition]: " + position);
        flashHelper.onColorPosition(position);
    }

    /**
     * Sent on timeout: recording stops with code 2 and all flash state is cleared before the
     * listener hears of it.
     */
    @Override
    public void onQualityWarning(int step) {
        detecting = false;
        recorder.stopRecord(2);
        flashHelper.stopFlash();
        flashHelper.reset();
        actionCallback.onTimeOut(step);
    }

    /**
     * The manager keeps processing results after the last action only while this returns true.
     */
    @Override
    public boolean isRunning() {
        return flashHelper.isFlashing();
    }

    @Override
    public void onRecordStart() {
        resultCallback.onModelDownload();
    }

    /**
     * This is the model-ready signal, and it is the only place modelReady becomes true.
     */
    @Override
    public void onRecordStop() {
        modelReady = true;
        resultCallback.onFaceAlgorithmReady();
    }

    @Override
    public void onRecordError(int code) {
        resultCallback.onFaceAlgorithmFail("face_anti_spoofing", code);
    }

    /**
     * Receives the manager's quality-problem states (4 to 9). A flash in progress is stopped
     * first, so the timeout deferral ends as well.
     */
    @Override
    public void onLightChanged(int type) {
        if (flashHelper.isFlashing()) {
            Logger.i(TAG, "face onBoundaryState while flashing");
            flashHelper.stopFlash();
            manager.setFlashing(false);
        }
        actionCallback.onBoundaryState(type);
    }

    @Override
    public void startTimer() {
        manager.initLightReflectionParam();
    }

    /**
     * postTimeOutRunnable cancels any pending timeout before posting a new one, so this restarts
     * the countdown.
     */
    @Override
    public void stopTimer() {
        manager.postTimeOutRunnable();
    }

    /**
     * Flash phase done: frames stop, the timeout is cancelled, and the images are attached before
     * the upload.
     */
    @Override
    public void onFlashImages(List<FlashImage> flashImages) {
        if (result == null) {
            result = new FlashImageBundle();
        }
        result.flashImages = flashImages;
        detecting = false;
        manager.stopTimeOutRunnable();
        actionCallback.onFlashComplete();
        uploadZip();
    }

    /**
     * The manager's setColor marks the color as pending, so the next color-change result counts as
     * confirmed.
     */
    @Override
    public void onColorSet(String name, String path) {
        detecting = true;
        manager.setColor(name, path);
    }

    public void initFaceModel() {
        if (modelReady) {
            Logger.i(TAG, "[initFaceModel] model ready");
            resultCallback.onFaceAlgorithmReady();
        } else {
            initModel();
        }
    }

    /**
     * Returns false without touching state if the model is not ready. The manager's
     * initActionParam answers asynchronously and then sets the first action type.
     */
    public boolean startDetect(SpoofCheckState state) {
        if (!modelReady) {
            Logger.i(TAG, "start face detect fail, face anti spoofing model not ready");
            return false;
        }
        colorName = state.getModelName();
        imagePath = state.getToken();
        canRecord = state.isPassed();
        ColorConfig flashImage = state.getFlashImage();
        // A flash phase runs only when the state reports a face and also supplies a ColorConfig.
        flashRequired = state.hasFace() && flashImage != null;
        flashHelper.setColorConfig(flashImage);
        manager.initActionParam(state);
        return true;
    }

    public void detectFrame(byte[] data, int width, int height, int rotation, int imageMode) {
        if (!detecting) {
            return;
        }
        LiveFaceData liveFaceData;
        // imageMode 1 is NV21, anything else is I420
        liveFaceData = new LiveFaceData(data,
                imageMode == 1 ? LiveFaceImageFormat.YUV_NV21 : LiveFaceImageFormat.YUV_I420,
                width, height, rotation, rotation == 270);
        // The last constructor flag is true only for a rotation of 270.
        manager.detect(liveFaceData);
    }

    public void pauseFlash() {
        if (flashRequired) {
            flashHelper.pause();
        }
    }

    @Override
    public void onZipSuccess(String savePath) {
        Logger.i(TAG, "zip file success, save path is : " + savePath);
        if (result == null) {
            result = new FlashImageBundle();
        }
        // The bundle's sceneName carries the zip save path back to the result listener.
        result.sceneName = savePath;
        resultCallback.onResultSuccess(result);
    }

    @Override
    public void onZipFail() {
        resultCallback.onResultFail(10060);
    }

    /**
     * Leaves modelReady untouched, so a new startDetect can follow without reloading the model.
     */
    public void reset() {
        detecting = false;
        manager.setDetecting(false);
        manager.stopTimeOutRunnable();
        flashHelper.reset();
    }

    public void release() {
        modelReady = false;
        manager.destroy();
    }
}
