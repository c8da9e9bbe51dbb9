/*
 * Holds one process-wide instance, built the first time getInstance loads the nested Holder class;
 * its constructor fetches the debug bridge from LegoDependency's host once. Each forwarding method
 * passes its arguments unchanged to that bridge when it is non-null and otherwise does nothing,
 * with the boolean ones returning false. hasDebugBridge and getDebugBridge expose the field
 * directly. ReportHelper relies on this, reporting unconditionally and letting this class absorb
 * the case where no bridge exists.
 */
package com.valdanor.pinduoduo.lego.v8.report;

import android.content.Context;
import android.view.View;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.debug.LegoDebugBridge;
import com.valdanor.pinduoduo.lego.dependency.IMMKVProvider;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

import java.util.Map;

/**
 *
 * 统一代理的单例类，用于转发各种debug相关的请求
 * 如果没有接入LegoDebug，则DebugBridge方法全部不起作用
 */
public class DebugRegistry {
    /**
     * Runs once, inside Holder's static initializer; this class never assigns the field anywhere
     * else.
     */
    private DebugRegistry(){
        debugBridge = LegoDependency.getHost().getDebugBridge();
    }

    /**
     * May return null when no bridge is present, so direct users must check it.
     */
    public LegoDebugBridge getDebugBridge() {
        return debugBridge;
    }

    public static DebugRegistry getInstance(){
        return DebugRegistry.Holder.INSTANCE;
    }

    /**
     * Null means no debug bridge; each forwarding method tests it before calling.
     */
    LegoDebugBridge debugBridge;

    /**
     * Without a bridge, liveload is reported as off.
     */
    public boolean isLiveloadOn() {
        if(debugBridge != null){
            return debugBridge.isLiveloadOn();
        }
        return false;
    }
    public void sendNavigationLog(String pageName, long pageLoadTime) {
        if(debugBridge != null){
            debugBridge.sendNavigationLog(pageName, pageLoadTime);
        }
    }
    public void sendImgLog(int templateVersion, String url, String imgId, long startTimeMs, float smallImgEndTs, String error) {
        if(debugBridge != null){
            debugBridge.sendImgLog(templateVersion, url, imgId, startTimeMs, smallImgEndTs, error);
        }
    }

    public void requestOnSend(String url, long startTimeMs, float signTs, String requestId) {
        if(debugBridge != null){
            debugBridge.requestOnSend(url, startTimeMs, signTs, requestId);
        }
    }

    public void requestOnSuccess(String url, long startTimeMs, float networkRequestTime, Map<String, String> requestHeader, String requestId) {
        if(debugBridge != null){
            debugBridge.requestOnSuccess(url, startTimeMs, networkRequestTime, requestHeader, requestId);
        }
    }

    public void requestOnFail(String url, long startTime, float diffTime, String errMsg, String code) {
        if(debugBridge != null){
            debugBridge.requestOnFail(url, startTime, diffTime, errMsg, code);
        }
    }

    /**
     * The storage methods only notify the bridge about operations on the given provider; they do
     * not perform the put, remove or clear themselves.
     */
    public void keepMMKV(IMMKVProvider mmkvBuzz) {
        if(debugBridge != null){
            debugBridge.keepMMKV(mmkvBuzz);
        }
    }

    public void storagePutString(IMMKVProvider getKeyValueBuzz, String key, String value) {
        if(debugBridge != null){
            debugBridge.storagePutString(getKeyValueBuzz, key, value);
        }
    }

    public void storageRemove(IMMKVProvider getKeyValueBuzz, String key) {
        if(debugBridge != null){
            debugBridge.storageRemove(getKeyValueBuzz, key);
        }
    }

    public void storageClear(IMMKVProvider getKeyValueBuzz) {
        if(debugBridge != null){
            debugBridge.storageClear(getKeyValueBuzz);
        }
    }

    /**
     * Start and end are forwarded independently; nothing here pairs them or checks their order.
     */
    public void startUITestSuite(Context context, String testSuiteName) {
        if(debugBridge != null){
            debugBridge.startUITestSuite(context, testSuiteName);
        }
    }

    public void endUITestSuite(Context context, String testSuiteName) {
        if(debugBridge != null){
            debugBridge.endUITestSuite(context, testSuiteName);
        }
    }

    public void snapRecord(View container, String caseName, Context context) {
        if(debugBridge != null){
            debugBridge.snapRecord(container, caseName, context);
        }
    }

    public boolean hasDebugBridge() {
        return debugBridge != null;
    }

    /**
     * Returns the bridge's answer, or false without a bridge, so false covers both a refused
     * attach and a missing bridge.
     */
    public boolean attachV8Debugger(ExpressionContext expressionContext, LegoContext legoContext) {
        if(debugBridge != null){
            return debugBridge.attachV8Debugger(expressionContext, legoContext);
        }
        return false;
    }

    public void setPauseMode(ExpressionContext expressionContext, LegoDebugBridge.PauseMode pauseMode) {
        if(debugBridge != null){
           debugBridge.setPauseMode(expressionContext, pauseMode);
        }
    }

    /**
     * A performance mark (name and time in microseconds) for the debug tools.
     */
    public void mark(String name, long timeMicros) {
        if(debugBridge != null){
            debugBridge.mark(name, timeMicros);
        }
    }

    /**
     * The JVM initializes this nested class, and so builds the instance, once, on the first
     * getInstance call.
     */
    private static class Holder {
        private static final DebugRegistry INSTANCE = new DebugRegistry();
    }
}
