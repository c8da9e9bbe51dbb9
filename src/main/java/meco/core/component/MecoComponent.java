/*
 * Verifies that an on-disk Meco component package can be used, and manages marker files and a
 * key-value properties file in its source directory. isAvailable runs a fixed chain of checks and
 * stops at the first failure, reporting which stage failed. The stages are existence, config load,
 * SDK compatibility, poison marker, version acceptance, API level, APK size, per-library quick
 * MD5, APK MD5 and signature. Subclasses supply the paths, config and computed hashes through the
 * abstract methods, and the base class compares them against the config. The library, MD5, quick
 * MD5 and signature results are cached in per-instance Boolean fields, so later calls on the same
 * instance reuse the first outcome. compareTo orders components by config version.
 */
package meco.core.component;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.android.base.common.util.FileUtils;
import com.android.meco.base.utils.CloseUtils;
import com.android.meco.common.util.FaceRecorder;
import com.android.common.util.Stopwatch;
import com.android.common.util.ProcessInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import meco.core.InternalMeco;
import meco.core.VersionInfo;
import meco.core.util.CompVersionComparator;
import meco.core.util.RsaUtils;
import meco.core.util.SystemWebViewHelper;
import meco.logger.MLog;
import meco.statistic.idkey.impl.ComponentVerifyReport;
import meco.statistic.kv.info.MecoSoLibVerifyInfo;
import meco.statistic.kv.info.time.MecoComponentVerifyTimecostInfo;
import meco.statistic.kv.info.time.MecoSoLibVerifyTimecostInfo;

public abstract class MecoComponent implements Comparable<MecoComponent> {

    /**
     * Appending toString() to the tag lets log lines from different component instances be told
     * apart.
     */
    private final String TAG = "Meco.MecoComponent_" + this.toString();

    public static final String MOVING_FILE_NAME = "moving";
    public static final String UPDATE_FILE_NAME = "markUpdate";
    public static final String POISON_FILE_NAME = "poison";
    public static final String ODEX = "odex";
    public static final String OAT = "oat";
    public static final String COMP_EXTRA_FILE = "compExtraData";
    /**
     * Shared by every instance and computed at most once per process on first need; null means the
     * system check has not run yet.
     */
    private static volatile AtomicBoolean useMecoOnAndroidS;

    /**
     * These caches are null until their check first runs; once set, the check returns the stored
     * value and never recomputes it for this instance.
     */
    private Boolean isJniLibAvailable;
    private Boolean isSignatureAvailable;
    private Boolean isMd5Available;
    private Boolean isQuickMd5Available;
    /**
     * Filled only by loadDataToProperties; while null, getCompExtraData returns an empty map.
     */
    private Properties properties;

    //meco组件公钥
    private static final String RSA_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzH8q0+dtUWGu9l13"
            + "gywI\nmDYVF3FN8VKfyoAKS1vRQlXKslPf45oQSOgIWbC/jsQz+tp4etnJ98VUtKNm4Vsq\n"
            + "Vj0/dZ8R7//nqfVl513pN1tBZGPoguRaexG3bRmWrIC6yX1ppHx9G2Y7G2TBq/s/\n9gYO"
            + "vk2nZYrb8Aa6l9ORhE2qSQ0qn2t3FUtGS7AbL0THfOY+7EoV1R4KCKz+Cfi1\nPsh/1+4x9V6K"
            + "P+58imF+n3Xb3DL1FA6xlxDDIvSOREDK2BTFAALo7Q/NxsKbwVq3\nxet6jhZrYKOTnN7FAQudsU"
            + "v8TPOL6tViJ5ZFPJpsD/8QBcTCIFk1EhNAII9jjIpl\nCwIDAQAB";

    /**
     * Checked first by isAvailable; when false, no other check runs and nothing is reported.
     */
    public abstract boolean isComponentExist();

    public abstract boolean isAssetValid(final String asset);

    public abstract String getJniLibsPath();

    public abstract String getAssetsPath();

    public abstract MecoComponentConfig getConfig();

    public abstract String getSrcDirPath();

    public abstract String getApkFilePath();

    /**
     * Compared case-insensitively with config.getMd5() by isMd5Available; only the non-quick
     * availability path calls it.
     */
    abstract String getApkMd5();

