/*
 * Chooses one BaseSettingChecker subclass for the device's ROM and forwards the settings query to
 * it. selectChecker tests RomOsUtil.isMiui, isOppo, isVivo, isEmui and isFlyme in that order and
 * falls back to DefaultSettingChecker, so a device matching several flags gets the first match.
 * The choice is cached in a static field and reused by every later call.
 */
package com.valdanor.pinduoduo.permission.checker;

import android.content.Context;

import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.pinduoduo.permission.checker.a.ComponentSettingChecker;
import com.valdanor.pinduoduo.permission.checker.a.Android10DevelopmentChecker;
import com.valdanor.pinduoduo.permission.checker.a.VivoDevelopmentChecker;
import com.valdanor.pinduoduo.permission.checker.a.GenericSettingChecker;
import com.valdanor.pinduoduo.permission.checker.a.EmptySettingChecker;
import com.valdanor.pinduoduo.permission.checker.a.DefaultSettingChecker;

import java.util.Map;

public final class PermissionChecker {

    /**
     * Volatile so a checker written by one thread is seen by others; there is no lock, so
     * concurrent first calls may each build one.
     */
    private static volatile BaseSettingChecker instance;

    public static Map<String, Integer> getSettingStatuses(Context context) {
        return selectChecker().getSettingStatuses(context);
    }

    private static ISettingChecker selectChecker() {
        // Once set, the ROM flags are never tested again.
        if (instance != null) {
            return instance;
        }
        if (com.valdanor.pinduoduo.basekit.util.RomOsUtil.isMiui()) {
            instance = new ComponentSettingChecker();
        } else if (RomOsUtil.isOppo()) {
            instance = new Android10DevelopmentChecker();
        } else if (RomOsUtil.isVivo()) {
            instance = new VivoDevelopmentChecker();
        } else if (RomOsUtil.isEmui()) {
            instance = new GenericSettingChecker();
        } else if (RomOsUtil.isFlyme()) {
            instance = new EmptySettingChecker();
        } else {
            instance = new DefaultSettingChecker();
        }
        return instance;
    }
}
