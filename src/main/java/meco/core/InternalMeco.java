/*
 * A process-wide singleton that sets up the Meco web engine component in the hosting process and
 * reports its state. init3 must run first. It stores the delegate and context and starts the
 * environment, reporting and component manager. When a usable component exists, it builds that
 * component's package and hands it to WebViewFactory and the reflection delegate. A delayed worker
 * task then reports version and load results. preLoad warms the engine only once isReady holds,
 * and the getters return null until init3 or setDelegate has run.
 */
package meco.core;

import android.content.Context;
import android.os.Build;

import com.android.meco.core.config.ConfigSource;
import com.android.meco.common.util.FaceRecorder;
import com.android.common.util.MecoProcessUtils;
import com.android.common.util.Stopwatch;

import java.util.Map;

import meco.core.util.ComponentFileUtils;
import meco.core.util.DeviceInfoUtil;
import meco.core.util.EnvironmentUtil;
import meco.core.component.MecoComponent;
import meco.core.fs.MecoFs;
import meco.core.pkg.MecoPackage;
import meco.core.pkg.MecoPackageImpl;
import meco.delegate.MecoReflectDelegate;
import meco.logger.MLog;
import meco.statistic.ReportMgr;
import meco.statistic.idkey.impl.DowngradeReport;
import meco.statistic.idkey.impl.MecoInitReport;
import meco.statistic.idkey.impl.SdkVersionCoverageReport;
import meco.statistic.kv.info.MecoBasicInfo;
import meco.statistic.kv.info.MecoCoverInfo;
import meco.webkit.WebSettings;
import meco.webkit.WebView;
import meco.webkit.WebViewFactory;

public class InternalMeco {

    /**
     * Created eagerly, so getInstance never returns null; the fields stay unset until init3 runs.
     */
    private static final InternalMeco instance = new InternalMeco();
    private Context context;
    private MecoDelegate delegate;
    private MecoComponent component;
    private MecoPackage mecoPackage;

    private InternalMeco() {
    }

    public static InternalMeco getInstance() {
        return instance;
    }

    public static boolean isRenderProcess(Context ctx) {
        return MecoProcessUtils.isRenderProcess(ctx);
    }

