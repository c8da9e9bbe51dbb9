/*
 * Collects the options for one permission request through chained public setters, and hands them
 * out through package-private getters. Text that was left unset is filled in when read. The deny
 * toast comes from string resources keyed by permission, and the settings-dialog texts come from
 * resource providers or PermissionSettingsHelper. When a storage flag is set, the explicit
 * permission list is ignored and replaced by PermissionSceneBuilder.resolvePermissions. The page
 * context map is created on first read, and one PermissionRequestInfo object stays attached to the
 * builder for its whole life.
 */
package com.valdanor.pinduoduo.permission.scene_manager;

import android.Manifest;
import android.text.TextUtils;

import com.valdanor.pinduoduo.permission.PermissionSettingsHelper;
import com.valdanor.pinduoduo.util.ResourceStrings;
import com.valdanor.station.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PermissionRequestBuilder implements Serializable {
    private PermissionCallback callback;
    private Map<String, String> pageContext;
    private String scene;

    private int refuseMode = 0;
    /**
     * Empty by default, so a builder with no permissions and no storage flag yields an empty
     * request list.
     */
    private String[] permissions = new String[0];
    private String denyToast = "";
    private boolean readStorage;
    private boolean writeStorage;
    /**
     * Empty means unset for these three texts; their getters replace an empty value with a default
     * on first read and store it back in the field.
     */
    private String settingContent = "";
    private String settingConfirm = "";
    private String settingCancel = "";
    protected boolean showSwitchEnable = true;

    /**
     * Final and created with the builder, so every getRequestInfo call returns this same object.
     */
    private final PermissionRequestInfo requestInfo = new PermissionRequestInfo();

    public static PermissionRequestBuilder build() {
        return new PermissionRequestBuilder();
    }

    public PermissionRequestBuilder callback(PermissionCallback callback) {
        this.callback = callback;
        return this;
    }

    public PermissionRequestBuilder denyToast(String denyToast) {
        this.denyToast = denyToast;
        return this;
    }

    PermissionCallback getCallback() {
        return callback;
    }

    /**
     * Returns the explicit toast if it is non-empty; otherwise it picks a text by permission, e.g.
     * CAMERA gives permission_camera_toast and an unlisted permission gives
     * permission_default_toast. The default is not stored, so each call looks it up again.
     */
    String getDenyToast(String permission) {
        String toast = this.denyToast;
        if (toast == null || TextUtils.isEmpty(toast)) {
            // 未指定时按权限类型取默认文案
            switch (permission == null ? "" : permission) {
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                    toast = ResourceStrings.getString(R.string.permission_storage_toast);
                    break;
                // READ_MEDIA_IMAGES and READ_MEDIA_VIDEO share one image-and-video text.
                case "android.permission.READ_MEDIA_IMAGES":
                case "android.permission.READ_MEDIA_VIDEO":
                    toast = ResourceStrings.getString(R.string.permission_images_and_video_toast);
                    break;
                case "android.permission.READ_MEDIA_AUDIO":
                    toast = ResourceStrings.getString(R.string.permission_audio_toast);
                    break;
                case Manifest.permission.RECORD_AUDIO:
                    toast = ResourceStrings.getString(R.string.permission_record_toast);
                    break;
                case Manifest.permission.CAMERA:
                    toast = ResourceStrings.getString(R.string.permission_camera_toast);
                    break;
                case Manifest.permission.READ_CONTACTS:
                    toast = ResourceStrings.getString(R.string.permission_contacts_toast);
                    break;
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    toast = ResourceStrings.getString(R.string.permission_location_toast);
                    break;
                case Manifest.permission.POST_NOTIFICATIONS:
                    toast = ResourceStrings.getString(R.string.permission_notification_toast);
                    break;
                case "android.permission.ACTIVITY_RECOGNITION":
                    toast = ResourceStrings.getString(R.string.permission_activity_recognition_toast);
                    break;
                default:
                    toast = ResourceStrings.getString(R.string.permission_default_toast);
                    break;
            }
        }
        return toast;
    }

    /**
     * Creates an empty map on first read so callers can add entries without a null check; a map
     * passed to pageContext() is returned as the same object, so writes land in the caller's map.
     */
    Map<String, String> getPageContext() {
        if (pageContext == null) {
            pageContext = new HashMap<>();
        }
        return pageContext;
    }

    /**
     * Storage flags take precedence: if either is set, the list from permissions() is ignored and
     * the result is recomputed for the running device on each call.
     */
    String[] getPermissions() {
        if (readStorage || writeStorage) {
            return PermissionSceneBuilder.resolvePermissions(readStorage, writeStorage);
        }
        return permissions;
    }

    int getRefuseMode() {
        return refuseMode;
    }

    PermissionRequestInfo getRequestInfo() {
        return requestInfo;
    }

    String getScene() {
        return scene;
    }

    String getSettingCancel() {
        // TextUtils.isEmpty also covers null, so a null label passed to settingCancel() is
        // replaced by the provider string and cached.
        if (TextUtils.isEmpty(settingCancel)) {
            settingCancel = ResourceStrings.getStringFromProvider(R.string.settings_cancel);
        }
        return settingCancel;
    }

    String getSettingConfirm() {
        if (TextUtils.isEmpty(settingConfirm)) {
            settingConfirm = ResourceStrings.getStringFromProvider(R.string.settings_confirm);
        }
        return settingConfirm;
    }

    /**
     * The tip is looked up for the permission given on the first call that finds the content
     * empty, then cached; a later call with another permission returns that first tip.
     */
    String getSettingContent(String permission) {
        if (settingContent == null || TextUtils.isEmpty(settingContent)) {
            settingContent = PermissionSettingsHelper.getInstance().getPermissionTip(permission);
        }
        return settingContent;
    }

    boolean isReadStorage() {
        return readStorage;
    }

    boolean isWriteStorage() {
        return writeStorage;
    }

    public PermissionRequestBuilder pageContext(Map<String, String> pageContext) {
        this.pageContext = pageContext;
        return this;
    }

    /**
     * Stores the varargs array itself; if neither storage flag is set, getPermissions returns
     * whatever was stored, null included.
     */
    public PermissionRequestBuilder permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * Only sets a flag; calling both readStorage() and writeStorage() asks resolvePermissions for
     * the combined read-and-write set.
     */
    public PermissionRequestBuilder readStorage() {
        this.readStorage = true;
        return this;
    }

    public PermissionRequestBuilder refuseMode(int refuseMode) {
        this.refuseMode = refuseMode;
        return this;
    }

    public PermissionRequestBuilder scene(String scene) {
        this.scene = scene;
        return this;
    }

    public PermissionRequestBuilder settingCancel(String cancel) {
        this.settingCancel = cancel;
        return this;
    }

    public PermissionRequestBuilder settingConfirm(String confirm) {
        this.settingConfirm = confirm;
        return this;
    }

    public PermissionRequestBuilder settingContent(String content) {
        this.settingContent = content;
        return this;
    }

    public PermissionRequestBuilder writeStorage() {
        this.writeStorage = true;
        return this;
    }
}
