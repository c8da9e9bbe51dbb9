/*
 * Lazily starts a WebView kernel in the browser process and answers questions about which kernel
 * is running. init() only records its arguments and registers a shell provider. The real setup
 * runs in internalInit, on the first call to any query that goes through the synchronized
 * ensureInternalInit. internalInit wires up reporting and config, tries to start the Meco core
 * when business config, remote config and the hidden API bypass all allow it, and otherwise falls
 * back to the system WebView. internalInitDone becomes true on either outcome, so queries report
 * failure only while init() has not yet been called.
 */
package garnolix.impl;

import android.content.Context;

import com.android.meco.common.WebViewType;
import com.android.meco.core.provider.MecoApiProvider;
import com.android.meco.base.provider.MecoComponentProvider;
import com.android.meco.core.config.ConfigSource;
import com.android.meco.core.track.MecoReporter;
import com.android.common.util.ReflectionUtil;
import com.android.common.util.Stopwatch;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import meco.core.InternalMeco;
import meco.core.MecoDelegate;
import meco.core.util.CompVersionComparator;
import meco.core.fs.MecoFs;
import meco.core.util.VssUtil;
import meco.logger.ILogger;
import meco.logger.MLog;
import meco.logger.MecoShell;
import meco.logger.MecoShellProvider;
import meco.statistic.ReportMgr;
import meco.statistic.idkey.impl.MecoInitReport;
import meco.statistic.kv.info.MecoCoverInfo;
import meco.statistic.kv.info.time.MecoInitTimecostInfo;
import meco.util.HiddenApiBypassUtil;
import meco.webkit.WebView;
import meco.webkit.WebViewFactory;

import garnolix.config.MecoConfigCenter;
import garnolix.config.MecoMonicaCenter;
import garnolix.monitor.DailyReporter;
import garnolix.monitor.WebLoadLog;
import garnolix.runtime.ErrorReporter;
import garnolix.runtime.WebViewWrapperProvider;
import garnolix.webkit.WebSettings;

public class BrowserMecoImpl implements MecoApi {
  /**
   * Set once by init(). It is used for core init, the hidden API check and the delayed data
   * cleanup.
   */
  private volatile Context context;
  /**
   * Becomes true when internalInit finishes, whichever kernel was chosen. It stays false while
   * initParams is null, so a later call can retry.
   */
  private volatile boolean internalInitDone;
  /**
   * Non-null only during the body of init(). internalInit waits on it when it sees one.
   */
  private volatile CountDownLatch initLatch;
  /**
   * Null until the first accepted init(). A non-null value makes any later init() do nothing.
   */
  private volatile InitParams initParams;

  private BrowserMecoImpl() {
  }

  /**
   * The holder class is loaded on the first call, and class initialization guarantees exactly one
   * instance across threads.
   */
  public static BrowserMecoImpl getInstance() {
    return InstanceHolder.instance;
  }

  /**
   * The order of the arguments differs from the order of the output fields. core_info fills
   * exception_info on the first line and ua fills userAgent on the second, so callers must pass ua
   * first.
   */
  public static String buildCrashInfo(String ua, String core_info, String type, String urlinfo,
      String gpuInfo) {
    return String.format("exception_info=%s\nuserAgent=%s\nprocessType=%s\nurlInfo=%s\ngpuInfo=%s",
        core_info, ua, type, urlinfo, gpuInfo);
  }

  /**
   * Synchronized, so only one thread runs internalInit. Threads that arrive meanwhile block and
   * then see the flag. The result is false only when init() has not supplied parameters.
   */
  private synchronized boolean ensureInternalInit() {
    if (this.internalInitDone) {
      return true;
    }
    internalInit();
    return internalInitDone;
  }