    /**
     * Compared with config.getQuickMd5() by isMd5AvailableQuick on both availability paths.
     */
    abstract String getApkMd5Quick();

    abstract long getApkSize();

    /**
     * Result is compared case-insensitively with lib.getQuickMd5X() in checkJniLibMd5Quick; a null
     * result counts as a mismatch.
     */
    abstract String getJniLibMd5Quick(MecoComponentConfig.JniLibBean lib);

    /**
     * Returns an empty string instead of failing when the config cannot be obtained; getConfig is
     * called twice.
     */
    public String getVersion() {
        return getConfig() == null ? "" : getConfig().getVersion();
    }

    public String getChromiumVersion() {
        return getConfig() == null ? "" : getConfig().getChromiumVersion();
    }

    public String getFeatures() {
        return getConfig() == null ? "" : getConfig().getFeatures();
    }

    /**
     * Full check: the complete APK MD5 must match before the quick MD5 and signature checks run.
     */
    public boolean isAvailable() {
        return isAvailable(false);
    }

    /**
     * Skips only the full APK MD5 comparison; every other stage, including quick MD5 and
     * signature, still runs.
     */
    public boolean isAvailableQuick() {
        return isAvailable(true);
    }

    /**
     * Stage order matters: cheap file and config checks come before hashing, so a failing package
     * is rejected before its MD5 is computed. Each failure calls a distinct ComponentVerifyReport
     * method, which identifies the stage that rejected the package.
     */
    private boolean isAvailable(boolean quick) {
        if (!isComponentExist()) {
            MLog.i(TAG, "isAvailable: component not exist");
            return false;
        }

        // Collects per-stage elapsed times; they are sent only when every stage passes, so a
        // rejected package produces no timing report.
        MecoComponentVerifyTimecostInfo.MecoComponentVerifyTimecostInfoBuilder
                timecostInfoBuilder = MecoComponentVerifyTimecostInfo.MecoComponentVerifyTimecostInfoBuilder
                .aMecoComponentVerifyTimecostInfo();

        // This stopwatch times the first getConfig call as the config I/O stage.
        Stopwatch stopwatch = Stopwatch.createStarted();
        if (getConfig() == null) {
            MLog.w(TAG, "isAvailable: getConfig failed");
            ComponentVerifyReport.configIOFailed();
            return false;
        }
        timecostInfoBuilder.withConfigIo(stopwatch.getElapsedMillis());

        // The SDK compatibility and poison checks are not timed; no stopwatch is restarted before
        // them.
        if (!isMecoSDKVersionCompatible()) {
            MLog.w(TAG, "isAvailable: meco sdk version incompatible");
            ComponentVerifyReport.mecoSDKVersionIncompatible();
            return false;
        }

        // Fails whenever a poison marker exists, such as one written by markIllegal. This check is
        // not cached, so marking takes effect even on this same instance.
        if (!isFullMd5Available()) {
            MLog.w(TAG, "isAvailable: isFullMd5Available failed");
            ComponentVerifyReport.verifyFullMd5Failed();
            return false;
        }

        stopwatch = Stopwatch.createStarted();
        if (!isAccepted()) {
            MLog.w(TAG, "isAvailable: isAccepted failed");
            ComponentVerifyReport.versionBelowSupport();
            return false;
        }
        timecostInfoBuilder.withSdkSupportVersion(stopwatch.getElapsedMillis());

        stopwatch = Stopwatch.createStarted();
        if (!isApiLevelAvailable()) {
            ComponentVerifyReport.apiLevelFailed();
            return false;
        }
        timecostInfoBuilder.withApiLevel(stopwatch.getElapsedMillis());

        stopwatch = Stopwatch.createStarted();
        if (!isApkSizeAvailable()) {
            ComponentVerifyReport.apkSizeFailed();
            return false;
        }
        timecostInfoBuilder.withApkSize(stopwatch.getElapsedMillis());

        stopwatch = Stopwatch.createStarted();
        if (!isJniLibAvailableQuick()) {
            ComponentVerifyReport.soMd5Failed();
            return false;
        }
        timecostInfoBuilder.withSoVerify(stopwatch.getElapsedMillis());

        stopwatch = Stopwatch.createStarted();
        // In full mode the complete MD5 must match first; its failure returns without a
        // ComponentVerifyReport call. The quick MD5 check below runs in both modes.
        if (!quick && !isMd5Available()) {
            return false;
        }
        if (!isMd5AvailableQuick()) {
            ComponentVerifyReport.apkMd5Failed();
            return false;
        }

        // The one stopwatch spans both MD5 checks in full mode, so the recorded time includes the
        // full and the quick hash.
        if (quick) {
            timecostInfoBuilder.withApkQuickMd5(stopwatch.getElapsedMillis());
        } else {
            timecostInfoBuilder.withApkMd5(stopwatch.getElapsedMillis());
        }

        stopwatch = Stopwatch.createStarted();
        if (!isSignatureAvailable()) {
            ComponentVerifyReport.verifySignatureFailed();
            return false;
        }
        timecostInfoBuilder.withSignatureVerify(stopwatch.getElapsedMillis());
        // Built and reported asynchronously only after all stages pass.
        MecoComponentVerifyTimecostInfo timecostInfo = timecostInfoBuilder.build();
        timecostInfo.asyncReport();

        return true;
    }

