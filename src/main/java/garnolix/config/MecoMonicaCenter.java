/*
 * Holds a blacklist of Meco core version ranges, read once from an experiment value, and answers
 * whether a given core version falls into one of them. init fetches the value from the
 * ConfigSource, and parseConfig stores the parsed JSON in the config field.
 * isMecoCoreVersionDisabled then checks the version against that field and reports a downgrade on
 * a match. With no config, no list or an empty version, the version is treated as allowed.
 */
package garnolix.config;

import android.text.TextUtils;

import com.android.meco.core.config.ConfigSource;

import meco.core.util.CompVersionComparator;
import meco.logger.MLog;
import meco.statistic.idkey.impl.DowngradeReport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meco内核版本黑名单配置.
 */
public class MecoMonicaCenter {
    private static final String TAG = "Meco.MecoMonicaCenter";

    /**
     * Null until init parses a non-empty, valid value. There is no listener, so it changes only
     * when init runs again.
     */
    private JSONObject config;

    private MecoMonicaCenter() {
    }

    public static MecoMonicaCenter getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 判断mecoVersion是否在配置的blackList中.
     *
     * @param mecoVersion 内核版本
     * @return 内核版本是否在配置黑名单中
     */
    private boolean isMecoCoreVersionInBlacklist(String mecoVersion) {
        // 没有Meco版本直接返回false
        if (TextUtils.isEmpty(mecoVersion)) {
            MLog.i(TAG, "isMecoCoreVersionMatch : mecoVersion is null");
            return false;
        }

        // Read once into a local, so the has and optJSONArray calls below use the same object even
        // if parseConfig swaps the field in between.
        JSONObject localConfig = config;
        // 如果没有配置或没有blackList，那就直接返回false
        if (localConfig == null || !localConfig.has("meco_core_not_support_config")) {
            MLog.i(TAG, "config is null");
            return false;
        }

        JSONArray mecoCoreBlackList = localConfig.optJSONArray("meco_core_not_support_config");

        // 如果黑名单为空，那就直接返回false
        if (mecoCoreBlackList == null || mecoCoreBlackList.length() == 0) {
            MLog.i(TAG, "isMecoCoreVersionMatch : null, or mecoCoreBlackList.length == 0, return false");
            return false;
        }

        MLog.i(TAG, "isMecoCoreVersionMatch : mecoCoreBlackList :%s", mecoCoreBlackList);

        for (int i = 0; i < mecoCoreBlackList.length(); i++) {
            JSONObject jsonObject = mecoCoreBlackList.optJSONObject(i);
            if (jsonObject == null) {
                continue;
            }

            // There is no numeric fallback as in MecoConfigCenter. The string bounds are used as
            // read, and a range matches when the comparator puts the version between min and max
            // inclusive.
            String min = jsonObject.optString("sv_min");
            String max = jsonObject.optString("sv_max");

            if (CompVersionComparator.compareVersions(mecoVersion, min) >= 0
                    && CompVersionComparator.compareVersions(max, mecoVersion) >= 0) {
                MLog.i(TAG, "mecoVersion:%s not support, min:%s, max:%s", mecoVersion, min, max);
                return true;
            }
        }

        MLog.i(TAG, "isMecoCoreVersionMatch : mecoVersion not exists in mecoCoreBlackList");
        return false;
    }


    private void parseConfig(String mecoConfig) {
        if (TextUtils.isEmpty(mecoConfig)) {
            config = null;
            MLog.i(TAG, "parseMecoMonicavalue: value is null");
        } else {
            try {
                config = new JSONObject(mecoConfig);
                MLog.i(TAG, "parseMecoMonicavalue:%s", config);
            } catch (JSONException e) {
                config = null;
                MLog.e(TAG, "parseMecoMonicavalue:", e);
            }
        }
    }

    /**
     * 读取并解析内核版本黑名单配置.
     *
     * @param configDelegate 配置代理
     */
    public void init(ConfigSource configDelegate) {
        if (configDelegate != null) {
            // An absent experiment value comes back as the empty string, which leaves config null
            // and so blacklists nothing.
            String value = configDelegate.getExpValue("mc_meco_core_config_5810", "");
            this.parseConfig(value);
        } else {
            MLog.i(TAG, "init: mecoConfigDelegate is null");
        }
    }


    /**
     * 判断 MecoCore版本是否不支持.
     *
     * @param mecoVersion 内核版本
     * @return 是否针对此版本过滤
     */
    public boolean isMecoCoreVersionDisabled(String mecoVersion) {
        // Meco内核版本黑名单策略
        if (isMecoCoreVersionInBlacklist(mecoVersion)) {
            MLog.i(TAG, "isMecoCoreVersionDisabled: disable mecoCoreVer %s", mecoVersion);
            DowngradeReport.mecoCoreVersionBlackListNotSupport();
            return true;
        }

        MLog.i(TAG, "isMecoCoreVersionDisabled: enable mecoCoreVer %s", mecoVersion);
        return false;
    }

    /**
     * The holder class is initialised on the first getInstance call, which creates the instance
     * lazily and once, under the JVM's class-initialisation locking.
     */
    private static class SingletonHolder {
        private static final MecoMonicaCenter INSTANCE = new MecoMonicaCenter();
    }
}
