package com.bumptech.glide.monitor;

import android.graphics.Bitmap;

import com.bumptech.glide.load.loader.LoadRecord;
import com.bumptech.glide.request.target.Target;

import java.util.Map;

/**
 * Receives every event forwarded by ImageMonitor, which holds at most one listener and calls these
 * methods only while one is set. Map keys come from the callers: onVideoDecoded gets
 * "videoHeader"; onClassCastError gets "classCastE" and "stack"; onOtherError gets "otherE" and
 * "from"; onLoadFailed gets "url" and "stack", where stack is the text "null" if there was no
 * throwable. onRequestMetrics gets a sampler holding at least one cost. If no listener is set,
 * shouldReport is answered false.
 */
public interface MonitorListener {
    /**
     * video信息上报
     * @param params 视频信息上报参数集合
     */
    void onVideoDecoded(Map<String, String> params);

    /**
     * 类转换异常错误
     * @param params 异常信息与堆栈参数集合
     */
    void onClassCastError(Map<String, String> params);

    /**
     * 其它错误
     * @param params 异常信息与来源参数集合
     */
    void onOtherError(Map<String, String> params);

    /**
     * 图片加载失败上报
     * @param params 请求URL与异常信息参数集合
     * @param from 来源
     */
    void onLoadFailed(Map<String, String> params, String from);

    /**
     * 图片加载请求
     * @param record 图片加载记录LoadRecord
     */
    void onLoadRequest(LoadRecord record);

    /**
     * 关注于Glide请求回调的耗时
     * @param sampler 采样器IntervalSampler
     */
    void onRequestMetrics(IntervalSampler sampler);

    /**
     * 图片加载流程各个阶段状态上报, 加载失败
     * @param loadId 图片加载ID
     * @param stepMessage 失败消息
     */
    void onTimingEvent(long loadId, final String stepMessage);

    /**
     * 图片加载成功上报
     * @param params 图片加载各个阶段上报参数集合
     */
    void onLoadSuccess(Map<String, String> params);

    /**
     * Target ready.
     *
     * @param target      the target
     * @param useSampling the sampling flag
     * @param record      the load record
     */
    void onTargetReady(Target target, boolean useSampling, LoadRecord record);

    /**
     * On target exception.
     *
     * @param e      the exception
     * @param target the target
     * @param record the load record
     */
    void onTargetError(Exception e, Target target, LoadRecord record);

    /**
     * 取消
     *
     * @param record the load record
     */
    void onLoadCancel(LoadRecord record);

    /**
     *加载异常回调
     *
     * @param e      the exception
     * @param record the load record
     */
    void onLoadException(Exception e, LoadRecord record);

    /**
     * On load finish.
     *
     * @param record the load record
     */
    void onLoadFinish(LoadRecord record);

    /**
     * On bitmap decoded.
     *
     * @param bitmap the bitmap
     * @param radioW the width ratio
     * @param radioH the height ratio
     */
    void onBitmapDecoded(Bitmap bitmap, final int radioW, final int radioH);

    /**
     * On decode success.
     *
     * @param record    the load record
     * @param byteCount the byte count
     * @param area      the area
     */
    void onDecodeSuccess(LoadRecord record, final int byteCount, final int area);

    /**
     * Decode failure.
     *
     * @param record the load record
     * @param length the length
     * @param code   the error code
     */
    void onDecodeFailure(LoadRecord record, final int length,final int code);

    /**
     * Decode info.
     *
     * @param params the params.
     */
    void onDecodeInfo(Map<String, String> params);

    /**
     * Load start
     */
    void onStart();

    /**
     * Load stop.
     */
    void onStop();

    /**
     * Load summary.
     *
     * @param params the params.
     */
    void onLoadSummary(Map<String, String> params);

    /**
     * Event.
     *
     * @param params    the params.
     * @param stepEvent the step event.
     */
    void onStepEvent(Map<String,String> params, String stepEvent);

    /**
     * Should report.
     *
     * @param uuid the uuid
     * @param url  the url
     * @return true if should report.
     */
    boolean shouldReport(String uuid, String url);

}
