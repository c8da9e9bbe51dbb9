/*
 * Only toInt has a body; every other member is abstract and is supplied by whatever object was
 * passed to LegoDependency.setHost. Engine code reaches it through LegoDependency.getHost(), which
 * throws IllegalStateException when no host is set, so no member here is reachable before that
 * injection. In the loaders shown, runIo carries blocking work off the calling thread:
 * CachedJsLoader runs its md5 check and its main-thread fallback to the parent loader through it,
 * and JsLoader runs a bare download loader through it.
 */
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
import com.valdanor.pinduoduo.m2.m2function.M2Functions2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * What the lego engine asks of the app it runs in (threads, config, reporting, typefaces, list
 * views, templates); LegoMiscImpl is the app's implementation. The members carry the names of
 * that implementation.
 */
public interface LegoHost {
    /**
     * Coerces a loosely typed value to int: a String goes to SafeCalls.parseInt, an Integer is
     * unboxed through UnboxGuard, and every other input, null included, yields 0. Only the exact
     * Integer type is unboxed, so toInt(7) gives 7 while toInt(7L) or toInt(7.0) gives 0.
     */
    static int toInt(Object o) {
        if (o instanceof String) {
            return SafeCalls.parseInt((String) o);
        }
        if (o instanceof Integer) {
            return UnboxGuard.intValue((Integer) o);
        }
        return 0;
    }

    /**
     * Module, error code and retry count are boxed Integers here, unlike the int parameters of
     * reportErrorWithModule, so callers of this form can pass null for them; tags is a flat
     * string-to-string map.
     */
    void reportErrorDetail(LegoContext context, Integer module, String pageName, Integer errorCode, String page, String path, String errorMsg, Map<String, String> tags, String reportUrl, String realIp, Integer retryCount);

    int getGoTopViewId();

    ListLifecycleListener createListLifecycleListener(RecyclerView recyclerView, ListHost host);

    View inflateGoTopView(ViewGroup parent);

    void adjustGoTopMargin(Context context, View view, int additionalMargin);

    RecyclerView createNestedRecyclerView(Context context, ViewGroup parent);

    RecyclerView createPullRecyclerView(Context context);

    RecyclerView createFooterRecyclerView(Context context);

    Typeface getCustomTypeface(LegoContext legoContext, String fontName);

    void registerAppStateListener(LegoContext legoContext);

    void unregisterAppStateListener(LegoContext legoContext);

    boolean checkApplicationFlag();

    /**
     * Four config readers share one shape: getConfig, getConfigString, getConfigStringWithOptions
     * and getConfigBoolean each take a key and a default of the result type. Only the options form
     * also takes a flag and a Marker, whose contract says it is told the new text when the config
     * changes.
     */
    String getConfig(String key, String defaultValue);

    String getTemplatePathOverride(String lib);

    String getTemplateCacheOverride(String lib);

    InputStream openAsset(String assetName) throws IOException ;

    boolean needUpgrade(Context context, String key);

    String getVersionName(Context context);

    SharedPreferences getTemplateCachePrefs();

    /**
     * Template fetch whose result comes back through LoadCallback typed as JSONObject, so
     * onSuccess delivers parsed JSON; a LegoResultCallback is passed alongside it.
     */
    void requestTemplate(String url, Map<String, String> headers, boolean recordHit, LoadCallback<JSONObject> loadCallback, LegoResultCallback legoResultCallback);

    LegoDebugBridge getDebugBridge();

    boolean deleteFile(File file, String tag);

    byte[] readBytes(String content);

    boolean fileExists(String filePath);

    String readCompFile(String compName, String filePath);

    void dispatchEvent(LegoContext context, String eventName);

    Typeface getPayTypeface(Context context);

    String getUrlOverride(String url);

    void watchFinalize(Object watcher, Runnable callback);

    File getCacheDirOverride();

    void onProgress(LegoContext legoContext, int progress);

    void reportCustomEvent(Context context, String json, Map<String, Long> intValues);

    void reportCustomTrack(long eventId, Map<String, String> tags, Map<String, String> extras, Map<String, Long> intValues, Map<String, Float> numberValues, String reportUrl, String realIp);

    void reportErrorWithModule(LegoContext context, int errorCode, int module, Map<String, String> tags, String errorMsg);

    /**
     * String fetch with the same LoadCallback contract as requestTemplate but typed String. The
     * request body is a JSONObject, and needAnonymousCookie is a boxed Boolean, so it can be null.
     */
    void requestString(String url, String method, JSONObject content, Boolean needAnonymousCookie, String cacheKey, boolean skipCache, boolean retry, long defaultValueLength, String valueFingerprint, String auth, LoadCallback<String> loadCallback);

    /**
     * Each task method takes a tag string before the work; the loaders shown pass descriptive
     * labels such as "CachedJSLoader#CallNextLoader" and "LegoLoaderStartLoadSync".
     */
    void runOnUiThread(String tag, Runnable task);

    void handleDataSourceState(LegoContext legoContext, JSONObject jsonData);

    void dispatchJson(LegoContext legoContext, JSONObject data);

    void notifyFinished(LegoContext legoContext);

    ReportListener getReportListener();

    void runOnUiThreadDelayed(String tag, Runnable task, long delay);

    /**
     * Hands out one IMMKVProvider per channel name, giving string gets, puts, removal and key
     * listing, finished by commit or apply.
     */
    IMMKVProvider createMmkvProvider(String channel);

    void preloadLds(String lds);

    double getPerfMetricValue();

    JSONObject getPerfExtras();

    JSONObject getPerfDetails();

    void postViewTask(View view, String tag, Runnable task);

    Runnable wrapNoLog(Runnable r);

    void preloadVideoList(List<M2Functions2.VideoPreloadSource> sources, String bizTag);

    void startPreload(String bizTag);

    void clearPreload(String bizTag);

    void stopPreload(String bizTag);

    String getApiBaseUrl();

    String getUrlPrefix();

    boolean isDebugBuild();

    void applySafetyFont(TextView textView);

    Typeface getIconTypeface(Context context);

    boolean isFlowControl(String key, boolean defaultValue);

    boolean isDebugEnabled();

    boolean isForeground();

    String getDeviceId(Context context);

    String encodeString(String text);

    boolean isWifiConnected();

    boolean isMobileConnected();

    void releaseView(View view);

    void initKeyboardMonitor(LegoContext legoContext);

    String getLegoCookie();

    String generateSign(String first, String second);

    boolean isEnvOne();

    boolean isEnvTwo();

    String getPageSn(LegoContext legoContext);

    Object createEmptyListener();

    void setTag(Object obj, String v8Value);

    void navigateTo(LegoContext legoContext, String url);

    Application getApplication();

    Activity getTopActivity();

    void runDelayed(String tag, Runnable task, long delay);

    void runCompute(String tag, Runnable task);

    void runSingle(String tag, Runnable task);

    void addIdleHandler(String tag, MessageQueue.IdleHandler idleHandler);

    void runIo(String tag, Runnable task);

    long getLocalTime();

    String getSecureInfo(Context context);

    String getUserAgent();

    String getConfigString(String key, String defaultValue);

    String getConfigStringWithOptions(String key, String defaultValue, boolean flag, Marker marker);

    boolean getConfigBoolean(String key, boolean defaultValue);

    boolean trackClick(LegoContext context, JSONObject track);

    void trackImpression(LegoContext context, String data);
}
