/*
 * Represents a component installed as a directory: it reads config.json from that directory on
 * first use and resolves the apk, jni libs and assets relative to it. getConfig lazily calls the
 * synchronized readConfig and substitutes an empty MecoComponentConfig when parsing fails, so
 * later methods always get a non-null config. The apk name comes from the config's real plugin
 * name. Before hashing or sizing, getApkFile may create a soft link from an older apk file name.
 * Full and sampled MD5 values are computed from the files, and only the full apk MD5 is cached.
 */
package meco.core.component;

import android.text.TextUtils;

import com.android.meco.core.config.ConfigSource;
import com.android.meco.common.util.FaceRecorder;
import com.android.meco.base.utils.FileUtils;
import com.android.common.util.Md5Digest;
import com.android.common.util.SampledMd5Util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import meco.core.InternalMeco;
import meco.core.fs.MecoFs;
import meco.logger.MLog;
import meco.statistic.idkey.impl.ComponentVerifyReport;

public class DirMecoComponent extends MecoComponent {

    /**
     * File name that readConfig looks for inside srcPath; FlatMecoComponent copies a file of this
     * name before building a DirMecoComponent on the target directory.
     */
    public static final String CONFIG = "config.json";
    /**
     * Experiment key read by getApkFile; an absent value defaults to "true", so the soft-link
     * fallback stays on unless the config source turns it off.
     */
    public static final String AB_FALLBACK_SOFT_LINK = "ab_fallback_soft_link";

    private static final String TAG = "Meco.DirMecoComponent";

    private String srcPath;
    private MecoComponentConfig config;
    /**
     * Set in readConfig's finally block, so a missing or unparsable config is attempted only once
     * per instance.
     */
    private boolean hasReadConfig;
    /**
     * Cache for getApkMd5; an empty string is cached after a read failure, so a failed digest is
     * not retried.
     */
    private String apkMd5;

    /**
     * Passed as the sample argument to every sampled hash in this class, so the apk, jni libs and
     * assets are all hashed with the same setting.
     */
    public static final int QUICK_MD5_BUFFER_SIZE = 50;

    public DirMecoComponent(String srcPath) {
        this.srcPath = srcPath;
    }

    // Restores the leading part of a truncated config JSON
    private String fixConfigString(String content) {
        return "{\"plu" + content;
    }

    /**
     * Only when the real plugin name is SystemWebViewApk and that file is missing does it try to
     * link SystemWebView.apk in the same directory to it. The same File is returned whether or not
     * the link succeeds, so callers still check that it exists.
     */
    private File getApkFile() {
        String apkName = getConfig().getRealPluginName();
        File apk = new File(srcPath, apkName);
        if (TextUtils.equals(apkName, "SystemWebViewApk") && !apk.exists()) {
            ConfigSource configDelegate = InternalMeco.getInstance().getConfigDelegate();
            if (configDelegate != null
                    && Boolean.parseBoolean(configDelegate.getExpValue(AB_FALLBACK_SOFT_LINK, "true"))) {
                File oldFile = new File(srcPath, "SystemWebView.apk");
                if (oldFile.exists() && FileUtils.createSoftLink(oldFile, apk)) {
                    ComponentVerifyReport.fallbackSoftLink();
                }
            }
        }
        return apk;
    }

    /**
     * When the first parse returns null, it parses the result of fixConfigString instead. Read or
     * parse exceptions are only logged, which leaves config null for getConfig to replace.
     */
    private synchronized void readConfig() {
        if (hasReadConfig) {
            return;
        }

        try {
            MLog.i(TAG, "readConfig: parse config by json");
            File component = new File(srcPath, CONFIG);
            String configText = FileUtils.readToString(component, Charset.defaultCharset());
            config = MecoComponentConfig.fromStringByJSON(configText);

            if (config == null) {
                MLog.i(TAG, "readConfig: parse config by json fail, try again");
                config = MecoComponentConfig.fromStringByJSON(fixConfigString(configText));
            }
        } catch (Exception e) {
            MLog.e(TAG, "readConfig: read config failed", e);
        } finally {
            hasReadConfig = true;
        }

        MLog.i(TAG, "readConfig: success %s", FaceRecorder.toJson(config));
    }

