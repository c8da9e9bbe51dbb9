/*
 * Lazily builds and caches a class loader for a packaged dex and reads the package's component
 * info. getClassLoader and preload go through ensureLoad, which runs load once under the instance
 * lock. In a render process, load appends the dex to the context's own loader. Otherwise it builds
 * a separate loader and schedules class preloading in the background. Preloading reads a JSON
 * config keyed by core version, loads the listed classes on one or more threads, and reports the
 * time spent. If loader creation fails, the failure is logged and the field stays null, so the
 * next call tries again.
 */
package meco.core.pkg;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.android.meco.core.config.ConfigSource;
import com.android.meco.core.provider.MecoExecutor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import meco.core.InternalMeco;
import meco.core.MecoDelegate;
import meco.core.MecoThreads;
import meco.core.util.ComponentFileUtils;
import meco.core.util.ErrorReporter;
import meco.logger.MLog;
import meco.statistic.ReportMgr;

import org.json.JSONObject;

public abstract class MecoPackage {

  private static final String TAG = "Meco.MecoPackage";

  /**
   * This config key's value is a JSON object that maps a core version to a comma-separated list of
   * class names.
   */
  private static final String PRELOAD_CLASS_MAP = "preload_class_map";

  private Context context;

  private String dexPath;

  private String jniLibsPath;

  private String odexPath;

  /**
   * The field is volatile and written only inside the synchronized load. Readers in getClassLoader
   * go through ensureLoad first.
   */
  private volatile ClassLoader classLoader;

  private PackageInfo packageInfo;

  public MecoPackage(Context context, String dexPath, String odexPath, String jniLibsPath) {
    this.context = context;
    this.dexPath = dexPath;
    this.jniLibsPath = jniLibsPath;
    this.odexPath = odexPath;
  }

  /**
   * This method and load lock the same instance, so concurrent first calls create the loader only
   * once.
   */
  private synchronized void ensureLoad() {
    if (classLoader == null) {
      load();
    }
  }

  private void preloadClass(final ClassLoader classLoader) {
    try {
      MecoDelegate delegate = InternalMeco.getInstance().getDelegate();
      if (delegate == null) {
        return ;
      }
      // An empty default means no config, and then nothing is preloaded.
      String preloadClassMap = delegate.getConfigDelegate().getConfig(PRELOAD_CLASS_MAP, "");
      if (TextUtils.isEmpty(preloadClassMap)) {
        return ;
      }
      JSONObject jsonObject = new JSONObject(preloadClassMap);
      String coreVersion = InternalMeco.getInstance().getCoreVersion();
      // optString returns an empty string when the current core version has no entry, which skips
      // preloading.
      String classList = jsonObject.optString(coreVersion);
      if (!TextUtils.isEmpty(classList)) {
        final String[] classNames = classList.split(",");
        MLog.i(TAG, "preload class count : %d", classNames.length);
        long now = System.currentTimeMillis();
        if (classNames.length > 0) {
          // A non-numeric experiment value makes parseInt throw, and the outer catch ends
          // preloading.
          int num = Integer.parseInt(delegate.getConfigDelegate().getExpValue("ab_meco_preload_concurrent_num", "0"));
          // use at most half of the available processors
          num = Math.min(num, Runtime.getRuntime().availableProcessors() >>> 1);
          // The thread count is capped at half the cores. For example, a value of 4 on 6 cores
          // gives min(4, 3) = 3 workers. On 2 cores the cap is 1, so loading runs serially here.
          if (num > 1) {
            // The shared counter lets each index be claimed by exactly one worker, whichever
            // thread takes it.
            final AtomicInteger atomicInteger = new AtomicInteger(0);
            MecoExecutor backgroundThreadPool = delegate.getThreadDelegate().getExecutorProvider();
            final Runnable r = () -> {
              while (true) {
                int index = atomicInteger.getAndIncrement();
                if (index >= classNames.length) {
                  break;
                }
                try {
                  classLoader.loadClass(classNames[index]);
                } catch (Throwable t) {
                  MLog.w(TAG, "preloadClass, preload %s failed", classNames[index]);
                }
              }
            };
            // num - 1 background tasks plus the current thread make num workers in total.
            for (int i = 0; i < num - 1; i++) {
              backgroundThreadPool.scheduleOnScheduledThread(r::run, "Uno#MecoPreloadClass", 0);
            }
            // The caller works too and returns once no index is left. Scheduled workers may still
            // be loading their last class, so preload_time may not cover them.
            r.run();
          } else {
            for (String className : classNames) {
              try {
                classLoader.loadClass(className);
              } catch (Throwable t) {
                MLog.w(TAG, "preloadClass, preload %s failed", className);
              }
            }
          }
        }

        Map<String, String> reportTag = new HashMap<>();
        reportTag.put("meco_version", String.valueOf(InternalMeco.getInstance().getCoreVersion()));
        Map<String, Long> reportLong = new HashMap<>();
        // The elapsed milliseconds count from just before loading started, across both the
        // parallel and serial paths.
        reportLong.put("preload_time", System.currentTimeMillis() - now);
        ReportMgr.getInstance().getReporter().reportPMM(90960, reportTag, null, reportLong);
      }
    } catch (Throwable t) {
      MLog.e(TAG, "preloadClass, t:", t);
    }
  }

