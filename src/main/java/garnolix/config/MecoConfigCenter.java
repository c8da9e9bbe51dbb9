/*
 * Decides from remotely delivered JSON whether Meco may be used on this device, and whether a
 * given core version is supported. The single instance gets a ConfigSource in init, registers a
 * listener on the same key and parses the value into the shared config field, which every later
 * check reads. shouldUseMeco runs its checks in a fixed order (config present, brand blacklist,
 * model blacklist, SDK range), reports each downgrade and stops at the first failure.
 * isMecoCoreVersionEnabled checks a core version separately. Every list is fetched through
 * getConfigArray, which prefers a section keyed by the running core version over the default
 * section.
 */
package garnolix.config;

import android.os.Build;
import android.text.TextUtils;

import com.android.meco.core.config.ConfigSource;
import com.android.meco.core.config.ConfigListener;

import meco.core.InternalMeco;
import meco.core.fs.MecoFs;
import meco.core.util.CompVersionComparator;
import meco.logger.MLog;
import meco.statistic.idkey.impl.DowngradeReport;
import meco.statistic.idkey.impl.MecoInitReport;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Meco配置中心，根据下发的配置判断是否启用Meco.
 */
public class MecoConfigCenter {
    private static final String TAG = "Meco.MecoConfigCenter";
    /**
     * Eagerly created single instance. Until init has run on it, config is null and every check
     * returns false.
     */
    private static final MecoConfigCenter instance = new MecoConfigCenter();
    private ConfigSource configDelegate;
    /**
     * Parsed config, or null when the value is empty or not valid JSON; each parse replaces it
     * whole, including listener updates.
     */
    private JSONObject config;

    private MecoConfigCenter() {
    }

    public static MecoConfigCenter getInstance() {
        return instance;
    }

    /**
     * 注册配置变化监听并解析当前配置.
     *
     * @param configDelegate 配置代理
     */
    public void init(ConfigSource configDelegate) {
        this.configDelegate = configDelegate;

        if (this.configDelegate != null) {
            // The listener is registered first and the current value is read afterwards; both
            // write the same config field. When configDelegate is null the field is left as it
            // was.
            this.configDelegate.registerConfigListener("enable_use_meco_config_v2", new ConfigChangeListener());
            // A missing value comes back as null, which parseConfig turns into a null config, so
            // shouldUseMeco then returns false.
            String value = this.configDelegate.getConfig("enable_use_meco_config_v2", null);
            parseConfig(value);
        } else {
            MLog.w(TAG, "MecoConfigCenter: mecoConfigDelegate is null");
        }

    }

    private void parseConfig(String mecoConfig) {
        if (TextUtils.isEmpty(mecoConfig)) {
            MLog.i(TAG, "mecoConfig is null");
            config = null;
        } else {
            try {
                config = new JSONObject(mecoConfig);
            } catch (Throwable t) {
                config = null;
                MLog.e(TAG, "parseMecoConfig fail", t);
            }
        }
    }

    private boolean isPhoneBrandBlacklisted() {
        JSONArray phoneBrandList = getConfigArray("phone_brand_black_list");
        // An absent or empty blacklist means no brand is blocked.
        if (phoneBrandList == null || phoneBrandList.length() == 0) {
            MLog.i(TAG, "phoneBrandList is null, return false");
            return false;
        }

        String phoneBrand;
        if (TextUtils.isEmpty(Build.BOARD)) {
            phoneBrand = null;
        } else {
            phoneBrand = Build.BRAND.toLowerCase();
        }

        if (TextUtils.isEmpty(phoneBrand)) {
            MLog.i(TAG, "phoneBrand is empty, return false");
            return false;
        }

        // Both sides are lowercased before the compare, so an entry "BrandX" matches a device
        // brand reported as "brandx"; the first match ends the loop.
        for (int i = 0; i < phoneBrandList.length(); i++) {
            String item = phoneBrandList.optString(i).toLowerCase();
            if (TextUtils.equals(item, phoneBrand)) {
                MLog.i(TAG, "%s in phoneBrandBlackList, return true", Build.BRAND);
                return true;
            }
        }

        return false;
    }

