/*
 * Drives an action-by-action face quality check through the FaceAntiSpoofing singleton and reports
 * the progress to one FaceStateListener. After init, the engine's status callback sets modelReady.
 * initActionParam then resets the session and sends its parameters; on success, nextType takes
 * actionList[completedCount] as currentType, sets it on the engine and arms a timeout. Frames
 * passed to detect come back as results. These results and the set-type statuses are re-posted to
 * the main thread, where onDetectResult runs a state machine on result.getState(). State 0
 * advances to the next action. After the last one, quality lists are read from the engine and the
 * gathered bundle is reported. A timeout that fires while a flash is running is held back until
 * setFlashing(false).
 */
package com.valdanor.pinduoduo.faceantispoofing.detect;

import android.content.Context;

import com.valdanor.almighty.bean.AlmightyAiCode;
import com.valdanor.almighty.bean.AlmightyAiResponse;
import com.valdanor.almighty.bean.AlmightyAiStatus;
import com.valdanor.almighty.bean.AlmightyInitAndWaitCallback;
import com.valdanor.almighty.bean.LiveFaceData;
import com.valdanor.almighty.service.inference.data.AiData;
import com.valdanor.almighty.service.inference.data.ObjectAiData;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.faceantispoofing.almighty.FASQualityInfo;
import com.valdanor.pinduoduo.faceantispoofing.almighty.FaceAntiSpoofing;
import com.valdanor.pinduoduo.faceantispoofing.almighty.FasActionParam;
import com.valdanor.pinduoduo.faceantispoofing.almighty.data.FaceAntiSpoofingResult;
import com.valdanor.pinduoduo.faceantispoofing.config.FaceAntiSpoofingConfig;
import com.valdanor.pinduoduo.faceantispoofing.data.FlashImageBundle;
import com.valdanor.pinduoduo.faceantispoofing.data.SpoofCheckState;
import com.valdanor.pinduoduo.faceantispoofing.listener.FaceStateListener;
import com.valdanor.pinduoduo.faceantispoofing.listener.RecordListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FaceAntiSpoofingManager implements AlmightyInitAndWaitCallback {
    private static final String TAG = "FaceAntiSpoofing.FaceAntiSpoofingManager";

    /**
     * Volatile because engine callbacks write it as well as the main thread.
     */
    private volatile boolean modelReady;
    private final FaceAntiSpoofing almightyWrapper;
    private RecordListener modelCallback;
    private FaceAntiSpoofingConfig config;
    private FlashImageBundle qualityResult;
    private FaceStateListener detectCallback;

    /**
     * The action types, in order; completedCount is the index of the current one.
     */
    private List<Integer> actionList = new ArrayList<>();

    /**
     * Float lists are read from the engine when all actions finish; the integer map gets one 0/1
     * flag per finished action under the same keys.
     */
    private final Map<String, List<List<Float>>> qualityFloats = new HashMap<>();
    private final Map<String, List<Integer>> qualityIntegers = new HashMap<>();
    /**
     * A single instance, so removeFromMain can cancel the exact runnable that was posted.
     */
    private final Runnable timeOutRunnable;

    private int currentType;
    private int actionCount;
    private int completedCount;
    private int colorOkCount;
    /**
     * Each flag becomes 1 when its anomaly state is seen during the current action, and nextType
     * resets it to 0.
     */
    private int brightnessFlag;
    private int occlusionFlag;
    private int angleFlag;

    /**
     * timeOutPending is true while a flash runs; timeOutDeferred records that the timeout fired
     * during that time.
     */
    private boolean timeOutPending, timeOutDeferred;
    private long timeOutMillis;

    /**
     * The previous result state, used to report only transitions; null at session start so the
     * first state of any kind is reported.
     */
    private Integer lastState;
    private boolean detecting;
    private boolean colorOk;
    /**
     * The first result after initActionParam is always dropped.
     */
    private boolean firstFrame = true;

    public FaceAntiSpoofingManager() {
        timeOutRunnable = this::onTimeOut;
        almightyWrapper = FaceAntiSpoofing.getInstance();
    }

    /**
     * Resetting completedCount to 0 means the next session starts from the first action.
     */
    private void handleTimeOut() {
        Logger.e(TAG, "handle time out");
        detecting = false;
        completedCount = 0;
        if (detectCallback != null) {
            detectCallback.onQualityWarning(currentType);
        }
    }

    private void setType(int type) {
        if (!modelReady) {
            Logger.w(TAG, "[setType] face anti spoofing not init");
            return;
        }
        Logger.i(TAG, "face anti spoofing setType %d", type);
        // The engine's status callback goes through dispatchSetType so that onSetTypeResult runs
        // on the main thread.
        almightyWrapper.setType(type, status -> onSetTypeStatus(status));
    }

    private void dispatchSetType(AlmightyAiStatus status) {
        ThreadUtils2.postToMain(TAG + "#callbackSetTypeOnMainThread", () -> onSetTypeResult(status));
    }

    private void dispatchResult(FaceAntiSpoofingResult result) {
        ThreadUtils2.postToMain(TAG + "#callbackResultOnMainThread", () -> onDetectResult(result));
    }

    /**
     * Example: after state 2, a repeated state 2 is not reported again; after state 1 (face lost),
     * the next state 2 is reported.
     */
    private boolean canReportFace() {
        return lastState == null || (UnboxGuard.intValue(lastState) != 0
                && UnboxGuard.intValue(lastState) != 3 && UnboxGuard.intValue(lastState) != 2);
    }

    private void callbackCurrentActionSuccess() {
        Logger.i(TAG, "[callbackCurrentActionSuccess]");
        if (detectCallback != null) {
            detectCallback.onStepSucceeded(currentType);
            // The final result goes out only on the path that requestQualityInfo starts, where
            // completedCount equals actionCount.
            if (completedCount == actionCount) {
                detectCallback.onDetectResult(qualityResult);
            }
        }
    }

    private void requestQualityInfo() {
        almightyWrapper.read("fas_quality_info_reader", response -> onQualityInfo(response));
    }

    private void onQualityInfo(AlmightyAiResponse response) {
        Logger.i(TAG, "[getQualityInfo] code: " + response.getStatus());
        if (response.getStatus().code == AlmightyAiCode.SUCCESS) {
            AiData data = response.getData();
            if (data instanceof ObjectAiData) {
                Logger.i(TAG, "[getQualityInfo] AlmightyObjectAiData");
                Object data1 = ((ObjectAiData) data).getData();
                if (data1 instanceof FASQualityInfo) {
                    FASQualityInfo info = (FASQualityInfo) data1;
                    addQuality(qualityFloats, "brightness_list", info.toList(info.brightnessList));
                    addQuality(qualityFloats, "occlusion_list", info.toList(info.occlusionList));
                    addQuality(qualityFloats, "angle_list", info.toList(info.angleList));
                    Logger.i(TAG, "[getQualityInfo] update quality list map success");
                }
            }
        }
        // The bundle is built even when the read fails, so the caller still gets its final result,
        // just without new float lists.
        qualityResult = new FlashImageBundle();
        qualityResult.featureMap = qualityFloats;
        qualityResult.indexMap = qualityIntegers;
        ThreadUtils2.postToMain(TAG + "#getQualityInfo", this::callbackCurrentActionSuccess);
    }

    /**
     * Results are dropped in this order: the first frame, results while not detecting or with no
     * listener, results after all actions unless a flash is running, null results, and results for
     * another type.
     */
    private void onDetectResult(FaceAntiSpoofingResult result) {
        if (firstFrame) {
            Logger.i(TAG, "first frame no face");
            firstFrame = false;
            return;
        }
        // 没有在人脸质量检测阶段, 直接 return
        if (!detecting) {
            return;
        }
        if (detectCallback == null) {
            Logger.e(TAG, "OnDetectCallback null");
            return;
        }
        if (completedCount >= NullSafeOps.size(actionList) && !detectCallback.isRunning()) {
            Logger.i(TAG, "detect face anti spoofing result complete and not flashing");
            return;
        }
        if (result == null) {
            Logger.e(TAG, "face anti spoofing result null");
            return;
        }
        // 其他 type 的回调不响应
        if (result.getType() != currentType) {
            Logger.e(TAG, "result is not current type");
            return;
        }
        int state = result.getState();
        switch (state) {
            case 0: { // 质量检测完成
                detecting = false;
                completedCount++;
                addQuality(qualityIntegers, "brightness_list", brightnessFlag);
                addQuality(qualityIntegers, "occlusion_list", occlusionFlag);
                addQuality(qualityIntegers, "angle_list", angleFlag);
                // Example with actionCount 3: completedCount going from 2 to 3 cancels the timeout
                // and reads the quality info, while 1 to 2 moves on to the next action.
                if (completedCount == actionCount) { // 正常完成
                    Logger.i(TAG, "face anti spoofing complete");
                    ThreadUtils2.removeFromMain(timeOutRunnable);
                    requestQualityInfo();
                } else if (completedCount < actionCount) { // 人脸质量检测点动作完成, 进行下一个动作请求
                    nextType();
                } else {
                    Logger.i(TAG, "not invalid");
                }
                break;
            }
            case 1: { // 人脸消失
                // Reported only when the face was present before, not on every frame without a
                // face.
                if (lastState == null || UnboxGuard.intValue(lastState) != 1) {
                    Logger.i(TAG, "face disappear");
                    detectCallback.onFaceLost();
                }
                break;
            }
            case 2: { // 人脸出现
                if (canReportFace()) {
                    Logger.i(TAG, "[FaceAntiSpoofingState.WAITING] face appear");
                    detectCallback.onProgress(currentType);
                }
                break;
            }
            case 3: { // 闪光颜色变化
                Logger.i(TAG, "color ok: " + colorOk);
                // colorOk is set by setColor and cleared here, so each color applied counts at
                // most once. Example: setColor then state 3 gives colorOkCount 1 and
                // onAngleChanged(1).
                if (colorOk) {
                    colorOkCount++;
                    detectCallback.onAngleChanged(colorOkCount);
                } else if (canReportFace()) {
                    Logger.i(TAG, "[FaceAntiSpoofingState.COLOR_OK] face appear");
                    detectCallback.onProgress(currentType);
                }
                colorOk = false;
                break;
            }
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9: { // 人脸质量异常状态, 只在状态变化时回调
                // Reported only when the state changes; states 6, 8 and 7 also set the brightness,
                // occlusion and angle flags, which stay set until the action ends.
                if (lastState == null || state != UnboxGuard.intValue(lastState)) {
                    Logger.i(TAG, "occlusion state: " + state);
                    detectCallback.onLightChanged(state);
                    if (state == 6) {
                        brightnessFlag = 1;
                    } else if (state == 8) {
                        occlusionFlag = 1;
                    } else if (state == 7) {
                        angleFlag = 1;
                    }
                }
                break;
            }
            default:
                break;
        }
        // Recorded for every result that reaches the switch, including the ones that were not
        // reported.
        lastState = state;
    }

    private void onSetTypeResult(AlmightyAiStatus status) {
        if (status.code == AlmightyAiCode.SUCCESS) {
            if (detectCallback != null) {
                // completedCount is 0 only for the first action, so the start callback happens
                // once per session.
                if (completedCount == 0) {
                    detectCallback.onStepStarted(currentType);
                }
                detectCallback.onStepFailed(currentType);
            }
        } else {
            Logger.i(TAG, "[setType] error");
        }
    }

    private void onSetTypeStatus(AlmightyAiStatus almightyAiStatus) {
        Logger.i(TAG, "[setType] almightyAiStatus: " + almightyAiStatus);
        dispatchSetType(almightyAiStatus);
    }

    private void onInitActionResult(AlmightyAiStatus status) {
        if (status.code == AlmightyAiCode.SUCCESS) {
            nextType();
        } else {
            Logger.e(TAG, "[initActionParam] error");
        }
    }

    private void onTimeOut() {
        Logger.e(TAG, "time out" + (timeOutPending ? " but pending" : ""));
        // While a flash runs, the timeout is only recorded; setFlashing(false) replays it later.
        if (timeOutPending) {
            timeOutDeferred = true;
        } else {
            handleTimeOut();
        }
    }

    public void init(Context context, FaceAntiSpoofingConfig config, RecordListener modelRecordCallback) {
        this.config = config;
        this.timeOutMillis = config.getTimeout();
        this.modelCallback = modelRecordCallback;
        if (almightyWrapper == null) {
            return;
        }
        // The result comes back through callback, or through onDownload first if the model must be
        // fetched.
        almightyWrapper.init(context, 6, config.getBizName(), this);
    }

    /**
     * Without a model callback the status is ignored and modelReady stays as it was.
     */
    public void onModelStatus(AlmightyAiCode code) {
        if (modelCallback == null) {
            Logger.e(TAG, "[callback] callback is null");
            return;
        }
        if (code == AlmightyAiCode.SUCCESS) {
            modelReady = true;
            modelCallback.onRecordStop();
        } else {
            modelReady = false;
            modelCallback.onRecordError(code.getValue());
        }
        Logger.i(TAG, "face anti spoofing model ready: " + modelReady);
    }

    /**
     * Resets the per-session counters, the transition state and both quality maps before the
     * engine call. The first action starts only when the engine reports success in
     * onInitActionResult.
     */
    public void initActionParam(SpoofCheckState state) {
        if (!modelReady) {
            Logger.w(TAG, "[initActionParam] face anti spoofing not init");
            return;
        }
        Logger.i(TAG, "face anti spoofing initActionParam");
        completedCount = 0;
        actionList = state.getFrameIndexes();
        actionCount = NullSafeOps.size(actionList);
        lastState = null;
        firstFrame = true;
        qualityFloats.clear();
        qualityIntegers.clear();
        FasActionParam param = new FasActionParam();
        param.paramName = "init_action_param";
        // The action count and several session values are sent in the parameter fields the engine
        // expects.
        param.actionType = actionCount;
        param.actionValue = config.getSavePath();
        param.imagePath = state.getCachePath();
        param.threshold = state.getConfidence();
        param.enabled = state.isFinished();
        almightyWrapper.initActionParam(param, status -> onInitActionResult(status));
    }

    @Override
    public void callback(Object status) {
        // The status object is cast to AlmightyAiCode without a type check.
        onModelStatus((AlmightyAiCode) status);
    }

    public void initLightReflectionParam() {
        if (modelReady) {
            // Resets the color counters before a new flash round.
            colorOkCount = 0;
            colorOk = false;
            Logger.i(TAG, "face anti spoofing initLightReflectionParam");
            almightyWrapper.initLightReflectionParam();
        } else {
            Logger.w(TAG, "[initLightReflectionParam] face anti spoofing not init");
        }
    }

    public void nextType() {
        Logger.i(TAG, "[setType]: " + completedCount);
        // Does nothing once every action is done, so a state-0 result can never index past the
        // list.
        if (completedCount < NullSafeOps.size(actionList)) {
            detecting = true;
            brightnessFlag = 0;
            occlusionFlag = 0;
            angleFlag = 0;
            currentType = UnboxGuard.intValue(NullSafeOps.listGet(actionList, completedCount));
            setType(currentType);
            postTimeOutRunnable();
        }
    }

    public void postTimeOutRunnable() {
        Logger.i(TAG, "[postTimeOutRunnable]");
        // Removing first keeps a single pending timeout, and the flags are cleared so a deferral
        // from before cannot carry over.
        ThreadUtils2.removeFromMain(timeOutRunnable);
        timeOutDeferred = timeOutPending = false;
        ThreadUtils2.postDelayedToMain(TAG + "#postTimeOutRunnable", timeOutRunnable, timeOutMillis);
    }

    public void setColor(String name, String imagePath) {
        if (!modelReady) {
            Logger.w(TAG, "[setColor] face anti spoofing not init");
            return;
        }
        Logger.i(TAG, "[setColor] color: " + name);
        Logger.i(TAG, "[setImagePath] image path: " + imagePath);
        detecting = true;
        almightyWrapper.setColor(name, imagePath);
        // Set after the engine call so that the next state-3 result counts as a confirmed color.
        colorOk = true;
    }

    public void setDetecting(boolean detecting) {
        this.detecting = detecting;
        // Clearing colorOk means that no color-change result received after a reset is counted.
        colorOk = false;
    }

    public void stopTimeOutRunnable() {
        Logger.i(TAG, "[stopTimeOutRunnable]");
        ThreadUtils2.removeFromMain(timeOutRunnable);
    }

    public void setFlashing(boolean flashing) {
        // The check uses the old timeOutPending before it is overwritten. Example: flash on,
        // timeout fires and is deferred, then setFlashing(false) runs handleTimeOut at once.
        if (!flashing && timeOutPending && timeOutDeferred) {
            timeOutDeferred = false;
            handleTimeOut();
        }
        timeOutPending = flashing;
    }

    public void detect(LiveFaceData data) {
        if (!modelReady) {
            Logger.w(TAG, "[detect] face anti spoofing not init");
            return;
        }
        almightyWrapper.detect(data, currentType, result -> dispatchResult(result));
    }

    /**
     * The list is created the first time a key is used, and each later value is appended.
     */
    public <T> void addQuality(Map<String, List<T>> map, String key, T value) {
        List<T> list = (List<T>) NullSafeOps.mapGet(map, key);
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(value);
        NullSafeOps.mapPut(map, key, list);
    }

    public void destroy() {
        // The listener is dropped even when the model never loaded, so no results are reported
        // after this.
        detectCallback = null;
        if (!modelReady) {
            Logger.w(TAG, "[destroy] face anti spoofing not init");
        } else {
            modelReady = false;
            almightyWrapper.destroy();
            Logger.i(TAG, "face anti spoofing destroy");
        }
    }

    public void setCallback(FaceStateListener callback) {
        this.detectCallback = callback;
    }

    @Override
    public void onDownload() {
        Logger.i(TAG, "download face anti spoofing model");
        // The model is marked unavailable until the engine reports success through callback.
        modelReady = false;
        if (modelCallback != null) {
            modelCallback.onRecordStart();
        } else {
            Logger.i(TAG, "[onDownload] callback null");
        }
    }
}