  public ClassLoader getClassLoader() {
    ensureLoad();
    return classLoader;
  }

  public Context getContext() {
    return context;
  }

  /**
   * The cached info is reused. This method is not synchronized, so concurrent first calls may each
   * parse the archive.
   */
  public PackageInfo getPackageInfo() {
    if (packageInfo != null) {
      return packageInfo;
    }
    PackageInfo builderPackageInfo = context.getPackageManager().getPackageArchiveInfo(dexPath,
        PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
            | PackageManager.GET_PROVIDERS | PackageManager.GET_RECEIVERS
            | PackageManager.GET_META_DATA);
    packageInfo = builderPackageInfo;
    // A failed parse clears the cache before throwing, so a later call parses again.
    if (builderPackageInfo == null || builderPackageInfo.applicationInfo == null) {
      packageInfo = null;
      throw new RuntimeException("get PackageInfo from apk fail");
    }
    // Points the returned application info at the package file and its native library directory.
    packageInfo.applicationInfo.sourceDir = dexPath;
    packageInfo.applicationInfo.publicSourceDir = dexPath;
    packageInfo.applicationInfo.nativeLibraryDir = jniLibsPath;
    return packageInfo;
  }

  /**
   * In a render process, the dex is appended to the context's own loader.
   * Otherwise a separate loader is built and class preloading is scheduled.
   */
  protected synchronized void load() {
    // A repeat check for direct calls to load, since subclasses can call it without going through
    // ensureLoad.
    if (classLoader != null) {
      return;
    }
    MLog.i(TAG, "load: begin");
    long t = SystemClock.elapsedRealtime();
    try {
      if (InternalMeco.isRenderProcess(context)) {
        MLog.i(TAG, "load: in render process");
        // The loader is assigned before addDexPath. If appending fails, the context's loader stays
        // cached and later calls do not retry.
        classLoader = context.getClassLoader();
        DexPathHelper.addDexPath(classLoader, dexPath, odexPath);
      } else {
        MLog.i(TAG, "load: in browser process");
        classLoader = ComponentFileUtils.createClassLoader(context, dexPath, odexPath, jniLibsPath);
        // The lambda reads the field when it runs. By then it holds the newly created loader.
        MecoThreads.execScheduled(() -> preloadClass(classLoader), "MecoPackage#preloadClass", 0);
      }
    } catch (Throwable t2) {
      MLog.e(TAG, "load: create classLoader failed", t2);
      ConfigSource abConfig = ErrorReporter.getAbConfig();
      // The failure is reported only when the experiment flag parses as true. In every case it is
      // swallowed here.
      if (abConfig != null && Boolean.parseBoolean(abConfig.getExpValue("ab_throw_meco_create_classloader_failed", "false"))) {
        abConfig.reportHandledException(t2);
      }
    }
    MLog.i(TAG, "createClassLoader cost: " + (SystemClock.elapsedRealtime() - t));
  }

  /**
   * Forces the loader to be created now rather than on the first getClassLoader call.
   */
  public void preload() {
    ensureLoad();
  }
}