    private boolean isFullMd5Available() {
        // Presence of the marker alone decides the result; the file's content is never read.
        return !(new File(getSrcDirPath(), POISON_FILE_NAME)).exists();
    }

    private boolean isAccepted() {
        final MecoComponentConfig config = getConfig();
        // The component version must compare at or above the core version via
        // CompVersionComparator, and the delegate's switch must be on for that exact version
        // string.
        boolean accepted =
                config != null
                && CompVersionComparator.compareVersions(config.getVersion(), VersionInfo.getCoreVersion()) >= 0
                && InternalMeco.getInstance().getDelegate().isSwitchOn(config.getVersion());
        if (!accepted) {
            MLog.i(TAG, "isAccepted: fail, comp version %s", config.getVersion());
        }

        return accepted;
    }

    private boolean isApiLevelAvailable() {
        MecoComponentConfig config = getConfig();
        // On Android 12 and above, approval from isUseMecoOnAndroidS bypasses the config's min and
        // max API range entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && isUseMecoOnAndroidS(config)) {
            return true;
        }

        // The range is inclusive at both ends: with min 21 and max 30, SDK 30 passes and SDK 31
        // fails.
        if (config.getMinApiLevel() > Build.VERSION.SDK_INT
                || config.getMaxApiLevel() < Build.VERSION.SDK_INT) {
            MLog.i(TAG, "isAvailable: out of api level range, min %d, max %d, current %d",
                    config.getMinApiLevel(), config.getMaxApiLevel(), Build.VERSION.SDK_INT);
            return false;
        }

