/*
 * Launches a permission-request activity and turns its grant results into callbacks, settings-page
 * prompts, tracking events and permission-change notifications. startPermissionActivity stores the
 * caller's callbacks in the static map under their hash codes and sends those codes in the intent
 * along with the permissions and the dialog text. When results arrive, the request activity calls
 * onSimpleRequestResult or onPermissionRequestResult with the same codes. These remove the
 * callbacks, close the activity or send the user to settings, and record the new state through
 * dealWithPermissionChange. An entry stays in the map until a result handler or removeCallbacks
 * removes it.
 */
package com.valdanor.pinduoduo.permission.request;

import android.app.Activity;
import android.app.PddActivityThread;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.melvetor.android.common.util.ToastUtils;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.AppUtils;
import com.valdanor.pinduoduo.permission.notify.PermissionNotifier;
import com.valdanor.pinduoduo.permission.model.PermissionModel;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.permission.utils.ActivityCloser;
import com.valdanor.pinduoduo.permission.utils.PermissionTracker;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.util.ActivityTracker;
import com.valdanor.pinduoduo.util.ResourceStrings;
import com.valdanor.station.R;
import com.valdanor.station.biztools.utils.IntentSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionRequestHelper {
    // Callbacks keyed by their hash code, which is handed to the request activity through the intent.
    private static HashMap<Integer, PermissionManager.BaseCallBack> callbacks = new HashMap<>();

    /**
     * Each code is looked up by index inside the array's length, and HashMap.remove on a code that
     * was never stored just returns null, so unknown or repeated codes are harmless.
     */
    public static void removeCallbacks(int... allowDenyCallbackCodes) {
        for (int i = 0; i < allowDenyCallbackCodes.length; i++) {
            callbacks.remove(Integer.valueOf(NullSafeOps.safeIntArrayGet(allowDenyCallbackCodes, i)));
        }
    }

    /**
     * The callback is only read here, not removed, so it stays in the map for a later lookup. Only
     * the first permission is passed to the settings page, so an empty array throws an
     * ArrayIndexOutOfBoundsException. A callback that is not a BooleanCallBack, or no callback at
     * all, falls through to the overload that takes an empty string.
     */
    public static void openSettingPermission(Activity activity, String[] permissions, int settingCallbackCode) {
        PermissionManager.BaseCallBack callBack = (PermissionManager.BaseCallBack) NullSafeOps.safeHashMapGet(callbacks, settingCallbackCode);
        if (callBack instanceof PermissionManager.BooleanCallBack) {
            Logger.i("PermissionRequestHelper", "low version android set permission with callback");
            PermissionManager.settingPermission(activity, permissions[0], (PermissionManager.BooleanCallBack) callBack);
            return;
        }
        Logger.i("PermissionRequestHelper", "low version android set permission without callback");
        PermissionManager.settingPermission(activity, permissions[0], "");
    }

    /**
     * Returns without storing anything or starting an activity when permissions is null or empty,
     * or when a request activity is already counted as active. In those cases the callbacks are
     * never invoked.
     */
    public static void startPermissionActivity(String htmlMsg, String cancel, String ok, Map<String, String> pageContextMap, PermissionManager.CallBack permissionCallBack, PermissionManager.BooleanCallBack settingPermissionCallBack, int permissionRequestCode, boolean isDefault, String... permissions) {
        if (permissions == null || permissions.length == 0) {
            Logger.i("PermissionRequestHelper", "permissions is empty, return");
            return;
        }
        if (PermissionRequestActivity.activeCount.get() > 0) {
            return;
        }
        Intent intent = new Intent(PddActivityThread.getApplication(), PermissionRequestActivityV2.class);
        if (permissionCallBack != null) {
            // The key is the callback's hash code, so a second callback with the same hash code
            // replaces the first one in the map. The receiving activity must send this exact int
            // back to find the callback again.
            int hashcode = NullSafeOps.safeObjectHashCode(permissionCallBack);
            NullSafeOps.safeHashMapPut(callbacks, hashcode, permissionCallBack);
            intent.putExtra("callbackCode", hashcode);
        }
        if (settingPermissionCallBack != null) {
            int hashcode2 = NullSafeOps.safeObjectHashCode(settingPermissionCallBack);
            NullSafeOps.safeHashMapPut(callbacks, hashcode2, settingPermissionCallBack);
            intent.putExtra("settingCallbackCode", hashcode2);
        }
        if (pageContextMap != null) {
            // The map is copied into a HashMap so it goes through the Serializable putExtra
            // overload; a plain Map reference has no matching overload.
            intent.putExtra("page_context", new HashMap(pageContextMap));
        }
        intent.putExtra("permissions", permissions);
        intent.putExtra("permissionCode", permissionRequestCode);
        intent.putExtra("default", isDefault);
        intent.putExtra("htmlString", htmlMsg);
        intent.putExtra("confirmText", cancel);
        intent.putExtra("cancelText", ok);
        // Only a SceneCallBack turns on the popup flag. It adds its scene only when the scene is
        // non-empty, so the activity sees no "scene" extra otherwise.
        if (permissionCallBack instanceof PermissionManager.SceneCallBack) {
            PermissionManager.SceneCallBack sceneCallBack = (PermissionManager.SceneCallBack) permissionCallBack;
            intent.putExtra("show_popup", true);
            if (!TextUtils.isEmpty(sceneCallBack.scene)) {
                intent.putExtra("scene", sceneCallBack.scene);
            }
        }
        Logger.i("PermissionRequestHelper", "request permission with new activity");
        // When the top activity is alive, the request activity is started from it in the same
        // task. The task id, class name and hex identity hash tell the new activity which screen
        // launched it.
        Activity activity = ActivityTracker.getInstance().getTopActivity();
        try {
            if (!ActivityTracker.isActivityDead(activity)) {
                intent.putExtra("task_id", activity.getTaskId());
                intent.putExtra("activity_name", activity.getClass().getName());
                intent.putExtra("activity_hash", Integer.toHexString(activity.hashCode()));
                IntentSender.startActivitySafe(activity, intent);
                Logger.i("PermissionRequestHelper", "start activity with standard mode");
            } else {
                // This value is Intent.FLAG_ACTIVITY_NEW_TASK. Android requires it when an
                // activity is started from the application context rather than from an activity.
                intent.addFlags(268435456);
                IntentSender.startActivitySafe(NewBaseApplication.getApplication(), intent);
                Logger.i("PermissionRequestHelper", "start activity with flag new task, process: " + PddActivityThread.currentProcessName() + ", foreground: " + AppUtils.isForeground(NewBaseApplication.getContext()) + ", current activity: " + activity);
            }
        } catch (Exception e) {
            // A failed launch is only logged. Callbacks stored above stay in the map until
            // removeCallbacks removes them.
            Logger.e("PermissionRequestHelper", e);
        }
    }

    /**
     * The activity is closed before any result is evaluated. The callback is removed whether or
     * not it turns out to be a CallBack, so it can fire at most once. hasPermission stays true
     * only if every entry in grantResults is 0, which is PackageManager.PERMISSION_GRANTED. For
     * example, with permissions [CAMERA, RECORD_AUDIO] and grantResults [0, -1], the loop stops at
     * i = 1 and reports failure.
     */
    static void onSimpleRequestResult(PermissionRequestActivity activity, int permissionCode, String[] permissions, int[] grantResults, int allowDenyCallbackCode) {
        ActivityCloser.close(activity);
        PermissionManager.BaseCallBack callBack = callbacks.remove(Integer.valueOf(allowDenyCallbackCode));
        boolean hasPermission = true;
        int length = permissions.length;
        int i = 0;
        while (true) {
            if (i >= length) {
                break;
            } else if (NullSafeOps.safeIntArrayGet(grantResults, i) != 0) {
                hasPermission = false;
                break;
            } else {
                i++;
            }
        }
        // With an empty permissions array the loop never runs and would leave hasPermission true,
        // so it is forced to false here.
        if (permissions.length == 0) {
            hasPermission = false;
        }
        // State is recorded before the caller's callback runs, so the callback already sees the
        // updated permission flags.
        dealWithPermissionChange(permissionCode, hasPermission, permissions, grantResults);
        if (callBack instanceof PermissionManager.CallBack) {
            PermissionManager.CallBack permissionCallBack = (PermissionManager.CallBack) callBack;
            if (hasPermission) {
                permissionCallBack.onSuccessCallBack();
                Logger.i("PermissionRequestHelper", "onSimpleRequestCallBack.callback success");
            } else {
                permissionCallBack.onFailedCallBack();
                Logger.i("PermissionRequestHelper", "onSimpleRequestCallBack.callback failed");
            }
        } else {
            Logger.i("PermissionRequestHelper", "onSimpleRequestCallBack.not found callback");
        }
    }

    /**
     * Collects every permission whose grant result is non-zero; deny is true when at least one was
     * refused. The denyCallbackCode entry is removed only on the deny path, so after a full grant
     * it stays in the map.
     */
    static void onPermissionRequestResult(PermissionRequestActivity activity, int permissionCode, String[] permissions, int[] grantResults, int allowDenyCallbackCode, int denyCallbackCode, String permissionHtmlString, String permissionCancel, String permissionOk) {
        List<String> denyPermissions = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (NullSafeOps.safeIntArrayGet(grantResults, i) != 0) {
                denyPermissions.add(permissions[i]);
            }
        }
        String requestPerm = getPermissionByCode(permissionCode);
        boolean deny = NullSafeOps.safeListSize(denyPermissions) != 0;
        // An empty permissions array also takes this path, but deny stays false.
        // dealWithPermissionChange then returns early on the empty array, and the allow/deny
        // callback below still receives onSuccessCallBack.
        if (deny || permissions.length == 0) {
            Logger.i("PermissionRequestHelper", "onPermissionRequestCallBack.permissions request deny or never ask");
            PermissionManager.BooleanCallBack denyCallBack = null;
            PermissionManager.BaseCallBack callBack = (PermissionManager.BaseCallBack) callbacks.remove(Integer.valueOf(denyCallbackCode));
            if (callBack instanceof PermissionManager.BooleanCallBack) {
                denyCallBack = (PermissionManager.BooleanCallBack) callBack;
            }
            // No rationale to show means the user chose "never ask again", so the settings page is offered instead
            switch (permissionCode) {
                case 2:
                case 3:
                case 4:
                case 6:
                case 7:
                case 8:
                case 10:
                    // For single-permission codes, a false rationale result after a denial leads
                    // to the settings page and tracks -2. A true result shows a code-specific
                    // toast, tracks -1 and closes the activity.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, requestPerm)) {
                        PermissionTracker.trackRequestAuthorize(activity, requestPerm, -2);
                        PermissionManager.settingPermission(activity, requestPerm, permissionHtmlString, permissionCancel, permissionOk, denyCallBack);
                        break;
                    } else {
                        ToastUtils.showToast(activity, getToastMessageByCode(permissionCode));
                        PermissionTracker.trackRequestAuthorize(activity, requestPerm, -1);
                        ActivityCloser.close(activity);
                        break;
                    }
                case 5:
                    // Storage counts as still askable if either the read or the write permission
                    // can show a rationale. The settings page is opened for
                    // WRITE_EXTERNAL_STORAGE, while tracking uses the READ permission that
                    // getPermissionByCode returns for code 5.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.WRITE_EXTERNAL_STORAGE") || ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.READ_EXTERNAL_STORAGE")) {
                        ToastUtils.showToast(activity, ResourceStrings.getString(R.string.permission_storage_toast));
                        PermissionTracker.trackRequestAuthorize(activity, requestPerm, -1);
                        ActivityCloser.close(activity);
                        break;
                    } else {
                        PermissionTracker.trackRequestAuthorize(activity, requestPerm, -2);
                        PermissionManager.settingPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE", permissionHtmlString, permissionCancel, permissionOk, denyCallBack);
                        break;
                    }
                case 9:
                    // The images grant is askable again if either the images or the video
                    // permission can show a rationale.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.READ_MEDIA_IMAGES") || ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.READ_MEDIA_VIDEO")) {
                        ToastUtils.showToast(activity, ResourceStrings.getString(R.string.permission_images_and_video_toast));
                        PermissionTracker.trackRequestAuthorize(activity, requestPerm, -1);
                        ActivityCloser.close(activity);
                        break;
                    } else {
                        PermissionTracker.trackRequestAuthorize(activity, requestPerm, -2);
                        PermissionManager.settingPermission(activity, requestPerm, permissionHtmlString, permissionCancel, permissionOk, denyCallBack);
                        break;
                    }
                case 11:
                    // Code 11 checks all three media permissions. The settings page gets the
                    // string from getPermissionByCode, which is not an android.permission name.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.READ_MEDIA_IMAGES") || ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.READ_MEDIA_VIDEO") || ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.READ_MEDIA_AUDIO")) {
                        ToastUtils.showToast(activity, ResourceStrings.getString(R.string.permission_all_media_toast));
                        PermissionTracker.trackRequestAuthorize(activity, requestPerm, -1);
                        ActivityCloser.close(activity);
                        break;
                    } else {
                        PermissionTracker.trackRequestAuthorize(activity, requestPerm, -2);
                        PermissionManager.settingPermission(activity, requestPerm, permissionHtmlString, permissionCancel, permissionOk, denyCallBack);
                        break;
                    }
                default:
                    // Unknown codes get a generic toast and close the activity. They record no
                    // tracking event, since requestPerm is null for them.
                    ToastUtils.showToast(activity, ResourceStrings.getString(R.string.permission_default_toast));
                    ActivityCloser.close(activity);
                    break;
            }
        } else {
            Logger.i("PermissionRequestHelper", "onPermissionRequestCallBack.permissions request all granted");
            ActivityCloser.close(activity);
            // requestPerm is null for codes outside 2 to 11, and the tracking call is skipped for
            // those codes.
            if (requestPerm != null) {
                PermissionTracker.trackRequestAuthorize(activity, requestPerm, 0);
            }
        }
        dealWithPermissionChange(permissionCode, !deny, permissions, grantResults);
        // The allow/deny callback is removed and invoked on both paths, after the settings or
        // toast handling above has started.
        PermissionManager.BaseCallBack callBack2 = callbacks.remove(Integer.valueOf(allowDenyCallbackCode));
        if (callBack2 instanceof PermissionManager.CallBack) {
            PermissionManager.CallBack permissionCallBack = (PermissionManager.CallBack) callBack2;
            if (deny) {
                permissionCallBack.onFailedCallBack();
                Logger.i("PermissionRequestHelper", "onPermissionRequestCallBack.callback failed");
            } else {
                permissionCallBack.onSuccessCallBack();
                Logger.i("PermissionRequestHelper", "onPermissionRequestCallBack.callback success");
            }
        } else {
            Logger.i("PermissionRequestHelper", "onPermissionRequestCallBack.not found callback");
        }
    }

    /**
     * Maps a request code to the permission string used for rationale checks, tracking and the
     * settings page. Code 11 maps to an app-defined name, and any code outside 2 to 11 returns
     * null.
     */
    private static String getPermissionByCode(int permissionCode) {
        switch (permissionCode) {
            case 2:
                return "android.permission.RECORD_AUDIO";
            case 3:
                return "android.permission.CAMERA";
            case 4:
                return "android.permission.READ_CONTACTS";
            case 5:
                return "android.permission.READ_EXTERNAL_STORAGE";
            case 6:
                return "android.permission.ACCESS_FINE_LOCATION";
            case 7:
                return "android.permission.POST_NOTIFICATIONS";
            case 8:
                return "android.permission.ACTIVITY_RECOGNITION";
            case 9:
                return "android.permission.READ_MEDIA_IMAGES";
            case 10:
                return "android.permission.READ_MEDIA_AUDIO";
            case 11:
                return "xunmeng.permission.READ_EXTERNAL_ALL_MEDIA";
            default:
                return null;
        }
    }

    /**
     * Codes 5, 9, 11 and any unlisted code fall to the generic toast. In
     * onPermissionRequestResult, though, this method is only reached for codes 2, 3, 4, 6, 7, 8
     * and 10.
     */
    private static String getToastMessageByCode(int permissionCode) {
        switch (permissionCode) {
            case 2:
                return ResourceStrings.getString(R.string.permission_record_toast);
            case 3:
                return ResourceStrings.getString(R.string.permission_camera_toast);
            case 4:
                return ResourceStrings.getString(R.string.permission_contacts_toast);
            case 5:
            default:
                return ResourceStrings.getString(R.string.permission_default_toast);
            case 6:
                return ResourceStrings.getString(R.string.permission_location_toast);
            case 7:
                return ResourceStrings.getString(R.string.permission_notification_toast);
            case 8:
                return ResourceStrings.getString(R.string.permission_activity_recognition_toast);
            case 10:
                return ResourceStrings.getString(R.string.permission_audio_toast);
        }
    }

    /**
     * Picks a category from the first permission only: contacts, storage (read or write) or
     * location (fine or coarse). Any other first permission leaves both the message and the change
     * type null, so nothing is updated or notified. permissionCode is only logged.
     */
    private static void dealWithPermissionChange(int permissionCode, boolean isEnable, String[] permissions, int[] grantResults) {
        PermissionModel.PermissionChangeType changetype;
        String message = null;
        Logger.i("PermissionRequestHelper", "dealWithPermissionChange.requestCode:%s, hasPermission:%s", Integer.valueOf(permissionCode), Boolean.valueOf(isEnable));
        if (permissions == null || permissions.length == 0) {
            Logger.e("PermissionRequestHelper", "permission is nil");
            return;
        }
        if (NullSafeOps.safeEquals("android.permission.READ_CONTACTS", permissions[0])) {
            // Each update call receives isEnable as the new state and returns a message; that
            // message decides whether listeners are notified.
            message = PermissionManager.updateContactPermission(true, isEnable);
            changetype = PermissionModel.PermissionChangeType.PERM_CHANGE_CT;
        } else if (NullSafeOps.safeEquals("android.permission.READ_EXTERNAL_STORAGE", permissions[0]) || NullSafeOps.safeEquals("android.permission.WRITE_EXTERNAL_STORAGE", permissions[0])) {
            message = PermissionManager.updateStgPermission(true, isEnable);
            changetype = PermissionModel.PermissionChangeType.PERM_CHANGE_STG;
        } else if (NullSafeOps.safeEquals("android.permission.ACCESS_FINE_LOCATION", permissions[0]) || NullSafeOps.safeEquals("android.permission.ACCESS_COARSE_LOCATION", permissions[0])) {
            message = PermissionManager.updateLocPermission(true, isEnable);
            changetype = PermissionModel.PermissionChangeType.PERM_CHANGE_LOC;
        } else {
            changetype = null;
        }
        // Listeners are notified only when the update produced a non-empty message and a category
        // matched.
        if (!TextUtils.isEmpty(message) && changetype != null) {
            PermissionNotifier.notifyPermissionChange(false, changetype);
        }
        Logger.i("PermissionRequestHelper", "cancel permission change message: " + true);
    }
}
