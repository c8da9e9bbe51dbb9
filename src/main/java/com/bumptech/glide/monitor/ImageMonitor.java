/*
 * A process-wide singleton that forwards image-loading monitor events to one optional
 * MonitorListener. Each listener-backed notify method checks the listener first and does nothing
 * when none is set, and shouldReport then answers false. Some methods first build a parameter map
 * from their arguments. Decode errors are handled apart from the listener: two specific error
 * codes set a static flag that isDecoderBroken reports.
 */
package com.bumptech.glide.monitor;

import android.graphics.Bitmap;

import com.bumptech.glide.load.loader.LoadRecord;
import com.bumptech.glide.request.target.Target;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.glide.pdic.PdicErrorCode;

import java.util.HashMap;
import java.util.Map;

public class ImageMonitor {

    private static class Holder {
        static final ImageMonitor INSTANCE = new ImageMonitor();
    }

    private ImageMonitor() {
    }

    private static ImageMonitor  instance;

    /**
     * The check is not synchronized, but Holder.INSTANCE is created once by class initialization,
     * so any racing threads all store the same object.
     */
    public static ImageMonitor getInstance() {
        if (instance == null) {
            instance = Holder.INSTANCE;
        }

        return instance;
    }

    /**
     * A single slot: setListener replaces any earlier listener, and passing null turns off all
     * forwarding.
     */
    private MonitorListener listener;

    private TimingListener timingListener;

    /**
     * Forwards only when a timing listener is present.
     */
    public void notifyLoadStart(long loadId, final String stepMessage) {
        if(timingListener != null)
            timingListener.onLoadStart(loadId, stepMessage);

    }

    public void notifyLoadEnd(long loadId, final String stepMessage) {
        if(timingListener != null)
            timingListener.onLoadEnd(loadId, stepMessage);

    }

    /**
     * Static and only ever set to true here; nothing in this class clears it, so once set it stays
     * set.
     */
    private static boolean decoderBroken = false;

    /**
     * Only these two codes set the flag and log; any other errCode is ignored completely.
     */
    public void notifyDecodeError(long loadId, final String stepMessage, int errCode) {
        if(errCode == PdicErrorCode.UNSATISFIED_LINK_ERROR.getCode() || errCode == PdicErrorCode.IPDIC_DECODER_INIT_ERROR.getCode()) {
            decoderBroken = true;
            Logger.e("Image.InnerMonitor", "PdicDecoder has occur unrecoverable error, loadId:%d, errorCode:%d, failedMessage:%s", loadId, errCode, stepMessage);
        }
    }

    public boolean isDecoderBroken() {
        return decoderBroken;
    }

    /**
     * 替换注册 ImageMonitor 监听器
     * @param listener 图片监控监听者
     */
    public void setListener(MonitorListener listener){
        this.listener = listener;
    }

    /**
     * The map holds the single key "videoHeader", and the log line is written only when a listener
     * is present.
     */
    public void notifyDecodeVideo(String header){
        if(listener != null){
            Logger.v("Image.InnerMonitor","onDecodeVideo videoHeader:%s", header);

            Map<String,String> params = new HashMap<>(2);
            params.put("videoHeader",header);

            listener.onVideoDecoded(params);
        }
    }

    /**
     * 图片加载请求
     * @param record 图片加载记录LoadRecord
     */
    public void notifyLoadStep(LoadRecord record){
        if(listener != null){
            listener.onLoadRequest(record);
        }
    }

    /**
     * 关注于Glide请求回调的耗时
     * @param sampler 采样器IntervalSampler
     */
    public void notifyRequestMetrics(IntervalSampler sampler) {
        if(listener != null){
            listener.onRequestMetrics(sampler);
        }
    }

    /**
     * 图片加载流程各个阶段状态上报, 加载失败
     * @param loadId 图片加载ID
     * @param stepMessage 失败消息
     */
    public void notifyLoadError(long loadId,final String stepMessage) {
        if(listener != null){
            listener.onTimingEvent(loadId,stepMessage);
        }
    }

    public void notifyLoadSuccess(Map<String,String> params){
        if(listener != null){
            listener.onLoadSuccess(params);
        }
    }

    public void notifyLoadSummary(Map<String,String> params) {
        if (listener != null) {
            listener.onLoadSummary(params);
        }
    }

    public void notifyTargetReady(Target target, boolean useSampling, LoadRecord record) {
        if (listener != null) {
            listener.onTargetReady(target, useSampling, record);
        }
    }

    public void notifyTargetError(Exception e, Target target, LoadRecord record) {
        if (listener != null) {
            listener.onTargetError(e, target, record);
        }
    }

    public void notifyLoadCancel(LoadRecord record) {
        if (listener != null) {
            listener.onLoadCancel(record);
        }
    }

    public void notifyLoadException(Exception e, LoadRecord record) {
        if (listener != null) {
            listener.onLoadException(e, record);
        }
    }

    public void notifyLoadFinish(LoadRecord record) {
        if (listener != null) {
            listener.onLoadFinish(record);
        }
    }

    public void notifyBitmapDecoded(Bitmap bitmap, int radioW, int radioH) {
        if (listener != null) {
            listener.onBitmapDecoded(bitmap, radioW, radioH);
        }
    }

    /**
     * 类转换异常错误
     * @param params 异常信息与堆栈参数集合
     */
    public void notifyClassCastError(Map<String,String> params){
        if(listener != null){
            listener.onClassCastError(params);
        }
    }

    /**
     * 其它错误
     * @param params 异常信息与来源参数集合
     */
    public void notifyOtherError(Map<String,String> params){
        if(listener != null){
            listener.onOtherError(params);
        }
    }

    /**
     * 图片加载失败上报
     * @param url 请求URL
     * @param e 异常
     * @param from 来源
     */
    public void notifyLoadFailed(String url, Throwable e, String from){
        if(listener != null){

            // The url is stored as given, even if null, and a null exception becomes the text
            // "null".
            Map<String,String> params = new HashMap<>();
            params.put("url",url);
            params.put("stack",e!=null?e.toString():"null");

            listener.onLoadFailed(params,from);
        }
    }

    public void notifyDecodeSuccess(LoadRecord record, final int byteCount, final int area) {
        if (listener != null) {
            listener.onDecodeSuccess(record, byteCount, area);
        }
    }

    public void notifyDecodeFailure(LoadRecord record, final int length,final int code){
        if(listener != null){
            listener.onDecodeFailure(record, length, code);
        }
    }

    public void notifyDecodeInfo(Map<String,String> params){
        if(listener != null){
            listener.onDecodeInfo(params);
        }
    }

    public void notifyStepEvent(Map<String,String> params,String stepEvent){
        if(listener != null){
            listener.onStepEvent(params, stepEvent);
        }
    }

    public void notifyStart(){
        if(listener != null){
            listener.onStart();
        }
    }

    public void notifyStop() {
        if (listener != null) {
            listener.onStop();
        }
    }

    /**
     * Without a listener the answer is false, so nothing is reported.
     */
    public boolean shouldReport(String uuid, String url) {
        if (listener != null) {
            return listener.shouldReport(uuid, url);
        } else {
            return false;
        }
    }

    /**
     * IntervalSampler checks this first, so it skips all timing work when nobody listens.
     */
    public boolean hasListener(){
        return listener != null;
    }

}
