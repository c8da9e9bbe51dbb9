package com.valdanor.pinduoduo.lego.debug;

import android.content.Context;
import android.view.View;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.dependency.IMMKVProvider;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.m2.value.DebugProfiler;

import java.util.Map;

import org.json.JSONObject;

/**
 * What the lego engine asks of the debug module (the "LegoDebugService" route): liveload, the
 * request and image logs, storage mirroring, UI test recording, the script debugger and the
 * profiler. Without the debug module the host hands out no bridge, and the callers skip it.
 */
public interface LegoDebugBridge {

    /**
     * When the script debugger pauses: not now, now, on every exception, or on uncaught ones.
     */
    enum PauseMode {
        NotNow,
        Now,
        ExceptionsAll,
        ExceptionsUncaught
    }

    // liveload: templates served by the developer's machine
    boolean isLiveloadOn();

    String getLiveloadHttpAddress();

    /**
     * The liveload entry of the given page (its url, lego_ssr_local, lego_index_data), or null.
     */
    JSONObject getLiveloadInfo(String ssrApi);

    // switches of the debug panel
    boolean isUseDevTools();

    boolean isShowLeakDialog();

    boolean isUseCPUProfile();

    // logs
    void sendNavigationLog(String pageName, long pageLoadTime);

    void sendImgLog(int templateVersion, String url, String imgId, long startTimeMs, float smallImgEndTs, String error);

    void requestOnSend(String url, long startTimeMs, float signTs, String requestId);

    void requestOnSuccess(String url, long startTimeMs, float networkRequestTime, Map<String, String> requestHeader, String requestId);

    void requestOnFail(String url, long startTime, float diffTime, String errMsg, String code);

    // storage mirroring
    void keepMMKV(IMMKVProvider mmkv);

    void storagePutString(IMMKVProvider mmkv, String key, String value);

    void storageRemove(IMMKVProvider mmkv, String key);

    void storageClear(IMMKVProvider mmkv);

    // UI tests
    void startUITestSuite(Context context, String testSuiteName);

    void endUITestSuite(Context context, String testSuiteName);

    void snapRecord(View container, String caseName, Context context);

    // script debugger
    boolean attachV8Debugger(ExpressionContext expressionContext, LegoContext legoContext);

    void setPauseMode(ExpressionContext expressionContext, PauseMode pauseMode);

    void bindV8Context(LegoContext legoContext, ExpressionContext expressionContext);

    // profiler
    boolean enableFileWatch(boolean enable, DebugProfiler.ProfilerState state);

    void sendRequestWithRetry(String name, int type, int depth, DebugProfiler.ProfilerState state);

    void registerCallback(DebugProfiler.ProfilerState state);

    void setCallbackEnabled(boolean enabled, DebugProfiler.ProfilerState state);

    void onCpuProfileStopped(LegoContext legoContext);

    /** A named time mark (microseconds) for the debug panel's performance view. */
    void mark(String name, long timeMicros);
}
