/*
 * Makes sure the patch resource APK path is added to an AssetManager, both the application's and
 * each activity's. Application assets are tracked by a weak reference to the last one patched, and
 * activity assets by hash codes in a set. Repeated calls for a known asset therefore return true
 * without adding the path again. A failure is reported as an event and returns false.
 */
package com.android.efix.load;

import android.content.res.AssetManager;
import android.os.Build;

import com.android.efix.EfixLogger;
import com.android.efix.PatchRunningInfo;

import java.lang.ref.WeakReference;
import java.util.HashSet;

public class ResourcesInsurance {
    private static final String TAG = "EfixResourcesInsurance";

    /**
     * Stores hashCode values instead of references, so it does not keep assets alive; entries are
     * never removed.
     */
    final static HashSet<Integer> patchedAssets = new HashSet<>();
    static WeakReference<AssetManager> assetsRef;
    /**
     * Computed once when the class loads. It needs Android P or later plus the marker file that
     * AbFiles keeps while the ApplicationInfo injection config is "true".
     */
    final static boolean injectEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            && AbFiles.existsInFilesDir("exp_efix_inject_ApplicationInfo_77309");

    public static boolean checkApplicationAssets(AssetManager asset) {
        // Only the most recent application AssetManager is remembered. A different one causes
        // another addAssetPath, and so does the same one once its weak reference has been cleared.
        if (assetsRef != null && asset == assetsRef.get()) {
            return true;
        }

        try {
            EfixLogger.infoFormat(TAG, "new app asset: %s", asset);
            int cookie = ResourcePatchHelper.addAssetPath(asset, PatchRunningInfo.RES_APK_PATH);
            // A cookie above 0 counts as success; 0 or less falls through to the failure report.
            if (cookie > 0) {
                assetsRef = new WeakReference<>(asset);
                return true;
            }
            EfixUtils.reportSimple("inject_app_res_path_fail", PatchRunningInfo.LOAD_PATCH_VERSION);
        } catch (Throwable ex) {
            EfixLogger.errorWithThrowable(TAG, "checkApplicationAssetManager error", ex);
            ResourcePatchHelper.reportLoadException(ex);
        }
        return false;
    }

    public static boolean checkActivityAssets(AssetManager asset) {
        if (asset == null) {
            return false;
        }

        if (patchedAssets.contains(asset.hashCode())) {
            return true;
        }

        try {
            EfixLogger.infoFormat(TAG, "new activity asset: %s", asset);
            // With injection on and the efix path already in the asset, nothing is added. A null
            // or FALSE result from isEfixResPathExist falls back to addAssetPath.
            if (injectEnabled && ResourcePatchHelper.isEfixResPathExist(asset) == Boolean.TRUE) {
                // 跟随 ApplicationInfo 注入
                patchedAssets.add(asset.hashCode());
                return true;
            } else {
                int cookie = ResourcePatchHelper.addAssetPath(asset, PatchRunningInfo.RES_APK_PATH);
                if (cookie > 0) {
                    patchedAssets.add(asset.hashCode());
                    return true;
                }
            }
            EfixUtils.reportSimple("inject_activity_res_path_fail", PatchRunningInfo.LOAD_PATCH_VERSION);
        } catch (Throwable ex) {
            EfixLogger.errorWithThrowable(TAG, "onActivityGetAssets error", ex);
            ResourcePatchHelper.reportLoadException(ex);
        }
        return false;
    }

}