    private boolean isPhoneModelBlacklisted() {
        JSONArray phoneModelList = getConfigArray("phone_model_black_list");
        if (phoneModelList == null || phoneModelList.length() == 0) {
            MLog.i(TAG, "phoneModelList is null, return false");
            return false;
        }

        String phoneModel;
        if (TextUtils.isEmpty(Build.MODEL)) {
            phoneModel = null;
        } else {
            phoneModel = Build.MODEL.toLowerCase();
        }

        if (TextUtils.isEmpty(phoneModel)) {
            MLog.i(TAG, "phoneModel is empty, return false");
            return false;
        }

        for (int i = 0; i < phoneModelList.length(); i++) {
            // Like the brand check, this compares the lowercased entry to the lowercased
            // Build.MODEL, so the match is case-insensitive on both sides.
            String item = phoneModelList.optString(i).toLowerCase();
            if (TextUtils.equals(item, phoneModel)) {
                MLog.i(TAG, "%s in phoneModelBlackList, return true", Build.MODEL);
                return true;
            }
        }

        return false;
    }

    private boolean isAndroidSdkSupported() {
        JSONArray supportSdkList = getConfigArray("android_sdk_support_config");
        // Unlike the blacklists, a missing or empty list here means no SDK is supported, so
        // shouldUseMeco returns false.
        if (supportSdkList == null || supportSdkList.length() == 0) {
            MLog.i(TAG, "supportSdkList is null, return false");
            return false;
        }

        int sdk = Build.VERSION.SDK_INT;
        // Each object is an inclusive range and the first match wins. For example,
        // {"min":21,"max":33} accepts SDK 30 and 33 but not 34. A missing min or max reads as 0,
        // so an entry without max never matches a positive SDK level.
        for (int i = 0; i < supportSdkList.length(); i++) {
            JSONObject jsonObject = supportSdkList.optJSONObject(i);
            if (jsonObject == null) {
                continue;
            }

            int min = jsonObject.optInt("min");
            int max = jsonObject.optInt("max");

            if (sdk >= min && sdk <= max) {
                MLog.i(TAG, "sdk:%d support, min:%d, max:%d", sdk, min, max);
                return true;
            }
        }

        MLog.i(TAG, "%d not match supportSdkList, return false", sdk);
        return false;
    }

    private boolean isMecoCoreVersionMatched(String mecoVersion) {
        JSONArray mecoCoreList = getConfigArray("meco_core_support_config");
        // Without a list no core version is accepted.
        if (mecoCoreList == null || mecoCoreList.length() == 0) {
            MLog.i(TAG, "mecoCoreList is null, return false");
            return false;
        }

        MLog.i(TAG, "current Meco version: %s", mecoVersion);

        // 如果当前根本没有Meco版本，那就直接返回false
        if (TextUtils.isEmpty(mecoVersion)) {
            MLog.i(TAG, "isMecoCoreVersionMatched: meco version %s, there is no semantic MecoCore, return false", mecoVersion);
            return false;
        }

        for (int i = 0; i < mecoCoreList.length(); i++) {
            JSONObject jsonObject = mecoCoreList.optJSONObject(i);
            if (jsonObject == null) {
                continue;
            }

            String min = jsonObject.optString("sv_min");
            String max = jsonObject.optString("sv_max");

            // When either string bound is missing, both are rebuilt from the numeric min and max
            // with MecoFs.getVersionPrefix() in front, so the string bounds win when both forms
            // are given.
            if (TextUtils.isEmpty(min) || TextUtils.isEmpty(max)) {
                int svMin = jsonObject.optInt("min");
                int svMax = jsonObject.optInt("max");
                min = MecoFs.getVersionPrefix() + svMin;
                max = MecoFs.getVersionPrefix() + svMax;
            }

            // Both ends are inclusive: the version must compare at or above min, and max must
            // compare at or above the version.
            if (CompVersionComparator.compareVersions(mecoVersion, min) >= 0
                    && CompVersionComparator.compareVersions(max, mecoVersion) >= 0) {
                MLog.i(TAG, "mecoVersion:%s support, min:%s, max:%s", mecoVersion, min, max);
                return true;
            }
        }

        MLog.i(TAG, "%s not match mecoCoreList %s, return false", mecoVersion, mecoCoreList.toString());
        return false;
    }