  private void internalInit() {
    CountDownLatch countDownLatch = this.initLatch;
    if (countDownLatch != null) {
      MLog.i("Meco.MecoBrowserProcess", "internalInit: wait for init countdown");
      try {
        countDownLatch.await();
      } catch (InterruptedException e) {
        MLog.e("Meco.MecoBrowserProcess", "ensureInternalInit: ", e);
      }
    }
    // Leaves the flag false and returns, so the next query retries after init() has run.
    if (this.initParams == null) {
      MLog.w("Meco.MecoBrowserProcess", "ensureInternalInit: Call Meco.init() first, ",
          new Exception());
      this.internalInitDone = false;
      return;
    }
    MLog.i("Meco.MecoBrowserProcess", "internalInit: begin sdk init");
    Stopwatch stopwatch = Stopwatch.createStarted();
    MecoApiProvider bizConfig = this.initParams.bizConfig;
    ConfigSource kernelConfig = this.initParams.kernelConfig;
    MecoReporter reporter = this.initParams.reporter;
    // This wrapper becomes the core's delegate and is also passed to initMecoCore. Reporting and
    // both config centers must be set up before shouldUseMeco and canUseMecoCore read them below.
    ErrorReporter errorReporter =
        new ErrorReporter(this.initParams.delegate, bizConfig, reporter, kernelConfig);
    InternalMeco.getInstance().setDelegate(errorReporter);
    ReportMgr.getInstance().init(reporter);
    MecoConfigCenter.getInstance().init(kernelConfig);
    MecoMonicaCenter.getInstance().init(kernelConfig);
    MLog.i("Meco.MecoBrowserProcess", "internalInit, sdk init finish, begin kernel init");
    boolean bizEnableMeco = bizConfig.isMecoEnabled();
    MLog.i("Meco.MecoBrowserProcess", "internalInit, bizEnableMeco: %b",
        Boolean.valueOf(bizEnableMeco));
    boolean mecoSuccess = false;
    if (bizEnableMeco) {
      boolean shouldUseMeco = MecoConfigCenter.getInstance().shouldUseMeco();
      MLog.i("Meco.MecoBrowserProcess", "internalInit, configMecoEnable: %b",
          Boolean.valueOf(shouldUseMeco));
      // The hidden API bypass is tried only when both business and remote config want Meco,
      // because && stops early.
      if (shouldUseMeco && HiddenApiBypassUtil.isHiddenApiBypassSucceed(this.context, true)) {
        mecoSuccess = initMecoCore(errorReporter);
        // Runs after any attempt to start the core, including failed ones, so the cleanup is
        // scheduled either way.
        runAfterInit();
        MLog.i("Meco.MecoBrowserProcess", "internalInit, initMecoSuccess: %b",
            Boolean.valueOf(mecoSuccess));
      }
    }
    // Covers three cases: a disabled config, a failed bypass, and a core that is not ready or
    // whose version is blocked.
    if (!mecoSuccess) {
      setRunningKernel(WebViewType.SYSTEM);
    }
    this.internalInitDone = true;
    long elapsedMillis = stopwatch.getElapsedMillis();
    // The timing covers SDK setup plus any kernel start. It does not include the latch wait.
    reportInitTimecost(elapsedMillis);
    MLog.i("Meco.MecoBrowserProcess", "internalInit: time cost %d", Long.valueOf(elapsedMillis));
  }

  /**
   * The current core version must be enabled by MecoConfigCenter and also not disabled by
   * MecoMonicaCenter. Each of the two checks can veto the core on its own.
   */
  private boolean canUseMecoCore() {
    return MecoConfigCenter.getInstance()
        .isMecoCoreVersionEnabled(InternalMeco.getInstance().getCoreVersion())
        && !MecoMonicaCenter.getInstance()
        .isMecoCoreVersionDisabled(InternalMeco.getInstance().getCoreVersion());
  }

  /**
   * Reports the start, runs init3, and always sends event one. The kernel is switched to MECO, and
   * event two is sent, only when the core is ready and its version is allowed. Otherwise it
   * returns false and the caller selects SYSTEM.
   */
  private boolean initMecoCore(MecoDelegate mecoDelegate) {
    notifyCoreInitStart(WebViewType.MECO);
    MecoInitReport.trackMecoInitBegin(true, null);
    InternalMeco.getInstance().init3(this.context, mecoDelegate);
    DailyReporter.reportEventOne();
    if (InternalMeco.getInstance().isReady() && canUseMecoCore()) {
      MLog.i("Meco.MecoBrowserProcess", "init meco core real success");
      setRunningKernel(WebViewType.MECO);
      DailyReporter.reportEventTwo();
      return true;
    }
    return false;
  }

  private void notifyCoreInitStart(WebViewType engineType) {
    if (this.initParams != null && this.initParams.bizConfig != null) {
      MLog.i("Meco.MecoBrowserProcess", "onCoreInitStart, execute onCoreInitStart");
      this.initParams.bizConfig.onCoreInitStart(engineType);
    }
  }

