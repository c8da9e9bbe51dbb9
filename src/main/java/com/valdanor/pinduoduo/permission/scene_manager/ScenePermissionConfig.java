/*
 * Builds in-memory lookup tables from remote configuration strings and answers permission and
 * scene queries for PermissionUtils and PermissionMessageHelper. The private constructor parses
 * the scene config JSON into maps keyed by permission id (native permissions, scenes, sub-scenes,
 * descriptions, popup info, AB and default switches) plus a scene-to-sub-scene map, and parses the
 * biz config into a list. The common config is parsed later, on the first resolveGroupInfo call.
 * Because getInstance builds the singleton once, configuration changes made afterwards do not
 * reach these tables.
 */
package com.valdanor.pinduoduo.permission.scene_manager;

import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ScenePermissionConfig {

    private String scenePermissionConfigKey = "permission.scene_permission_config";
    private String commonPermissionConfigKey = "permission.common_permission_config";
    private String bizPermissionConfigKey = "permission.biz_permission_config";
    private String defaultSceneName = "default_scene";
    private String abScenePrefix = "ab_scene_permission_";
    /**
     * Native permission strings kept after version filtering, across every permission id. addAll
     * does not deduplicate, so a string listed under two ids appears twice.
     */
    private List<String> allPermissions = new ArrayList<>();
    //permissionId与scene的对应关系
    private Map<String, List<String>> subScenesByScene = new HashMap<>();
    //permissionId与sub_scene的对应关系
    private Map<String, List<String>> permissionsByScene = new HashMap<>();
    //scene与sub_scene的对应关系
    private Map<String, List<String>> sceneRelations = new HashMap<>();
    //permissionId与系统权限的对应关系
    private Map<String, List<String>> scenePermissions = new HashMap<>();
    //(permissionId + scene)与desc的对应关系
    private Map<String, String> descriptions = new HashMap<>();
    //permissionId与icon和title的对应关系
    private Map<String, List<String>> popupInfo = new HashMap<>();
    //permissionId与AB开关的对应关系
    private Map<String, Boolean> abSwitches = new HashMap<>();
    /**
     * Holds default_switch per permission id and is read by isDefaultSwitchOn; an absent id reads
     * as off.
     */
    private Map<String, Boolean> defaultSwitches = new HashMap<>();
    /**
     * Parsed from the biz config; the JSON array ["read_clipboard"] is the default handed to
     * getConfiguration.
     */
    private List<String> defaultPermissions = new ArrayList<>();
    /**
     * Null until resolveGroupInfo first fills it through loadGroups.
     */
    private List<SceneGroup> groupConfigs;
    private static volatile ScenePermissionConfig instance;

    private ScenePermissionConfig() {
        String s = Configuration.getInstance().
                getConfiguration(scenePermissionConfigKey, "");
        if (s != null && !TextUtils.isEmpty(s)) {
            PermissionConfig config = JSONFormatUtils.fromJson(s, PermissionConfig.class);
            if (config != null) {
                if (config.permissionRelations != null) {
                    for (PermissionConfig.PermissionRelation relation :
                            config.permissionRelations) {
                        if (relation == null) {
                            continue;
                        }
                        if (TextUtils.isEmpty(relation.permissionId)) {
                            continue;
                        }
                        //过滤低版本系统
                        if (relation.minSdkVersion == 0 || Build.VERSION.SDK_INT >= relation.minSdkVersion) {
                            NullSafeOps.safeMapPut(defaultSwitches, relation.permissionId, relation.defaultSwitch);
                            // The AB key is "ab_scene_permission_" + permission id, and it
                            // defaults to true.
                            NullSafeOps.safeMapPut(abSwitches, relation.permissionId, AbTest.isTrue(abScenePrefix + relation.permissionId, true));
                            NullSafeOps.safeMapPut(popupInfo, relation.permissionId, Arrays.asList(relation.popupIcon, relation.popupTitle));
                            if (relation.permissions != null) {
                                List<String> nativePermissions = filterPermissionsByVersion(relation.permissions);
                                NullSafeOps.safeMapPut(scenePermissions, relation.permissionId, nativePermissions);
                                allPermissions.addAll(nativePermissions);
                            }
                            List<String> scenes = new ArrayList<>();
                            // Scene expansion needs both the relation's scenes and the top-level
                            // scene_relations. Example: relation camera with scenes [chat], and
                            // scene_relations chat→[chat_photo, chat_video], yields
                            // subScenesByScene camera→[chat], permissionsByScene
                            // camera→[chat_photo, chat_video] and descriptions camera_chat→its
                            // description.
                            if (relation.scenes != null && config.sceneRelations != null) {
                                List<String> subScenes = new ArrayList<>(NullSafeOps.safeListSize(relation.scenes));
                                for (PermissionConfig.SceneItem sub : relation.scenes) {
                                    if (sub == null) {
                                        continue;
                                    }
                                    // Scene items limited to other manufacturers are dropped, so
                                    // neither their description nor their sub-scenes are recorded.
                                    if (matchesManufacturer(sub.devices)) {
                                        NullSafeOps.safeMapPut(descriptions, relation.permissionId + "_" + sub.scene, sub.description);
                                        subScenes.add(sub.scene);
                                    }
                                }
                                NullSafeOps.safeMapPut(subScenesByScene, relation.permissionId, subScenes);
                                for (String subScene : subScenes) {
                                    if (!TextUtils.isEmpty(subScene)) {
                                        for (PermissionConfig.SceneRelation configRelation :
                                                config.sceneRelations) {
                                            if (configRelation == null) {
                                                continue;
                                            }
                                            //把scene对应的sub_scenes添加到permissionId下
                                            if (TextUtils.equals(subScene, configRelation.scene) &&
                                                    configRelation.subScenes != null) {
                                                scenes.addAll(configRelation.subScenes);
                                            }
                                        }
                                    }
                                }
                            }
                            // An id with no expanded sub-scenes gets no entry, so
                            // isPermissionInScene is false for every scene of that id.
                            if (!scenes.isEmpty()) {
                                NullSafeOps.safeMapPut(permissionsByScene, relation.permissionId, scenes);
                            }
                        }
                    }
                }
                // Stored as scene→sub_scenes, this lets findSceneForSubScene and related lookups
                // go from a requested sub-scene back to the configured scenes.
                if (config.sceneRelations != null) {
                    for (PermissionConfig.SceneRelation relation :
                            config.sceneRelations) {
                        if (relation == null) {
                            continue;
                        }
                        NullSafeOps.safeMapPut(sceneRelations, relation.scene, relation.subScenes);
                    }
                }
            }
        }
        s = Configuration.getInstance().getConfiguration(bizPermissionConfigKey, "[\"read_clipboard\"]");
        if (!TextUtils.isEmpty(s)) {
            defaultPermissions.addAll(JSONFormatUtils.fromJson2List(s, String.class));
        }
    }

    private boolean matchesManufacturer(List<String> devices) {
        if (devices == null || devices.isEmpty()) {
            return true;
        }
        for (String device : devices) {
            if (NullSafeOps.safeStringEqualsIgnoreCase(Build.MANUFACTURER, device)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Double-checked locking on a volatile field: the constructor runs at most once, and other
     * threads see a fully built instance.
     */
    public static ScenePermissionConfig getInstance() {
        if (instance == null) {
            synchronized (ScenePermissionConfig.class) {
                if (instance == null) {
                    instance = new ScenePermissionConfig();
                }
            }
        }
        return instance;
    }

    boolean containsPermission(String permission) {
        return allPermissions.contains(permission);
    }

    /**
     * Returns whether the permissions span more than one distinct permission id, together with the
     * first id found. Null and unmapped entries are ignored, so an all-unmapped array gives
     * (false, null).
     */
    Pair<Boolean, String> findSceneOfPermissions(String[] permissions) {
        List<String> sceneIds = new ArrayList<>();
        String sceneId = null;

        for (String permission : permissions) {
            if (permission != null) {
                String id = findSceneByPermission(permission);
                if (id != null && !sceneIds.contains(id)) {
                    sceneIds.add(id);
                    if (sceneId == null) {
                        sceneId = id;
                    }
                }
            }
        }
        return new Pair<>(NullSafeOps.safeListSize(sceneIds) > 1, sceneId);
    }

    /**
     * The scene is matched against the sub-scenes expanded in the constructor, not against the
     * scene item names.
     */
    boolean isPermissionInScene(String scene, String permissionId) {
        List<String> permissions = (List<String>) NullSafeOps.safeMapGet(permissionsByScene, permissionId);
        return permissions != null && permissions.contains(scene);
    }

    boolean isAbEnabled(String permission) {
        String sceneId = findSceneByPermission(permission);
        if (sceneId == null) {
            return false;
        } else {
            Boolean value = (Boolean) NullSafeOps.safeMapGet(abSwitches, sceneId);
            return value != null && UnboxGuard.unboxBoolean(value);
        }
    }

    String findSceneByPermission(String nativePermission) {
        // This linear scan returns the permission id whose native list contains the string. If
        // several ids list it, the winner follows HashMap iteration order.
        for (String sceneId : scenePermissions.keySet()) {
            List<String> permissions = (List<String>) NullSafeOps.safeMapGet(scenePermissions, sceneId);
            if (permissions == null) {
                continue;
            }
            for (String permission : permissions) {
                if (TextUtils.equals(permission, nativePermission)) {
                    return sceneId;
                }
            }
        }
        return null;
    }

    boolean isDefaultSwitchOn(String scene) {
        Boolean value = (Boolean) NullSafeOps.safeMapGet(defaultSwitches, scene);
        return value != null && UnboxGuard.unboxBoolean(value);
    }

    /**
     * The two arguments are joined by an underscore, the shape used when descriptions were stored.
     */
    String getDescription(String scene, String subScene) {
        return (String) NullSafeOps.safeMapGet(descriptions, scene + "_" + subScene);
    }

    /**
     * Returns the first of the id's scenes whose sub-scenes include subScene, and returns null for
     * a blank subScene. findScenesForSubScene collects all such scenes, and hasMultipleScenes
     * reports two or more.
     */
    String findSceneForSubScene(String scene, String subScene) {
        if (subScene == null || TextUtils.isEmpty(subScene)) {
            return null;
        }
        for (String s : getSubScenes(scene)) {
            if (s != null) {
                List<String> subs = (List<String>) NullSafeOps.safeMapGet(sceneRelations, s);
                if (subs != null && subs.contains(subScene)) {
                    return s;
                }
            }
        }
        return null;
    }

    List<String> findScenesForSubScene(String scene, String subScene) {
        List<String> result = new ArrayList<>();
        for (String s : getSubScenes(scene)) {
            if (s != null) {
                List<String> subs = (List<String>) NullSafeOps.safeMapGet(sceneRelations, s);
                if (subs != null && subs.contains(subScene)) {
                    result.add(s);
                }
            }
        }
        return result;
    }

    boolean hasMultipleScenes(String scene, String subScene) {
        if (scene == null) {
            return false;
        }
        int count = 0;
        for (String s : getSubScenes(scene)) {
            if (s != null) {
                List<String> subs = (List<String>) NullSafeOps.safeMapGet(sceneRelations, s);
                if (subs != null && subs.contains(subScene)) {
                    count++;
                }
            }
        }
        return count > 1;
    }

    /**
     * Returns an empty list instead of null for an unknown id, so callers can iterate directly.
     */
    List<String> getSubScenes(String scene) {
        List<String> list = (List<String>) NullSafeOps.safeMapGet(subScenesByScene, scene);
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * Returns [popup icon, popup title] for an id, either of which may be null. The list is empty
     * when the id is unknown or was filtered out by minSdkVersion.
     */
    List<String> getPopupInfo(String scene) {
        List<String> info = (List<String>) NullSafeOps.safeMapGet(popupInfo, scene);
        return info == null ? new ArrayList<>() : info;
    }

    List<String> resolveGroupInfo(String[] permissions, String scene) {
        if (groupConfigs == null) {
            groupConfigs = loadGroups();
        }
        if (groupConfigs.isEmpty()) {
            return new ArrayList<>();
        }
        SceneGroup hitGroup = null;
        // The inner break stops only at the first group that contains a permission. A later
        // permission that also hits replaces the earlier hit, so the last matched permission
        // decides the group.
        for (String permission : permissions) {
            for (SceneGroup group : groupConfigs) {
                if (group.permissions.contains(permission)) {
                    hitGroup = group;
                    break;
                }
            }
        }
        if (hitGroup == null || hitGroup.sceneDescriptions.isEmpty()) {
            return new ArrayList<>();
        }
        // An exact scene match returns at once, while default_scene is only remembered, so an
        // exact match wins regardless of map order. The result is [icon, title, description], or
        // an empty list.
        String defaultK = null;
        for (String k : hitGroup.sceneDescriptions.keySet()) {
            if (k == null) {
                continue;
            }
            if (TextUtils.equals(k, defaultSceneName)) {
                defaultK = k;
            }
            if (TextUtils.equals(k, scene)) {
                return Arrays.asList(hitGroup.popupIcon, hitGroup.popupTitle,
                        (String) NullSafeOps.safeMapGet(hitGroup.sceneDescriptions, k));
            }
        }
        if (defaultK != null) {
            return Arrays.asList(hitGroup.popupIcon, hitGroup.popupTitle,
                    (String) NullSafeOps.safeMapGet(hitGroup.sceneDescriptions, defaultK));
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Skips relations that lack an icon, title, permissions or scenes, and drops scene items
     * without a description. A group whose items all drop keeps an empty map, which
     * resolveGroupInfo treats as no hit.
     */
    List<SceneGroup> loadGroups() {
        String config = Configuration.getInstance().getConfiguration(commonPermissionConfigKey, "");
        if (TextUtils.isEmpty(config)) {
            return new ArrayList<>();
        }
        List<PermissionConfig.PermissionRelation> result = JSONFormatUtils.fromJson2List(
                config, PermissionConfig.PermissionRelation.class);
        if (result.isEmpty()) {
            return new ArrayList<>();
        }
        List<SceneGroup> groups = new ArrayList<>();
        for (PermissionConfig.PermissionRelation relation : result) {
            if (relation == null) {
                continue;
            }
            if (relation.popupIcon == null || TextUtils.isEmpty(relation.popupIcon)) {
                continue;
            }
            if (relation.popupTitle == null || TextUtils.isEmpty(relation.popupTitle)) {
                continue;
            }
            if (relation.permissions == null || relation.permissions.isEmpty()) {
                continue;
            }
            if (relation.scenes == null || relation.scenes.isEmpty()) {
                continue;
            }
            List<String> permissions = filterPermissionsByVersion(relation.permissions);
            HashMap<String, String> scenes = new HashMap<>();
            for (PermissionConfig.SceneItem item : relation.scenes) {
                if (item != null && item.scene != null && !TextUtils.isEmpty(item.description)) {
                    NullSafeOps.safeMapPut(scenes, item.scene, item.description);
                }
            }
            groups.add(new SceneGroup(permissions, relation.popupIcon, relation.popupTitle, scenes));
        }
        return groups;
    }

    List<String> filterPermissionsByVersion(List<PermissionConfig.VersionPermission> permissionVersions) {
        List<String> result = new ArrayList<>();
        for (PermissionConfig.VersionPermission version : permissionVersions) {
            // When both bounds are zero, the permission is always kept.
            if (version.maxVersion == 0) {
                if (version.minVersion == 0) {
                    result.add(version.permission);
                } else {
                    // With only minVersion set, both the app's minSdk and the device must reach
                    // it. For example, min 29 with app minSdk 21 is dropped even on an API 33
                    // device.
                    if (AppBuildConfig.minSdkLevel >= version.minVersion &&
                            Build.VERSION.SDK_INT >= version.minVersion) {
                        result.add(version.permission);
                    }
                }
            } else {
                if (version.minVersion == 0) {
                    // With only maxVersion set, the permission is kept if either the app's minSdk
                    // or the device is at or below it. For example, max 28 with app minSdk 21 is
                    // kept even on API 33.
                    if (AppBuildConfig.minSdkLevel <= version.maxVersion) {
                        result.add(version.permission);
                    } else {
                        if (Build.VERSION.SDK_INT <= version.maxVersion) {
                            result.add(version.permission);
                        }
                    }
                } else {
                    result.add(version.permission);
                }
            }
        }
        return result;
    }
}
