/*
 * Recording contract: startRecord begins with a mode, video config, duration string and Callback,
 * stopRecord ends it, and isRecording reports the state. Callback requires only onRecorded and
 * onRecordError; its start and finish-report hooks default to no-ops.
 */
package com.valdanor.pdd_av_foundation.androidcamera;

import com.valdanor.pdd_av_foundation.androidcamera.analyzer.CameraReporter;
import com.valdanor.pdd_av_foundation.androidcamera.audio.AudioFrameCallback;
import com.valdanor.pdd_av_foundation.androidcamera.config.VideoConfig;
import com.valdanor.pdd_av_foundation.androidcamera.record.RecordMode;

import java.util.HashMap;

public interface IRecorder {

    /**
     * 录制开始、结束的回调
     */
    interface Callback {

        default void onStarted() {
        }

        void onRecorded();

        void onRecordError(int errorCode);

        /**
         * The default drops the finish report; string and float fields arrive in separate maps
         * alongside the duration.
         */
        default void onReportFinishInfo(HashMap<String, String> params, HashMap<String, Float> extraParams, float duration) {
        }
    }

    /**
     * 录制视频
     *
     * @param recordMode 录制模式
     * @param videoConfig 视频配置
     * @param callback 录制开始、停止的回调
     */
    void startRecord(RecordMode recordMode, VideoConfig videoConfig, String configDuration, Callback callback);

    /**
     * @param callback 录制开始、停止的回调
     */
    default void setMediaMuxerCallback(Callback callback) {
    }

    /**
     * 停止录制
     */
    void stopRecord();

    /**
     * 是否正在录制中
     */
    boolean isRecording();

    /**
     * 设置观众端是否镜像
     */
    void setAudienceMirror(boolean isOriginMirror, boolean isAudienceMirror);

    /**
     * 获取录制音频回调
     */
    AudioFrameCallback getAudioFrameCallback();

    void forceStopMediaMux();

    /**
     * The audio callback and reporter setters default to no-ops, so recorders may ignore them.
     */
    default void setRecordAudioCallback(FrameDataCallback frameDataCallback) {
    }

    default void setCameraReporter(CameraReporter cameraReporter) {
    }
}