  /**
   * Sends a time-cost report and a coverage report of type "0". The channel stays empty when no
   * business config was given.
   */
  private void reportInitTimecost(long timecost) {
    MecoInitTimecostInfo.MecoInitTimecostInfoBuilder.aMecoInitTimecostInfo().withTimecost(timecost)
        .build().asyncReport();
    String channel = "";
    if (this.initParams != null && this.initParams.bizConfig != null) {
      channel = this.initParams.bizConfig.getChannel();
    }
    MecoCoverInfo.MecoCoverInfoBuilder.aMecoCoverInfo().withType("0").withChannel(channel).build()
        .asyncReport();
  }

  /**
   * Posts the 32-bit data cleanup to a worker thread with a 60000 ms (60 s) delay, so it does not
   * run during startup.
   */
  private void runAfterInit() {
    MLog.i("Meco.MecoBrowserProcess", "runAfterInit: begin");
    InternalMeco.getInstance().getDelegate().getThreadDelegate()
        .postOnWorkerThread(new Runnable() {
          @Override
          public void run() {
            MecoFs.deleteArm32DataOnArm64(BrowserMecoImpl.this.getContext());
          }
        }, 60000L);
    MLog.i("Meco.MecoBrowserProcess", "runAfterInit: end");
  }

  @Override
  public synchronized void init(final Context context, MecoComponentProvider listener, MecoApiProvider bizConfig,
      ILogger logger, MecoReporter reporter, ConfigSource kernelConfig) {
    // Checked before any state is touched, so a render process never sets initParams.
    if (InternalMeco.isRenderProcess(context)) {
      MLog.i("Meco.MecoBrowserProcess",
          "init: call this method on Meco Render-Process will do nothing, you can use "
              + "Meco.isRenderProcess(Context) to check Render-Process");
      return;
    }
    if (this.initParams != null) {
      MLog.w("Meco.MecoBrowserProcess",
          "init: exception, don't call Meco.init() more than once");
      return;
    }
    // The latch exists for the whole body, and the finally block below always counts it down and
    // clears it, even if building the provider throws.
    this.initLatch = new CountDownLatch(1);
    try {
      this.context = context;
      this.initParams = new InitParams(context, listener, bizConfig, logger, reporter, kernelConfig);
      // The core pulls version, user agent, crash info and component data through these callbacks.
      // Most of them route through methods that call ensureInternalInit, so the first callback can
      // trigger the full init.
      MecoShell.getInstance().setMecoShellProvider(new MecoShellProvider() {
        @Override
        public String getChromiumVersion() {
          return WebViewFactory.getProvider() == null ? "0.0.0.0"
              : WebViewFactory.getProvider().getChromiumVersion();
        }

        @Override
        public Map<String, String> getCompExtraData() {
          return BrowserMecoImpl.this.getCompExtraData();
        }

        @Override
        public String getCrashInfo() {
          return BrowserMecoImpl.this.getCrashInfo(context);
        }

        @Override
        public String getMecoCoreVersion() {
          return BrowserMecoImpl.this.getMecoCoreVersion();
        }

        @Override
        public int getMecoSDKVersion() {
          return BrowserMecoImpl.this.getMecoSDKVersion();
        }

        @Override
        public String getMecoUserAgent() {
          return WebSettings.getDefaultUserAgent(context);
        }

        @Override
        public Map<String, Long> getPageCpuTimeMap() {
          try {
            // Loads the delegate class through the provider's class loader, running its static
            // initializer, and calls the no-argument static getPageCpuTimeMap with a null
            // receiver.
            Object invokeMethod = ReflectionUtil.invokeMethod(null, Class.forName(
                "com.android.meco.chromium.delegate.MecoCoreDelegate", true,
                WebViewFactory.getProviderClassLoader()), "getPageCpuTimeMap", new Class[0],
                new Object[0]);
            // A null result, a non-map result or any exception gives null. The unchecked cast
            // trusts the entries to be String to Long.
            if (invokeMethod instanceof Map) {
              return (Map<String, Long>) invokeMethod;
            }
          } catch (Exception e) {
            MLog.w("Meco.MecoBrowserProcess", "getPageCpuTimeMap: ", e);
          }
          return null;
        }
      });
    } finally {
      this.initLatch.countDown();
      this.initLatch = null;
    }
  }

  @Override
  public void preload(boolean useCache) {
    if (!ensureInternalInit()) {
      MLog.w("Meco.MecoBrowserProcess", "preload: ensureInternalInit fail");
      return;
    }
    InternalMeco.getInstance().preLoad(useCache);
  }

  @Override
  public boolean isReady() {
    if (!ensureInternalInit()) {
      MLog.w("Meco.MecoBrowserProcess", "isReady: ensureInternalInit fail");
      return false;
    }
    // After setup, this is true only when the running kernel is MECO.
    return isMecoWebView();
  }

