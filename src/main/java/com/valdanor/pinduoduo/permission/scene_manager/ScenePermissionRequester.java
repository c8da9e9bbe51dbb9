/*
 * Carries one scene-scoped runtime permission request from its entry call to a boolean callback.
 * requestPermission checks the builder in order: main thread, background filter, scene, permission
 * list and the config match. It then either goes straight to the scene-switch check when the
 * permissions are already held, handles devices below API 23 by refuse mode, or starts
 * ScenePermissionRequestActivity. Builders waiting for a system result sit in a static map keyed
 * by their hash code until one of the two result methods removes them. A refusal ends in a deny
 * toast, a settings dialog or the system settings screen, and a static receiver rechecks the grant
 * once the app returns to the front.
 */
package com.valdanor.pinduoduo.permission.scene_manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.melvetor.android.common.build.AppBuildConfig;
import com.melvetor.android.common.util.ToastUtils;
import com.valdanor.core.log.Logger;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.app_base_ui.dialog.AlertDialogHelper;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.pinduoduo.appstatus.AppStatusManager;
import com.valdanor.pinduoduo.permission.PermissionSettingsHelper;
import com.valdanor.pinduoduo.permission.utils.ActivityCloser;
import com.valdanor.pinduoduo.permission.utils.PermissionStateCache;
import com.valdanor.pinduoduo.permission.utils.PermissionTracker;
import com.valdanor.pinduoduo.popup.Router;
import com.valdanor.pinduoduo.net_link.NetTagImpl;
import com.valdanor.pinduoduo.permission.model.PermissionModel.PermissionChangeType;
import com.valdanor.pinduoduo.permission.notify.PermissionNotifier;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.util.ActivityTracker;
import com.valdanor.station.biztools.utils.IntentSender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScenePermissionRequester {

    /**
     * Computed once at class load: true when the AB flag is on, or in any build that is not a
     * public release, so such builds always drop requests made while the app is in the background.
     */
    private static final boolean filterInBackground = AbTest.isTrue("ab_scene_permission_filter_in_bg_65300", false) || !AppBuildConfig.isPublicRelease();

    /**
     * Only the most recent receiver is held; registerForegroundReceiver overwrites it and the
     * receiver sets it back to null after its one message.
     */
    private static ForegroundReturnReceiver receiver;

    /**
     * Filled by startRequestActivity and emptied by onRequestPermissionsResult or
     * onRequestPermissionException; the key is NullSafeOps.safeObjectHashCode(builder), the same
     * value sent to the activity as "request_code".
     */
    private static final Map<Integer, PermissionRequestBuilder> pendingBuilders = new HashMap<>();

    /**
     * Each early exit below reports false through finishRequest, so the caller gets an answer even
     * when no dialog is shown.
     */
    public static void requestPermission(PermissionRequestBuilder builder) {

        Logger.i("Pdd.ScenePermissionRequester", "requestPermission.PermissionRequestBuilder@%s subScene:%s ,permissions:%s", NullSafeOps.safeObjectHashCode(builder),
                builder.getScene(), Arrays.toString(builder.getPermissions()));

        // Calls from other threads are failed at once rather than posted to the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger.i("Pdd.ScenePermissionRequester", "requestPermission.PermissionRequestBuilder@%s not in main looper", NullSafeOps.safeObjectHashCode(builder));
            finishRequest(builder, false);
            return;
        }

        if (shouldFilterInBackground()) {
            Logger.i("Pdd.ScenePermissionRequester", "requestPermission.PermissionRequestBuilder@%s in background", NullSafeOps.safeObjectHashCode(builder));
            finishRequest(builder, false);
            return;
        }

        if (builder.getScene() == null) {
            Logger.i("Pdd.ScenePermissionRequester", "requestPermission.PermissionRequestBuilder@%s scene is null", NullSafeOps.safeObjectHashCode(builder));
            finishRequest(builder, false);
            return;
        }

        // An empty permission array is accepted only when the builder is flagged for write
        // storage.
        if (builder.getPermissions().length == 0 && !builder.isWriteStorage()) {
            Logger.i("Pdd.ScenePermissionRequester", "requestPermission.PermissionRequestBuilder@%s permission is empty", NullSafeOps.safeObjectHashCode(builder));
            finishRequest(builder, false);
            return;
        }

        // Per the log text, first is true when the permissions map to more than one permission id,
        // and second is the single matched id, or null when nothing in the config matched.
        Pair<Boolean, String> match = ScenePermissionConfig.getInstance().findSceneOfPermissions(builder.getPermissions());
        if (UnboxGuard.unboxBoolean(match.first)) {
            Logger.i("Pdd.ScenePermissionRequester", "requestPermission.PermissionRequestBuilder@%s permissions matched many permissionId", NullSafeOps.safeObjectHashCode(builder));
            finishRequest(builder, false);
            return;
        }

        if (ScenePermissionConfig.getInstance().hasMultipleScenes(match.second, builder.getScene())) {
            Logger.i("Pdd.ScenePermissionRequester", "requestPermission.PermissionRequestBuilder@%s subScene matched many scene", NullSafeOps.safeObjectHashCode(builder));
            finishRequest(builder, false);
            return;
        }

        // A null id skips this check, so permissions outside the config continue without scene
        // validation.
        if (match.second != null && !ScenePermissionConfig.getInstance().isPermissionInScene(builder.getScene(), match.second)) {
            Logger.i("Pdd.ScenePermissionRequester", "requestPermission.PermissionRequestBuilder@%s subScene is invalid", NullSafeOps.safeObjectHashCode(builder));
            finishRequest(builder, false);
            return;
        }

        // Already granted: passes isGrant false, so checkSceneSwitch may still ask the user to
        // turn on the scene switch with a dialog rather than saving it silently.
        if (PermissionUtils.hasGrantedPermission(builder.getPermissions())) {
            checkSceneSwitch(builder, false);
            return;
        }

        // Below API 23 no runtime dialog can be shown, so the refuse mode alone picks between
        // settings, failure and the settings dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (builder.getRefuseMode() == RefuseMode.MODE_OPEN_SETTINGS) {
                Logger.i("Pdd.ScenePermissionRequester", "requestPermission.PermissionRequestBuilder@%s os version below 23,direct go system settings", NullSafeOps.safeObjectHashCode(builder));
                openAppSettings(builder, builder.getPermissions()[0]);
            } else if (builder.getRefuseMode() == RefuseMode.MODE_CALLBACK_FAIL) {
                Logger.i("Pdd.ScenePermissionRequester", "requestPermission.PermissionRequestBuilder@%s os version below 23,direct callback fail", NullSafeOps.safeObjectHashCode(builder));
                finishRequest(builder, false);
            } else {
                // The default mode needs a live top activity to host the dialog; without one the
                // request fails.
                Activity activity = ActivityTracker.getInstance().getTopActivity();
                if (activity != null && !ActivityTracker.isActivityDead(activity)) {
                    Logger.i("Pdd.ScenePermissionRequester", "requestPermission.PermissionRequestBuilder@%s os version below 23,setting permission", NullSafeOps.safeObjectHashCode(builder));
                    showSettingDialog(activity, builder);
                } else {
                    Logger.i("Pdd.ScenePermissionRequester", "requestPermission.PermissionRequestBuilder@%s os version below 23,activity is finished", NullSafeOps.safeObjectHashCode(builder));
                    finishRequest(builder, false);
                }
            }
        } else {
            // API 23 and up, with permissions not yet held, is the only path that reaches the
            // system permission dialog.
            dispatchRequest(builder, match);
        }
    }

    /**
     * Removing the entry means a later result for the same code finds nothing and is only logged.
     */
    static void onRequestPermissionException(int requestCode) {

        PermissionRequestBuilder builder = pendingBuilders.remove(requestCode);
        if (builder == null) {
            Logger.i("Pdd.ScenePermissionRequester", "onRequestPermissionException.PermissionRequestBuilder@%s find builder is null", requestCode);
            return;
        }

        Logger.i("Pdd.ScenePermissionRequester", "onRequestPermissionException.PermissionRequestBuilder@%s", requestCode);
        finishRequest(builder, false);
    }

    /**
     * Relayed from the request activity. Each branch closes that activity, except the
     * settings-dialog branch, where the dialog's own handlers close it because it hosts the
     * dialog.
     */
    static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                           int[] grantResults) {

        // An unknown code, such as one already handled by onRequestPermissionException, just
        // closes the activity and reports nothing.
        PermissionRequestBuilder builder = pendingBuilders.remove(requestCode);
        if (builder == null) {
            Logger.i("Pdd.ScenePermissionRequester", "onRequestPermissionsResult.PermissionRequestBuilder@%d find builder is null", requestCode);
            ActivityCloser.close(activity);
            return;
        }

        // Set before the result is validated, so the info passed to the callback shows a request
        // was made even when the result is malformed.
        builder.getRequestInfo().requested = true;
        // An empty result, such as when the request is interrupted, or mismatched array lengths
        // are treated as a refusal.
        if (permissions.length == 0 || permissions.length != grantResults.length) {
            Logger.i("Pdd.ScenePermissionRequester", "onRequestPermissionsResult.PermissionRequestBuilder@%s permission grant result exception", requestCode);
            ActivityCloser.close(activity);
            finishRequest(builder, false);
            return;
        }

        List<String> notGrant = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (NullSafeOps.safeIntArrayGet(grantResults, i) != PackageManager.PERMISSION_GRANTED) {
                Logger.i("Pdd.ScenePermissionRequester", "onRequestPermissionsResult.PermissionRequestBuilder@%s permission:%s not granted", requestCode, permissions[i]);
                notGrant.add(permissions[i]);
            }
        }

        // Such a permission set counts as granted even when some entries were refused
        boolean hasApproxAndPrecise = PermissionUtils.isCoarseAndFineLocation(permissions);
        // Example with a location pair: results denied and granted give notGrant size 1, and 1 < 2
        // so it counts as granted; both denied give 2, which is not < 2, so it fails.
        boolean hasAllPermissionGranted = NullSafeOps.safeListSize(notGrant) == 0 || (hasApproxAndPrecise && NullSafeOps.safeListSize(notGrant) < permissions.length);

        Logger.i("Pdd.ScenePermissionRequester", "onRequestPermissionsResult.PermissionRequestBuilder@%s hasAllPermissionGranted:%s",
                requestCode, hasAllPermissionGranted);

        String firstPermission = permissions[0];
        // Reported before branching and keyed only on the first permission of the request.
        reportPermissionChange(hasAllPermissionGranted, firstPermission);

        if (hasAllPermissionGranted) {
            ActivityCloser.close(activity);
            PermissionTracker.trackAuthorize((String) NullSafeOps.safeMapGet(builder.getPageContext(), "page_sn"), firstPermission, 0);
            checkSceneSwitch(builder, true);
        } else {
            // Read after the refusal; a false value here is what routes the flow to the settings
            // dialog below. The value is stored as is into neverAskAgain.
            boolean indeedShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, builder.getPermissions()[0]);
            builder.getRequestInfo().neverAskAgain = indeedShowRequestPermissionRationale;
            Logger.i("Pdd.ScenePermissionRequester", "shouldShowBefore: %s, shouldShowAfter:%s, isAutoRefuseBy System:%s",
                    builder.getRequestInfo().showRationale, indeedShowRequestPermissionRationale, builder.getRequestInfo().isDeniedPermanently());

            // Refuse mode is checked before activity state, so MODE_OPEN_SETTINGS goes to settings
            // even when the activity is finishing.
            if (builder.getRefuseMode() == RefuseMode.MODE_OPEN_SETTINGS) {
                ActivityCloser.close(activity);
                Logger.i("Pdd.ScenePermissionRequester", "onRequestPermissionsResult.PermissionRequestBuilder@%s permission not granted,direct go system settings", requestCode);
                openAppSettings(builder, firstPermission);
            } else if (builder.getRefuseMode() == RefuseMode.MODE_CALLBACK_FAIL) {
                ActivityCloser.close(activity);
                PermissionTracker.trackAuthorize((String) NullSafeOps.safeMapGet(builder.getPageContext(), "page_sn"), firstPermission, -1);
                Logger.i("Pdd.ScenePermissionRequester", "onRequestPermissionsResult.PermissionRequestBuilder@%s permission not granted,direct callback fail", requestCode);
                finishRequest(builder, false);
            } else if (ActivityTracker.isActivityDead(activity)) {
                ActivityCloser.close(activity);
                Logger.i("Pdd.ScenePermissionRequester", "onRequestPermissionsResult.PermissionRequestBuilder@%s current activity is finished", requestCode);
                finishRequest(builder, false);
            } else if (!indeedShowRequestPermissionRationale) {
                PermissionTracker.trackAuthorize((String) NullSafeOps.safeMapGet(builder.getPageContext(), "page_sn"), firstPermission, -2);
                showSettingDialog(activity, builder);
            } else {
                ActivityCloser.close(activity);

                // Rationale still shown means the user can be asked again later, so only a toast
                // with the builder's text for the first permission is shown.
                ToastUtils.showToast(NewBaseApplication.getContext(), builder.getDenyToast(firstPermission));

                PermissionTracker.trackAuthorize((String) NullSafeOps.safeMapGet(builder.getPageContext(), "page_sn"), firstPermission, -1);
                Logger.i("Pdd.ScenePermissionRequester", "onRequestPermissionsResult.PermissionRequestBuilder@%s permission not granted, show deny toast", requestCode);
                finishRequest(builder, false);
            }
        }
    }

    /**
     * Public so other flows can reuse it. The dialog ends the request in one of three ways:
     * confirm opens the settings, while cancel and the close button both report false.
     */
    public static void showSettingDialog(final Activity activity, PermissionRequestBuilder builder) {
        // Guards the [0] read below; the request activity is closed only when it is the one
        // hosting this flow.
        if (builder.getPermissions().length == 0) {
            if (activity instanceof ScenePermissionRequestActivity) {
                ActivityCloser.close(activity);
            }
            Logger.i("Pdd.ScenePermissionRequester", "settingPermission.PermissionRequestBuilder@%s permissions is empty",
                    NullSafeOps.safeObjectHashCode(builder));
            finishRequest(builder, false);
            return;
        }

        String firstPermission = builder.getPermissions()[0];
        Logger.i("Pdd.ScenePermissionRequester", "settingPermission.PermissionRequestBuilder@%s permission:%s",
                NullSafeOps.safeObjectHashCode(builder), firstPermission);

        // Not cancelable and not dismissible by an outside touch, so the request ends only through
        // the three listeners set here.
        AlertDialogHelper.create(activity)
                .setMessage(builder.getSettingContent(firstPermission))
                .setSecondButtonText(builder.getSettingCancel())
                .setFirstButtonText(builder.getSettingConfirm())
                .setFirstButtonListener(v -> onSettingConfirm(activity, builder, firstPermission, v))
                .setSecondButtonListener(v -> onSettingCancel(activity, builder, firstPermission, v))
                .setCloseListener(v -> onSettingCancel(activity, builder, firstPermission, v))
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .show2();
    }

    private static boolean shouldFilterInBackground() {
        // Filters only when the flag is on and the app is not in the foreground.
        return filterInBackground && !AppStatusManager.isAppForeground();
    }

    /**
     * The first branch applies only to offline builds with the "position" permission id on one ROM
     * family that RomOsUtil detects; every other case starts the request activity.
     */
    private static void dispatchRequest(PermissionRequestBuilder builder, Pair<Boolean, String> match) {

        if (AppBuildConfig.isOffline && TextUtils.equals(match.second, "position") && RomOsUtil.isSamsung()) {

            final Activity activity = ActivityTracker.getInstance().getTopActivity();
            // The popup needs a host activity and a non-empty message; failing either reports
            // false.
            if (activity == null) {
                finishRequest(builder, false);
                return;
            }

            String permissionMsg = PermissionMessageHelper.resolveSceneName(match.second, ScenePermissionConfig.getInstance().findSceneForSubScene(match.second, builder.getScene()), builder.getPermissions(), builder.getScene());
            if (TextUtils.isEmpty(permissionMsg)) {
                finishRequest(builder, false);
                return;
            }

            // The popup name is built from the id, so "position" gives
            // "permission_apply_position". On this branch the builder is not added to
            // pendingBuilders.
            Router.getInstance().builder().name("permission_apply_" + match.second).data(permissionMsg).url("market_permission_request_highlayer.html").useDefaultConfig().listener(new NetTagImpl() {
            }).show(activity);

        } else {
            startRequestActivity(builder, match);
        }
    }

    private static void startRequestActivity(PermissionRequestBuilder builder, Pair<Boolean, String> match) {

        Intent intent = new Intent(NewBaseApplication.getApplication(), ScenePermissionRequestActivity.class);

        // The builder is stored before the activity starts, so the result can find it by this code
        // however soon it comes back.
        int requestCode = NullSafeOps.safeObjectHashCode(builder);
        NullSafeOps.safeMapPut(pendingBuilders, requestCode, builder);

        intent.putExtra("request_code", requestCode);
        intent.putExtra("permissions", builder.getPermissions());
        // A matched id sends the id and its resolved scene; otherwise the raw sub-scene is sent
        // alone.
        if (match.second != null) {
            intent.putExtra("permission_id", match.second);
            intent.putExtra("permission_scene", ScenePermissionConfig.getInstance().findSceneForSubScene(match.second, builder.getScene()));
        } else {
            intent.putExtra("permission_sub_scene", builder.getScene());
        }

        Activity activity = ActivityTracker.getInstance().getTopActivity();
        try {
            if (activity != null) {
                // The rationale state before the request is kept in showRationale and logged
                // beside the state read after a refusal.
                builder.getRequestInfo().showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, builder.getPermissions()[0]);
            }

            // A live top activity starts the request in its own task, without animation, and
            // passes its class name; otherwise the application context is used, which Android
            // requires to carry FLAG_ACTIVITY_NEW_TASK.
            if (!ActivityTracker.isActivityDead(activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("activity_name", activity.getClass().getName());
                IntentSender.startActivitySafe(activity, intent);
                Logger.i("Pdd.ScenePermissionRequester", "requestPermission.PermissionRequestBuilder@%s start activity with standard mode", builder.hashCode());
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                IntentSender.startActivitySafe(NewBaseApplication.getApplication(), intent);
                Logger.i("Pdd.ScenePermissionRequester", "requestPermission.PermissionRequestBuilder@%s start activity with flag new task, current activity:%s", builder.hashCode(), activity);
            }
        } catch (Exception e) {
            Logger.i("Pdd.ScenePermissionRequester", "requestPermission.PermissionRequestBuilder@%s start activity exception", NullSafeOps.safeObjectHashCode(builder));
            Logger.e("Pdd.ScenePermissionRequester", e);
            finishRequest(builder, false);
        }
    }

    /**
     * Decides whether the per-scene switch must be turned on once the permission is held. isGrant
     * true means the user has just granted it, so the switch is saved directly; false means it was
     * already held, so a confirmation dialog is shown. Cases outside the config succeed, and a
     * scene mismatch fails.
     */
    private static void checkSceneSwitch(PermissionRequestBuilder builder, boolean isGrant) {

        if (!builder.showSwitchEnable) {
            Logger.i("Pdd.ScenePermissionRequester", "checkScenePermissionSwitch.PermissionRequestBuilder@%s no need show switch dialog", NullSafeOps.safeObjectHashCode(builder));
            finishRequest(builder, true);
            return;
        }

        String permission = null;
        // Picks the first non-null permission that the config knows about; later ones are ignored.
        for (String per : builder.getPermissions()) {
            if (per != null && ScenePermissionConfig.getInstance().containsPermission(per)) {
                permission = per;
                break;
            }
        }

        if (permission == null) {
            Logger.i("Pdd.ScenePermissionRequester", "checkScenePermissionSwitch.PermissionRequestBuilder@%s no permission manager", NullSafeOps.safeObjectHashCode(builder));
            finishRequest(builder, true);
            return;
        }

        // If the AB test is off for that permission, no switch is handled and the request
        // succeeds.
        if (!ScenePermissionConfig.getInstance().isAbEnabled(permission)) {
            Logger.i("Pdd.ScenePermissionRequester", "checkScenePermissionSwitch.PermissionRequestBuilder@%s permission:%s not hit ab", NullSafeOps.safeObjectHashCode(builder), permission);
            finishRequest(builder, true);
            return;
        }

        String subScene = builder.getScene();
        if (subScene == null) {
            Logger.i("Pdd.ScenePermissionRequester", "hasPermission.PermissionRequestBuilder@%s subScene is null", NullSafeOps.safeObjectHashCode(builder));
            finishRequest(builder, false);
            return;
        }

        String permissionId = ScenePermissionConfig.getInstance().findSceneByPermission(permission);
        if (permissionId == null) {
            Logger.i("Pdd.ScenePermissionRequester", "checkScenePermissionSwitch.PermissionRequestBuilder@%s permission:%s not matched permissionId", NullSafeOps.safeObjectHashCode(builder), permission);
            finishRequest(builder, true);
            return;
        }

        // The sub-scene must resolve to a scene under the permission id, and the id must belong to
        // that sub-scene; either miss reports false even though the permission is held.
        String scene = ScenePermissionConfig.getInstance().findSceneForSubScene(permissionId, subScene);
        if (scene == null) {
            Logger.i("Pdd.ScenePermissionRequester", "hasPermission.PermissionRequestBuilder@%s scene is null", NullSafeOps.safeObjectHashCode(builder));
            finishRequest(builder, false);
            return;
        }

        if (!ScenePermissionConfig.getInstance().isPermissionInScene(subScene, permissionId)) {
            Logger.i("Pdd.ScenePermissionRequester", "checkScenePermissionSwitch.PermissionRequestBuilder@%s permission:%s not matched scene", NullSafeOps.safeObjectHashCode(builder), permission);
            finishRequest(builder, false);
            return;
        }

        // A switch that is already on needs no dialog.
        if (ScenePermissionSwitchHelper.isPermissionEnabled(permissionId, scene)) {
            Logger.i("Pdd.ScenePermissionRequester", "checkScenePermissionSwitch.PermissionRequestBuilder@%s permission:%s switch is enable", NullSafeOps.safeObjectHashCode(builder), permission);
            finishRequest(builder, true);
            return;
        }

        if (!isGrant) {
            enableSceneSwitch(permission, permissionId, builder, scene);
        } else {
            ScenePermissionSwitchHelper.savePermissionSwitch(true, permissionId, scene);
            Logger.i("Pdd.ScenePermissionRequester", "checkScenePermissionSwitch.PermissionRequestBuilder@%s permission;%s direct enable switch", NullSafeOps.safeObjectHashCode(builder), permission);
            finishRequest(builder, true);
        }
    }

    /**
     * An empty description means there is no dialog text, so the request fails instead of showing
     * a blank dialog.
     */
    private static void enableSceneSwitch(String permission, final String permissionId, final PermissionRequestBuilder builder, final String scene) {

        String desc = ScenePermissionConfig.getInstance().getDescription(permissionId, scene);
        if (TextUtils.isEmpty(desc)) {
            Logger.i("Pdd.ScenePermissionRequester", "enableScenePermission.PermissionRequestBuilder@%s permission;%s desc is empty",
                    NullSafeOps.safeObjectHashCode(builder), permission);
            finishRequest(builder, false);
            return;
        }

        Activity activity = ActivityTracker.getInstance().getTopActivity();

        // The request activity may still be on top right after a grant, so the dialog is attached
        // to the page below it.
        if (activity instanceof ScenePermissionRequestActivity) {
            activity = ActivityTracker.getInstance().getPreviousActivity();
        }
        if (ActivityTracker.isActivityDead(activity)) {
            Logger.i("Pdd.ScenePermissionRequester", "enableScenePermission.PermissionRequestBuilder@%s activity is finished", NullSafeOps.safeObjectHashCode(builder));
            finishRequest(builder, false);
            return;
        }

        // Confirm saves the switch and reports true; cancel reports false without saving.
        new SceneSwitchDialog(activity).setMessage(desc).setConfirmListener(v -> onEnableSwitchConfirm(permissionId, scene, builder, permission, v)).setCancelListener(v -> onEnableSwitchCancel(builder, permission, v)).show();
    }

    /**
     * A null permission returns without registering a receiver or reporting anything.
     */
    private static void openAppSettings(PermissionRequestBuilder builder, String firstPermission) {
        if (firstPermission == null) {
            return;
        }

        // Registered before leaving the app, so returning from settings triggers the recheck in
        // ForegroundReturnReceiver.
        registerForegroundReceiver(builder);

        // The notification permission opens the app notification screen; every other permission
        // goes through PermissionSettingsHelper.
        if (NullSafeOps.safeStringEquals("android.permission.POST_NOTIFICATIONS", firstPermission)) {
            openNotificationSettings(NewBaseApplication.getContext());
        } else {
            PermissionSettingsHelper.getInstance().launchPermissionSettings(firstPermission, -1);
        }
    }

    private static void openNotificationSettings(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            // API 26 and up use the provider extras; older releases read the "app_package" and
            // "app_uid" extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
                intent.putExtra("android.provider.extra.CHANNEL_ID", context.getApplicationInfo().uid);
            } else {
                intent.putExtra("app_package", context.getPackageName());
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
            }
            IntentSender.startActivitySafe(context, intent);
        } catch (Throwable t) {
            PermissionSettingsHelper.getInstance().openAppDetailSettings(null, -1);
        }
    }

    private static void registerForegroundReceiver(PermissionRequestBuilder builder) {
        receiver = new ForegroundReturnReceiver();
        receiver.setBuilder(builder);
        // Subscribes the new receiver to the foreground message that its onReceive filters on.
        MessageCenter2.getInstance().registerReceiver(receiver, "app_go_to_front_4750");
    }

    /**
     * Only contacts, storage (read or write) and location (fine or coarse) map to a change type;
     * any other first permission notifies nothing.
     */
    private static void reportPermissionChange(boolean isGrant, String firstPermission) {
        String state = null;
        PermissionChangeType type = null;
        if (NullSafeOps.safeStringEquals(Manifest.permission.READ_CONTACTS, firstPermission)) {
            state = PermissionStateCache.getCtState(true, isGrant);
            type = PermissionChangeType.PERM_CHANGE_CT;
        } else if (NullSafeOps.safeStringEquals(Manifest.permission.READ_EXTERNAL_STORAGE, firstPermission) || NullSafeOps.safeStringEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, firstPermission)) {
            state = PermissionStateCache.getStgState(true, isGrant);
            type = PermissionChangeType.PERM_CHANGE_STG;
        } else if (NullSafeOps.safeStringEquals(Manifest.permission.ACCESS_FINE_LOCATION, firstPermission) || NullSafeOps.safeStringEquals(Manifest.permission.ACCESS_COARSE_LOCATION, firstPermission)) {
            state = PermissionStateCache.getLocState(true, isGrant);
            type = PermissionChangeType.PERM_CHANGE_LOC;
        }

        // The notification is sent only when the cache returned a non-empty state for a known
        // type.
        if (!TextUtils.isEmpty(state) && type != null) {
            PermissionNotifier.notifyPermissionChange(false, type);
        }
    }

    /**
     * The single place where a result reaches the caller; with no callback the outcome is dropped.
     * onResult is called first, then onResultInfo with the request info built up during the flow.
     */
    private static void finishRequest(PermissionRequestBuilder builder, boolean success) {

        PermissionCallback callback = builder.getCallback();
        if (callback != null) {
            callback.onResult(success);
            callback.onResultInfo(success, builder.getRequestInfo());
        }
    }

    /**
     * Closes the request activity only if it hosted the dialog. The final result arrives later
     * through the foreground receiver, not from here.
     */
    private static void onSettingConfirm(Activity activity, PermissionRequestBuilder builder, String permission, View v1) {
        if (activity instanceof ScenePermissionRequestActivity) {
            ActivityCloser.close(activity);
        }

        Logger.i("Pdd.ScenePermissionRequester", "settingPermission.PermissionRequestBuilder@%s confirm", NullSafeOps.safeObjectHashCode(builder));
        if (NullSafeOps.safeStringEquals(Manifest.permission.READ_CONTACTS, permission)) {
            PermissionTracker.trackPopupElement(NewBaseApplication.getContext(), false, true);
        }

        // Leaves the app for settings; no callback is made at this point.
        openAppSettings(builder, permission);
    }


    /**
     * The callback runs before the contacts tracking call, so the caller learns of the refusal
     * first.
     */
    private static void onSettingCancel(Activity activity, PermissionRequestBuilder builder, String permission, View v) {
        if (activity instanceof ScenePermissionRequestActivity) {
            ActivityCloser.close(activity);
        }
        Logger.i("Pdd.ScenePermissionRequester", "settingPermission.PermissionRequestBuilder@%s cancel", NullSafeOps.safeObjectHashCode(builder));

        finishRequest(builder, false);

        if (NullSafeOps.safeStringEquals(Manifest.permission.READ_CONTACTS, permission)) {
            PermissionTracker.trackPopupElement(NewBaseApplication.getContext(), false, true);
        }
    }

    private static void onEnableSwitchCancel(PermissionRequestBuilder builder, String permission, View v) {
        Logger.i("Pdd.ScenePermissionRequester", "enableScenePermission.PermissionRequestBuilder@%s permission;%s cancel enable switch",
                NullSafeOps.safeObjectHashCode(builder), permission);
        finishRequest(builder, false);
    }

    private static void onEnableSwitchConfirm(String permissionId, String scene, PermissionRequestBuilder builder, String permission, View v1) {
        // Saved as on before success is reported, so the caller sees the switch already enabled.
        ScenePermissionSwitchHelper.savePermissionSwitch(true, permissionId, scene);
        Logger.i("Pdd.ScenePermissionRequester", "enableScenePermission.PermissionRequestBuilder@%s permission;%s enable switch",
                NullSafeOps.safeObjectHashCode(builder), permission);
        finishRequest(builder, true);
    }

    /**
     * MODE_DEFAULT shows the settings dialog or a deny toast, MODE_OPEN_SETTINGS jumps straight to
     * system settings, and MODE_CALLBACK_FAIL just reports false.
     */
    public static class RefuseMode {
        public static int MODE_DEFAULT = 0;
        public static int MODE_OPEN_SETTINGS = 1;
        public static int MODE_CALLBACK_FAIL = -1;
    }

    // Rechecks the permissions once the app comes back to the foreground from the system settings
    private static class ForegroundReturnReceiver implements MessageReceiver {

        /**
         * Set once by registerForegroundReceiver before registration.
         */
        private PermissionRequestBuilder builder;

        public void setBuilder(PermissionRequestBuilder builder) {
            this.builder = builder;
        }

        @Override
        public void onReceive(JsonMessage message) {

            // Handles only the foreground message. It unregisters itself and clears the static
            // field first, so each trip to settings is checked only once.
            if (NullSafeOps.safeStringEquals("app_go_to_front_4750", message.name)) {
                Logger.i("Pdd.ScenePermissionRequester", "checkSettingGoBack.app return foreground");
                MessageCenter2.getInstance().unregisterAll(this);
                receiver = null;

                if (builder == null) {
                    Logger.i("Pdd.ScenePermissionRequester", "checkSettingGoBack.builder is null");
                    finishRequest(builder, false);
                }

                // Rechecks with isGrant false, so a grant made in settings still goes through the
                // switch confirmation dialog.
                if (PermissionUtils.hasGrantedPermission(builder.getPermissions())) {
                    checkSceneSwitch(builder, false);
                } else {
                    Logger.i("Pdd.ScenePermissionRequester", "checkSettingGoBack.PermissionRequestBuilder@%s permissions not all granted", NullSafeOps.safeObjectHashCode(builder));
                    finishRequest(builder, false);
                }
            }
        }
    }
}
