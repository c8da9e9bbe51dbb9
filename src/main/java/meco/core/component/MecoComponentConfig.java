/*
 * Parses a component's JSON description into a config holding its plugin name, size, hashes,
 * API-level bounds, version, native libraries, assets, signature and minimum SDK version.
 * fromStringByJSON reads the top-level fields and hands each jniLib and assets array entry to
 * parseJniLibBean or parseAssetBean. If any entry fails, the whole parse returns null rather than
 * a partial config. getVersion falls back to a version built from MecoFs's architecture prefix.
 * getRealPluginName and getApkExtension switch to the "Apk" naming when SystemWebViewHelper asks
 * for apk symbolic links.
 */
package meco.core.component;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import meco.core.util.SystemWebViewHelper;
import meco.core.fs.MecoFs;
import meco.logger.MLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class MecoComponentConfig {
    public static final String SYSTEM_WEB_VIEW_APK = "SystemWebViewApk";
    public static final String SYSTEM_WEB_VIEW_DOT_APK = "SystemWebView.apk";
    public static final String APK_EXTENSION = ".apk";
    /**
     * 针对 Android S
     */
    public static final String APK_EXTENSION_ON_ANDROID_S = "Apk";
    private static final String TAG = "Meco.MecoComponentConfig";
    /**
     * Keys looked up in the component JSON; QUICK_MD5 is read at the top level and again inside
     * every jniLib and assets entry.
     */
    private static final String PLUGIN_NAME = "pluginName";
    private static final String SIZE = "size";
    private static final String MD5 = "md5";
    private static final String QUICK_MD5 = "quickMd5";
    private static final String MIN_API_LEVEL = "minApiLevel";
    private static final String MAX_API_LEVEL = "maxApiLevel";
    private static final String VERSION = "version";
    private static final String SEMANTIC_VERSION = "semanticVersion";
    private static final String JNI_LIB = "jniLib";
    private static final String ASSETS = "assets";
    private static final String SIGNATURE = "signature";
    private static final String FEATURES = "features";
    private static final String MIN_MECO_SDK_VERSION = "minMecoSDKVersion";
    private static final String CHROMIUM_VERSION = "chromiumVersion";
    private static final String LIB_NAME = "libName";
    private static final String IMAGE_UUID = "imageUuid";
    private static final String ASSET_NAME = "assetName";
    private String pluginName;
    private int size;
    private String md5;
    private String quickMd5;
    private int minApiLevel;
    private int maxApiLevel;
    /**
     * Numeric version, used by getVersion only when semanticVersion is empty.
     */
    private int version;
    private String semanticVersion;
    /**
     * After a successful fromStringByJSON this list and assets are never null: an absent or
     * non-array key leaves them empty.
     */
    private List<JniLibBean> jniLib;
    private List<AssetBean> assets;
    private String signature;
    private int minMecoSDKVersion;
    private String chromiumVersion;
    private String features;

    /**
     * Returns null only for a null entry or an exception; a missing key becomes an empty string
     * through optString rather than failing.
     */
    private static JniLibBean parseJniLibBean(JSONObject jsonJniLib) {
        JniLibBean jniLibBean = new JniLibBean();
        if (jsonJniLib == null) {
            return null;
        }

        try {
            jniLibBean.libName = jsonJniLib.optString(LIB_NAME);
            jniLibBean.quickMd5X = jsonJniLib.optString(QUICK_MD5);
            jniLibBean.imageUuid = jsonJniLib.optString(IMAGE_UUID);
        } catch (Exception e) {
            MLog.e(TAG, "parseJniLibBean: exception ", e);
            return null;
        }

        return jniLibBean;
    }

    /**
     * Same contract as parseJniLibBean, for an asset entry: null only for a null entry or an
     * exception, empty strings for missing keys.
     */
    private static AssetBean parseAssetBean(JSONObject jsonJniLib) {
        AssetBean assetBean = new AssetBean();
        if (jsonJniLib == null) {
            return null;
        }

        try {
            assetBean.assetName = jsonJniLib.optString(ASSET_NAME);
            assetBean.quickMd5X = jsonJniLib.optString(QUICK_MD5);
        } catch (Exception e) {
            MLog.e(TAG, "parseAssetBean: exception ", e);
            return null;
        }

        return assetBean;
    }

    /**
     * Returns null for a null or empty string, malformed JSON, or any array entry that is not a
     * JSON object; missing scalar keys default to 0 or the empty string. The whole input is logged
     * before parsing.
     */
    public static MecoComponentConfig fromStringByJSON(String jsonStr) {
        MLog.i(TAG, "fromStringByJSON, parse %s", jsonStr);
        MecoComponentConfig mecoComponentConfig = new MecoComponentConfig();

        try {
            if (TextUtils.isEmpty(jsonStr)) {
                MLog.i(TAG, "fromStringByJSON: jsonStr is null");
                return null;
            }

            JSONObject jsonObject = new JSONObject(jsonStr);
            mecoComponentConfig.pluginName = jsonObject.optString(PLUGIN_NAME);
            mecoComponentConfig.size = jsonObject.optInt(SIZE);
            mecoComponentConfig.md5 = jsonObject.optString(MD5);
            mecoComponentConfig.quickMd5 = jsonObject.optString(QUICK_MD5);
            mecoComponentConfig.minApiLevel = jsonObject.optInt(MIN_API_LEVEL);
            mecoComponentConfig.maxApiLevel = jsonObject.optInt(MAX_API_LEVEL);
            mecoComponentConfig.version = jsonObject.optInt(VERSION);
            mecoComponentConfig.semanticVersion = jsonObject.optString(SEMANTIC_VERSION);
            // optJSONArray gives null both when the key is absent and when it holds a non-array
            // value, so either case leaves the list empty.
            JSONArray jsonJniLibs = jsonObject.optJSONArray(JNI_LIB);
            mecoComponentConfig.jniLib = new ArrayList<>();
            if (jsonJniLibs != null) {
                for (int i = 0; i < jsonJniLibs.length(); i++) {
                    // optJSONObject yields null for a non-object element, which the helper turns
                    // into a null bean and so aborts the whole parse.
                    JSONObject jsonJniLib = jsonJniLibs.optJSONObject(i);
                    JniLibBean jniLibBean = parseJniLibBean(jsonJniLib);
                    if (jniLibBean == null) {
                        MLog.i(TAG, "fromStringByJSON: jniLibBean is null");
                        return null;
                    }
                    mecoComponentConfig.jniLib.add(jniLibBean);
                }
            }
            JSONArray jsonAssets = jsonObject.optJSONArray(ASSETS);
            mecoComponentConfig.assets = new ArrayList<>();
            if (jsonAssets != null) {
                for (int i = 0; i < jsonAssets.length(); i++) {
                    JSONObject jsonAsset = jsonAssets.optJSONObject(i);
                    AssetBean assetBean = parseAssetBean(jsonAsset);
                    if (assetBean == null) {
                        MLog.i(TAG, "fromStringByJSON: assetBean is null");
                        return null;
                    }
                    mecoComponentConfig.assets.add(assetBean);
                }
            }
            mecoComponentConfig.signature = jsonObject.optString(SIGNATURE);
            mecoComponentConfig.minMecoSDKVersion = jsonObject.optInt(MIN_MECO_SDK_VERSION);
            mecoComponentConfig.chromiumVersion = jsonObject.optString(CHROMIUM_VERSION);
            mecoComponentConfig.features = jsonObject.optString(FEATURES);
        } catch (Exception e) {
            MLog.e(TAG, "fromStringByJSON: parse Json failed, ", e);
            return null;
        }

        return mecoComponentConfig;
    }

    /**
     * Gives "Apk" when SystemWebViewHelper says to use apk symbolic links, else ".apk";
     * MecoFs.getApkLinkPath appends this to "SystemWebView".
     */
    public static String getApkExtension() {
        return SystemWebViewHelper.shouldUseApkSymbolicLink() ? APK_EXTENSION_ON_ANDROID_S : APK_EXTENSION;
    }

    public String getPluginName() {
        return this.pluginName;
    }

    public int getSize() {
        return this.size;
    }

    public String getMd5() {
        return this.md5;
    }

    public String getQuickMd5() {
        return this.quickMd5;
    }

    public int getMinApiLevel() {
        return this.minApiLevel;
    }

    public int getMaxApiLevel() {
        return this.maxApiLevel;
    }

    /**
     * Example: with semanticVersion empty and version 123, a 64-bit process gets "500.0.123" and
     * any other gets "0.0.123".
     */
    public String getVersion() {
        if (!TextUtils.isEmpty(this.semanticVersion)) {
            return this.semanticVersion;
        }
        return MecoFs.getVersionPrefix() + this.version;
    }

    /**
     * Writes semanticVersion, so a non-empty value here takes precedence over the numeric version
     * in every later getVersion call.
     */
    public void setVersion(String semanticVersion) {
        this.semanticVersion = semanticVersion;
    }

    public List<JniLibBean> getJniLib() {
        return this.jniLib;
    }

    public List<AssetBean> getAssets() {
        return this.assets;
    }

    public int getMinMecoSDKVersion() {
        return this.minMecoSDKVersion;
    }

    /**
     * Overrides whatever signature fromStringByJSON read from the JSON.
     */
    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSignature() {
        return this.signature;
    }

    public String getChromiumVersion() {
        return chromiumVersion;
    }

    public void setMinMecoSDKVersion(int minMecoSDKVersion) {
        this.minMecoSDKVersion = minMecoSDKVersion;
    }

    public String getFeatures() {
        return features;
    }

    /**
     * An empty or null pluginName is returned unchanged even when symbolic links are in use; any
     * other name is replaced by SYSTEM_WEB_VIEW_APK in that mode.
     */
    public String getRealPluginName() {
        if (!TextUtils.isEmpty(pluginName) && SystemWebViewHelper.shouldUseApkSymbolicLink()) {
            MLog.i(TAG, "getRealPluginName: %s", SYSTEM_WEB_VIEW_APK);
            return SYSTEM_WEB_VIEW_APK;
        }
        MLog.i(TAG, "getRealPluginName: %s", pluginName);
        return pluginName;
    }

    /**
     * Linear search by exact name: the first matching entry wins when names repeat, and null means
     * either no assets list or no match.
     */
    public String getAssetQuickMd5(String assetName) {
        if (assets == null) {
            return null;
        }
        for (AssetBean assetBean : assets) {
            if (TextUtils.equals(assetName, assetBean.assetName)) {
                return assetBean.quickMd5X;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "MecoComponentConfig{" +
                "pluginName='" + pluginName + '\'' +
                ", size=" + size +
                ", md5='" + md5 + '\'' +
                ", quickMd5='" + quickMd5 + '\'' +
                ", minApiLevel=" + minApiLevel +
                ", maxApiLevel=" + maxApiLevel +
                ", version=" + version +
                ", semanticVersion='" + semanticVersion + '\'' +
                ", jniLib=" + jniLib +
                ", assets=" + assets +
                ", signature='" + signature + '\'' +
                ", minMecoSDKVersion=" + minMecoSDKVersion +
                ", chromiumVersion=" + chromiumVersion +
                '}';
    }

    /**
     * One native library entry: library name, its quick hash and an image UUID, filled by
     * parseJniLibBean; setImageUuid is the only way to change a field afterwards.
     */
    public static class JniLibBean {
        /**
         * Lets Gson map the JSON key quickMd5 onto this field; the org.json path in
         * parseJniLibBean assigns it directly instead.
         */
        @SerializedName(QUICK_MD5)
        private String quickMd5X;
        private String libName;
        private String imageUuid;

        @Override
        public String toString() {
            return "JniLibBean{" +
                    "libName='" + libName + '\'' +
                    ", quickMd5X='" + quickMd5X + '\'' +
                    ", imageUuid='" + imageUuid + '\'' +
                    '}';
        }

        public String getQuickMd5X() {
            return quickMd5X;
        }

        public String getLibName() {
            return libName;
        }

        public String getImageUuid() {
            return imageUuid;
        }

        public void setImageUuid(String imageUuid) {
            this.imageUuid = imageUuid;
        }
    }

    /**
     * One asset entry, its name and quick hash, filled by parseAssetBean and looked up by
     * getAssetQuickMd5.
     */
    public static class AssetBean {
        private String assetName;
        @SerializedName(QUICK_MD5)
        private String quickMd5X;

        public String getAssetName() {
            return assetName;
        }

        public String getQuickMd5X() {
            return quickMd5X;
        }

        @Override
        public String toString() {
            return "AssetBean{" +
                    "assetName='" + assetName + '\'' +
                    ", quickMd5X='" + quickMd5X + '\'' +
                    '}';
        }
    }


}
