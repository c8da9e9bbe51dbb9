/*
 * Setting checker that keeps the base Global lookup for the developer-options show state only from
 * Android Q up and reports 3 below it; the other two states use the base logic.
 */
package com.valdanor.pinduoduo.permission.checker.a;

import android.content.Context;
import android.os.Build;

import com.valdanor.pinduoduo.permission.checker.BaseSettingChecker;

public class Android10DevelopmentChecker extends BaseSettingChecker {

    @Override
    public int getDevelopmentShowState(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return super.getDevelopmentShowState(context);
        } else {
            return 3;
        }
    }
}
