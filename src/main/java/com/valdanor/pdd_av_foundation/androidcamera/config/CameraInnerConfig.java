/*
 * Holds camera tuning values that Gson fills from JSON by their @SerializedName keys: API choice,
 * focus, zoom and exposure support, close-wait flags, capture and render-detect timing levels,
 * picture detection counts, timeouts, per-business allow lists and face tracking limits. The class
 * has an implicit no-arg constructor, so any key missing from the JSON leaves its field at the
 * initializer shown here. Callers read every value through plain getters. Only six fields have
 * setters; the rest change only through deserialization. No value is validated, so ranges and
 * orderings depend entirely on whoever supplies the JSON.
 */
package com.valdanor.pdd_av_foundation.androidcamera.config;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger;

import java.util.Arrays;
import java.util.List;

public class CameraInnerConfig {

    /**
     * Defaults to 2 when the JSON omits camera_api_type and is one of the six values
     * setCameraApiType can change after parsing; what each number selects is decided by the code
     * that reads getCameraApiType.
     */
    @SerializedName("camera_api_type")
    private int cameraApiType = 2;

    /**
     * 相机是否支持缩放
     */
    @SerializedName("is_support_zoom")
    private boolean isSupportZoom = true;

    /**
     * 相机是否支持对焦
     */
    @SerializedName("is_support_focus")
    private boolean isSupportFocus = true;

    /**
     * 相机是否支持曝光补偿
     */
    @SerializedName("is_support_exposure_compensation")
    private boolean isSupportExposureCompensation = true;

    /**
     * 点击对焦区域停留的时长
     */
    @SerializedName("time_after_tap_focus")
    private int timeAfterTapFocus = 3000;

    /**
     * 是否支持固定预览帧率
     */
    @SerializedName("is_support_preview_fixed_fps")
    private boolean isSupportPreviewFixedFps = true;

    /**
     * 是否开启人脸优先自动对焦
     */
    @SerializedName("is_open_auto_focus_face_priority")
    private boolean isOpenAutoFocusFacePriority = false;

    /**
     * 采集模式是否由开发者指定
     */
    @SerializedName("is_capture_mode_assigned_by_dev")
    private boolean isCaptureModeAssignedByDev = false;

    /**
     * 相机API降级的阈值
     */
    @SerializedName("camera_api_fallback_sdk_version")
    private int cameraApiFallbackSdkVersion = 0;

    /**
     * Exposed through closeNeedWait() and true by default; this class applies no rule of its own
     * to it.
     */
    @SerializedName("close_need_wait")
    private boolean close_need_wait = true;

    /**
     * Exposed through closeNeedWaitOsVersion(); the default 0 is returned unchanged, and any
     * comparison with the device OS version is left to callers.
     */
    @SerializedName("close_need_wait_os_version")
    private int close_need_wait_os_version = 0;

    /**
     * 渲染卡顿异常阈值
     */
    @SerializedName("render_cost_exception_thresh")
    private int render_cost_exception_thresh = 3000;

    /**
     * 采集耗时Level-A阈值（毫秒）
     */
    @SerializedName("capture_la_thresh")
    private int capture_la_thresh = 40;

    /**
     * 采集耗时Level-B阈值（毫秒）
     */
    @SerializedName("capture_lb_thresh")
    private int capture_lb_thresh = 70;

    /**
     * 采集耗时Level-C阈值（毫秒）
     */
    @SerializedName("capture_lc_thresh")
    private int capture_lc_thresh = 100;

    /**
     * 采集耗时Level-D阈值（毫秒）
     */
    @SerializedName("capture_ld_thresh")
    private int capture_ld_thresh = 200;


    /**
     * 渲染检测耗时Level-A阈值（毫秒）
     */
    @SerializedName("render_detect_la_thresh")
    private int render_detect_la_thresh = 15;


    /**
     * 渲染检测耗时Level-B阈值（毫秒）
     */
    @SerializedName("render_detect_lb_thresh")
    private int render_detect_lb_thresh = 30;

    /**
     * 渲染检测耗时Level-C阈值（毫秒）
     */
    @SerializedName("render_detect_lc_thresh")
    private int render_detect_lc_thresh = 70;

    /**
     * 渲染检测耗时Level-D阈值（毫秒）
     */
    @SerializedName("render_detect_ld_thresh")
    private int render_detect_ld_thresh = 150;


    /**
     * False unless the JSON sets it; read only through isRecord_bitrate_mode_cbr(), which also
     * logs it.
     */
    @SerializedName("record_bitrate_mode_cbr")
    private boolean record_bitrate_mode_cbr = false;

    /**
     * 最大检测次数
     */
    @SerializedName("pic_max_detect_number")
    private int pic_max_detect_number = 5;

    /**
     * 检测间隔
     */
    @SerializedName("pic_detect_interval")
    private int pic_detect_interval = 1;

    /**
     * 最小通过次数
     */
    @SerializedName("pic_min_pass_number")
    private int pic_min_pass_number = 60;

