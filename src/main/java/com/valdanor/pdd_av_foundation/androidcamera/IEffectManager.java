/*
 * Effect control for a recording camera: beauty levels, LUT filters, face landmarks and lift,
 * stickers and style effects, plus string and float maps for live reports and SEI. Some operations
 * are abstract. Many hooks carry default bodies that do nothing or return a fixed value (empty
 * list, false, null, 0, empty string, true or 1f), so an implementation overrides only what it
 * supports.
 */
package com.valdanor.pdd_av_foundation.androidcamera;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.valdanor.pdd_av_foundation.androidcamera.callback.CallbackMarker;
import com.valdanor.pdd_av_foundation.androidcamera.callback.IEffectCallback;
import com.valdanor.pdd_av_foundation.androidcamera.control.CameraFeature;
import com.valdanor.pdd_av_foundation.androidcamera.control.CameraModule;
import com.valdanor.pdd_av_foundation.androidcamera.control.RecordingCamera;
import com.valdanor.pdd_av_foundation.androidcamera.facelistener.FaceDetectMarker;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.filter.FilterModel;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.filter.SlideGpuFilterGroup;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 特效接口管理。
 */
public interface IEffectManager extends RecordingCamera {

    /**
     * 设置美颜等级（磨皮）
     */
    void setSkinGrindLevel(float level);

    /**
     * 设置美颜等级（美白）
     */
    void setWhiteLevel(float level);

    /**
     * 设置Lut滤镜根据名字
     *
     * @param lutName Lut滤镜文件名
     */
    void setCurFilter(String lutName);

    /**
     * 设置Lut滤镜强度
     */
    void setFilterIntensity(float intensity);

    /**
     * 打开人脸关键点
     *
     * @param open true：打开
     */
    void openFaceLandmark(boolean open);

    /**
     * 开启人脸瘦脸
     */
    void openFaceLift(boolean open);

    /**
     * 设置瘦脸强度
     */
    void setFaceLiftIntensity(float intensity);

    /**
     * 获取特效SDK版本号
     */
    int getEffectSDKVersion();

    /**
     * The default builds a new empty list on each call, so callers may add to it without sharing
     * state.
     */
    default List<?> getSupportedBodyBeautyItems(String filterType) {
        return new LinkedList<>();
    }

    /**
     * 设置大眼强度
     */
    void setBigEyeIntensity(float intensity);

    /**
     * 页面被切到后台，需要停止特效
     */
    @Deprecated
    void stopEffect();

    @Deprecated
    void releaseEffect();

    int getEffectNeedTrigger();


    boolean checkEffectRequireFace();

    void enableBackgroundVideo(boolean enable);

    /**
     * 是否启动特效
     */
    void enableSticker(boolean enable);


    /**
     * 是否启动特效
     */
    default void enableSticker(boolean enable, StickerCallback stickerCallback) {
    }

    /**
     * @param path     贴纸动画路径
     * @param callback 贴纸状态监听回调
     */
    void setStickerPath(String path, IEffectCallback callback);

    boolean addStickerPath(String path, String needAtomicDateBeforeInit, IEffectCallback callback);

    void setFilterStatusListener(FaceDetectMarker lister);


    void handleSlideEvent(MotionEvent event);

    void setOnFilterChangeListener(SlideGpuFilterGroup.SlideListener onFilterChangeListener);


    void setFilterMode(int mode);

    void setGeneralFilter(FilterModel filter);


    void setLutModels(List<FilterModel> filters);

    void setLutImage(Bitmap bitmap);


    void setRealTriggerDetectCallback(CameraListener listener);

    void setEnableBeauty(boolean enable);

    void setRealFaceDetectCallback(IRealFaceDetect callback);

    /**
     * The default ignores the business id.
     */
    default void setBusinessId(String bizId) {
    }

    /**
     * 移除贴纸
     *
     * @param path
     */
    boolean removeStickerPath(String path);

    void setStickerPath(String path, IEffectCallback iEffectCallback, boolean hitUrl);

    public boolean addStickerPath(String path, String needAtomicDateBeforeInit, IEffectCallback iEffectCallback, boolean hitURL);

    /**
     * The record and live notifications default to no-ops, so implementations without these hooks
     * ignore them.
     */
    default void notifyStartRecord(boolean isSyncRecord) {
    }

    default void notifyStopRecord() {
    }

    default void notifyStartLive(String streamId) {
    }

    default void notifyStartLive() {
    }

    default void notifyStopLive() {
    }

    default void notifyVisibility(boolean isVisible){};

    default void setStyleEffectIntensity(double intensity) {
    }

    /**
     * The default returns false, so callers see a failed style effect unless this is overridden.
     */
    default boolean setStyleEffectPath(String path, CallbackMarker styleEffectMarker) {
        return false;
    }

    /**
     * 返回所有类型
     */
    default String getSupportedBeautyItemJson() {
        // Both JSON queries return null by default, so callers must handle a null result from
        // implementations that don't override them.
        return null;
    }

    default String getSupportedBeautyItemJson(String category) {
        return null;
    }

    /**
     * By default getBeautyIntensity reads 0 and setBeautyIntensity drops the value, so a set
     * followed by a get still returns 0 unless both are overridden.
     */
    default float getBeautyIntensity(int type) {
        return 0f;
    }

    default void setBeautyIntensity(int type, float value) {

    }

    /**
     * The default bodies of this method and the next two are empty.
     */
    default void setTimeoutThreshold(Integer timeoutDetectTime, CameraFeature timeKey) {
    }

    default void postEffectEventMessage(String eventType, String eventData) {
    }

    default void onEffectTouch(MotionEvent event, float x, float y) {
    }

    /**
     * The default is an empty string rather than null.
     */
    default String getLastStickerPath() {
        return "";
    }

    default void registerEffectEvent(CameraModule cameraModule) {
    }

    default int getNoEffectCount() {
        return 0;
    }

    default boolean isEnableMultiEffectEngine() {
        return false;
    }

    /**
     * Report and SEI data come as separate string and float maps, and none of the four has a
     * default body.
     */
    Map<String, String> getStringLiveReportInfo();

    Map<String, Float> getFloatLiveReportInfo();

    Map<String, String> getStringSeiInfo();

    Map<String, Float> getFloatSeiInfo();

    default void setUseSkinSegStatus(int status, int fps) {
    }

    /**
     * The default returns 0 whatever expectFps is, and setUseSkinSegStatus ignores its arguments.
     */
    default int getUseSkinSegStatus(int expectFps) {
        return 0;
    }

    default void supportPreviewInteract(boolean support) {
    }



    void setScene(boolean scene);

    /**
     * The default returns true for every event.
     */
    default boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Empty marker type for the two-argument enableSticker overload.
     */
    interface StickerCallback {

    }

    /**
     * The default intensity is 1f, unlike the 0f default of getBeautyIntensity.
     */
    default float getFilterIntensity() {
        return 1f;
    }


}
