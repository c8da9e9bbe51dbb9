/*
 * Reads remote config values as typed results, falling back to a default when a value is missing
 * or empty. The version-name key holds an integer config version; 0 means there is no version
 * config, which is also the result for an absent or unparsable value.
 */
package com.android.efix.load;

import android.text.TextUtils;

import com.android.efix.EfixAdapterHolder;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;

public class AbConfig {

    public static boolean hasVersionConfig() {
        return getConfigVersion() != 0;
    }

    public static boolean hasExistingConfig() {
        String strValue = RemoteConfig.getInstance().getStringWithDefault(EfixAdapterHolder.getEnvironment().getVersionName(), "");
        return !TextUtils.isEmpty(strValue);
    }

    public static int getConfigVersion() {
        return getAbInt(EfixAdapterHolder.getEnvironment().getVersionName(), 0);
    }


    /**
     * The default is passed as the string fallback, so the result is true only for "true" in any
     * case; "1" or "yes" give false.
     */
    public static boolean getAbBoolean(String key, boolean defValue) {
        String strValue = RemoteConfig.getInstance().getStringWithDefault(key, defValue ? "true" : "false");
        return "true".equalsIgnoreCase(strValue);
    }



    public static int getAbInt(String key, int defVal) {

        String strVal = RemoteConfig.getInstance().getStringWithDefault(key, "");
        if (TextUtils.isEmpty(strVal)) {
            return defVal;
        }

        try {
            // A value that does not parse, such as "12a" or one past int range, returns defVal.
            return Integer.parseInt(strVal);
        } catch (Exception e) {
            return defVal;
        }
    }
}