    /**
     * 多相机检测起始时间
     */
    @SerializedName("multi_camera_check_interval")
    private int multi_camera_check_interval = 3 * 1000;

    /**
     * 无有效采集帧阈值（ms）
     */
    @SerializedName("no_capture_interval_thresh")
    private int no_capture_interval_thresh = 200;

    /**
     * 无有效采集帧的打开时长阈值（ms）
     */
    @SerializedName("no_capture_opened_dur_thresh")
    private int no_capture_opened_dur_thresh = 2 * 1000;

    /**
     * 等待关闭相机超时时间
     */
    @SerializedName("wait_close_camera_timeout")
    private int wait_close_camera_timeout = 3 * 1000;

    /**
     * 等待GL资源销毁超时时间
     */
    @SerializedName("wait_gl_destroy_timeout")
    private int wait_gl_destroy_timeout = 100;

    /**
     * 预加载业务白名单
     */
    @SerializedName("preload_business_list")
    private List<String> preload_business_list = Arrays.asList(new String[] { "comment" });

    /**
     * BYTEBUFFER池使用业务白名单
     */
    @SerializedName("bytebuffer_pool_business_list")
    private List<String> bytebuffer_pool_business_list = Arrays.asList(new String[] { "comment", "pdd_capture",
            "pdd_live_publish", "app_chat", "merchant", "magic_video", "pdd_mix_capture" });

    /**
     * 光线传感器使用业务白名单
     */
    @SerializedName("light_sensor_business_list")
    private List<String> light_sensor_business_list = Arrays.asList(new String[] { "app_chat", "comment" });

    /**
     * 人脸跟随阈值
     */
    @SerializedName("face_follow_thresh")
    private float face_follow_thresh = 0.95f;
    /**
     * 人脸移动阈值
     */
    @SerializedName("face_move_thresh")
    private float face_move_thresh = 0.7f;

    /**
     * 人脸模糊阈值
     */
    @SerializedName("face_blur_level_thresh")
    private float face_blur_level_thresh = 3.5f;

    /**
     * 人脸聚焦时间阈值
     */
    @SerializedName("focus_interval_thresh")
    private int focus_interval_thresh = 5 * 1000;

    /**
     * 人脸模糊跟随次数阈值
     */
    @SerializedName("face_blur_follow_count_thresh")
    private int face_blur_follow_count_thresh = 5;

    /**
     * 人脸亮度异常次数阈值
     */
    @SerializedName("face_bright_abnormal_count_thresh")
    private int face_bright_abnormal_count_thresh = 8;

    /**
     * 人脸亮度过暗阈值
     */
    @SerializedName("face_bright_negative_thresh")
    private int face_bright_negative_thresh = -50;

    /**
     * 人脸亮度过曝阈值
     */
    @SerializedName("face_bright_positive_thresh")
    private int face_bright_positive_thresh = 50;

    /**
     * 人脸属性跳帧
     */
    @SerializedName("face_attr_skip_frame")
    private int face_attr_skip_frame = 5;

    public boolean closeNeedWait() {
        return close_need_wait;
    }

    public int closeNeedWaitOsVersion() {
        return close_need_wait_os_version;
    }

    /**
     * Returns the field itself, not a copy. The default comes from Arrays.asList, so it is
     * fixed-size and add or remove throws UnsupportedOperationException; when the key is present
     * in the JSON, the list is the one Gson built instead.
     */
    public List<String> getBytebufferPoolBusinessList() {
        return bytebuffer_pool_business_list;
    }

    /**
     * Defaults to 0; this class compares it with nothing, so how it relates to the device SDK
     * level is up to the caller.
     */
    public int getCameraApiFallbackSdkVersion() {
        return cameraApiFallbackSdkVersion;
    }

    public int getCameraApiType() {
        return cameraApiType;
    }

    /**
     * Capture thresholds for levels A to D default to 40, 70, 100 and 200 ms. They ascend only in
     * the defaults; JSON values are not checked for order.
     */
    public int getCaptureLaThresh() {
        return capture_la_thresh;
    }

    public int getCaptureLbThresh() {
        return capture_lb_thresh;
    }

    public int getCaptureLcThresh() {
        return capture_lc_thresh;
    }

    public int getCaptureLdThresh() {
        return capture_ld_thresh;
    }

    /**
     * Defaults to 5 and is returned as parsed, with no lower bound, so 0 or a negative value from
     * JSON reaches callers unchanged.
     */
    public int getFaceAttrSkipFrame() {
        return face_attr_skip_frame;
    }

    public int getFaceBlurFollowCountThresh() {
        return face_blur_follow_count_thresh;
    }

    /**
     * The only float threshold besides the follow and move ratios; defaults to 3.5.
     */
    public float getFaceBlurLevelThresh() {
        return face_blur_level_thresh;
    }

    public int getFaceBrightAbnormalCountThresh() {
        return face_bright_abnormal_count_thresh;
    }