    @Override
    public String getApkFilePath() {
        // Builds the path straight from the config without calling getApkFile, so no soft link is
        // created here.
        return MecoFs.joinPaths(srcPath, getConfig().getRealPluginName());
    }

    @Override
    String getApkMd5() {
        if (apkMd5 != null) {
            return apkMd5;
        }
        if (getConfig() == null) {
            apkMd5 = "";
            return apkMd5;
        }

        File apk = getApkFile();

        try {
            long startTime = System.currentTimeMillis();
            apkMd5 = Md5Digest.digestFile(apk);
            MLog.i(TAG, "getApkMd5: timecost %d", System.currentTimeMillis() - startTime);
        } catch (IOException e) {
            MLog.e(TAG, "getApkMd5: read apk md5 failed", e);
            apkMd5 = "";
        }

        return apkMd5;
    }

    @Override
    String getApkMd5Quick() {
        try {
            return SampledMd5Util.computeSampledHash(getApkFile(), QUICK_MD5_BUFFER_SIZE);
        } catch (IOException e) {
            MLog.e(TAG, "getApkMd5Quick: get quick md5 failed", e);
            return "";
        }
    }

    @Override
    long getApkSize() {
        File apk = getApkFile();
        // A missing apk reports a size of 0 instead of throwing.
        if (!apk.exists()) {
            return 0L;
        }

        return apk.length();
    }

    @Override
    public String getAssetsPath() {
        return MecoFs.getAssetsDir(srcPath);
    }

    @Override
    public MecoComponentConfig getConfig() {
        // Once readConfig has failed, the empty fallback config is stored, so later calls return
        // it without reading the file again.
        if (config == null) {
            readConfig();
            if (config == null) {
                config = new MecoComponentConfig();
            }
        }
        return config;
    }

    @Override
    String getJniLibMd5Quick(MecoComponentConfig.JniLibBean libBean) {
        if (libBean == null) {
            throw new IllegalArgumentException("libBean can not be NULL");
        }

        File file = new File(MecoFs.getJniLibsDir(srcPath), libBean.getLibName());
        // File.lastModified returns 0 for a missing file, so this log runs before the existence
        // check without error.
        MLog.i(TAG, "getJniLibMd5Quick: lib name: %s, last modified time: %d", libBean.getLibName(), file.lastModified());
        if (!file.exists()) {
            return "";
        }

        try {
            return SampledMd5Util.computeSampledHash(file, QUICK_MD5_BUFFER_SIZE);
        } catch (IOException e) {
            MLog.e(TAG, "getJniLibMd5Quick: simple md5 failed", e);
            return "";
        }
    }

    @Override
    public String getJniLibsPath() {
        return MecoFs.getJniLibsDir(srcPath);
    }

    // Plugin安装的真实路径
    @Override
    public String getSrcDirPath() {
        return srcPath;
    }

    @Override
    public boolean isAssetValid(String assetPath) {
        // Valid only when the file exists under the assets directory and its sampled hash equals
        // the quick MD5 the config records for that path; an empty path, a missing file or an IO
        // error each give false.
        if (TextUtils.isEmpty(assetPath)) {
            return false;
        }

        File f = new File(getAssetsPath(), assetPath);
        if (!f.exists()) {
            return false;
        }

        try {
            return TextUtils.equals(getConfig().getAssetQuickMd5(assetPath), SampledMd5Util.computeSampledHash(f, QUICK_MD5_BUFFER_SIZE));
        } catch (IOException e) {
            MLog.e(TAG, "get asset md5: simple md5 failed", e);
            return false;
        }
    }

    @Override
    public boolean isComponentExist() {
        // Checks only that the directory exists, not the apk or config inside it.
        return new File(srcPath).exists();
    }
}
