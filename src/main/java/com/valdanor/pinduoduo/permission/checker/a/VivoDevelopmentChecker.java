/*
 * Setting checker that reads the developer-options show state from the vivo_development_show
 * Global key instead of the standard development setting. Like the base lookups, it reports 3
 * below API 17 and treats a missing key or any failure as 2.
 */
package com.valdanor.pinduoduo.permission.checker.a;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.valdanor.pinduoduo.permission.checker.BaseSettingChecker;

public class VivoDevelopmentChecker extends BaseSettingChecker {

    @Override
    public int getDevelopmentShowState(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) return 3;
        try {
            // Only a stored value of exactly 1 counts as shown; any other value gives 2.
            if (Settings.Global.getInt(context.getContentResolver(), "vivo_development_show") == 1)
                return 1;
            else return 2;
        } catch (Exception e) {
            return 2;
        }
    }
}
