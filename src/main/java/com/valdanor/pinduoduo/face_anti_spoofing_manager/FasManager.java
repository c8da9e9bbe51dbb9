/*
 * Coordinates one face anti-spoofing session as a chain of single-use stages: Initializer, then
 * FaceDetector, then ResultManager, then ResultChecker, with a VideoManager running alongside once
 * recording starts. Each stage's success callback releases that stage and constructs the next one.
 * SDK listener events are forwarded to whichever stage currently exists and are dropped if none
 * does. ON_START begins the chain, ON_STOP releases the stages, and ON_DESTROY reports a user-back
 * result and detaches listeners. Errors go to showDialog, which finishes, counts retries, or shows
 * a dialog whose dismissal restarts the chain.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.OnLifecycleEvent;
import android.text.format.DateUtils;
import android.view.View;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.util.DetectTimeCache;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.service.CallbackHelper;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.config.DetectConfig;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.DigestInfo;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.ErrorCode;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.UploadUrlResponse;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.presenter.FaceDetector;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.presenter.FasCallbackComponent;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.presenter.Initializer;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.presenter.PresenterConfig;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.presenter.ResultChecker;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.presenter.ResultManager;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.presenter.VideoManager;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.ui.FaceDialogInfo;
import com.valdanor.pinduoduo.faceantispoofing.FaceAntiSpoofingBaseSdk;
import com.valdanor.pinduoduo.faceantispoofing.config.FaceAntiSpoofingConfig;
import com.valdanor.pinduoduo.faceantispoofing.data.FlashImageBundle;
import com.valdanor.pinduoduo.faceantispoofing.detect.ThreadUtils2;
import com.valdanor.pinduoduo.faceantispoofing.listener.ActionListener;
import com.valdanor.pinduoduo.faceantispoofing.listener.ResultListener;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Iterator;

/**
 * Implements the SDK's ResultListener and ActionListener, so raw detection events arrive here, and
 * each stage's callback interface, so stage outcomes arrive here too; both kinds of event pass
 * through this one object.
 */