  @Override
  public boolean isCoreInitFinish() {
    // True once internalInit has completed, even when it fell back to the system kernel.
    return ensureInternalInit();
  }

  @Override
  public boolean isMecoWebView() {
    if (!ensureInternalInit()) {
      return false;
    }
    // Reads the kernel that internalInit stored through setRunningKernel.
    return WebViewWrapperProvider.getWebViewType() == WebViewType.MECO;
  }

  @Override
  public void notifyMecoComponentUpdate() {
    if (!ensureInternalInit()) {
      MLog.w("Meco.MecoBrowserProcess",
          "notifyMecoComponentUpdate: ensureInternalInit fail");
      return;
    }
    InternalMeco.getInstance().unloadComponent();
  }

  @Override
  public String getMecoCoreVersion() {
    if (!ensureInternalInit()) {
      MLog.w("Meco.MecoBrowserProcess", "getMecoCoreVersion: ensureInternalInit fail");
      // The empty string signals that init() was never called.
      return "";
    }
    return InternalMeco.getInstance().getCoreVersion();
  }

  public boolean setRunningKernel(WebViewType engineType) {
    return WebViewWrapperProvider.setWebViewType(engineType);
  }

  public Context getContext() {
    return context;
  }

  public int getMecoSDKVersion() {
    if (!ensureInternalInit()) {
      MLog.w("Meco.MecoBrowserProcess",
          "getMecoSDKVersion: ensureInternalInit fail");
      // -1 marks that setup is missing. Real SDK versions come from the core.
      return -1;
    }
    return InternalMeco.getInstance().getSdkVersion();
  }

  public Map<String, String> getCompExtraData() {
    if (!ensureInternalInit()) {
      MLog.w("Meco.MecoBrowserProcess",
          "getCompExtraData: ensureInternalInit fail");
      // Null here means setup is missing. The shell provider passes it on unchanged.
      return null;
    }
    return InternalMeco.getInstance().getCompExtraData();
  }

  /**
   * Fills in core, user agent, URL and GPU details only when the Meco kernel is running. For
   * example, on the system kernel the result is "exception_info=" then an empty userAgent, the
   * browser process name, and empty urlInfo and gpuInfo.
   */
  public String getCrashInfo(Context context) {
    String coreInfo = "";
    String gpuInfo = "";
    String userAgent = "";
    String urlInfo = "";
    // Values gathered before a failure are kept in the report
    try {
      if (!ensureInternalInit()) {
        coreInfo = "init not completed";
        MLog.w("Meco.MecoBrowserProcess", "getCrashInfo: init not completed");
      } else if (isMecoWebView()) {
        coreInfo = CompVersionComparator.getJavaExceptionInfo(WebView.getWebViewClassLoader());
        userAgent = WebSettings.getDefaultUserAgent(context);
        urlInfo = WebLoadLog.dumpLog();
        gpuInfo = VssUtil.getGpuInfo();
      } else {
        MLog.i("Meco.MecoBrowserProcess",
            "getCrashInfo, there is no need return system ua in meco crash info");
      }
    } catch (Throwable th) {
      MLog.e("Meco.MecoBrowserProcess", "getCrashInfo: ", th);
    }
    // Built even after a Throwable, using whatever fields were set before the failure.
    String crashInfo = buildCrashInfo(userAgent, coreInfo,
        CompVersionComparator.ProcessType.BROWSER_PROCESS.processName, urlInfo, gpuInfo);
    MLog.i("Meco.MecoBrowserProcess", "getCrashInfo: return %s", crashInfo);
    return crashInfo;
  }

  private static class InstanceHolder {
    static final BrowserMecoImpl instance = new BrowserMecoImpl();
  }

  /**
   * Holds init() arguments for deferred use by internalInit. The constructor's imageTask becomes
   * delegate, which ErrorReporter receives.
   */
  static class InitParams {
    Context context;
    MecoComponentProvider delegate;
    ConfigSource kernelConfig;
    ILogger logger;
    MecoApiProvider bizConfig;
    MecoReporter reporter;

    InitParams(Context context, MecoComponentProvider imageTask, MecoApiProvider bizConfig, ILogger logger,
        MecoReporter reporter, ConfigSource kernelConfig) {
      this.context = context;
      this.delegate = imageTask;
      this.bizConfig = bizConfig;
      this.logger = logger;
      this.reporter = reporter;
      this.kernelConfig = kernelConfig;
    }
  }
}
