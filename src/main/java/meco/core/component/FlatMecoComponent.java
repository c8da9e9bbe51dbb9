/*
 * Makes a component available in a directory and then delegates every accessor to an inner
 * MecoComponent. The one-argument constructor wraps the existing component directory and extracts
 * native libraries from its SystemWebView.apk. The copying constructors copy config.json, the apk
 * and the listed jni libs and assets into toDir, extract native libraries from the first apk found
 * there, and wrap toDir. If copying throws, the exception is reported unless an experiment flag
 * and a known message suppress it, and a DummyMecoComponent is installed instead.
 */
package meco.core.component;

import android.text.TextUtils;

import com.android.meco.base.provider.FileComponentInput;
import com.android.meco.core.config.ConfigSource;
import com.android.meco.base.utils.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import meco.core.util.ComponentFileUtils;
import meco.core.util.ErrorReporter;
import meco.core.fs.MecoFs;
import meco.logger.MLog;
import meco.statistic.idkey.impl.MecoCompUpdateReport;

public class FlatMecoComponent extends MecoComponent {
    private static final String TAG = "Meco.FlatMecoComponent";
    private static final String CONFIG_FILE = "config.json";

    /**
     * Substrings that checkIgnoredException matches against exception messages; the last entry
     * equals the message copyCompByConfig throws for null paths.
     */
    private static final HashSet<String> ignoredExceptions =
            new HashSet<>(Arrays.asList(
                    "File name too long",
                    "No space left on device",
                    "pwrite64 failed: ENOSPC (No space left on device)",
                    "source or dest path is null"
            ));

    /**
     * Target of every delegated call; each constructor sets it, to a DirMecoComponent or, after a
     * failed copy, to a DummyMecoComponent.
     */
    private MecoComponent mecoComponent;

    /**
     * No files are copied: the component stays in the given directory, and only the native libs
     * from SystemWebView.apk there are extracted into its jni libs directory.
     */
    public FlatMecoComponent(final FileComponentInput bean) {
        mecoComponent = new DirMecoComponent(bean.getComponentDir().getPath());
        MLog.i(TAG, "vita dir path:" + mecoComponent.getSrcDirPath());
        File file = new File(mecoComponent.getSrcDirPath(), "SystemWebView.apk");
        ComponentFileUtils.copySoLibs(file.getPath(), mecoComponent.getJniLibsPath());
        mecoComponent.setCompExtraData(bean.getExtraData());
    }

    /**
     * Uses the absolute path of the component directory as the copy source.
     */
    public FlatMecoComponent(FileComponentInput bean, String toDir) {
        this(bean.getComponentDir().getAbsolutePath(), toDir, bean.getExtraData());
    }