    /**
     * 上传MECO核心组件版本号
     **/
    private void reportVersionInfo() {
        // Posted to the delegate's worker thread with a delay of 5000, so the caller of init3 does
        // not wait for the reporting.
        getDelegate().getThreadDelegate().postOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                // These empty defaults are what get reported when the version or user agent lookup
                // below throws.
                String coreVersion = "";
                String ua = "";
                MLog.i("Meco.InternalMeco", "reportInfo: sdk version %d, accepted core version %s", VersionInfo.getSdkVersionCode(), VersionInfo.getCoreVersion());
                SdkVersionCoverageReport.report(getSdkVersion());
                if (isReady()) {
                    MecoInitReport.trackCompVerify(true, null);
                } else {
                    // With no ready component, the report tells an existing but unusable component
                    // apart from a missing one, then stops before any engine call.
                    if (MecoComponentMgr.getInstance().isComponentExist()) {
                        DowngradeReport.compInvalid();
                        MecoInitReport.trackCompVerify(false, "COMP_INVALID");
                    } else {
                        DowngradeReport.compNotExist();
                        MecoInitReport.trackCompVerify(false, "COMP_NOT_EXIST");
                    }
                    return;
                }
                try {
                    coreVersion = WebViewFactory.getProvider().getChromiumVersion();
                    ua = VersionInfo.getUserAgent(context);
                } catch (Exception e) {
                    MLog.i("Meco.InternalMeco", "get version and ua failed");
                }
                // The detailed reports and the successful load mark need API 17 or higher; older
                // devices only record a failed load.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // 10139
                    MLog.i("Meco.InternalMeco", "report 10139");
                    MecoBasicInfo.MecoBasicInfoBuilder.aMecoBasicInfo()
                            .withCpuAbi(DeviceInfoUtil.getCpuAbi())
                            .withApiLevel(String.valueOf(Build.VERSION.SDK_INT))
                            .withGreyChannel(delegate.getThreadDelegate().getChannel())
                            .withMecoChromiumVersion(coreVersion)
                            .withMecoCoreVersion(getCoreVersion())
                            .withMecoSdkVersion(String.valueOf(getSdkVersion()))
                            .withMecoUA(ua)
                            .build()
                            .report();
                    MecoCoverInfo.MecoCoverInfoBuilder.aMecoCoverInfo()
                            .withType("1")
                            .withChannel(delegate.getThreadDelegate().getChannel())
                            .build().asyncReport();

                    MecoInitReport.trackMecoLoadFinished(true, null);

                } else {
                    MecoInitReport.trackMecoLoadFinished(false, "SDK_LOWER_THAN_API_17");
                }
            }
        }, 5000);
    }

    public void init3(Context context, MecoDelegate mecoDelegate) {

        // Each required provider is checked up front, and the exception message lists all five
        // values through FaceRecorder.describe so the missing one shows.
        if (context == null || mecoDelegate == null
                || mecoDelegate.getComponentProvider() == null || mecoDelegate.getReporter() == null || mecoDelegate.getConfigDelegate() == null) {
            throw new IllegalArgumentException(String.format("Null args, context %s, mecoDelegate %s, componentProvider %s, mecoConfigDelegate %s, reporter %s",
                    FaceRecorder.describe(context),
                    FaceRecorder.describe(mecoDelegate),
                    FaceRecorder.describe(mecoDelegate == null ? null : mecoDelegate.getComponentProvider()),
                    FaceRecorder.describe(mecoDelegate == null ? null : mecoDelegate.getConfigDelegate()),
                    FaceRecorder.describe(mecoDelegate == null ? null : mecoDelegate.getReporter())
            ));
        }
        Stopwatch stopwatch = Stopwatch.createStarted();

        // Stored first so that later steps and the delayed report can find them through this
        // instance.
        this.delegate = mecoDelegate;
        this.context = context;
        EnvironmentUtil.init(context);
        ReportMgr.getInstance().init(mecoDelegate.getReporter());

        MecoComponentMgr.getInstance().init(context, mecoDelegate.getComponentProvider());
        // This is null when no usable component is installed; in that case the package, JNI and
        // reflection setup below is skipped.
        component = MecoComponentMgr.getInstance().getAvailableComponent();

        if (component != null) {
            // The package gets the component's APK, an odex directory derived from the component's
            // source path, and its native library path.
            String srcDirInCp = MecoFs.getOdexDir(component.getSrcDirPath());
            mecoPackage = new MecoPackageImpl(context,
                    component.getApkFilePath(), srcDirInCp, component.getJniLibsPath());
            WebViewFactory.setMecoPackage(mecoPackage);
            ComponentFileUtils.registerJniLibs(component, mecoDelegate.getComponentProvider());
            // The reflection delegate gets the same APK and library paths as the package.
            MecoReflectDelegate.dexPath = component.getApkFilePath();
            MecoReflectDelegate.jniLibsPath = component.getJniLibsPath();
        }
        reportVersionInfo();
        MLog.i("Meco.InternalMeco", "init: time cost %d ms", stopwatch.getElapsedMillis());
    }

    public void setDelegate(MecoDelegate mecoDelegate) {
        delegate = mecoDelegate;
    }

    public void unloadComponent() {
        MecoComponentMgr.getInstance()
                .notifyUpdate(false);
    }

    public void preLoad(boolean sync) {
        // Nothing is warmed without a usable component.
        if (!isReady()) {
            MLog.i("Meco.InternalMeco", "preLoad: meco not ready");
            return;
        }

        Stopwatch stopwatch = Stopwatch.createStarted();

        if (mecoPackage != null) {
            mecoPackage.preload();
        }

        // Fetching the default user agent is the synchronous part of the warm-up and runs on the
        // calling thread in both modes.
        WebSettings.getDefaultUserAgent(context);
        if (sync) {
            MLog.d("Meco.InternalMeco", "preLoad: sync preload time cost %d", stopwatch.getElapsedMillis());
            return;
        }
        // In async mode, a throwaway WebView is created and destroyed on the UI thread, and any
        // error from that is only logged.
        MecoThreads.execOnUi("InternalMeco#preLoad", new Runnable() {
            @Override
            public void run() {
                // This stopwatch times only the WebView creation; the outer one measures just the
                // synchronous steps before posting.
                Stopwatch stopwatch = Stopwatch.createStarted();
                try {
                    WebView preV = new WebView(context);
                    preV.destroy();
                } catch (Throwable throwable) {
                    MLog.e("Meco.InternalMeco", "webview preload error");
                }
                MLog.d("Meco.InternalMeco", "preLoad: precreate meco webview timecost %d", stopwatch.getElapsedMillis());
            }
        }, 0);

        MLog.d("Meco.InternalMeco", "preLoad: sync preload time cost %d", stopwatch.getElapsedMillis());
    }

    public boolean isReady() {
        // The manager instance is checked for null before use, and a null instance is reported as
        // not ready.
        if (MecoComponentMgr.getInstance() != null) {
            return MecoComponentMgr.getInstance().isAvailable();
        }
        MLog.i("Meco.InternalMeco", "isReady: mecoComponentMgr is null, init first");
        return false;
    }

    public int getSdkVersion() {
        return VersionInfo.getSdkVersionCode();
    }

    public MecoComponent getComponent() {
        return this.component;
    }

    public String getCoreVersion() {
        if (component != null) {
            return component.getVersion();
        }
        MLog.i("Meco.InternalMeco", "getCoreVersion: do not have valid comp");

        // Returns an empty string, not null, when no component is loaded, while getCompExtraData
        // returns null in the same case.
        return "";
    }

    public Map<String, String> getCompExtraData() {
        if (component != null) {
            return component.getCompExtraData();
        }
        MLog.i("Meco.InternalMeco", "getCompExtraData: do not have valid comp");

        return null;
    }

    public ConfigSource getConfigDelegate() {
        // Returns null until a delegate is set, and MecoConfigManager throws on that null.
        return delegate == null ? null : delegate.getConfigDelegate();
    }

    public Context getContext() {
        return context;
    }

    public MecoDelegate getDelegate() {
        return delegate;
    }
}
