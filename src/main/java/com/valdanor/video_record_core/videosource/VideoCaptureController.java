/*
 * Contract a camera capture backend fulfils for CameraSource: a readiness check, preparation with
 * parameters, frame listener registration, encode options and release.
 */
package com.valdanor.video_record_core.videosource;

import com.valdanor.video_record_core.config.EncodeParamResolver;

import java.util.Map;

/**
 * 视频采集
 */
public interface VideoCaptureController {

    /**
     * 视频采集参数
     */
    void setEncodeOption(EncodeParamResolver.ResolverInput size);

    /**
     * 返回是否初始化完成， 用于判断当前是否可用，如果返回false 是无法启动元素的
     */
    boolean isReady();

    /**
     * 准备采集数据
     */
    void prepare(Map<String, String> params, Map<String, Float> pinfos);

    /**
     * 释放资源
     */
    void release();


    /**
     * Both stats methods return null unless an implementation overrides them, so callers must
     * handle null.
     */
    default Map<String, String> getStringStats() {
        return null;
    }

    default Map<String, Float> getFloatStats() {
        return null;
    }

    /**
     * 设置监听回调
     */
    void setFrameListener(VideoFrameListener listener);
}