    public FlatMecoComponent(String compDirPath, String toDir, Map<String, String> mecoVersionExtra) {
        // Times the copy step, and below it the native lib extraction, reporting each under its
        // own label.
        long startTs = System.currentTimeMillis();

        try {
            copyCompByConfig(compDirPath, toDir);

            MecoCompUpdateReport.tackMecoUpdateTimeCost(System.currentTimeMillis() - startTs, "flat_copy_comp");
        } catch (Exception e) {
            MLog.e(TAG, "copy meco file from %s to %s failed", compDirPath, toDir);
            MLog.e(TAG, "FlatMecoComponent: copy fail, exception: ", e);

            ConfigSource aber = ErrorReporter.getAbConfig();
            // With the experiment off, every copy exception is reported whenever a config source
            // exists. With it on, messages that contain a known entry, such as a full disk, are
            // only logged.
            if (aber == null || !aber.getExpBoolean("ab_meco_ignore_known_exception_6480", false)) {
                if (aber != null) {
                    aber.reportHandledException(e);
                }
            } else {
                final String msg = e.getMessage();
                boolean ignored = checkIgnoredException(msg);

                if (ignored) {
                    MLog.i(TAG, "FlatMecoComponent: not report exception: %s", msg);
                } else {
                    ErrorReporter.getAbConfig().reportHandledException(e);
                }
            }

            // A failed copy leaves a component whose accessors return null, 0 or false, and native
            // lib extraction is skipped.
            this.mecoComponent = new DummyMecoComponent();
            return;
        }

        File componentFile = new File(toDir);
        // Keeps the files listed directly in toDir whose names end with the apk extension taken
        // from the config class.
        File[] apkFiles = componentFile.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return dir.getAbsolutePath().equals(toDir) && name.endsWith(MecoComponentConfig.getApkExtension());
            }
        });

        startTs = System.currentTimeMillis();

        if (apkFiles != null && apkFiles.length > 0) {
            MLog.i(TAG, "apk list %s", Arrays.toString(apkFiles));
            // When several apks match, only the first is used; when none match, no native libs are
            // extracted, but the timing is still reported.
            ComponentFileUtils.copySoLibs(apkFiles[0].getAbsolutePath(), MecoFs.getJniLibsDir(toDir));
        }

        MecoCompUpdateReport.tackMecoUpdateTimeCost(System.currentTimeMillis() - startTs, "flat_copy_so_libs");

        MLog.i(TAG, "meco component copy finish, destDir: %s", toDir);
        // Built on toDir, so its config is read again from the copied config.json.
        this.mecoComponent = new DirMecoComponent(toDir);
        mecoComponent.setCompExtraData(mecoVersionExtra);
    }

    /**
     * For example, the message "write failed: No space left on device" contains an entry, so this
     * returns true.
     */
    private boolean checkIgnoredException(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return false;
        }

        for (String ignoredMsg: ignoredExceptions) {
            // Returns true when the message text contains an ignored entry. An empty or null
            // message never matches.
            if (msg.contains(ignoredMsg)) {
                return true;
            }
        }

        return false;
    }

    private void copyCompByConfig(String compDirPath, String toDir) throws IOException {
        // Throws on null paths before touching the file system; an exception from any copy stops
        // the remaining steps and reaches the constructor's catch.
        if (compDirPath == null || toDir == null) {
            throw new IOException("source or dest path is null");
        }

        // 拷贝config
        File sourceConfig = new File(compDirPath, CONFIG_FILE);
        File destConfig = new File(toDir, CONFIG_FILE);
        // The config has to be copied first, because the DirMecoComponent below reads config.json
        // from toDir to learn the apk, lib and asset names.
        FileUtils.copyFile(sourceConfig, destConfig);

        MecoComponent component = new DirMecoComponent(toDir);

        // 拷贝主apk
        File srcApk = new File(compDirPath, component.getConfig().getPluginName());
        File destApk = new File(toDir, component.getConfig().getRealPluginName());
        FileUtils.copyFile(srcApk, destApk);
        MLog.i(TAG, "copyCompByConfig: copy apk name: %s", component.getConfig().getRealPluginName());

        // 拷贝so库
        FileUtils.prepareDirectory(new File(MecoFs.getJniLibsDir(toDir)));
        List<MecoComponentConfig.JniLibBean> libBeans = component.getConfig().getJniLib();
        if (libBeans != null) {
            for (MecoComponentConfig.JniLibBean libBean : libBeans) {
                File source = new File(MecoFs.getJniLibsDir(compDirPath), libBean.getLibName());
                File dest = new File(MecoFs.getJniLibsDir(toDir), libBean.getLibName());

                // 文件存在才拷贝, 不存在不做处理
                if (source.exists()) {
                    FileUtils.copyFile(source, dest);
                }
            }
        }

        // 拷贝资产库
        List<MecoComponentConfig.AssetBean> assetBeans = component.getConfig().getAssets();
        if (assetBeans != null) {
            for (MecoComponentConfig.AssetBean assetBean : assetBeans) {
                File source = new File(MecoFs.getAssetsDir(compDirPath), assetBean.getAssetName());
                File dest = new File(MecoFs.getAssetsDir(toDir), assetBean.getAssetName());

                // 文件存在才拷贝, 不存在不做处理
                if (source.exists()) {
                    FileUtils.copyFile(source, dest);
                }
            }
        }
    }

    /**
     * This and the remaining accessors forward to mecoComponent, so after a failed copy they
     * return the DummyMecoComponent values.
     */
    @Override
    public String getApkFilePath() {
        return mecoComponent.getApkFilePath();
    }

    @Override
    String getApkMd5() {
        return mecoComponent.getApkMd5();
    }

    @Override
    String getApkMd5Quick() {
        return mecoComponent.getApkMd5Quick();
    }

    @Override
    long getApkSize() {
        return mecoComponent.getApkSize();
    }

    @Override
    public String getAssetsPath() {
        return mecoComponent.getAssetsPath();
    }

    @Override
    public MecoComponentConfig getConfig() {
        return mecoComponent.getConfig();
    }

    @Override
    String getJniLibMd5Quick(MecoComponentConfig.JniLibBean libBean) {
        return mecoComponent.getJniLibMd5Quick(libBean);
    }

    @Override
    public String getJniLibsPath() {
        return mecoComponent.getJniLibsPath();
    }

    @Override
    public String getSrcDirPath() {
        return mecoComponent.getSrcDirPath();
    }

    @Override
    public boolean isAssetValid(String assetPath) {
        return mecoComponent.isAssetValid(assetPath);
    }

    @Override
    public boolean isComponentExist() {
        return mecoComponent.isComponentExist();
    }

}