public class FasManager implements LifecycleObserver, FaceDetector.DetectorCallback, Initializer.InitCallback,
        ResultChecker.CheckCallback, ResultManager.ResultListener, FasController,
        ResultListener, ActionListener {
    private static final String TAG = "FaceAntiSpoofing.FaceAntiSpoofingDetectPresenter";
    /**
     * Shared by every stage: this class writes metaId, forceVerify, view, listener and active into
     * it, and reads detectEnabled, modelReady, params and totalCount from it, so stages see each
     * other's results only through this object.
     */
    private final PresenterConfig mComponentContext;
    private Activity mActivity;
    /**
     * While a dialog is showing, onStart does not restart the flow; it restarts when the dialog is dismissed.
     */
    private boolean isDialogShowing;
    private final FaceAntiSpoofingBaseSdk mFaceAntiSpoofing;
    private LifecycleOwner lifecycleOwner;
    private final CallbackHelper mCallbackHelper;
    private Initializer mInitializer;
    private FaceDetector mDetector;
    private ResultManager mResultUploader;
    private ResultChecker mResultChecker;
    private VideoManager mVideoManager;
    private final DummyUiListener mDummyListener = new DummyUiListener();
    /**
     * A posted showDialog task reads this field when it runs, so tasks still queued after
     * onDestroy reach the dummy logger rather than the real UI.
     */
    private FasUiListener mListener;

    /**
     * Builds the SDK with this object as both result and action listener and a fixed 720x1280
     * preview, then wraps it in the shared PresenterConfig. The FaceDialogInfo.listener set at the
     * end is static, so only the most recently constructed manager gets dialog events until
     * onDestroy clears it.
     */
    public FasManager(Activity activity, DetectConfig detectConfig, FasUiListener listener, FasCallback callback) {
        mListener = listener;
        mActivity = activity;

        FaceAntiSpoofingConfig config = FaceAntiSpoofingConfig.newBuilder()
                .setBizType(detectConfig.getBizType())
                .setTimeout(detectConfig.getTimeoutMs())
                .setResultListener(this)
                .setActionListener(this)
                .setPreviewSize(720, 1280)
                .build();

        mFaceAntiSpoofing = new FaceAntiSpoofingBaseSdk(activity.getApplication(),
                config);

        mComponentContext = new PresenterConfig(this.mFaceAntiSpoofing, listener, callback, detectConfig);
        this.mCallbackHelper = new CallbackHelper(detectConfig.getCallback(), mComponentContext.listener);

        FaceDialogInfo.listener = new FaceDialogInfo.DialogListener() {

            // Dismissal restarts the whole chain from a fresh Initializer, while confirm and
            // cancel report the dialog's error code and finish the activity.
            @Override
            public void onDismiss() {
                isDialogShowing = false;
                initAndStart();
            }

            @Override
            public void onConfirm(ErrorCode code) {
                isDialogShowing = false;
                sendResultAndFinish(code, null);
            }

            @Override
            public void onCancel(ErrorCode code) {
                isDialogShowing = false;
                sendResultAndFinish(code, null);
            }
        };
    }

    /**
     * A logged false means the forwarded event is dropped, because its target stage has not been
     * created yet or was already released.
     */
    private static void logComponentValid(String msg, FasCallbackComponent component) {
        Logger.i(TAG, "[" + msg + "] shall handle: " + (component != null));
    }

    /**
     * After onDestroy clears mActivity, only the result is sent and nothing is finished.
     */
    private void sendResultAndFinish(ErrorCode error, String result) {
        this.mCallbackHelper.sendResult(error, result);
        if (mActivity != null) {
            mActivity.finish();
        }
    }

    /**
     * When video blocking does not apply, this finishes immediately with the error passed in.
     */
    private void sendResultAndFinishWithVideoBlock(ErrorCode error, String result) {
        // Waiting for the video upload needs all three conditions: a VideoManager exists,
        // detection is enabled and the params ask to block. If any one is missing, the result is
        // reported at once.
        if (mVideoManager == null || !this.mComponentContext.detectEnabled
                || !this.mComponentContext.params.shouldBlockForVideo()) {
            sendResultAndFinish(error, result);
            return;
        }

        Logger.i(TAG, "[sendResultAndFinishWithVideoBlock] block");

        // The latch wait runs on an IO thread so the main thread stays free. An interrupt is only
        // logged, and the upload outcome is still checked afterwards on the main thread.
        ThreadPool.getInstance().ioTask(ThreadBiz.FAS,
                "FaceAntiSpoofing.FaceAntiSpoofingDetectPresenter#sendResultAndFinish", () -> {
                    VideoManager videoManager = this.mVideoManager;
                    if (videoManager != null) {
                        try {
                            videoManager.uploadLatch.await();
                        } catch (InterruptedException e) {
                            Logger.e(TAG, e.getMessage());
                        }
                    }
                    ThreadUtils2.postToMain("FaceAntiSpoofing.FaceAntiSpoofingDetectPresenter#mainThread", () -> {
                        // The field is re-read on the main thread because onStartRecord may have
                        // replaced the manager. If the field is null by then, neither a result nor
                        // a dialog follows.
                        VideoManager currentVideoManager = this.mVideoManager;
                        if (currentVideoManager != null) {
                            // A failed upload becomes dialog 20012 with VIDEO_UPLOAD_FAIL, which
                            // then goes through showDialog's usual checks instead of reporting the
                            // original result.
                            if (currentVideoManager.uploadSucceeded) {
                                sendResultAndFinish(error, result);
                            } else {
                                showDialog(20012, ErrorCode.VIDEO_UPLOAD_FAIL, null);
                            }
                        }
                    });
                });
    }

    private void stopComponent(FasCallbackComponent component) {
        if (component != null) {
            component.release();
        }
    }

    /**
     * Releases the four stages and clears their fields, so SDK events arriving afterwards are
     * dropped by the null checks in the forwarding methods; mVideoManager is left in place.
     */
    private void stopProcess() {
        stopComponent(mInitializer);
        stopComponent(mDetector);
        stopComponent(mResultUploader);
        stopComponent(mResultChecker);
        mInitializer = null;
        mDetector = null;
        mResultUploader = null;
        mResultChecker = null;
    }

    /**
     * Adding the observer lets ON_START call initAndStart, so detection begins once the owner
     * starts. The owner is kept so onDestroy can unregister.
     */
    @Override
    public void attachLifeCycle(LifecycleOwner lifecycleOwner) {
        lifecycleOwner.getLifecycle().addObserver(this);
        this.lifecycleOwner = lifecycleOwner;
    }

    @Override
    public View getCameraView() {
        return mFaceAntiSpoofing.getCameraView();
    }

    /**
     * Stops the SDK first. The first back press on a day when the model is ready shows dialog
     * 20009 and records the time. For example, a second press that same day sees today's timestamp
     * and goes through handleCallbackFailed with USER_BACK instead.
     */
    @Override
    public void handleBackPressed() {
        mFaceAntiSpoofing.stopFaceAntiSpoofing();
        if (!DateUtils.isToday(DetectTimeCache.getLastDetectTime()) && this.mComponentContext.modelReady) {
            handleShowDialog(20009, ErrorCode.USER_BACK);
            DetectTimeCache.recordDetectTime();
        } else {
            handleCallbackFailed(ErrorCode.USER_BACK);
        }
    }

    /**
     * Fatal errors become dialog 20008; all others report and finish right away, without waiting
     * for any video upload.
     */
    @Override
    public void handleCallbackFailed(ErrorCode error) {
        Logger.e(TAG, "handleCallbackFailed code: " + error.getCode() + ", msg: " + error.getMessage());
        if (error.isFatal()) {
            handleShowDialog(20008, error);
        } else {
            sendResultAndFinish(error, null);
        }
    }

    @Override
    public void handleShowDialog(int type, ErrorCode error) {
        showDialog(type, error, null);
    }

    /**
     * Every call builds a new Initializer, so each restart, whether from ON_START or a dismissed
     * dialog, begins again at initialization.
     */
    public void initAndStart() {
        this.mInitializer = new Initializer(mComponentContext, this);
        this.mInitializer.start();
    }

    @Override
    public void onBoundaryState(int type) {
        logComponentValid("onBoundaryState", this.mDetector);
        if (mDetector != null) {
            mDetector.showState(type);
        }
    }

    @Override
    public void onCameraOpenFail(int type) {
        logComponentValid("onCameraOpenFail", this.mInitializer);
        if (mInitializer != null) {
            mInitializer.onCameraOpenFail(type);
        }
    }

    /**
     * A successful camera open is the signal that makes the initializer active.
     */
    @Override
    public void onCameraOpened() {
        logComponentValid("onCameraOpened", this.mInitializer);
        if (mInitializer != null) {
            mInitializer.onActive();
        }
    }

    /**
     * A failed check only informs the VideoManager with scene 3; the checker stays in place and no
     * result is sent from here.
     */
    @Override
    public void onCheckFailed() {
        if (this.mVideoManager != null) {
            this.mVideoManager.onSceneReady(3);
        }
    }

    /**
     * Last stage: the checker is released, the VideoManager hears scene 0 when detection is
     * enabled, and SUCCESS with the verify result is reported, waiting for the video upload if
     * blocking applies.
     */
    @Override
    public void onCheckSuccess(String verifyResult) {
        stopComponent(this.mResultChecker);
        this.mResultChecker = null;
        if (this.mVideoManager != null && this.mComponentContext.detectEnabled) {
            this.mVideoManager.onSceneReady(0);
        }

        sendResultAndFinishWithVideoBlock(ErrorCode.SUCCESS, verifyResult);
    }

    @Override
    public void onComplete(boolean anyFace) {
        logComponentValid("onComplete", this.mDetector);
        if (mDetector != null) {
            mDetector.finishDetect(anyFace);
        }
    }

    @Override
    public void onCurrentActionSuccess(int type) {
        logComponentValid("onCurrentActionSuccess", this.mDetector);
        if (mDetector != null) {
            mDetector.onTypeDetected(type);
        }
    }

    @Override
    public void onCurrentType(int type) {
        logComponentValid("onCurrentType", this.mDetector);
        if (mDetector != null) {
            mDetector.onStateChanged(type);
        }
    }

    /**
     * The result is reported first, and onReset runs only when sendResult returns true and a
     * listener is still set. Afterwards the UI target becomes the dummy, and the listener,
     * activity and static dialog listener are cleared. The observer is removed last, so dialogs
     * posted later go to the dummy logger.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        mFaceAntiSpoofing.destroy();
        if (this.mCallbackHelper.sendResult(ErrorCode.USER_BACK, null)
                && this.mComponentContext.listener != null) {
            this.mComponentContext.listener.onReset();
        }

        this.mListener = mDummyListener;
        this.mComponentContext.view = mDummyListener;
        this.mComponentContext.listener = null;
        this.mActivity = null;
        FaceDialogInfo.listener = null;
        if (this.lifecycleOwner != null) {
            this.lifecycleOwner.getLifecycle().removeObserver(this);
            this.lifecycleOwner = null;
        }
    }

    @Override
    public void onFaceAlgorithmFail(String time, int detectType) {
        logComponentValid("onFaceAlgorithmFail", this.mInitializer);
        if (mInitializer != null) {
            mInitializer.onFaceAlgorithmFail(time, detectType);
        }
    }

    @Override
    public void onFaceAlgorithmReady() {
        logComponentValid("onFaceAlgorithmReady", this.mInitializer);
        if (mInitializer != null) {
            mInitializer.onFaceAlgorithmReady();
        }
    }

    @Override
    public void onFaceAppear(int type) {
        logComponentValid("onFaceAppear", this.mDetector);
        if (mDetector != null) {
            mDetector.showPrompt(type);
        }
    }

    /**
     * The detecting flag is cleared before release. The ResultManager made here then receives the
     * SDK's onResultSuccess or onResultFail.
     */
    @Override
    public void onFaceDetectComplete() {
        if (mDetector != null) {
            mDetector.detecting = false;
        }
        stopComponent(this.mDetector);
        this.mDetector = null;
        this.mResultUploader = new ResultManager(this.mComponentContext, this);
    }

    @Override
    public void onFaceDisappear() {
        logComponentValid("onFaceDisappear", this.mDetector);
        if (mDetector != null) {
            mDetector.showCenterPrompt();
        }
    }

    @Override
    public void onFirstType(int type) {
        logComponentValid("onFirstType", this.mDetector);
        if (mDetector != null) {
            mDetector.onDetectStart(type);
        }
    }

    @Override
    public void onFlashComplete() {
        logComponentValid("onFlashComplete", this.mDetector);
        if (mDetector != null) {
            mDetector.onFlashComplete();
        }
    }

    @Override
    public void onFlashFailed() {
        logComponentValid("onFlashFailed", this.mDetector);
        if (mDetector != null) {
            mDetector.onFlashFail();
        }
    }

    @Override
    public void onFlashReady(int length, int count, String colorRgb, float brightness) {
        logComponentValid("onFlashReady", this.mDetector);
        if (mDetector != null) {
            mDetector.startFlash(length, count, colorRgb, brightness);
        }
    }

    /**
     * metaId and the upload-video flag, stored as forceVerify, go into the shared context before
     * the FaceDetector is built, so it and later stages can read them there.
     */
    @Override
    public void onInitSuccess(DigestInfo config, boolean enableFlash) {
        stopComponent(this.mInitializer);
        this.mInitializer = null;
        this.mComponentContext.metaId = config.metaId;
        this.mComponentContext.forceVerify = config.uploadVideo;
        this.mDetector = new FaceDetector(config, enableFlash, this.mComponentContext, this);
    }

    @Override
    public void onModelDownload() {
        logComponentValid("onModelDownload", this.mInitializer);
        if (mInitializer != null) {
            mInitializer.onModelDownload();
        }
    }

    /**
     * Pause, resume and stop events are passed to the SDK; only stop also tears down the stages.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        mFaceAntiSpoofing.onPause();
    }

    @Override
    public void onResultFail(int type) {
        logComponentValid("onResultFail", this.mResultUploader);
        if (mResultUploader != null) {
            mResultUploader.onResultFail(type);
        }
    }

    @Override
    public void onResultSuccess(FlashImageBundle data) {
        logComponentValid("onResultSuccess", this.mResultUploader);
        if (mResultUploader != null) {
            mResultUploader.submitResult(data);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        mFaceAntiSpoofing.onResume();
    }

    /**
     * Runs on every ON_START unless a dialog is up. For example, returning from the background
     * after onStop released the stages restarts at initialization, while with a dialog open the
     * restart waits for onDismiss.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        if (!isDialogShowing) {
            initAndStart();
        }
    }

    /**
     * Any earlier VideoManager is released so only the newest recording is tracked; its
     * uploadLatch and uploadSucceeded are what the blocked finish waits on and checks.
     */
    @Override
    public void onStartRecord() {
        if (this.mVideoManager != null) {
            this.mVideoManager.release();
        }
        this.mVideoManager = new VideoManager(mComponentContext, this);
    }

    /**
     * The active flag is lowered after the stages are released; a later ON_START builds them
     * again.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        mFaceAntiSpoofing.onStop();
        stopProcess();
        this.mComponentContext.active = false;
    }

    /**
     * An SDK timeout is handled as a detector failure of that type.
     */
    @Override
    public void onTimeOut(int type) {
        logComponentValid("onTimeOut", this.mDetector);
        if (mDetector != null) {
            mDetector.handleFailure(type);
        }
    }

    /**
     * Chains to the checker with the upload's request id and timing bundle, and submits the check
     * immediately.
     */
    @Override
    public void onUploadResultSuccess(String requestId, FlashImageBundle timeMap) {
        stopComponent(mResultUploader);
        mResultUploader = null;
        this.mResultChecker = new ResultChecker(requestId, timeMap, this.mComponentContext, this);
        this.mResultChecker.submitCheck();
    }

    @Override
    public void onVideoRecorded(String absolutePath, int frameCount) {
        logComponentValid("onVideoRecorded", this.mVideoManager);
        if (this.mVideoManager != null) {
            this.mVideoManager.onVideoRecorded(absolutePath, frameCount);
        }
    }

    @Override
    public void onVideoRecordedError(int frameCount) {
        logComponentValid("onVideoRecordedError", this.mVideoManager);
        if (this.mVideoManager != null) {
            this.mVideoManager.onRecordError(frameCount);
        }
    }

    /**
     * The VideoManager is told the dialog type first, whatever happens next.
     */
    @Override
    public void showDialog(int dialogType, ErrorCode realCode, UploadUrlResponse uploadUrlResponse) {
        if (this.mVideoManager != null) {
            this.mVideoManager.onCameraStatus(dialogType);
        }

        // dialogs in the block list finish right away (waiting for the video upload if needed)
        Iterator iterator = NullSafeOps.safeListIterator(this.mComponentContext.params.getBlockDialogCodes());
        while (iterator.hasNext()) {
            if (dialogType == UnboxGuard.unboxInteger((Integer) iterator.next())) {
                Logger.i(TAG, "[showDialog] match block dialog " + dialogType);
                sendResultAndFinishWithVideoBlock(realCode, null);
                return;
            }
        }

        // Each retryable dialog uses up one attempt from totalCount. For example, with totalCount
        // 2 the first such dialog leaves 1 and is shown; the second leaves 0 and is replaced by
        // limit dialog 20005, which re-enters this method.
        int[] retryableCodes = FaceDialogInfo.retryableCodes;
        int length = retryableCodes.length;
        for (int index = 0; index < length; index++) {
            if (dialogType == NullSafeOps.safeGet(retryableCodes, index)) {
                this.mComponentContext.totalCount--;
                if (this.mComponentContext.totalCount <= 0) {
                    handleShowDialog(20005, ErrorCode.FACE_ANTI_SPOOFING_LIMIT);
                    return;
                }
            }
        }

        // The flag is set before posting, so an ON_START arriving meanwhile does not restart. The
        // stages are released after the post, and the posted task reads mListener when it runs,
        // which is the dummy after onDestroy.
        isDialogShowing = true;
        ThreadUtils2.postToMain("FaceAntiSpoofing.FaceAntiSpoofingDetectPresenter#showDialog",
                () -> this.mListener.showDialog(new FaceDialogInfo(dialogType, uploadUrlResponse, realCode)));
        stopProcess();
    }

    /**
     * Does nothing until initialization has succeeded and a FaceDetector exists, or after the
     * stages were released.
     */
    @Override
    public void startDetect() {
        if (mDetector != null) {
            mDetector.startDetection();
        }
    }
}
