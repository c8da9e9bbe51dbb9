/*
 * Setting checker that, below Android P, derives the developer-options show state from whether the
 * Settings app's development activity component is enabled; from P on it uses the base Global
 * lookup.
 */
package com.valdanor.pinduoduo.permission.checker.a;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.valdanor.pinduoduo.permission.checker.BaseSettingChecker;

public class ComponentSettingChecker extends BaseSettingChecker {

    @Override
    public int getDevelopmentShowState(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return super.getDevelopmentShowState(context);
        }
        int enabledSetting;
        try {
            enabledSetting = context.getPackageManager().getComponentEnabledSetting(
                new ComponentName(
                    "com.android.settings",
                    "com.android.settings.Settings$DevelopmentSettingsActivity"
                )
            );
        } catch (Exception e) {
            // A failed component lookup gives 3 (unknown), unlike the base lookups, which give 2
            // on failure.
            return 3;
        }
        // Only COMPONENT_ENABLED_STATE_ENABLED counts as shown; the default and disabled states
        // give 2.
        if (enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
            return 1;
        else return 2;
    }
}
