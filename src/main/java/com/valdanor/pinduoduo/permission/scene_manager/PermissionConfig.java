/*
 * Gson data model for the JSON scene-permission configuration; each field is bound to its
 * snake_case key by SerializedName. ScenePermissionConfig parses the scene config into
 * PermissionConfig and the common config into a list of PermissionRelation, then flattens both
 * into lookup maps. PermissionRelation ties a permission id to versioned native permissions, scene
 * items and popup texts, and SceneRelation maps a scene to its sub-scenes.
 */
package com.valdanor.pinduoduo.permission.scene_manager;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PermissionConfig {
    @SerializedName("permission_relations")
    public List<PermissionRelation> permissionRelations;

    @SerializedName("scene_relations")
    public List<SceneRelation> sceneRelations;

    public static class PermissionRelation {
        @SerializedName("permission_id")
        public String permissionId;

        @SerializedName("permissions")
        public List<VersionPermission> permissions;

        @SerializedName("default_switch")
        public boolean defaultSwitch;

        @SerializedName("scenes")
        public List<SceneItem> scenes;

        /**
         * Zero, the int default when the key is absent, means no device limit; otherwise the
         * relation is dropped on devices below this API level.
         */
        @SerializedName("min_sdk_version")
        public int minSdkVersion;

        @SerializedName("popup_icon")
        public String popupIcon;

        @SerializedName("popup_title")
        public String popupTitle;
    }

    public static class VersionPermission {
        @SerializedName("permission")
        public String permission;

        @SerializedName("min_version")
        public int minVersion;

        @SerializedName("max_version")
        public int maxVersion;
    }

    public static class SceneItem {
        @SerializedName("scene")
        public String scene;

        @SerializedName("description")
        public String description;

        /**
         * A null or empty list matches every manufacturer; otherwise Build.MANUFACTURER must equal
         * one entry, ignoring case.
         */
        @SerializedName("devices")
        public List<String> devices;
    }

    public static class SceneRelation {
        @SerializedName("scene")
        public String scene;

        @SerializedName("sub_scenes")
        public List<String> subScenes;
    }
}
