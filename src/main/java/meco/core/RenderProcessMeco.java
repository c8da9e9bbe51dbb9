/*
 * Sets up the engine component for a render process from the latest dex directory on disk, without
 * the component manager that InternalMeco uses. init builds a package for the component and,
 * outside sandboxed processes, builds its class loader at once. It then schedules the component's
 * properties load on the worker thread.
 */
package meco.core;

import android.content.Context;
import android.text.TextUtils;

import com.android.meco.core.config.ConfigSource;
import com.android.meco.core.provider.MecoApiProvider;
import com.android.meco.common.util.FaceRecorder;
import com.android.common.util.Stopwatch;
import com.android.common.util.ProcessInfo;

import meco.core.component.DirMecoComponent;
import meco.core.component.MecoComponent;
import meco.core.fs.MecoFs;
import meco.core.pkg.MecoPackage;
import meco.core.pkg.MecoPackageImpl;
import meco.delegate.MecoReflectDelegate;
import meco.logger.MLog;

public class RenderProcessMeco {

    private MecoComponent component;
    private ConfigSource configDelegate;

    private MecoApiProvider taskDelegate;

    public static RenderProcessMeco getInstance() {
        // The holder class is initialised on the first call, which gives one lazily created
        // instance protected by the JVM's class-init locking.
        return InstanceHolder.instance;
    }

    private RenderProcessMeco() {
    }

    private void scheduleLoadProperties() {
        if (taskDelegate != null) {
            // Skipped when init received no task delegate.
            taskDelegate.postOnWorkerThread(this::loadDataToProperties, 0);
        }
    }

    private void loadDataToProperties() {
        if (component != null) {
            component.loadDataToProperties();
        }
    }

    public void init(Context context, MecoApiProvider taskDelegate, ConfigSource configDelegate) {
        if(context == null){
            throw new IllegalArgumentException(String.format("Null args, context %s",
                    FaceRecorder.describe(context)));
        }
        this.configDelegate = configDelegate;
        this.taskDelegate = taskDelegate;
        Stopwatch stopwatch = Stopwatch.createStarted();
        // An empty result means no component directory was found; the process then goes on without
        // a component, and getCoreVersion returns "".
        String curComp = MecoFs.findLatestDexDir(context);
        MLog.i("Meco.InternalMecoForRenderProcess", "init: curCompDir %s", curComp);
        if (!TextUtils.isEmpty(curComp)) {
            component = new DirMecoComponent(curComp);
            String srcDirInCp = MecoFs.getOdexDir(component.getSrcDirPath());
            String apkFilePath = component.getApkFilePath();
            // configDelegate must be non-null here. The render APK asset replaces the component
            // APK only when the experiment value parses as true, ignoring case, and the asset
            // checks as valid.
            if(Boolean.parseBoolean(configDelegate.getExpValue("ab_meco_meco_render_apk_v2", "false"))
                    && component.isAssetValid("MecoRenderApk")
            ){
                apkFilePath = MecoFs.joinPaths(component.getAssetsPath(), "MecoRenderApk");
            }
            MecoPackage mecoPackage = new MecoPackageImpl(context,
                    apkFilePath, srcDirInCp, component.getJniLibsPath());
            // Processes whose name contains ":sandboxed_process_meco" skip the eager class loader
            // build.
            boolean mainProcess = !ProcessInfo.getProcessName(context).contains(":sandboxed_process_meco");
            if(mainProcess){
                mecoPackage.getClassLoader();
            }
            scheduleLoadProperties();
            // The reflection delegate always gets the component's own APK path, even when the
            // package uses the render asset.
            MecoReflectDelegate.dexPath = component.getApkFilePath();
            MecoReflectDelegate.jniLibsPath = component.getJniLibsPath();
        } else {
            MLog.e("Meco.InternalMecoForRenderProcess", "init: exception: start render process without meco comp, will crash soon");
        }
        MLog.i("Meco.InternalMecoForRenderProcess", "init: time cost %d ms", stopwatch.getElapsedMillis());
        MLog.i("Meco.InternalMecoForRenderProcess", "init: render process init over");
    }

    public String getCoreVersion() {
        if (component != null) {
            return component.getVersion();
        }
        MLog.i("Meco.InternalMecoForRenderProcess", "getCoreVersion: do not have valid comp");

        return "";
    }

    public ConfigSource getConfigDelegate() {
        return configDelegate;
    }

    private static class InstanceHolder {
        static final RenderProcessMeco instance = new RenderProcessMeco();
    }
}
