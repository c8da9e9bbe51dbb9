/*
 * Stores and reads on/off switches for permissions in SceneKeys.preferences, keyed per permission
 * or per permission and scene depending on a configured list. isPermissionEnabled falls back to
 * the configured default when nothing is stored. savePermissionSwitch writes only when the new
 * value differs from what isPermissionEnabled reports, so a switch that already matches its
 * effective value (stored or default) is not written.
 */
package com.valdanor.pinduoduo.permission.scene_manager;

import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.List;

public class ScenePermissionSwitchHelper {
    /**
     * Filled on the first isIgnoredScene call and never reloaded, so later changes to the config
     * key are not seen while this static stays set.
     */
    private static List<String> ignoredScenes;

    static void savePermissionSwitch(boolean enable, String permissionId, String scene) {
        if (enable != isPermissionEnabled(permissionId, scene)) {
            String key = isIgnoredScene(permissionId) ? SceneKeys.buildSceneKey(permissionId) : SceneKeys.buildSceneSubKey(permissionId, scene);
            SceneKeys.preferences.putBoolean(key, enable);
        }
    }

    public static boolean isPermissionEnabled(String permissionId, String scene) {
        String key = isIgnoredScene(permissionId) ? SceneKeys.buildSceneKey(permissionId) : SceneKeys.buildSceneSubKey(permissionId, scene);
        boolean defaultEnable = ScenePermissionConfig.getInstance().isDefaultSwitchOn(permissionId);
        boolean enable = SceneKeys.preferences.getBoolean(key, defaultEnable);
        Logger.i("Pdd.ScenePermissionSwitchHelper", "isPermCacheEnable.permissionId:%s,enable:%s", permissionId, Boolean.valueOf(enable));
        return enable;
    }

    // Permissions in this list are stored per permission instead of per scene.
    private static boolean isIgnoredScene(String permissionId) {
        if (ignoredScenes == null) {
            ignoredScenes = JSONFormatUtils.fromJson2List(Configuration.getInstance().getConfiguration("permission.ignore_scene_permissions", "[\"read_clipboard\"]"), String.class);
        }
        return ignoredScenes.contains(permissionId);
    }
}
