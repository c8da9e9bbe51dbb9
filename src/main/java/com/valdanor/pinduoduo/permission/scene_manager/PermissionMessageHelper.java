/*
 * Picks the rationale text for a permission request from ScenePermissionConfig, trying a per-scene
 * description first and then the permission-group description.
 */
package com.valdanor.pinduoduo.permission.scene_manager;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.List;

public class PermissionMessageHelper {
    /**
     * 1.有scene的情况下，按照配置中scene与subScene对应的description返回
     * 2.如果没有scene，又有permissions，按照权限组配置中sceneName对应的description返回
     */
    public static String resolveSceneName(String scene, String subScene, String[] permissions, String sceneName) {
        // 1
        if (!TextUtils.isEmpty(scene)) {
            // A non-empty scene never falls through to the group lookup, so a missing subScene or
            // a missing description both end in null.
            if (TextUtils.isEmpty(subScene)) {
                return null;
            } else {
                // The key is scene + "_" + subScene, the same shape as the stored description
                // keys, which are permission id + "_" + scene item.
                String description = ScenePermissionConfig.getInstance().getDescription(scene, subScene);
                if (!TextUtils.isEmpty(description)) {
                    return description;
                }
            }
        }
        // 2
        else if (permissions != null && permissions.length != 0) {
            if (sceneName == null) {
                return null;
            } else {
                List<String> groupInfo = ScenePermissionConfig.getInstance().resolveGroupInfo(permissions, sceneName);
                // resolveGroupInfo returns either an empty list or [icon, title, description], so
                // index 2 holds the description.
                if (NullSafeOps.safeListSize(groupInfo) == 3 && !TextUtils.isEmpty(NullSafeOps.safeListGet(groupInfo, 2))) {
                    return NullSafeOps.safeListGet(groupInfo, 2);
                }
            }
        }
        return null;
    }
}