        return true;
    }

    private boolean isApkSizeAvailable() {
        MecoComponentConfig config = getConfig();
        // Requires exact byte-count equality with the configured size; any difference fails.
        if (getApkSize() != config.getSize()) {
            MLog.w(TAG, "isAvailable: size failed, apk.size %d, config.size %d", getApkSize(), config.getSize());
            return false;
        }

        return true;
    }

    /**
     * 包生成时选择支持SO时，校验SO是否有效.
     *
     * @return boolean
     */
    private boolean isJniLibAvailableQuick() {
        // A cached result is returned as is, so a failure recorded earlier is never retried on
        // this instance.
        if (isJniLibAvailable != null) {
            return isJniLibAvailable.booleanValue();
        }

        MecoComponentConfig config = getConfig();
        if (config == null) {
            return isJniLibAvailable = false;
        }
        // Set to true before the loop so that an empty library list passes; the loop only turns it
        // to false.
        isJniLibAvailable = true;

        List<MecoComponentConfig.JniLibBean> libs = config.getJniLib();
        // A config without a library list is treated as valid.
        if (libs == null) {
            return isJniLibAvailable = true;
        }

        // Stops at the first invalid library, so libraries after it are not hashed. The timing
        // report is sent only for libraries that pass.
        for (MecoComponentConfig.JniLibBean lib : libs) {
            MecoSoLibVerifyInfo.MecoSoLibVerifyInfoBuilder kvBuilder =
                    MecoSoLibVerifyInfo.MecoSoLibVerifyInfoBuilder.aMecoSoLibVerifyInfo();
            Stopwatch stopwatch = Stopwatch.createStarted();
            kvBuilder.withLibName(lib.getLibName());

            if (!checkJniLibMd5Quick(lib)) {
                MLog.i(TAG, "isJniLibAvailableQuick: invalid lib %s", FaceRecorder.describe(lib));
                kvBuilder.withResult("2");
                isJniLibAvailable = false;
                break;
            } else {
                MLog.i(TAG, "isJniLibAvailableQuick: valid lib %s", FaceRecorder.describe(lib));
                kvBuilder.withResult("1");
            }

            MecoSoLibVerifyTimecostInfo.MecoSoLibVerifyTimecostInfoBuilder timecostBuilder =
                    MecoSoLibVerifyTimecostInfo.MecoSoLibVerifyTimecostInfoBuilder.aMecoSoLibVerifyTimecostInfo();
            timecostBuilder.withTimecost(stopwatch.getElapsedMillis());

            MecoSoLibVerifyTimecostInfo timecost = timecostBuilder.build();
            timecost.asyncReport();
        }

        return isJniLibAvailable;
    }

    /**
     * 单包有效性校验.
     *
     * @return true标识有效，false催实无效
     */
    private boolean checkJniLibMd5Quick(MecoComponentConfig.JniLibBean lib) {
        // A missing lib, or a lib without an expected quick MD5, is invalid without computing any
        // hash.
        if (lib == null || TextUtils.isEmpty(lib.getQuickMd5X())) {
            MLog.w(TAG, "checkJniLibMd5Quick: illegal arg %s", FaceRecorder.describe(lib));
            return false;
        }

        String md5Config = lib.getQuickMd5X();
        String md5Real = getJniLibMd5Quick(lib);
        // Case-insensitive, so an upper-case configured hash still matches a lower-case computed
        // one.
        boolean legal = md5Config.equalsIgnoreCase(md5Real);
        if (!legal) {
            MLog.i(TAG, "checkJniLibMd5Quick %s failed, configMd5:%s, localCalculateMd5:%s", lib.getLibName(),
                    md5Config, md5Real);
        }

        return legal;
    }

    /**
     * 对比文件md5是否与config配置一致.
     *
     * @return true标识有效
     */
    private boolean isMd5Available() {
        // The full APK hash is computed at most once per instance because of this cache.
        if (isMd5Available != null) {
            return isMd5Available.booleanValue();
        }

        MecoComponentConfig config = getConfig();
        if (config == null) {
            return isMd5Available = false;
        }

        String md5Val = getApkMd5();
        // An empty configured MD5 fails even if the computed value is also empty.
        if (!TextUtils.isEmpty(config.getMd5()) && config.getMd5().equalsIgnoreCase(md5Val)) {
            isMd5Available = true;
            return true;
        } else {
            MLog.w(TAG, "isMd5Available: md5 fail, config.md5 %s, read.md5 %s", config.getMd5(), md5Val);
            isMd5Available = false;
            return false;
        }
    }

    /**
     * 对比文件quick md5是否与config配置一致.
     *
     * @return true标识有效
     */
    private boolean isMd5AvailableQuick() {
        if (isQuickMd5Available != null) {
            return isQuickMd5Available.booleanValue();
        }

        MecoComponentConfig config = getConfig();
        if (config == null) {
            return isQuickMd5Available = false;
        }

        String md5Val = getApkMd5Quick();
        // Like the full check: an empty configured quick MD5 always fails, and the comparison
        // ignores case.
        if (!TextUtils.isEmpty(config.getQuickMd5()) && config.getQuickMd5().equalsIgnoreCase(md5Val)) {
            isQuickMd5Available = true;
            return true;
        } else {
            MLog.w(TAG, "isMd5AvailableQuick: quick md5 fail, config.quick_md5 %s, read.quick_md5 %s",
                    config.getQuickMd5(), md5Val);
            isQuickMd5Available = false;
            return false;
        }
    }

    private boolean isMecoSDKVersionCompatible() {
        MecoComponentConfig config = getConfig();
        if (config == null) {
            return false;
        }

        // Compares integer codes: with SDK code 10 and a configured minimum of 12, the component
        // is rejected.
        if (VersionInfo.getSdkVersionCode() < config.getMinMecoSDKVersion()) {
            MLog.w(TAG, "isMecoSDKVersionCompatible: incompatible, cur mecoSDK %d, mecoCore config %d",
                    VersionInfo.getSdkVersionCode(), config.getMinMecoSDKVersion());
            return false;
        }

        return true;
    }

    private boolean isSignatureAvailable() {
        // The RSA decryption runs at most once per instance; later calls return the cached result.
        if (isSignatureAvailable != null) {
            return isSignatureAvailable.booleanValue();
        }

        MecoComponentConfig config = getConfig();
        if (config == null) {
            MLog.w(TAG, "isSignatureAvailable: config is null");
            return isSignatureAvailable = false;
        }

        String signature = config.getSignature();
        if (TextUtils.isEmpty(signature)) {
            MLog.w(TAG, "isSignatureAvailable: config.signature is empty");
            return isSignatureAvailable = false;
        }

        // The config signature is Base64 text. It is decoded and then decrypted with the embedded
        // public key, and the plaintext must equal the configured quick MD5. This ties the
        // signature to the same hash checked by isMd5AvailableQuick.
        byte[] byteToDecrypt = Base64.decode(signature, Base64.DEFAULT);
        String decryptRes = RsaUtils.decrypt(byteToDecrypt, RSA_PUBLIC_KEY);
        // Unlike the MD5 checks, this comparison is case-sensitive.
        if (TextUtils.isEmpty(decryptRes) || !decryptRes.equals(config.getQuickMd5())) {
            MLog.w(TAG,
                    "isSignatureAvailable: signature not available, decrypted %s, quickMd5 %s",
                    FaceRecorder.describe(decryptRes), FaceRecorder.describe(config.getQuickMd5()));
            return isSignatureAvailable = false;
        }

        isSignatureAvailable = true;
        return true;
    }

    /**
     * 标记组件包为坏包.
     */
    public void markIllegal() {
        // Writes the poison marker that makes isFullMd5Available, and therefore both availability
        // checks, fail. An I/O error is logged and leaves the package unmarked.
        try {
            FileUtils.createFile(new File(getSrcDirPath(), POISON_FILE_NAME));
        } catch (IOException e) {
            MLog.e(TAG, "markIllegal: create file failure", e);
        }
    }

    /**
     * 标记是否需要升级下载新包.
     */
    public void markUpdate() {
        // Only creates an empty marker file; deleteMarkUpdate removes it again.
        try {
            FileUtils.createFile(new File(getSrcDirPath(), UPDATE_FILE_NAME));
        } catch (IOException e) {
            MLog.e(TAG, "markUpdate: create file failure", e);
        }
    }

    public void deleteMarkUpdate() {
        try {
            // Failures are logged and swallowed, so callers cannot tell whether the marker is
            // still present.
            FileUtils.deleteFile(new File(getSrcDirPath(), UPDATE_FILE_NAME));
        } catch (IOException e) {
            MLog.e(TAG, "deleteMarkUpdate: ", e);
        }
    }

    public void setCompExtraData(Map<String, String> compExtraData) {
        try {
            // With no source directory or a null map, nothing is written and no file is created.
            String fileName = getSrcDirPath();
            if (TextUtils.isEmpty(fileName) ||  compExtraData == null) {
                return;
            }

            File file = new File(fileName, COMP_EXTRA_FILE);
            // The file is created first because writeDataToFileInProperties loads it before
            // writing, and that load needs an existing file.
            FileUtils.createFile(file);
            writeDataToFileInProperties(file, compExtraData);
        } catch (IOException ioException) {
            MLog.e(TAG, "setCompExtraData: ", ioException);
        }
    }

    public Map<String, String> getCompExtraData() {
        // Returns a fresh copy, so callers' changes do not affect the loaded properties. It
        // reflects the last loadDataToProperties call, not later setCompExtraData writes.
        Map<String, String> compExtraDataMap = new HashMap<>();
        if (properties != null) {
            for (String name : properties.stringPropertyNames()) {
                compExtraDataMap.put(name, properties.getProperty(name));
            }
        }
        MLog.i(TAG, "getCompExtraData: %s", compExtraDataMap);
        return compExtraDataMap;
    }

    public void loadDataToProperties() {
        String fileName = getSrcDirPath();
        if (TextUtils.isEmpty(fileName)) {
            return;
        }
        File file = new File(fileName, COMP_EXTRA_FILE);
        if (!file.exists()) {
            return;
        }
        // A new object replaces the previous one only when the file exists. On a read error it
        // keeps whatever was loaded before the failure.
        properties = new Properties();
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            properties.load(fileInputStream);
            MLog.i(TAG, "loadDataToProperties: load data success");
        } catch (IOException ioException) {
            MLog.e(TAG, "loadDataToProperties: ", ioException);
        } finally {
            CloseUtils.closeQuietly(fileInputStream);
        }
    }

    private void writeDataToFileInProperties(File file, Map<String, String> compExtraData) {
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            // Merges rather than replaces: existing entries are loaded first, then map entries
            // overwrite matching keys. With a file holding a=1 and b=2 and a map holding b=3, the
            // result is a=1 and b=3.
            Properties properties = new Properties();
            fileInputStream = new FileInputStream(file);
            properties.load(fileInputStream);

            // The output stream is opened only after loading, because creating a FileOutputStream
            // truncates the file; opening it earlier would make the load read nothing.
            fileOutputStream = new FileOutputStream(file);
            for (Map.Entry<String, String> entry : compExtraData.entrySet()) {
                properties.setProperty(entry.getKey(), entry.getValue());
            }
            properties.store(fileOutputStream, "");
            MLog.i(TAG, "writeDataToFileInProperties: compExtraData: %s", compExtraData);
        } catch (IOException ioException) {
            MLog.e(TAG, "writeDataToFileInProperties: ", ioException);
        } finally {
            CloseUtils.closeQuietly(fileInputStream);
            CloseUtils.closeQuietly(fileOutputStream);
        }
    }

    private boolean isUseMecoOnAndroidS(MecoComponentConfig config) {
        try {
            String version = config.getVersion();
            // Since && binds tighter than ||, a 64-bit process needs version 500.7.0 or later and
            // a 32-bit process needs 0.7.0 or later. For example, version 0.8.0 in a 64-bit
            // process is rejected. The test relies on the comparator returning exactly -1 for a
            // lower version.
            if (ProcessInfo.is64Bit() && CompVersionComparator.compareVersions(version, "500.7.0") == -1
                    || !ProcessInfo.is64Bit()
                    && CompVersionComparator.compareVersions(version, "0.7.0") == -1) {
                MLog.i(TAG, "isUseMecoOnAndroidS, do not use meco on android s below meco 0.7.0/500.7.0");
                return false;
            }
            // The version gate runs on every call before the cached system answer, so different
            // components can get different results.
            if (useMecoOnAndroidS != null) {
                return useMecoOnAndroidS.get();
            }

            useMecoOnAndroidS = new AtomicBoolean(SystemWebViewHelper.isUseMecoOnAndroidS());
            MLog.i(TAG, "isUseMecoOnAndroidS, useMecoOnAndroidS: %b", useMecoOnAndroidS.get());
        } catch (Exception exception) {
            // Any exception yields false without caching, so a later call tries the system check
            // again.
            MLog.e(TAG, "isUseMecoOnAndroidS: ", exception);
            return false;
        }
        return useMecoOnAndroidS.get();
    }

    /**
     * 比较组件版本号.
     *
     * @param other MecoComponent
     * @return 版本比较结果
     */
    @Override
    public int compareTo(MecoComponent other) {
        // A null other sorts below this. Between two components, a null config sorts below a
        // non-null one, and two null configs compare equal.
        if (this == other) {
            return 0;
        }

        if (other == null) {
            return 1;
        }

        MecoComponentConfig thisConfig = getConfig();
        MecoComponentConfig otherConfig = other.getConfig();
        // Covers the same config object and the case where both configs are null.
        if (thisConfig == otherConfig) {
            return 0;
        }
        if (thisConfig == null) {
            return -1;
        }
        if (otherConfig == null) {
            return 1;
        }

        // Non-null configs are ordered purely by their version strings; other config fields are
        // ignored.
        return CompVersionComparator.compareVersions(thisConfig.getVersion(), otherConfig.getVersion());
    }
}
