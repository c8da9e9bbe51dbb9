/*
 * Describes a permission scene as a name plus either an explicit permission list or storage flags.
 * resolvePermissions is shared with PermissionRequestBuilder. It turns the read and write flags
 * into concrete permission names by comparing the app's minimum SDK level and the running device's
 * SDK_INT against R and TIRAMISU, and in some branches it consults an AB switch. getPermissions
 * prefers that resolved list whenever a flag is set.
 */
package com.valdanor.pinduoduo.permission.scene_manager;

import android.Manifest;
import android.os.Build;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.ab.AbTest;

public class PermissionSceneBuilder {

    private String scene;

    /**
     * Empty by default, so a scene with no permissions and no flags resolves to an empty array.
     */
    private String[] permissions = new String[0];


    private boolean readStorage;
    private boolean writeStorage;

    public static PermissionSceneBuilder create() {
        return new PermissionSceneBuilder();
    }

    /**
     * Always returns a new array and never null. With neither flag set, the result is empty.
     */
    static String[] resolvePermissions(boolean readStorage, boolean writeStorage) {
        if (readStorage && writeStorage) {
            // read & write
            if (AppBuildConfig.minSdkLevel < Build.VERSION_CODES.R) {
                // Read and write with a minimum level below R request both legacy storage
                // permissions on every device.
                return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            } else if (AppBuildConfig.minSdkLevel < Build.VERSION_CODES.TIRAMISU) {
                // For a minimum level from R up to below TIRAMISU, pre-R devices still get both
                // permissions, while devices from R up to below TIRAMISU get read only.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // On a TIRAMISU or newer device, the AB switch (defaulting to true) decides
                    // whether READ_MEDIA_IMAGES and READ_MEDIA_VIDEO are added beside
                    // READ_EXTERNAL_STORAGE.
                    boolean openSysAlbum = AbTest.isTrue("ab_permission_adapter_system_album_downgrade_target_version_6830", true);
                    if (openSysAlbum) {
                        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
                    } else {
                        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                    }
                } else {
                    return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                }
            } else {
                // For a minimum level of TIRAMISU or higher, e.g. a device with SDK_INT 33, the
                // result is READ_MEDIA_IMAGES and READ_MEDIA_VIDEO, with no write permission.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                } else {
                    return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
                }
            }
        } else if (readStorage) {
            // read only
            if (AppBuildConfig.minSdkLevel < Build.VERSION_CODES.TIRAMISU) {
                // The AB switch applies only when the minimum level is at least R and the device
                // is TIRAMISU or newer; every other case below a TIRAMISU minimum level gets
                // READ_EXTERNAL_STORAGE.
                if (AppBuildConfig.minSdkLevel >= Build.VERSION_CODES.R && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    boolean openSysAlbum = AbTest.isTrue("ab_permission_adapter_system_album_downgrade_target_version_6830", true);
                    if (openSysAlbum) {
                        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
                    } else {
                        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                    }
                } else {
                    return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                }
            } else {
                // With a minimum level of TIRAMISU or higher, the media permissions replace
                // READ_EXTERNAL_STORAGE on TIRAMISU and newer devices.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                } else {
                    return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
                }
            }
        } else if (writeStorage) {
            //write only
            if (AppBuildConfig.minSdkLevel < Build.VERSION_CODES.R) {
                // Write only: a minimum level below R always yields WRITE_EXTERNAL_STORAGE;
                // otherwise only pre-R devices get it, and R or newer devices get an empty array.
                return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                } else {
                    return new String[0];
                }
            }
        }
        // none
        return new String[0];
    }

    public PermissionSceneBuilder setScene(String scene) {
        this.scene = scene;
        return this;
    }

    /**
     * Used only when neither storage flag is set; see getPermissions.
     */
    public PermissionSceneBuilder setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public PermissionSceneBuilder setReadStorage() {
        this.readStorage = true;
        return this;
    }

    public PermissionSceneBuilder setWriteStorage() {
        this.writeStorage = true;
        return this;
    }

    boolean isWriteStorage() {
        return writeStorage;
    }

    String getScene() {
        return scene;
    }

    /**
     * Flags override setPermissions, and the list is recomputed on each call because it depends on
     * the device and on AB state.
     */
    String[] getPermissions() {
        if (readStorage || writeStorage) {
            return resolvePermissions(readStorage, writeStorage);
        }
        return permissions;
    }
}
