/*
 * Reads experiment switches that gate storage-write handling, the newer location checker and a
 * device-specific permission path.
 */
package com.valdanor.pinduoduo.permission.utils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.startup2.AbExpHelper;
import com.valdanor.pinduoduo.startup2.StartupAbHelper;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

public class PermissionAbFlags {

    public static boolean isStorageWriteEnabled() {
        // Any build that is not a public release returns true, whatever the experiment says.
        return StartupAbHelper.getAb("ab_adapter_t_write_storage_per", true) || !AppBuildConfig.isPublicRelease();
    }

    public static boolean isNewLocationCheckerEnabled() {
        // The experiment value is a string parsed as a boolean, with "true" used when the value is
        // absent.
        return SafeCalls.parseBooleanSafely(AbExpHelper.getExpValue("ab_permission_new_location_checker_6690", "true"));
    }

    public static boolean isColorOsPermissionOptEnabled() {
        // Off unless the experiment explicitly enables it.
        return AbTest.isTrue("ab_permission_use_color_os_permission_opt_6990", false);
    }
}
