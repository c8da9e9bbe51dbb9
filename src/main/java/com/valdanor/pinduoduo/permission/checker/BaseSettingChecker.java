/*
 * Reports three developer-related system settings as integer states, collected into an
 * insertion-ordered map. getSettingStatuses calls the three state getters in a fixed order, so
 * callers see the keys development_settings_show, development_settings_enabled and adb_enabled in
 * that order. Subclasses override single getters, mostly the show state, and keep this map
 * assembly.
 */
package com.valdanor.pinduoduo.permission.checker;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.LinkedHashMap;
import java.util.Map;

// States: 1 = on, 2 = off, 3 = unknown.
public abstract class BaseSettingChecker implements ISettingChecker {

    @Override
    public Map<String, Integer> getSettingStatuses(Context context) {
        // LinkedHashMap keeps the order of the three puts for callers that iterate the result.
        LinkedHashMap<String, Integer> statuses = new LinkedHashMap<>();
        NullSafeOps.safeMapPut(statuses, "development_settings_show", getDevelopmentShowState(context));
        NullSafeOps.safeMapPut(statuses, "development_settings_enabled", getDevelopmentEnabledState(context));
        NullSafeOps.safeMapPut(statuses, "adb_enabled", getAdbEnabledState(context));
        return statuses;
    }

    /**
     * By default the show state is the same Global value as the enabled state; subclasses replace
     * this method to read it another way.
     */
    public int getDevelopmentShowState(Context context) {
        return getDevelopmentEnabledState(context);
    }

    public int getDevelopmentEnabledState(Context context) {
        // Settings.Global exists only from API 17, so older devices get 3 without a query.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) return 3;
        try {
            if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED) == 1)
                return 1;
            else return 2;
        } catch (Exception e) {
            // A missing setting (SettingNotFoundException) or any other failure counts as 2 (off),
            // not 3.
            return 2;
        }
    }

    public int getAdbEnabledState(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) return 3;
        try {
            if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED) == 1)
                return 1;
            else return 2;
        } catch (Exception e) {
            // Same failure rule as the enabled state: errors give 2.
            return 2;
        }
    }
}
