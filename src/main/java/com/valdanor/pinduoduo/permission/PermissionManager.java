/*
 * Static entry point for runtime-permission checks and requests. Check methods delegate to
 * PermissionCheckHelper or ReadStoragePerAdapter. The many requestPermissions overloads fill in
 * defaults and converge on one package-private overload, which starts the request through
 * PermissionRequestHelper. Scene-aware variants wrap the caller's CallBack in SceneCallBack, so a
 * scene string travels with the result without changing which callback method fires. Settings
 * screens open through PermissionSettingsHelper, and device-quirk predicates read Build fields
 * directly. The instance methods report per-permission status maps and share a static grant cache
 * that hasPermission fills and hasPermissionFromCache reads.
 */
package com.valdanor.pinduoduo.permission;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildInfo;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.basekit.util.DeviceModelUtil;
import com.valdanor.pinduoduo.basekit.util.JsValue;
import com.valdanor.pinduoduo.basekit.util.SmartBarDetector;
import com.valdanor.pinduoduo.device_compat.function.PairConsumer;
import com.valdanor.pinduoduo.permission.utils.PermissionStateCache;
import com.valdanor.pinduoduo.permission.utils.PermissionTracker;
import com.valdanor.pinduoduo.permission.checker.PermissionCheckHelper;
import com.valdanor.pinduoduo.permission.checker.PermissionChecker;
import com.valdanor.pinduoduo.permission.request.PermissionRequestHelper;
import com.valdanor.pinduoduo.permission.step.IPermissionStepCount;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.router.Router;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class PermissionManager {

    /**
     * Holds the last known grant result per permission string and is shared by every instance.
     * hasPermission overwrites an entry on each live check, and nothing in this class removes one,
     * so a cached value can lag behind a later change made in system settings. It is a concurrent
     * map because hasPermissionAsync writes to it from a pool thread.
     */
    private static final Map<String, Boolean> PERMISSION_CACHE = new ConcurrentHashMap<>();

    private static final String TAG = "PermissionManager";

    public static final String PREF_KEY_LOCATION_PERMISSION = "is_loc_enabled";
    public static final String PREF_KEY_STG_PERMISSION = "is_stg_enabled";
    public static final String PREF_KEY_CONATCT_PERMISSION = "is_ct_enabled";

    /**
     * Returns true unconditionally, so any caller branching on it takes the runtime-permission
     * path.
     */
    public static boolean isTargetSDKAboveAndroidM() {
        return true;
    }

    /**
     * vivo / BBK 设备且系统为 Android 7.0 或 7.1
     */
    public static boolean isAutoRequestPhonePermissionDialogDevice() {
        // Matches the manufacturer case-insensitively against either of two names, and the API
        // level must be exactly 24 or 25. A matching manufacturer on API 26 therefore returns
        // false.
        String manu = Build.MANUFACTURER;
        int sdk = Build.VERSION.SDK_INT;
        return (NullSafeOps.safeStringEqualsIgnoreCase("vivo", manu) || NullSafeOps.safeStringEqualsIgnoreCase("bbk", manu)) && (Build.VERSION.SDK_INT == Build.VERSION_CODES.N || sdk == 25);
    }

    /**
     * 验证 位置权限
     *
     * @return 是否拥有位置权限
     */
    public static boolean hasLocationPermission(Activity activity) {
        return PermissionCheckHelper.hasLocationPermission(activity);
    }

    /**
     * 验证 存储卡权限
     *
     * @return 是否拥有存储卡权限
     */
    public static boolean hasExternalStoragePermission(Activity context) {
        // Overload resolution picks this version only when the argument's static type is Activity;
        // an Activity passed as a Context goes to the Context overload below, which uses a
        // different helper method.
        return PermissionCheckHelper.hasStoragePermissionForActivity(context);
    }

    public static boolean hasExternalStoragePermission(Context context) {
        return PermissionCheckHelper.hasStoragePermissionForContext(context);
    }

    /**
     * @return 是否拥有存储卡权限
     */
    public static boolean hasAlbumStoragePermission(Context context) {
        return PermissionCheckHelper.hasReadStoragePermission(context);
    }

    public static boolean hasSocialAppStoragePermission(Context context) {
        return PermissionCheckHelper.hasReadStorageLegacyPermission(context);
    }

    /**
     * 验证 读取存储卡权限
     */
    public static boolean hasReadStoragePermission(Context context, String scene) {
        return ReadStoragePerAdapter.isReadStorageGranted(context, scene);
    }

    public static boolean hasWriteStoragePermission(Context context) {
        return ReadStoragePerAdapter.isWriteStorageGranted(context);
    }

    /**
     * 无读取手机状态权限时直接发起申请
     *
     * @return 是否发起了申请
     */
    public static boolean checkPhoneStatePermission(Activity activity) {
        // Returns true when a request was issued, not when the permission is granted; the grant
        // outcome arrives later through the activity's onRequestPermissionsResult with request
        // code 1. It returns false only when the permission is already held, and then no request
        // is made.
        if (!PermissionCheckHelper.hasPhoneStatePermission(activity)) {
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_PHONE_STATE"}, 1);
            return true;
        }
        return false;
    }

    public static boolean needRequestPermission(Context context, String... params) {
        return PermissionCheckHelper.needRequestPermissionForContext(context, params);
    }

    public static boolean needRequestPermission(Activity activity, String... params) {
        return PermissionCheckHelper.needRequestPermission(activity, params);
    }

    /**
     * Forwards with a null ext map and a null BooleanCallBack. Across the overloads, an omitted
     * needCheckRel becomes true and omitted source strings become empty strings rather than null.
     */
    public static void requestPermissions(String dialogSource, String performActionSource, String guideSkipSource, final CallBack callBack, int perRequestType, boolean needCheckRel, String... params) {
        requestPermissions(dialogSource, performActionSource, guideSkipSource, null, callBack, null, perRequestType, needCheckRel, params);
    }

    static void requestPermissions(String dialogSource, String performActionSource, String guideSkipSource, Map<String, String> ext, final CallBack callBack, BooleanCallBack booleanCallBack, int perRequestType, boolean needCheckRel, String... params) {
        // Every requestPermissions overload in this class, and each requestPermissionsWithScene
        // variant, ends here, so a change to this hand-off affects all of them.
        PermissionRequestHelper.startPermissionActivity(dialogSource, performActionSource, guideSkipSource, ext, callBack, booleanCallBack, perRequestType, needCheckRel, params);
    }

    public static void requestPermissions(String dialogSource, final CallBack callBack, int perRequestType, boolean needCheckRel, String... params) {
        requestPermissions(dialogSource, "", "", null, callBack, null, perRequestType, needCheckRel, params);
    }

    public static void requestPermissions(Map<String, String> ext, final CallBack callBack, int perRequestType, String... params) {
        requestPermissions("", "", "", ext, callBack, null, perRequestType, true, params);
    }

    public static void requestPermissions(String dialogSource, Map<String, String> ext, final CallBack callBack, int perRequestType, boolean needCheckRel, String... params) {
        requestPermissions(dialogSource, "", "", ext, callBack, null, perRequestType, needCheckRel, params);
    }

    public static void requestPermissions(final CallBack callBack, int perRequestType, String... params) {
        requestPermissions("", "", "", callBack, perRequestType, true, params);
    }

    public static void requestPermissions(final CallBack callBack, int perRequestType, boolean needCheckRel, String... params) {
        requestPermissions("", "", "", callBack, perRequestType, needCheckRel, params);
    }

    public static void requestPermissions(final CallBack callBack, BooleanCallBack booleanCallBack, int perRequestType, String... params) {
        requestPermissions("", "", "", null, callBack, booleanCallBack, perRequestType, true, params);
    }


    public static void requestPermissions(final CallBack callBack, BooleanCallBack booleanCallBack, int perRequestType, boolean needCheckRel, String... params) {
        requestPermissions("", "", "", null, callBack, booleanCallBack, perRequestType, needCheckRel, params);
    }

    /**
     * @param activity   申请权限的activity
     * @param permission 申请的权限列表
     */
    public static void requestPermissionsOrigin(Activity activity, String[] permission, int requestCode) {
        // Calls the platform directly, bypassing the helper flow and its callbacks. Any Throwable
        // is reported as handled to CrashPlugin and swallowed, so on failure the caller gets no
        // exception and no other signal from this method.
        try {
            ActivityCompat.requestPermissions(activity, permission, requestCode);
        } catch (Throwable e) {
            CrashPlugin.getInstance().reportException(e, "handled", null);
        }
    }


    public static void requestPermissionsWithScene(final CallBack callBack, int perRequestType, Activity activity, String scene, String... params) {
        // The activity is only tested for null and is never passed on. When it is null, the scene
        // is dropped and the raw callback is used; otherwise the callback is wrapped with the
        // scene and type 0.
        if (activity == null) {
            Logger.i(TAG, "[requestPermissionsWithScene] activity is null");
            requestPermissions(callBack, perRequestType, params);
        } else {
            requestPermissions(new SceneCallBack(callBack, scene, 0), perRequestType, params);
        }
    }


    public static void requestPermissionsWithScene(String dialogSource, Map<String, String> ext, final CallBack callBack, int perRequestType, boolean needCheckRel, Activity activity, String scene, String... params) {
        // Same null-activity rule as the previous variant, while keeping dialogSource, ext and
        // needCheckRel.
        if (activity == null) {
            Logger.i(TAG, "[requestPermissionsWithScene] activity is null");
            requestPermissions(dialogSource, ext, callBack, perRequestType, needCheckRel, params);
        } else {
            requestPermissions(dialogSource, ext, new SceneCallBack(callBack, scene, 0), perRequestType, needCheckRel, params);
        }
    }

    public static void requestPermissionsWithScene(final CallBack callBack, BooleanCallBack booleanCallBack, int perRequestType, boolean needCheckRel, Activity activity, String scene, String... params) {
        if (activity == null) {
            Logger.i(TAG, "[requestPermissionsWithScene] activity is null");
            requestPermissions(callBack, booleanCallBack, perRequestType, needCheckRel, params);
        } else {
            requestPermissions(new SceneCallBack(callBack, scene, 0), booleanCallBack, perRequestType, needCheckRel, params);
        }
    }

    /**
     * 带场景的申请权限弹窗，使用者需要传入场景名
     *
     * @param callBack 请求权限的回调
     * @param scene    调用场景
     */
    public static void requestPermissionsWithScene(final CallBack callBack, final BooleanCallBack booleanCallBack, int perRequestType, boolean needCheckRel, Activity activity, String scene, int type, String... params) {
        // Only scene variant that forwards the caller's type into SceneCallBack; the other
        // variants fix it at 0.
        if (activity == null) {
            Logger.i(TAG, "[requestPermissionsWithScene] activity is null");
            requestPermissions(callBack, booleanCallBack, perRequestType, needCheckRel, params);
        } else {
            requestPermissions(new SceneCallBack(callBack, scene, type), booleanCallBack, perRequestType, needCheckRel, params);
        }
    }


    public static void settingPermission(Context context, String param) {
        settingPermission(context, param, "", "", "", null);
    }

    public static void settingPermission(Context context, String param, BooleanCallBack callBack) {
        settingPermission(context, param, "", "", "", callBack);
    }

    public static void settingPermission(Context context, String param, String title, BooleanCallBack callBack) {
        settingPermission(context, param, title, "", "", callBack);
    }

    public static void settingPermission(Context context, String param, String title) {
        settingPermission(context, param, title, "", "", null);
    }

    public static void settingPermission(Context context, String params, String title, String content, String buttonText, BooleanCallBack callBack) {
        // All shorter settingPermission overloads land here, with empty strings for missing texts
        // and a null callback when none is given.
        PermissionSettingsHelper.getInstance().showPermissionDialog(context, params, title, content, buttonText, callBack);
    }

    public static void requestNotificationPermission(Context context, CallBack callBack) {
        // When notifications are already enabled, success is reported synchronously and no request
        // or settings screen follows.
        if (hasNotificationPermission(context)) {
            if (callBack != null) {
                callBack.onSuccessCallBack();
            }
            return;
        }
        // A runtime request needs both the app's target SDK and the device's API level to be at
        // least 33, the level at which POST_NOTIFICATIONS is a runtime permission. For example,
        // target 33 on an API 32 device falls to the settings branch.
        if (AppBuildInfo.targetSdkVersion >= 33 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(callBack, 7, "android.permission.POST_NOTIFICATIONS");
        } else {
            // The settings branch never invokes callBack, so a caller waiting on it gets no result
            // from this method in that case.
            JsValue.openNotificationSettings(context);
        }
    }

    public static void goPermissionSettings(Context context) {
        // Uses -1 as the request code.
        goPermissionSettings(context, -1);
    }

    public static void goPermissionSettings(Context context, int requestCode) {
        // Passes null as the permission, so no particular permission is targeted.
        PermissionSettingsHelper.getInstance().launchPermissionSettings(null, requestCode);
    }

    /**
     * 判断是否有通知权限
     */
    public static boolean hasNotificationPermission(Context context) {
        return PermissionCheckHelper.isNotificationEnabled(context);
    }

    /**
     * 追踪页面中申请权限结果
     */
    public static void trackPermissionResult(Activity activity, String string, int requestCode) {
        PermissionTracker.trackAuthorizeIfAttached(activity, string, requestCode);
    }

    /**
     * @param callBack 回调结果
     */
    public static void requestWriteStoragePermission(CallBack callBack) {
        ReadStoragePerAdapter.requestStoragePermissions(callBack);
    }


    /**
     * 申请 读取/写入相册权限
     */
    public static void requestReadStoragePermissionWithScene(CallBack callBack, BooleanCallBack booleanCallBack, String scene, String callerPage) {
        // The SceneCallBack is tagged with callerPage, while scene goes to the adapter as its own
        // argument. Overloads that take no isFlowControlEnable pass true.
        ReadStoragePerAdapter.requestReadStorage(new SceneCallBack(callBack, callerPage, 0), booleanCallBack, true, scene);
    }


    public static void requestReadStoragePermissionWithScene(CallBack callBack, BooleanCallBack booleanCallBack, boolean isFlowControlEnable, String scene, String callerPage, int type) {
        ReadStoragePerAdapter.requestReadStorage(new SceneCallBack(callBack, callerPage, type), booleanCallBack, isFlowControlEnable, scene);

    }

    public static void requestReadStoragePermissionWithScene(CallBack callBack, BooleanCallBack booleanCallBack, String scene, String callerPage, int type) {
        ReadStoragePerAdapter.requestReadStorage(new SceneCallBack(callBack, callerPage, type), booleanCallBack, true, scene);
    }

    /**
     * 申请 读取/写入相册权限
     */
    public static void requestReadStoragePermissionWithScene(CallBack callBack, String scene, String callerPage) {
        ReadStoragePerAdapter.requestReadStorage(new SceneCallBack(callBack, callerPage, 0), null, true, scene);
    }

    public static void requestReadStoragePermissionWithScene(String dialogSource, CallBack callBack, Activity activity, String methodName, String scene) {
        // Argument roles differ from the other scene overloads. The wrapper is tagged with scene,
        // and only when activity is non-null. methodName is what the adapter receives in its scene
        // position, and the write-and-read path is used.
        ReadStoragePerAdapter.requestWriteAndReadStorage(
                dialogSource, "", "", activity != null ? new SceneCallBack(callBack, scene, 0) : callBack, null, true, methodName);
    }


    /**
     * 申请 读取相册
     */
    public static void requestReadStoragePermission(CallBack callBack, String scene) {
        // Plain callback with no scene wrapper, on the read-only path with flow control on.
        ReadStoragePerAdapter.requestReadStorage(callBack, null, true, scene);
    }

    public static void requestReadStoragePermission(CallBack callBack, BooleanCallBack booleanCallBack, boolean isFlowControlEnable, String scene) {
        ReadStoragePerAdapter.requestReadStorage(callBack, booleanCallBack, isFlowControlEnable, scene);
    }

    /**
     * 申请 读取相册
     */
    public static void requestReadStoragePermission(String dialogSource, String performActionSource, String guideSkipSource, CallBack callBack, String scene) {
        // Uses the write-and-read path rather than read-only, carrying the three dialog source
        // strings through.
        ReadStoragePerAdapter.requestWriteAndReadStorage(dialogSource, performActionSource, guideSkipSource, callBack, null, true, scene);
    }

    public static void requestReadStoragePermission(String dialogSource, String performActionSource, String guideSkipSource, CallBack callBack,
                                                    BooleanCallBack booleanCallBack, boolean isFlowControlEnable, String scene) {
        ReadStoragePerAdapter.requestWriteAndReadStorage(dialogSource, performActionSource, guideSkipSource, callBack, booleanCallBack, isFlowControlEnable, scene);
    }


    public static boolean isUnknownLocationPermissionDevice() {
        String manu = Build.MANUFACTURER;
        int sdk = Build.VERSION.SDK_INT;

        // Compared against DeviceModelUtil.formatModel(Build.MODEL), so entries must match the
        // formatted model string, not the raw one.
        List<String> deviceBlackList = Arrays.asList("OPPO A59s");

        // Each clause is an && group joined by ||, because && binds tighter, and any single match
        // returns true. For example, a SmartBar device on API 23 matches for any model, but on API
        // 25 it matches only for one specific model. The manufacturer in the sixth clause matches
        // at every API level.
        return (NullSafeOps.safeStringEqualsIgnoreCase("vivo", manu) || NullSafeOps.safeStringEqualsIgnoreCase("bbk", manu)) && sdk < 26 ||
                (NullSafeOps.safeStringEqualsIgnoreCase("oppo", manu)) && (sdk == Build.VERSION_CODES.M) || //oppo 系统 为6.0
                (NullSafeOps.safeStringEqualsIgnoreCase("huawei", manu)) && (sdk < Build.VERSION_CODES.M) ||  //华为 中 ，android 版本在6.0之前
                SmartBarDetector.isSmartBar() && sdk < 24 ||
                SmartBarDetector.isSmartBar() && sdk == 25 && TextUtils.equals(Build.MODEL, "MP1602") ||
                (NullSafeOps.safeStringEqualsIgnoreCase("smartisan", manu)) ||
                (deviceBlackList.contains(DeviceModelUtil.formatModel(Build.MODEL)));

    }

    @Deprecated
    public static boolean hasCameraPermission() {
        // Uses the application context, so no Activity is needed; the result is the negation of
        // whether a request would still be required.
        return !PermissionCheckHelper.needRequestPermissionForContext(NewBaseApplication.getContext(),
                "android.permission.CAMERA");
    }

    @Deprecated
    public static boolean checkAudioPermission() {
        return !PermissionCheckHelper.needRequestPermissionForContext(NewBaseApplication.getContext(),
                "android.permission.RECORD_AUDIO");
    }

    /**
     * 返回设备各项权限状态
     */
    public Map<String, Integer> getAllPermissionStatus(Context context) {
        // Uses no instance state; the map comes straight from the helper.
        return PermissionCheckHelper.getPermissionStatuses(context);
    }

    public Map<String, Integer> getAllPermissionStatus(Context context, String zone) {
        return PermissionCheckHelper.getPackagePermissionStatuses(context, zone);
    }

    /**
     * 包括带步数权限后的的所有权限状态
     */
    public Map<String, Integer> getAllPermissionStatusWithStep(Context context, long activityTime) {
        // The step and sensor entries are written into the map the helper returned, so that map is
        // modified in place rather than copied.
        Map<String, Integer> stringIntegerMap = PermissionCheckHelper.getPermissionStatuses(context);
        // Synchronous call into the step-count module looked up through Router, passing
        // activityTime through unchanged.
        JSONObject result = Router.build("IStepCount").getModuleService(IPermissionStepCount.class).checkStepSync(activityTime);
        if (result != null) {
            // optInt yields 0 when status is absent, so a result with sdk_support true and no
            // status maps to 2. The mapping is: status 1 gives 1, status 0 gives 2, and any other
            // value gives 3. For example, status 5 is logged and stored as 3.
            int status = result.optInt("status");
            boolean enableSdk = result.optBoolean("sdk_support");
            boolean isSensor = result.optBoolean("sensor_support");
            if (enableSdk) {
                if (status == 1) {
                    NullSafeOps.safeMapPut(stringIntegerMap, "step_permission", 1);
                } else if (status == 0) {
                    NullSafeOps.safeMapPut(stringIntegerMap, "step_permission", 2);
                } else {
                    Logger.i(TAG, "[getAllPermissionStatusWithStep] result is unknown status , " + status);
                    NullSafeOps.safeMapPut(stringIntegerMap, "step_permission", 3);
                }
            } else {
                // An unsupported SDK stores 3, the same value as an unknown status or a null
                // result.
                Logger.i(TAG, "[getAllPermissionStatusWithStep] result is not enableSdk");
                NullSafeOps.safeMapPut(stringIntegerMap, "step_permission", 3);
            }
            // The sensor entry is added only when a step result exists and this flow-control check
            // passes. Otherwise the map has no sensor_permission key at all, rather than a 2.
            if (AbTest.instance().isFlowControl("ab_permission_sensor_6150", true)) {
                if (isSensor) {
                    NullSafeOps.safeMapPut(stringIntegerMap,"sensor_permission", 1);
                } else {
                    NullSafeOps.safeMapPut(stringIntegerMap, "sensor_permission",2);
                }
            }

        } else {
            Logger.i(TAG, "[getAllPermissionStatusWithStep] result is null");
            NullSafeOps.safeMapPut(stringIntegerMap, "step_permission", 3);
        }
        return stringIntegerMap;
    }


    public Map<String, Integer> getAllSettingStatus(Context context) {
        return PermissionChecker.getSettingStatuses(context);
    }

    /**
     * 跳转Setting界面，申请权限
     */
    public void goPermissionSettings(Context context, String permission) {
        PermissionSettingsHelper.getInstance().launchPermissionSettings(permission, -1);
    }

    /**
     * 判断是否有权限
     */
    public boolean hasPermission(Context context, String permission) {
        // Always performs a live check and then refreshes the shared cache, so later
        // hasPermissionFromCache calls return this value.
        final boolean granted = PermissionCheckHelper.isPermissionGranted(context, permission);
        if (PERMISSION_CACHE != null) {
            NullSafeOps.safeMapPut(PERMISSION_CACHE, permission, granted);
        }
        return granted;
    }

    public void hasPermissionAsync(Context context, String permission, PairConsumer<String, Boolean> callback) {
        // A null callback returns before any work, so the cache is not refreshed in that case
        // either.
        if (callback == null) {
            return;
        }

        // The check runs as a pool task under ThreadBiz.CS, and the callback is invoked on that
        // worker thread, so UI work inside it has to be moved to the main thread.
        ThreadPool.getInstance().computeTask(ThreadBiz.CS, "hasPermissionAsync", () -> {
            Boolean granted = hasPermission(context, permission);
            callback.accept(permission, granted);
        });
    }

    public boolean hasPermissionFromCache(Context context, String permission) {
        // A cache hit returns without any system call. A miss or a null entry falls through to
        // hasPermission, which also fills the cache for next time.
        if (PERMISSION_CACHE != null && PERMISSION_CACHE.containsKey(permission)) {
            Boolean nullSafeResult = (Boolean) NullSafeOps.safeMapGet(PERMISSION_CACHE, permission);
            if (nullSafeResult != null) {
                return UnboxGuard.unboxBoolean(nullSafeResult);
            }
        }
        return hasPermission(context, permission);
    }

    /**
     * Marker supertype with no methods, giving CallBack and BooleanCallBack a common type.
     */
    public interface BaseCallBack {

    }

    public interface CallBack extends BaseCallBack {

        void onFailedCallBack();

        void onSuccessCallBack();
    }

    /**
     * Carries a scene string beside the caller's callback. Both methods forward unchanged and do
     * nothing when the inner callback is null. The constructor is private, so instances come only
     * from this class's scene-aware methods.
     */
    public static final class SceneCallBack implements CallBack {

        public final CallBack callBack;
        public final String scene;

        private SceneCallBack(CallBack callBack, String scene, int type) {
            this.callBack = callBack;
            this.scene = scene;
        }

        @Override
        public void onFailedCallBack() {
            if (callBack != null) {
                callBack.onFailedCallBack();
            }
        }

        @Override
        public void onSuccessCallBack() {
            if (callBack != null) {
                callBack.onSuccessCallBack();
            }
        }
    }

    public interface BooleanCallBack extends BaseCallBack {

        void onResult(boolean needRequest);
    }

    public static void init(boolean enable) {
    }

    public static String updateContactPermission(boolean perm, boolean reset) {
        // The arguments reach the cache in swapped order, reset first and then perm; the same
        // holds for the two methods below.
        return PermissionStateCache.getCtState(reset, perm);
    }

    public static String updateStgPermission(boolean perm, boolean reset) {
        return PermissionStateCache.getStgState(reset, perm);
    }

    public static String updateLocPermission(boolean perm, boolean reset) {
        return PermissionStateCache.getLocState(reset, perm);
    }
}
