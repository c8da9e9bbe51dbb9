package com.valdanor.pinduoduo.lego.dependency;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.MessageQueue;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.lego.debug.LegoDebugBridge;
import com.valdanor.pinduoduo.lego.dependency.callback.LoadCallback;
import com.valdanor.pinduoduo.lego.dependency.report.ReportListener;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoResultCallback;
import com.valdanor.pinduoduo.lego.v8.list.ListHost;
import com.valdanor.pinduoduo.lego.v8.list.ListLifecycleListener;
import com.valdanor.pinduoduo.m2.m2function.VideoPreloadSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Everything the Lego engine needs from the app: threading, storage, config, reporting,
 * networking, UI helpers.
 */
public interface LegoHost {
    // Converts a String or Integer to int; any other value gives 0.
    static int toInt(Object o) {
        if (o instanceof String) {
            return SafeCalls.parseInt((String) o);
        }
        if (o instanceof Integer) {
            return UnboxGuard.intValue((Integer) o);
        }
        return 0;
    }

    View createPlaceholderView(ViewGroup viewGroup);

    RecyclerView createVerticalRecycler(Context context);

    RecyclerView createRecyclerView(Context context, ViewGroup viewGroup);

    RecyclerView createHorizontalRecycler(Context context);

    ListLifecycleListener createListListener(RecyclerView recyclerView, ListHost listHost);

    /**
     * Several scheduling entry points take a name string as their first argument for the task.
     */
    void runNamed(String str, Runnable runnable);

    void runOnUi(String str, Runnable runnable);

    void runAsync(String str, Runnable runnable);

    void runOnBackground(String str, Runnable runnable);

    void runDelayed(String str, Runnable runnable, long j);

    void postDelayed(String str, Runnable runnable, long j);

    void postWithToken(Object token, Runnable runnable);

    void runOnIdle(String str, MessageQueue.IdleHandler idleHandler);

    Runnable wrapRunnable(Runnable runnable);

    boolean isAssetExists(Context context, String str);

    InputStream openAssetStream(String str) throws IOException;

    void logDebug(String str);

    boolean checkFileMd5(File file, String str);

    byte[] readBytes(String str);

    File getCacheDir();

    boolean isDebuggable();

    boolean isDebugMode();

    boolean isGrayEnabled();

    /**
     * Kept for callers; marked deprecated.
     */
    @Deprecated
    LegoDebugBridge getDebugBridge();

    /**
     * Store is chosen by the given name; see IMMKVProvider.
     */
    IMMKVProvider getKeyValueStore(String str);

    SharedPreferences getPreferences();

    boolean isAllowed(String str);

    void applyViewStyle(Context context, View view, int i);

    boolean getBooleanConfig(String str, boolean z);

    String getStringWithDefault(String str, String str2);

    boolean getBoolean(String str, boolean z);

    String getConfig(String str, String str2);

    String getAppVersion(Context context);

    String getNetworkType(Context context);

    Application getApplication();

    Activity getCurrentActivity();

    void reportLog(String str);

    String getEngineVersion();

    Typeface loadTypeface(LegoContext legoContext, String str);

    /**
     * Nullable Integer arguments let callers leave codes unset.
     */
    void reportDetailedError(LegoContext legoContext, Integer num, String str, Integer num2, String str2, String str3, String str4, Map<String, String> map, String str5, String str6, Integer num3);

    void reportResult(LegoContext legoContext, int i, int i2, Map<String, String> map, String str);

    void onPageCreated(LegoContext legoContext);

    void onPageDestroyed(LegoContext legoContext);

    void reportPageLoaded(LegoContext legoContext, String str);

    void reportTiming(Context context, String str, Map<String, Long> map);

    String getLocale();

    void preloadVideos(List<VideoPreloadSource> list, String str);

    void setPageStatus(LegoContext legoContext, int i);

    long getTimestamp();

    Object getCurrentState();

    void logPage(LegoContext legoContext, String str);

    void onTrack(String str);

    String getPageId(LegoContext legoContext);

    void removeStore(String str);

    boolean isColdStart();

    String decodeValue(String str, String str2);

    Typeface getDefaultTypeface(Context context);

    Typeface getFallbackTypeface(Context context);

    boolean isDarkMode();

    void applyTextStyle(TextView textView);

    void releasePage(LegoContext legoContext);

    void reportMetrics(long j, Map<String, String> map, Map<String, String> map2, Map<String, Long> map3, Map<String, Float> map4, String str, String str2);

    void dispatchCallback(LegoContext legoContext, JSONObject jSONObject);

    void dispatchEvent(LegoContext legoContext, JSONObject jSONObject);

    void setPageTag(LegoContext legoContext, String str);

    /**
     * The Boolean argument is boxed, so callers may pass null.
     */
    void fetchRemoteResource(String str, String str2, JSONObject jSONObject, Boolean bool, String str3, boolean z, boolean z2, long j, String str4, String str5, LoadCallback<String> loadCallback);

    double getScreenScale();

    /**
     * Result reaches both the LoadCallback and the LegoResultCallback.
     */
    void request(String str, Map<String, String> map, boolean z, LoadCallback<JSONObject> loadCallback, LegoResultCallback legoResultCallback);

    boolean checkPermission(LegoContext legoContext, JSONObject jSONObject);

    String normalizeUrl(String str);

    String getDeviceId();

    JSONObject getDeviceInfo();

    void bindClickAction(View view, String str, Runnable runnable);

    JSONObject getAppInfo();

    ReportListener getReportListener();

    int getRetryCount();

    void bindTag(Object obj, String str);

    String buildSignature(String str, String str2, boolean z, Marker marker);

    String transformUrl(String str);

    String resolveValue(String str);
}