    private JSONArray getConfigArray(final String configKey) {
        if (config == null) {
            return null;
        }

        // The running core version, as a string, selects a per-version section of the config that
        // overrides the default section.
        final String mecoVersionStr = String.valueOf(InternalMeco.getInstance().getCoreVersion());
        MLog.i(TAG, "mecoVersionStr:%s", mecoVersionStr);

        if (config.has(mecoVersionStr)) {
            JSONObject mecoVersion = config.optJSONObject(mecoVersionStr);
            // The default section is used only when the version section is absent or lacks the
            // key. If the key is present but not an array, optJSONArray gives null and there is no
            // fallback. For example, with version string "5" and config
            // {"5":{"k":[]},"default":{"k":["x"]}}, key k yields the empty array.
            if (mecoVersion != null && mecoVersion.has(configKey)) {
                MLog.d(TAG, "getConfig %s, from meco version:%s", mecoVersion.optJSONArray(configKey), mecoVersionStr);
                return mecoVersion.optJSONArray(configKey);
            }
        }

        JSONObject defaultConfig = config.optJSONObject("default");
        MLog.d(TAG, "getConfig from default key");
        if (defaultConfig == null) {
            MLog.i(TAG, "defaultConfig is null, return null");
            return null;
        }

        return defaultConfig.optJSONArray(configKey);
    }

    /**
     * 根据机型黑名单与Android SDK版本判断是否使用Meco
     *
     * @return 策略结果
     */
    public boolean shouldUseMeco() {
        // 配置为空，就一律不使用Meco
        if (config == null) {
            MLog.i(TAG, "mecoConfig is null, not use meco");
            DowngradeReport.mecoEnableConfigNotExist();
            return false;
        }

        // 手机品牌黑名单
        if (isPhoneBrandBlacklisted()) {
            DowngradeReport.phoneBrandBlackList();
            MecoInitReport.trackBlackList(false, "IN_PHONE_BRAND_BLACKLIST");
            return false;
        }

        // 手机型号黑名单
        if (isPhoneModelBlacklisted()) {
            DowngradeReport.phoneModelBlackList();
            MecoInitReport.trackBlackList(false, "IN_PHONE_MODEL_BLACKLIST");
            return false;
        }

        // 到这里还没返回，说明黑名单限制策略已经结束
        MecoInitReport.trackBlackList(true, null);

        // Android SDK版本支持
        if (!isAndroidSdkSupported()) {
            // The blacklist stage has already been reported as passed, so a device that fails here
            // is recorded as passing the blacklists and failing the ROM filter.
            DowngradeReport.androidSdkNotSupport();
            MecoInitReport.trackRomFilter(false, "ANDROID_SDK_NOT_MATCH");
            return false;
        }

        // 到这里还没返回，说明ROM兼容限制策略已经结束
        MecoInitReport.trackRomFilter(true, null);


        // The core version is not checked here; callers use isMecoCoreVersionEnabled for that.
        return true;
    }

    /**
     * 判断内核版本
     *
     * @param mecoVersion 内核版本
     * @return 内核版本是否支持
     */
    public boolean isMecoCoreVersionEnabled(String mecoVersion) {
        // Meco内核版本支持策略
        if (isMecoCoreVersionMatched(mecoVersion)) {
            return true;
        }

        MLog.w(TAG, "isMecoCoreVersionEnabled: disable mecoCoreVer %s", mecoVersion);
        // The downgrade is reported on every false result, including a missing config or an empty
        // version.
        DowngradeReport.mecoCoreVersionNotSupport();
        return false;
    }

    class ConfigChangeListener implements ConfigListener {

        @Override
        public void onUpdate(String mecoConfig) {
            MLog.i(TAG, "onConfigChanged %s", mecoConfig);
            // Replaces the config whole, so a later empty update disables Meco just as an empty
            // initial value does.
            parseConfig(mecoConfig);
        }
    }

}
