package com.valdanor.pinduoduo.face_anti_spoofing_manager.presenter;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.config.PromptResources;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.DigestInfo;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.ErrorCode;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.util.SignUtils;
import com.valdanor.pinduoduo.faceantispoofing.config.ColorConfig;
import com.valdanor.pinduoduo.faceantispoofing.data.SpoofCheckState;
import com.valdanor.station.R;

public class FaceDetector extends BasePresenter {

    /**
     * Passed to FlashDetector.cancel on release, so it decides whether the background and progress
     * are reset at that point.
     */
    public boolean flashEnabled = true;
    private final boolean videoMode;
    /**
     * Counts flash rounds. It is reported to the listener when each flash starts and is
     * incremented by onFlashComplete and by onFlashFail.
     */
    private int round;

    private FlashDetector flashDetector;

    private final DigestInfo digestInfo;

    public FaceDetector(DigestInfo info, boolean video, PresenterConfig config, DetectorCallback callback) {
        super(config, callback);
        digestInfo = info;
        videoMode = video;
    }

    @Override
    protected String getTag() {
        return "FaceAntiSpoofing.Detector";
    }

    @Override
    public void release() {
        super.release();
        FlashDetector detector = flashDetector;
        if (detector != null) {
            detector.cancel(flashEnabled);
            flashDetector = null;
        }
    }

    /**
     * 开始检测
     */
    public void startDetection() {
        // An invalid digest stops before any SDK call: the listener is reset and the callback gets
        // SYSTEM_ERROR.
        if (!digestInfo.checkValid()) {
            Logger.e("FaceAntiSpoofing.Detector", "[startFaceAntiSpoofing] digest info not valid");
            if (listener != null) {
                listener.onReset();
            }
            if (callback != null) {
                callback.handleCallbackFailed(ErrorCode.SYSTEM_ERROR);
            }
            return;
        }
        SpoofCheckState checkState = new SpoofCheckState();
        // Each salt goes through a different SignUtils variant before it is set on the check
        // state.
        checkState.setCachePath(SignUtils.signWithPrefix(digestInfo.imageSalt));
        checkState.setModelName(SignUtils.signWithSuffixC(digestInfo.zipSalt));
        checkState.setToken(SignUtils.signWithSuffixD(digestInfo.videoSalt));
        // Detection is forced either by forceVerify or, in record-only mode, when only one action
        // or one retry remains. For example, totalCount 3 with remainingCount 1 gives true. The
        // result is also written back to config.detectEnabled for other readers.
        boolean suitableCount = config.params.isRecordOnly() && (config.totalCount == 1 || config.remainingCount == 1);
        boolean result = config.forceVerify || suitableCount;
        config.detectEnabled = result;
        checkState.setPassed(result);
        checkState.setHasFace(videoMode);
        checkState.setFrameIndexes(digestInfo.getFasTypes());
        checkState.setConfidence(digestInfo.suggestMinFaceRatio);
        checkState.setFinished(config.listener != null && config.listener.isActive());
        // The color count is 0 when livenessColorList is null, so a null list never reaches
        // safeListSize.
        checkState.setFlashImage(new ColorConfig(1.0f, digestInfo.livenessColorList != null ? NullSafeOps.safeListSize(digestInfo.livenessColorList) : 0, digestInfo.livenessColorList));
        boolean faceAntiSpoofingRet = faceSdk.startFaceAntiSpoofing(checkState);
        Logger.i("FaceAntiSpoofing.Detector", "start face anti spoofing result: " + faceAntiSpoofingRet);
    }

    public void onDetectStart(int type) {
        if (listener != null) {
            listener.onPrepare();
        }
    }

    /**
     * Falls back to the face-to-center prompt when actionPrompts has no entry for the type, so
     * callers always get a resource id to show.
     */
    private Integer resolvePrompt(int type) {
        Integer prompt = (Integer) NullSafeOps.safeMapGet(PromptResources.actionPrompts, type);
        if (prompt == null) {
            Logger.e("FaceAntiSpoofing.Detector", "illegal type");
            prompt = R.string.face_anti_spoofing_state_prompt_face_to_center;
        }
        return prompt;
    }