    /**
     * The dark limit defaults to -50 and the over-exposure limit to 50, symmetric around zero; the
     * matching getter below returns the positive side.
     */
    public int getFaceBrightNegativeThresh() {
        return face_bright_negative_thresh;
    }

    public int getFaceBrightPositiveThresh() {
        return face_bright_positive_thresh;
    }

    public float getFaceFollowThresh() {
        return face_follow_thresh;
    }

    public float getFaceMoveThresh() {
        return face_move_thresh;
    }

    public int getFocusIntervalThresh() {
        return focus_interval_thresh;
    }

    /**
     * No setter exists, so this stays false unless the JSON sets is_capture_mode_assigned_by_dev.
     */
    public boolean getIsCaptureModeAssignedByDev() {
        return isCaptureModeAssignedByDev;
    }

    /**
     * Returns the field itself. It defaults to a fixed-size Arrays.asList list, as with the other
     * business lists.
     */
    public List<String> getLightSensorBusinessList() {
        return light_sensor_business_list;
    }

    /**
     * Both this interval and the no-capture opened duration are stored in milliseconds, with
     * defaults of 3000 and 2000.
     */
    public int getMultiCameraCheckInterval() {
        return multi_camera_check_interval;
    }

    public int getNoCaptureIntervalThresh() {
        return no_capture_interval_thresh;
    }

    public int getNoCaptureOpenedDurThresh() {
        return no_capture_opened_dur_thresh;
    }

    /**
     * Picture detection defaults are interval 1, at most 5 detections and a minimum pass number of
     * 60; this class states no units for them.
     */
    public int getPicDetectInterval() {
        return pic_detect_interval;
    }

    public int getPicMaxDetectNumber() {
        return pic_max_detect_number;
    }

    public int getPicMinPassNumber() {
        return pic_min_pass_number;
    }

    public List<String> getPreloadBusinessList() {
        return preload_business_list;
    }

    /**
     * Defaults to 3000 and sits apart from the four render-detect level thresholds below.
     */
    public int getRenderCostExceptionThresh() {
        return render_cost_exception_thresh;
    }

    /**
     * Render-detect thresholds for levels A to D default to 15, 30, 70 and 150 ms; as with capture
     * levels, only the defaults are known to ascend.
     */
    public int getRenderDetectLaThresh() {
        return render_detect_la_thresh;
    }

    public int getRenderDetectLbThresh() {
        return render_detect_lb_thresh;
    }

    public int getRenderDetectLcThresh() {
        return render_detect_lc_thresh;
    }

    public int getRenderDetectLdThresh() {
        return render_detect_ld_thresh;
    }

    /**
     * Defaults to 3000 and can be changed after parsing through setTimeAfterTapFocus.
     */
    public int getTimeAfterTapFocus() {
        return this.timeAfterTapFocus;
    }

    /**
     * The close-camera wait defaults to 3000 ms and the GL destroy wait to 100 ms; both are plain
     * values, and the waiting is done elsewhere.
     */
    public int getWaitCloseCameraTimeout() {
        return wait_close_camera_timeout;
    }

    public int getWaitGlDestroyTimeout() {
        return wait_gl_destroy_timeout;
    }

    public boolean isOpenAutoFocusFacePriority() {
        return isOpenAutoFocusFacePriority;
    }

    /**
     * Writes the value to the info log on each call, so calling it in a loop also floods the log.
     */
    public boolean isRecord_bitrate_mode_cbr() {
        Logger.i("CameraInnerConfig", "isRecord_bitrate_mode_cbr:" + record_bitrate_mode_cbr);
        return record_bitrate_mode_cbr;
    }

    public boolean isSupportExposureCompensation() {
        return this.isSupportExposureCompensation;
    }

    public boolean isSupportFocus() {
        return this.isSupportFocus;
    }

    public boolean isSupportPreviewFixedFps() {
        return this.isSupportPreviewFixedFps;
    }

    public boolean isSupportZoom() {
        return this.isSupportZoom;
    }

    /**
     * The setters cover only the API type, face-priority focus, exposure compensation, focus, zoom
     * and tap-focus time; they overwrite whatever Gson parsed.
     */
    public void setCameraApiType(int cameraApiType) {
        this.cameraApiType = cameraApiType;
    }

    public void setOpenAutoFocusFacePriority(boolean isOpenAutoFocusFacePriority) {
        this.isOpenAutoFocusFacePriority = isOpenAutoFocusFacePriority;
    }

    public void setSupportExposureCompensation(boolean isSupportExposureCompensation) {
        this.isSupportExposureCompensation = isSupportExposureCompensation;
    }

    public void setSupportFocus(boolean isSupportFocus) {
        this.isSupportFocus = isSupportFocus;
    }

    public void setSupportZoom(boolean isSupportZoom) {
        this.isSupportZoom = isSupportZoom;
    }

    public void setTimeAfterTapFocus(int timeAfterTapFocus) {
        this.timeAfterTapFocus = timeAfterTapFocus;
    }
}
