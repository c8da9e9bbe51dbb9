/*
 * Acts as the LegoHost that the Lego engine calls for anything app-specific: error and custom
 * reports, click and impression tracking, thread scheduling, remote config, files and components,
 * typefaces, network state and navigation. Most methods delegate one-to-one to an app service.
 * Several methods share state through slots on the LegoContext they receive. The user data slot
 * caches a TypefaceProvider, the registration slot holds the app-state MessageReceiver, extra data
 * is expected to be a LegoDataSource, and the storage handle is expected to be a
 * LegoEventListener. registerAppStateListener must run before unregisterAppStateListener for the
 * same context.
 */
package com.valdanor.pinduoduo.lego.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.MessageQueue;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melvetor.android.common.interfaces.RequestInfoProvider;
import com.melvetor.android.common.useragent.UserAgentHelper;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.core.track.api.report.model.ErrorReport;
import com.valdanor.el.v8.bridge.LegoV8Tracker;
import com.valdanor.el.v8.bridge.PerfStatsBridge;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.apm.common.FinalizeWatcher;
import com.valdanor.pinduoduo.apm.common.utils.CommonUtil;
import com.valdanor.pinduoduo.appstatus.AppStatusManager;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.fs.component2.VitaComp;
import com.valdanor.pinduoduo.basekit.commonutil.Base64Util;
import com.valdanor.pinduoduo.basekit.commonutil.VersionUtils;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.migration.UuidMigrationTask;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.common.track.EventTrackSafetyUtils;
import com.valdanor.pinduoduo.device.StorageFileUtils;
import com.valdanor.pinduoduo.q.typeface.TypefaceProvider;
import com.valdanor.pinduoduo.q.typeface.TypefaceProviders;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.lego.debug.ILegoDebugService;
import com.valdanor.pinduoduo.lego.debug.LegoDebugBridge;
import com.valdanor.pinduoduo.lego.dependency.IMMKVProvider;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.dependency.LegoHost;
import com.valdanor.pinduoduo.lego.dependency.Marker;
import com.valdanor.pinduoduo.lego.dependency.callback.LoadCallback;
import com.valdanor.pinduoduo.lego.dependency.report.ReportListener;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.network.LegoRequestModel;
import com.valdanor.pinduoduo.lego.service.ILegoPreloadService;
import com.valdanor.pinduoduo.app_lego.v8.KeyboardPopupWindow;
import com.valdanor.pinduoduo.lego.v8.context.EmptyLegoListener;
import com.valdanor.pinduoduo.lego.v8.context.KeyboardCallbackRegistry;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoResultCallback;
import com.valdanor.pinduoduo.lego.v8.context.MmkvProvider;
import com.valdanor.pinduoduo.lego.v8.context.PayloadHelper;
import com.valdanor.pinduoduo.lego.v8.list.EmptyListLifecycleListener;
import com.valdanor.pinduoduo.lego.v8.list.ListHost;
import com.valdanor.pinduoduo.lego.v8.list.ListLifecycleListener;
import com.valdanor.pinduoduo.lego.v8.utils.DisplayUtil;
import com.valdanor.pinduoduo.lego.view.LegoDataSource;
import com.valdanor.pinduoduo.lego.view.LegoEventListener;
import com.valdanor.pinduoduo.m2.m2function.M2Functions2;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.threadpool.MainIdleTask;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.widget.pay.SafetyPayFontHelper;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.ServiceEnv;
import garnolix.webkit.CookieManager;
import com.valdanor.station.secure.SecureInfoHelper;
import com.valdanor.station.util.PageStackManager;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LegoMiscImpl implements LegoHost {
  /**
   * One tracker instance is shared by all instances of this class; getReportListener hands back
   * this same object on every call.
   */
  private static final ReportListener REPORT_LISTENER = new LegoV8Tracker();

  /**
   * Builds one error report from nullable arguments, copying each into the builder or report only
   * when it is non-null, so absent values keep the builder's defaults. Tags are first merged with
   * Lego extra info derived from the context.
   */
  @Override
  public void reportErrorDetail(
      LegoContext context,
      Integer module,
      String pageName,
      Integer errorCode,
      String page,
      String path,
      String errorMsg,
      Map<String, String> tags,
      String reportUrl,
      String realIp,
      Integer retryCount) {
    Map<String, String> pingbackTags = PayloadHelper.addLegoExtraInfo(tags, context);

    ErrorReport.ErrorReportBuilder builder = new ErrorReport.ErrorReportBuilder();
    if (module != null) builder.withModule(UnboxGuard.unboxInteger(module));
    if (pageName != null) builder.withPageName(pageName);
    if (errorCode != null) builder.withErrorCode(UnboxGuard.unboxInteger(errorCode));
    if (page != null) builder.withPage(page);
    if (path != null) {
      builder.withPageUrl(path);
      builder.withPagePath(Uri.parse(path).getPath());
    }
    if (errorMsg != null) builder.withErrorMsg(errorMsg);
    builder.setTags(pingbackTags);
    ErrorReport report = builder.build();
    // These three fields are set on the already built report rather than through the builder.
    if (reportUrl != null) report.setReportUrl(reportUrl);
    if (realIp != null) report.setServerIp(realIp);
    if (retryCount != null) report.setRetryCount(UnboxGuard.unboxInteger(retryCount));
    ITracker.PMMReport().submitErrorReport(report);
  }

  /**
   * Maps the background message name to onAppForeground(false) and the foreground name to
   * onAppForeground(true). An empty or null name, and any other name, is ignored.
   */
  private static void handleAppStateMessage(LegoContext legoContext, JsonMessage jsonMessage) {
    String name = jsonMessage.name;
    if (TextUtils.isEmpty(name)) return;
    if (NullSafeOps.safeStringEquals("app_go_to_back_4750", name)) {
      legoContext.onAppForeground(false);
    } else if (NullSafeOps.safeStringEquals("app_go_to_front_4750", name)) {
      legoContext.onAppForeground(true);
    }
  }

  @Override
  public int getGoTopViewId() {
    return 2131362942;
  }

  @Override
  public ListLifecycleListener createListLifecycleListener(RecyclerView recyclerView, ListHost host) {
    return new EmptyListLifecycleListener(recyclerView, host);
  }

  /**
   * The view is inflated with attachToRoot false so that the parent supplies its layout params,
   * and it is then added explicitly. The returned view is the child found by a fixed id, not the
   * inflated root, so it is null if the layout lacks that child.
   */
  @Override
  public View inflateGoTopView(ViewGroup parent) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_base_layout_go_top_lego, parent, false);
    parent.addView(view);
    return view.findViewById(2131362362);
  }

  /**
   * Sets a 16dp right margin and a 76dp bottom margin. additionalMargin is added after the dp
   * conversion, so it is in pixels: if dpToPx(76) gives 228, an extra 20 makes 248. The layout
   * params must be FrameLayout.LayoutParams or the cast throws; a null view is left alone.
   */
  @Override
  public void adjustGoTopMargin(Context context, View view, int additionalMargin) {
    int[] defaultMargins = new int[]{16, 76};
    if (view != null) {
      FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) view.getLayoutParams();
      frameParams.rightMargin = DisplayUtil.dpToPx(
              NullSafeOps.safeIntArrayGet(defaultMargins, 0));
      frameParams.bottomMargin = DisplayUtil.dpToPx(
              NullSafeOps.safeIntArrayGet(defaultMargins, 1)) + additionalMargin;
      view.setLayoutParams(frameParams);
    }
  }

  /**
   * Always throws an Error, so the engine must never ask this host for a nested list.
   */
  @Override
  public RecyclerView createNestedRecyclerView(Context context, ViewGroup parent) {
    throw new Error("不支持嵌套列表");
  }

  /**
   * Returns null; the pull-to-refresh list and the footer list below are both left to the engine.
   */
  @Override
  public RecyclerView createPullRecyclerView(Context context) {
    return null;
  }

  @Override
  public RecyclerView createFooterRecyclerView(Context context) {
    return null;
  }

  /**
   * The fetched typeface is not handed back from here. The callback only logs the outcome, and a
   * null holder or a null typeface inside it counts as a failed download.
   */
  private void downloadCustomTypeface(final String fontName, final TypefaceProvider typefaceProvider) {
    LegoLog.info("LegoV8.MiscImpl", fontName + " 未找到, 开始下载");
    typefaceProvider.getTypefaceAsync(fontName, new TypefaceProviders.TypefaceCallback() {
      @Override
      public void onLoaded(TypefaceProviders.TypefaceHolder typefaceHolder) {
        LegoLog.info("LegoV8.MiscImpl", fontName + (typefaceHolder == null || typefaceHolder.typeface == null ? " 下载失败" : " 下载成功"));
      }
    });
  }

  /**
   * The provider is stored in the context's user data on the first call and reused on later calls
   * for that context. Any non-provider user data is replaced by it.
   */
  @Override
  public Typeface getCustomTypeface(LegoContext legoContext, String fontName) {
    TypefaceProvider typefaceProvider = null;
    if (legoContext.getUserData() instanceof TypefaceProvider) {
      typefaceProvider = (TypefaceProvider) legoContext.getUserData();
    } else {
      typefaceProvider = TypefaceProviders.getProvider();
      legoContext.setUserData(typefaceProvider);
    }
    TypefaceProviders.TypefaceHolder typefaceHolder = typefaceProvider.getTypeface(fontName);
    // On a miss the caller gets null at once and the download starts on a compute thread. A hit
    // returns the holder's typeface.
    if (typefaceHolder == null) {
      TypefaceProvider finalTypefaceProvider = typefaceProvider;
      ThreadPool.getInstance().computeTask(ThreadBiz.Lego, "MiscImpl#getCustomTypeface", () ->
              downloadCustomTypeface(fontName, finalTypefaceProvider));
      return null;
    } else {
      LegoLog.info("LegoV8.MiscImpl", fontName + " 已找到");
      return typefaceHolder.typeface;
    }
  }

  /**
   * The receiver is kept in the context's registration slot because unregisterAppStateListener
   * needs the same receiver object to unregister it for the same two message names.
   */
  @Override
  public void registerAppStateListener(LegoContext legoContext) {
    MessageReceiver messageReceiver = message -> handleAppStateMessage(legoContext, message);
    MessageCenter2.getInstance().registerReceivers(messageReceiver, Arrays.asList(
            "app_go_to_front_4750", "app_go_to_back_4750"
    ));
    legoContext.setRegistration(messageReceiver);
  }

  @Override
  public void unregisterAppStateListener(LegoContext legoContext) {
    // Reads back the receiver stored by registerAppStateListener, then clears the slot after
    // unregistering.
    MessageReceiver messageReceiver = (MessageReceiver) legoContext.getRegistration();
    MessageCenter2.getInstance().unregisterReceivers(messageReceiver, Arrays.asList(
            "app_go_to_front_4750", "app_go_to_back_4750"));
    legoContext.setRegistration(null);
  }

  @Override
  public boolean checkApplicationFlag() {
    // Reports whether the running application is debuggable, which is separate from isDebugBuild
    // and isDebugEnabled.
    return CommonUtil.isDebuggable(getApplication());
  }

  @Override
  public String getConfig(String key, String defaultValue) {
    return Configuration.getInstance().getConfiguration(key, defaultValue);
  }

  /**
   * A null return here and in getTemplateCacheOverride means no override for the given lib.
   */
  @Override
  public String getTemplatePathOverride(String lib) {
    return null;
  }

  @Override
  public String getTemplateCacheOverride(String lib) {
    return null;
  }

  @Override
  public InputStream openAsset(String assetName) throws IOException {
    return Foundation.getInstance().getApplication().getAssets().open(assetName);
  }

  /** True when the given (required) version is higher than the app's, i.e. the app must be upgraded. */
  @Override
  public boolean needUpgrade(Context context, String key) {
    // The app's own version name is the first argument and the requested version is the second.
    return VersionUtils.versionCompare(VersionUtils.getVersionName(context), key);
  }

  @Override
  public String getVersionName(Context context) {
    return VersionUtils.getVersionName(context);
  }

  @Override
  public SharedPreferences getTemplateCachePrefs() {
    return KvStoreFactory.getSharedPreferences("lego_template_cache", true);
  }

  @Override
  public void requestTemplate(String url, Map<String, String> headers, boolean recordHit, LoadCallback<JSONObject> loadCallback, LegoResultCallback legoResultCallback) {
    LegoRequestModel.requestSsrV8(url, headers, recordHit, loadCallback);
  }

  /**
   * Returns null when no "LegoDebugService" route is registered, so callers must handle a missing
   * debug bridge.
   */
  @Override
  public LegoDebugBridge getDebugBridge() {
    return Router.hasRoute("LegoDebugService") ?
            Router.build("LegoDebugService").getModuleService(ILegoDebugService.class) : null;
  }

  @Override
  public boolean deleteFile(File file, String tag) {
    return SensitiveApiGuard.deleteFile(file);
  }

  @Override
  public byte[] readBytes(String content) {
    // content is taken as Base64 text; the decoded bytes are returned.
    return Base64Util.decode(content);
  }

  @Override
  public boolean fileExists(String filePath) {
    return StorageFileUtils.isFileExists(filePath);
  }

  /**
   * Returns the file's path, not its contents, and only when the component exists and holds an
   * existing file at filePath; otherwise it returns null.
   */
  @Override
  public String readCompFile(String compName, String filePath) {
    VitaComp comp = VitaManager.getInstance().getComponentFile(compName);
    String result = null;
    if (comp != null) {
      File file = comp.getFile2(filePath);
      if (file != null && NullSafeOps.safeFileExists(file)) {
        String path = NullSafeOps.safeGetFilePath(file);
        result = path;
      }
      // The component is released whenever it was obtained, after its path has been read, whether
      // or not the file was found.
      comp.release();
    }
    return result;
  }

  /**
   * Events reach the data source only when the context's extra data is a LegoDataSource. A null
   * event name is sent as the string "null".
   */
  @Override
  public void dispatchEvent(LegoContext context, String eventName) {
    Object extraData = context.getExtraData();
    if (extraData instanceof LegoDataSource) {
      ((LegoDataSource) extraData).dispatchEvent(eventName == null ? "null" : eventName);
    }
  }

  @Override
  public Typeface getPayTypeface(Context context) {
    return SafetyPayFontHelper.loadTypeface(context);
  }

  @Override
  public String getUrlOverride(String url) {
    return null;
  }

  @Override
  public void watchFinalize(Object watcher, Runnable callback) {
    // The method reference adapts the Runnable to the callback type FinalizeWatcher.watch expects.
    FinalizeWatcher.watch(watcher, callback::run);
  }

  @Override
  public File getCacheDirOverride() {
    return null;
  }

  /**
   * Assumes the storage handle is a LegoEventListener. Any other object makes the cast throw, and
   * a null handle throws on the call; the same holds for dispatchJson and notifyFinished.
   */
  @Override
  public void onProgress(LegoContext legoContext, int progress) {
    ((LegoEventListener) legoContext.getStorageHandle()).onProgress(progress);
  }

  @Override
  public void reportCustomEvent(Context context, String json, Map<String, Long> intValues) {

  }

  /**
   * Builds a custom report from all the given maps. The report URL and server IP are set only when
   * they are non-empty; reportErrorDetail checks such fields only for null.
   */
  @Override
  public void reportCustomTrack(long eventId, Map<String, String> tags, Map<String, String> extras,
      Map<String, Long> intValues, Map<String, Float> numberValues, String reportUrl, String realIp) {
    com.valdanor.core.track.api.report.model.CustomReport customReport =
        new CustomReport.CustomReportBuilder()
            .setReportId(eventId)
            .setTags(tags)
            .setExtras(extras)
            .setLongFields(intValues)
            .setFloatFields(numberValues)
            .build();
    if (!TextUtils.isEmpty(reportUrl)) {
      customReport.setReportUrl(reportUrl);
    }

    if (!TextUtils.isEmpty(realIp)) {
      customReport.setServerIp(realIp);
    }

    ITracker.PMMReport().submitCustomReport(customReport);
  }

  /**
   * Uses the same tag merging as reportErrorDetail. Because errorCode and module are primitives,
   * they are always set; only errorMsg is optional.
   */
  @Override
  public void reportErrorWithModule(LegoContext context, int errorCode, int module, Map<String, String> tags, String errorMsg) {
    Map<String, String> pingbackTags = PayloadHelper.addLegoExtraInfo(tags, context);

    ErrorReport.ErrorReportBuilder builder = new ErrorReport.ErrorReportBuilder();
    builder.withErrorCode(errorCode).withModule(module).setTags(pingbackTags);
    if (errorMsg != null) builder.withErrorMsg(errorMsg);
    ErrorReport report = builder.build();
    ITracker.PMMReport().submitErrorReport(report);
  }

  @Override
  public void requestString(String url, String method, JSONObject content, Boolean needAnonymousCookie, String cacheKey, boolean skipCache, boolean retry, long defaultValueLength, String valueFingerprint, String auth, LoadCallback<String> loadCallback) {
    LegoRequestModel.requestSsrString(url, method, content, cacheKey, skipCache, retry, defaultValueLength, loadCallback);
  }

  @Override
  public void runOnUiThread(String tag, Runnable task) {
    ThreadPool.getInstance().uiTask(ThreadBiz.Lego, tag, task);
  }

  /**
   * The extra data must be a LegoDataSource for the cast. A "loading" key calls onComplete with
   * its boolean, and an "error" key calls onErrorCode. optInt gives 0 for a non-numeric error
   * value. Both calls can fire in order for one object: {"loading":false,"error":3} gives
   * onComplete(false, "") and then onErrorCode(3).
   */
  @Override
  public void handleDataSourceState(LegoContext legoContext, JSONObject jsonData) {
    LegoEventListener listener = ((LegoDataSource) legoContext.getExtraData()).getLegoEventListener();
    if (jsonData.has("loading")) listener.onComplete(jsonData.optBoolean("loading"), "");
    if (jsonData.has("error")) {
      int error = jsonData.optInt("error");
      String message = jsonData.optString("message", "");
      listener.onErrorCode(error);
    }
  }

  @Override
  public void dispatchJson(LegoContext legoContext, JSONObject data) {
    // The cast happens before the null check, so a handle of the wrong type throws even when data
    // is null. Null data itself is dropped without calling the listener.
    LegoEventListener listener = (LegoEventListener) legoContext.getStorageHandle();
    if (data != null) {
      listener.onJsonReceived(data);
    }
  }

  @Override
  public void notifyFinished(LegoContext legoContext) {
    ((LegoEventListener) legoContext.getStorageHandle()).onFinished();
  }

  @Override
  public ReportListener getReportListener() {
    return REPORT_LISTENER;
  }

  @Override
  public void runOnUiThreadDelayed(String tag, Runnable task, long delay) {
    ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Lego, tag, task, delay);
  }

  @Override
  public IMMKVProvider createMmkvProvider(String channel) {
    return new MmkvProvider(channel);
  }

  @Override
  public void preloadLds(String lds) {
    // Returns without effect when the preload service route is not registered.
    if (Router.hasRoute("lego.ILegoPreloadService")) {
      Router.build("lego.ILegoPreloadService").
              getModuleService(ILegoPreloadService.class).preloadLDS(lds);
    }
  }

  @Override
  public double getPerfMetricValue() {
    return PerfStatsBridge.getPerfMetric();
  }

  @Override
  public JSONObject getPerfExtras() {
    return PerfStatsBridge.getPerfExtra();
  }

  @Override
  public JSONObject getPerfDetails() {
    return PerfStatsBridge.getPerfDetail();
  }

  @Override
  public void postViewTask(View view, String tag, Runnable task) {
    ThreadPool.getInstance().postTaskWithView(view, ThreadBiz.Lego, tag, task);
  }

  @Override
  public Runnable wrapNoLog(Runnable r) {
    // Wraps r in a NoLogRunnable whose run only delegates to r, letting the thread pool treat the
    // task as NoLogRunnable.
    return new NoLogRunnable() {
      @Override
      public void run() {
        r.run();
      }
    };
  }

  /**
   * Video preloading is not handled by this host; this method and the three preload methods after
   * it return without effect.
   */
  @Override
  public void preloadVideoList(List<M2Functions2.VideoPreloadSource> sources, String bizTag) {

  }

  @Override
  public void startPreload(String bizTag) {

  }

  @Override
  public void clearPreload(String bizTag) {

  }

  @Override
  public void stopPreload(String bizTag) {

  }

  @Override
  public String getApiBaseUrl() {
    return ServiceEnv.getApiBaseUrl();
  }

  @Override
  public String getUrlPrefix() {
    // An empty prefix means URLs are used without anything prepended.
    return "";
  }

  @Override
  public boolean isDebugBuild() {
    // Always false, whatever the build; isDebugEnabled and checkApplicationFlag are the ones that
    // query the app.
    return false;
  }

  @Override
  public void applySafetyFont(TextView textView) {
    SafetyPayFontHelper.showSafetyNumberFont(textView, true);
  }

  @Override
  public Typeface getIconTypeface(Context context) {
    // A new Typeface is created from the asset on each call. createFromAsset throws if the asset
    // is missing.
    return Typeface.createFromAsset(context.getAssets(), "iconfont/iconfont.ttf");
  }

  @Override
  public boolean isFlowControl(String key, boolean defaultValue) {
    return AbTest.instance().isFlowControl(key, defaultValue);
  }

  @Override
  public boolean isDebugEnabled() {
    return AppInfo.isDebugEnabled();
  }

  @Override
  public String getDeviceId(Context context) {
    // The device id comes from UuidMigrationTask's UUID; the context argument plays no part.
    return UuidMigrationTask.getInstance().getUuid();
  }

  @Override
  public String encodeString(String text) {
    // A null input stays null. Otherwise the text is percent-encoded, so "a b" becomes "a%20b".
    return text == null ? null : Uri.encode(text);
  }

  @Override
  public boolean isWifiConnected() {
    // When no network is connected, activeNetworkType gives -1, which matches neither TYPE_WIFI
    // nor TYPE_MOBILE, so both this method and isMobileConnected return false.
    return activeNetworkType() == ConnectivityManager.TYPE_WIFI;
  }

  @Override
  public boolean isMobileConnected() {
    return activeNetworkType() == ConnectivityManager.TYPE_MOBILE;
  }

  /** The connected network's type, or -1 when there is none. */
  private int activeNetworkType() {
    ConnectivityManager manager = (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
    return info != null && info.isConnected() ? info.getType() : -1;
  }

  /**
   * Watches the page's keyboard (as LegoV8ContainerFragment does for its pages) and tells the page's
   * keyboard listeners: state 2 with the keyboard height when it shows, state 4 when it hides.
   */
  @Override
  public void initKeyboardMonitor(LegoContext legoContext) {
    // The context is preferred when it is an Activity, with the top activity as the fallback. With
    // neither, no monitor is created and no keyboard events are sent.
    Activity activity = legoContext.getContext() instanceof Activity
        ? (Activity) legoContext.getContext() : getTopActivity();
    if (activity == null) {
      return;
    }
    KeyboardPopupWindow keyboardMonitor = new KeyboardPopupWindow(activity);
    keyboardMonitor.show();
    keyboardMonitor.setListener(visible -> {
      // The registry is looked up on every change rather than captured once. A null registry at
      // that moment drops the event.
      KeyboardCallbackRegistry callbackRegistry = legoContext.getDataRegistry();
      if (callbackRegistry != null) {
        if (visible) {
          callbackRegistry.notifyKeyboardChanged(2, keyboardMonitor.getKeyboardHeight());
        } else {
          callbackRegistry.notifyKeyboardChanged(4, 0);
        }
      }
    });
  }

  /**
   * The cookies the app set for its API host (CookieUtils.syncCookies puts the session's cookies into
   * the web cookie store), sent with lego's fetches as "lego-cookie".
   */
  @Override
  public String getLegoCookie() {
    // Returns whatever CookieManager holds for the API base URL, which may be null when no cookie
    // is stored for it.
    return CookieManager.getInstance().getCookie(ServiceEnv.getApiBaseUrl());
  }

  // Stand-in for the host's request signing service: no request signer that answers a sign string is in this build.
  @Override
  public String generateSign(String first, String second) {
    throw new UnsupportedOperationException("no request signer is in this build");
  }

  /** Takes the view out of its parent, so it can be used again elsewhere. */
  @Override
  public void releaseView(View view) {
    // A null view, or one whose parent is not a ViewGroup, is left unchanged.
    if (view != null && view.getParent() instanceof ViewGroup) {
      ((ViewGroup) view.getParent()).removeView(view);
    }
  }

  @Override
  public boolean isForeground() {
    return AppStatusManager.isForeground();
  }

  /**
   * isEnvOne and isEnvTwo compare ServiceEnv.getEnv() with 1 and 2; any other value makes both
   * false.
   */
  @Override
  public boolean isEnvOne() {
    return ServiceEnv.getEnv() == 1;
  }

  @Override
  public boolean isEnvTwo() {
    return ServiceEnv.getEnv() == 2;
  }

  /**
   * The fragment takes precedence. When it is a RequestInfoProvider, its headers decide the
   * result, even null, and the context is not consulted. The context is checked only when the
   * fragment is not a provider. When neither is a provider, the result is null.
   */
  @Override
  public String getPageSn(LegoContext legoContext) {
    if (legoContext.getFragment() instanceof RequestInfoProvider) {
      Map<String, String> headerMap = ((RequestInfoProvider) legoContext.getFragment()).getHeaders();
      return headerMap != null ? (String) NullSafeOps.safeMapGet(headerMap, "page_sn") : null;
    } else if (legoContext.getContext() instanceof RequestInfoProvider) {
      Map<String, String> headerMap = ((RequestInfoProvider) legoContext.getContext()).getHeaders();
      return headerMap != null ? (String) NullSafeOps.safeMapGet(headerMap, "page_sn") : null;
    }
    return null;
  }

  @Override
  public Object createEmptyListener() {
    return new EmptyLegoListener();
  }

  @Override
  public void setTag(Object obj, String v8Value) {

  }

  @Override
  public void navigateTo(LegoContext legoContext, String url) {
    // The URL is parsed and turned back into a string before being handed to RouteNavigator
    // together with the context's Context.
    Uri uri = Uri.parse(url);
    RouteNavigator.getInstance().navigateByUrl(legoContext.getContext(), uri.toString());
  }

  @Override
  public Application getApplication() {
    return NewBaseApplication.getApplication();
  }

  @Override
  public Activity getTopActivity() {
    return PageStackManager.getInstance().getTopActivity();
  }

  @Override
  public void runDelayed(String tag, Runnable task, long delay) {
    ThreadPool.getInstance().delayTask(ThreadBiz.Lego, tag, task, delay);
  }

  @Override
  public void runCompute(String tag, Runnable task) {
    ThreadPool.getInstance().computeTask(ThreadBiz.Lego, tag, task);
  }

  @Override
  public void runSingle(String tag, Runnable task) {
    ThreadPool.getInstance().singleTask(ThreadBiz.Lego, tag, task);
  }

  @Override
  public void addIdleHandler(String tag, MessageQueue.IdleHandler idleHandler) {
    // The handler is wrapped in a MainIdleTask tagged for Lego. Its boolean result is passed
    // through, so true keeps it queued and false removes it, following MessageQueue.IdleHandler.
    ThreadPool.getInstance().addMainIdleHandler(new MainIdleTask(ThreadBiz.Lego, tag) {
      @Override
      public boolean queueIdle() {
        return idleHandler.queueIdle();
      }
    });
  }

  @Override
  public void runIo(String tag, Runnable task) {
    ThreadPool.getInstance().ioTask(ThreadBiz.Lego, tag, task);
  }

  @Override
  public long getLocalTime() {
    return TimeStamp.getRealLocalTimeV2();
  }

  @Override
  public String getSecureInfo(Context context) {
    return SecureInfoHelper.getInstance().getSecureInfo(context);
  }

  @Override
  public String getUserAgent() {
    return UserAgentHelper.getUserAgent();
  }

  @Override
  public String getConfigString(String key, String defaultValue) {
    return RemoteConfig.getInstance().getStringWithDefault(key, defaultValue);
  }

  @Override
  public String getConfigStringWithOptions(String key, String defaultValue, boolean flag, Marker marker) {
    // Reads the same remote config as getConfigString; the flag and marker do not change the
    // lookup.
    return getConfigString(key, defaultValue);
  }

  @Override
  public boolean getConfigBoolean(String key, boolean defaultValue) {
    // The default is turned into "true" or "false" and the stored string is compared
    // case-insensitively with "true". Any other stored value, such as "1" or "yes", gives false.
    return NullSafeOps.safeStringEqualsIgnoreCase("true", RemoteConfig.getInstance().getStringWithDefault(key, String.valueOf(defaultValue)));
  }

  /**
   * An object with no keys returns false and tracks nothing. Otherwise every entry with a
   * non-empty key and a non-null value is appended, and one click event is sent before returning
   * true.
   */
  @Override
  public boolean trackClick(LegoContext context, JSONObject track) {
    Iterator<String> iterator = track.keys();
    if (!iterator.hasNext()) return false;
    EventTrackSafetyUtils.Builder builder = LegoV8Tracker.createTrackBuilder(context);

    while (iterator.hasNext()) {
      String key = iterator.next();
      Object value = track.opt(key);
      if (value instanceof Double) {
        double d = UnboxGuard.unboxDouble((Double) value);
        // Doubles are sent as text with at most two decimals, so 3.14159 becomes "3.14" and 2.0
        // becomes "2".
        DecimalFormat format = new DecimalFormat("#.##");
        value = format.format(d);
      }
      if (!TextUtils.isEmpty(key) && value != null) builder.append(key, value);
    }
    builder.click().track();
    return true;
  }
  /**
   * Tracks an impression only when the JSON has "page_el_sn". That value becomes the element sn
   * via LegoHost.toInt and is removed, so it is not also appended as an ordinary field. The
   * remaining entries are appended except those with empty keys or null values. Invalid JSON and
   * any other exception are caught and printed, and nothing is tracked. The raw data is logged
   * when the host reports debug enabled.
   */
  @Override
  public void trackImpression(LegoContext context, String data) {
    try {
      JSONObject impressionObj = new JSONObject(data);
      if (impressionObj.has("page_el_sn")) {
        int elSn = LegoHost.toInt(impressionObj.opt("page_el_sn"));
        impressionObj.remove("page_el_sn");
        EventTrackSafetyUtils.Builder builder = LegoV8Tracker.createTrackBuilder(context).pageElSn(elSn);
        Iterator<String> iterator = impressionObj.keys();
        while (iterator.hasNext()) {
          String key = iterator.next();
          Object value = impressionObj.opt(key);
          if (TextUtils.isEmpty(key) || value == null) continue;
          builder.append(key, value);
        }
        builder.impr().track();
        if (LegoDependency.getHost().isDebugEnabled())
          Log.d("LegoTrackImpr", data);
      }
    } catch (Exception err) {
      err.printStackTrace();
    }
  }

}