    public void onStateChanged(int state) {
        config.view.showPrompt(UnboxGuard.unboxInteger(resolvePrompt(state)));
        if (listener != null) {
            listener.onStepChanged(state);
        }
    }

    /**
     * 检测成功
     */
    public void onTypeDetected(int type) {
        if (listener != null) {
            listener.onStop();
        }
        Logger.i("FaceAntiSpoofing.Detector", "type: " + type + " is successfully detected");
    }

    public void showPrompt(int type) {
        config.view.showPrompt(UnboxGuard.unboxInteger(resolvePrompt(type)));
    }

    /**
     * 动作活体成功
     */
    public void finishDetect(boolean success) {
        if (listener != null) {
            listener.onPause();
        }
        // A finished action resets remainingCount to the configured maximum, undoing the
        // decrements made by handleFailure. totalCount is not restored.
        config.remainingCount = params.getMaxRetries();
        if (callback == null) return;
        // Only the failure path notifies the callback and the view here. A successful action
        // returns after resetting the counter.
        if (!success) {
            ((DetectorCallback) callback).onFaceDetectComplete();
            config.view.onFasComplete();
        }
    }

    public void showCenterPrompt() {
        config.view.showPrompt(R.string.face_anti_spoofing_state_prompt_face_to_center);
    }

    /**
     * 检测失败
     */
    public void handleFailure(int type) {
        // Each failure lowers both counters by one. For example, totalCount 2 and remainingCount 3
        // become 1 and 2, so dialog 20003 with USER_BACK is shown. Once either counter reaches 0,
        // dialog 20004 with FACE_ANTI_SPOOFING_TIME_OUT_LIMIT is shown instead.
        config.remainingCount -= 1;
        config.totalCount -= 1;
        if (callback != null) {
            if (config.totalCount > 0 && config.remainingCount > 0) {
                callback.handleShowDialog(20003, ErrorCode.USER_BACK);
            } else {
                callback.handleShowDialog(20004, ErrorCode.FACE_ANTI_SPOOFING_TIME_OUT_LIMIT);
            }
        }
        if (listener != null) {
            listener.onCode(type);
        }
    }

    /**
     * 脸部状态发生变化
     */
    public void showState(int state) {
        // Unlike resolvePrompt, an unknown face state has no fallback. It is only logged, and
        // neither the view nor the listener is told.
        Integer prompt = (Integer) NullSafeOps.safeMapGet(PromptResources.facePrompts, state);
        if (prompt != null) {
            config.view.showPrompt(UnboxGuard.unboxInteger(prompt));
            if (listener != null) {
                listener.onFailed(state);
            }
        } else {
            Logger.i("FaceAntiSpoofing.Detector", "illegal state: " + state);
        }
    }

    /**
     * 闪光检测通知
     */
    public void startFlash(int index, int all, String colors, float ratio) {
        // After release the callback is null, so flash notifications are ignored.
        if (callback == null) return;
        if (listener != null) {
            listener.onWarning(round);
        }
        // One FlashDetector serves every flash in a sequence. It is created on the first
        // notification and reused until onFlashFail or release clears it.
        if (flashDetector == null) {
            flashDetector = new FlashDetector(config, (DetectorCallback) callback);
        }
        flashDetector.onFlashReady(index, all, colors, ratio);
    }

    /**
     * 单次闪光结束通知
     */
    public void onFlashComplete() {
        if (listener != null) {
            // The increment happens before the call, so the listener gets the round number that
            // already counts this flash.
            listener.onNotify(++round);
        }
        if (flashDetector != null) {
            flashDetector.onFlashComplete();
        }
    }

    /**
     * 闪光活体检测失败
     */
    public void onFlashFail() {
        // A failure is counted only while a flash sequence is running. The FlashDetector is then
        // cancelled with reset and discarded, so the next startFlash creates a fresh one.
        if (flashDetector != null) {
            round++;
            flashDetector.onFlashFail();
            flashDetector = null;
        }
    }

    /**
     * Adds the end-of-detection notice, which finishDetect fires on failure and
     * FlashDetector.onFlashComplete fires after the last flash.
     */
    public interface DetectorCallback extends PresenterCallback {

        void onFaceDetectComplete();
    }
}
