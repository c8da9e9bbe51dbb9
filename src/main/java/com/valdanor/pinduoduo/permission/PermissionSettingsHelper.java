/*
 * Picks and opens a device-specific permission settings screen for the app, and supplies the text
 * shown before sending the user there. A lazily created singleton reads a JSON config and merges
 * it over built-in entries keyed by manufacturer. It keeps only the list whose key matches the
 * current device and SDK range, caches it in configs, and a config-change listener rebuilds that
 * cache. launchPermissionSettings walks the cached entries in order and starts the first intent
 * that resolves to an exported activity, falling back to the standard app-details screen.
 * getPermissionTip prefers text from the matched entry's maps over fixed string resources, and
 * showPermissionDialog wraps both in a confirm dialog.
 */
package com.valdanor.pinduoduo.permission;

import android.app.Activity;
import android.app.Application;
import android.app.PddActivityThread;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.melvetor.android.common.util.ToastUtils;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.app_base_ui.dialog.AlertDialogHelper;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.pinduoduo.basekit.util.SmartBarDetector;
import com.valdanor.pinduoduo.basekit.util.JsValue;
import com.valdanor.pinduoduo.permission.utils.ActivityCloser;
import com.valdanor.pinduoduo.permission.utils.PermissionAbFlags;
import com.valdanor.pinduoduo.permission.utils.PermissionTracker;
import com.valdanor.pinduoduo.permission.request.PermissionRequestActivity;
import com.valdanor.pinduoduo.util.ResourceStrings;
import com.valdanor.station.R;
import com.valdanor.station.biztools.utils.IntentSender;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PermissionSettingsHelper {

    private static final String TAG = "App.PermissionSettingsHelper";

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * constructed helper.
     */
    private static volatile PermissionSettingsHelper instance = null;

    /**
     * Raw JSON read from the config key; an empty value means only the built-in entries are used.
     */
    private String configJson;
    /**
     * Cached entries for this device, in the order they are tried; null means not built yet, and
     * loadConfigs rebuilds only when it is null.
     */
    private List<PermissionSettingsConfig> configs;

    /**
     * Loads the config once at creation and registers for later changes, so the cached list
     * follows remote updates without a restart.
     */
    private PermissionSettingsHelper() {
        initConfig();
        Configuration.getInstance().registerListener("base.permission_settings_config_5030", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String prevValue, String value) {
                Logger.i(TAG, "onConfigChanged");
                initConfig();
            }
        });
    }

    /**
     * The unsynchronized first check keeps the common path lock-free, and the second check inside
     * the lock stops two racing threads from both constructing an instance.
     */
    public static PermissionSettingsHelper getInstance() {
        if (null == instance) {
            synchronized (PermissionSettingsHelper.class) {
                if (null == instance) {
                    instance = new PermissionSettingsHelper();
                }
            }
        }
        return instance;
    }

    private void initConfig() {
        Logger.i(TAG, "initConfig");
        configJson = Configuration.getInstance().getConfiguration("base.permission_settings_config_5030", "");
        // Clearing the cache first is required: loadConfigs returns any non-null list unchanged,
        // so without this step the new JSON would be ignored.
        configs = null;
        loadConfigs();
    }

    /**
     * Returns the value for key from the best-matching entry. It reads that entry's specificMap
     * when the entry's intent can be opened, otherwise its appDetailMap, and returns an empty
     * string when no entry matches or neither map is present. Example: an entry without
     * intentParams has a null intent, so only its appDetailMap is consulted.
     */
    private String queryConfigValue(String key) {
        PermissionSettingsConfig config = findMatchingConfig();
        if (config == null) {
            return "";
        }

        if (canResolveIntent(config.intent) && config.specificMap != null)
            return (String) NullSafeOps.safeMapGet(config.specificMap, key);
        if (config.appDetailMap != null)
            return (String) NullSafeOps.safeMapGet(config.appDetailMap, key);
        return "";
    }

    /**
     * Makes two passes over the cached list. The first returns the earliest entry whose intent
     * resolves to an exported activity, the second the earliest entry carrying a non-empty
     * appDetailMap; the result is null if neither exists.
     */
    private PermissionSettingsConfig findMatchingConfig() {
        if (configs == null || configs.isEmpty()) {
            return null;
        }

        Iterator iterator = NullSafeOps.safeListIterator(configs);
        while (iterator.hasNext()) {
            PermissionSettingsConfig config = (PermissionSettingsConfig) iterator.next();
            if (canResolveIntent(config.intent))
                return config;
        }

        // The second pass lets text-only entries, which have no launchable intent, still supply
        // tips.
        Iterator detailIterator = NullSafeOps.safeListIterator(configs);
        while (detailIterator.hasNext()) {
            PermissionSettingsConfig config = (PermissionSettingsConfig) detailIterator.next();
            if (config.appDetailMap == null || config.appDetailMap.isEmpty())
                continue;
            return config;
        }

        return null;
    }

    /**
     * Builds the cached list once and returns it on later calls. The remote JSON maps manufacturer
     * keys to entry lists; a parse failure is logged and treated like missing JSON.
     */
    private List<PermissionSettingsConfig> loadConfigs() {
        Application application = PddActivityThread.getApplication();
        if (configs != null) {
            return configs;
        }

        // Assigned before filling, so a device matching no key still caches an empty list, and
        // launchPermissionSettings then goes straight to the app-details screen.
        configs = new LinkedList<>();

        Map<String, List<PermissionSettingsConfig>> configMap = null;
        if (!TextUtils.isEmpty(configJson)) {
            try {
                Type type = new TypeToken<HashMap<String, List<PermissionSettingsConfig>>>() {
                }.getType();
                configMap = JSONFormatUtils.getGson().fromJson(configJson, type);
            } catch (JsonParseException e) {
                Logger.e(TAG, e);
            }
        }
        // Built-in entries put the app's own package name into their intent extras.
        Map<String, List<PermissionSettingsConfig>> fakeConfigs = PermissionSettingsHelper.buildManufacturerConfigs(NullSafeOps.safeGetPackageName(application));
        // With no usable remote map, the built-in map is used as is, in its insertion order.
        if (configMap == null) {
            configMap = fakeConfigs;
        } else {
            // remote entries replace the built-in ones of the same manufacturer
            for (String key : configMap.keySet()) {
                fakeConfigs.remove(key);
            }
            // After the removals, putAll adds only built-in keys the remote JSON lacks, so a
            // remote key with an empty list still hides the built-in list for that key.
            configMap.putAll(fakeConfigs);
        }

        List<PermissionSettingsConfig> configList = null;
        // Each matching key overwrites configList, so if several keys match the device, the one
        // iterated last wins; for a HashMap produced by Gson that order is unspecified.
        for (Map.Entry<String, List<PermissionSettingsConfig>> pair : configMap.entrySet()) {
            String key = pair.getKey();
            // Two special keys also match when a RomOsUtil ROM check succeeds, even if
            // Build.MANUFACTURER differs. One key matches only when SmartBarDetector reports a
            // smart bar. Every other non-empty key must equal Build.MANUFACTURER, ignoring case.
            switch (key) {
                case "xiaomi":
                    if (!NullSafeOps.safeStringEqualsIgnoreCase(key, Build.MANUFACTURER) && !RomOsUtil.isMiui()) {
                        break;
                    }
                    configList = pair.getValue();
                    break;
                case "huawei": {
                    if (NullSafeOps.safeStringEqualsIgnoreCase(key, Build.MANUFACTURER) || RomOsUtil.isEmui()) {
                        configList = pair.getValue();
                    }
                    break;
                }
                case "meizu": {
                    if (SmartBarDetector.isSmartBar()) {
                        configList = pair.getValue();
                    }
                    break;
                }
                default: {
                    if (!TextUtils.isEmpty(key) && NullSafeOps.safeStringEqualsIgnoreCase(key, Build.MANUFACTURER)) {
                        configList = pair.getValue();
                    }
                    break;
                }
            }
        }
        if (configList != null) {
            Iterator iterator = NullSafeOps.safeListIterator(configList);
            while (iterator.hasNext()) {
                PermissionSettingsConfig config = (PermissionSettingsConfig) iterator.next();
                if (config == null) {
                    continue;
                }
                // Zero on either bound means no limit on that side. Example: minSdk 23 with maxSdk
                // Integer.MAX_VALUE keeps the entry on SDK 30 but drops it on SDK 22.
                if ((config.minSdk == 0 || Build.VERSION.SDK_INT >= config.minSdk) && (config.maxSdk == 0 || Build.VERSION.SDK_INT <= config.maxSdk)) {
                    // The intent is built once here so later matching can resolve it without
                    // rebuilding; entries without intentParams get a null intent.
                    config.intent = PermissionSettingsHelper.toIntent(config.intentParams);
                    configs.add(config);
                }
            }
        }
        return configs;
    }

    /**
     * True only when the package manager resolves the intent to an activity and that activity is
     * exported; a null intent or no match gives false.
     */
    private boolean canResolveIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        Application application = PddActivityThread.getApplication();
        // MATCH_DEFAULT_ONLY limits matches to activities in the default category, the same set an
        // implicit startActivity would reach.
        ResolveInfo resolveInfo = application.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo == null) {
            return false;
        }
        ActivityInfo activityInfo = resolveInfo.activityInfo;
        if (activityInfo == null) {
            return false;
        }
        // An unexported activity in another package cannot be started by this app, so such entries
        // count as unresolvable.
        return activityInfo.exported;
    }

    private void putPermissionExtras(Intent intent, String permission) {
        // Extras are added only when the RomOsUtil ROM check passes, the SDK is at least
        // UPSIDE_DOWN_CAKE (API 34), the permission is non-empty and the PermissionAbFlags switch
        // is on; otherwise the intent is left unchanged.
        if (RomOsUtil.hasOppoRomProperty() &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                !TextUtils.isEmpty(permission) &&
                PermissionAbFlags.isColorOsPermissionOptEnabled()) {
            Bundle bundle = new Bundle();
            ArrayList<String> permissionList = new ArrayList<>();
            permissionList.add(permission);
            // The single permission goes in as a one-element string list under "permissionList",
            // together with the "isGetPermission" flag.
            bundle.putStringArrayList("permissionList", permissionList);
            intent.putExtras(bundle);
            intent.putExtra("isGetPermission", true);
        }
    }

    /**
     * Returns true once the activity has been started. It returns false when the intent does not
     * resolve or starting it throws, which lets the caller move on to the next entry.
     */
    private boolean tryLaunchIntent(PermissionSettingsConfig.IntentParams intentParams, String permission,
                                    int requestCode) {
        Application application = PddActivityThread.getApplication();
        // A new Intent is built on each call, so the permission extras never end up on the cached
        // config.intent.
        Intent intent = PermissionSettingsHelper.toIntent(intentParams);
        putPermissionExtras(intent, permission);
        try {
            if (canResolveIntent(intent)) {
                if ((Object) application instanceof Activity) {
                    ((Activity) (Object) application).startActivityForResult(intent, requestCode);
                } else {
                    // Starting an activity from a non-Activity context requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    IntentSender.startActivitySafe(application, intent);
                }
                return true;
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        return false;
    }

    /**
     * Built-in fallback table keyed by lower-case manufacturer name. LinkedHashMap keeps insertion
     * order, and within each list the order is the order in which launchPermissionSettings tries
     * the entries. Every built-in entry starts at minSdk 23 with no upper limit.
     */
    private static Map<String, List<PermissionSettingsConfig>> buildManufacturerConfigs(String pkg) {
        Map<String, List<PermissionSettingsConfig>> resultMap = new LinkedHashMap<>();

        List<PermissionSettingsConfig> xiaomiList = new ArrayList<>();
        xiaomiList.add(createMiuiConfig(pkg, "com.miui.permcenter.permissions.AppPermissionsEditorActivity"));
        xiaomiList.add(createMiuiConfig(pkg, "com.miui.permcenter.permissions.PermissionsEditorActivity"));
        NullSafeOps.safeMapPut(resultMap, "xiaomi", xiaomiList);

        List<PermissionSettingsConfig> huaweiList = new ArrayList<>();
        huaweiList.add(createHuaweiSingleAppConfig(pkg));
        huaweiList.add(createHuaweiMainConfig(pkg));
        NullSafeOps.safeMapPut(resultMap, "huawei", huaweiList);

        List<PermissionSettingsConfig> oppoList = new ArrayList<>();
        oppoList.add(createColorOsSafeConfig(pkg));
        oppoList.add(createColorOsAllPermConfig(pkg));
        oppoList.add(createColorOsTopConfig(pkg));
        NullSafeOps.safeMapPut(resultMap, "oppo", oppoList);

        List<PermissionSettingsConfig> vivoList = new ArrayList<>();
        vivoList.add(createVivoDetailConfig(pkg));
        NullSafeOps.safeMapPut(resultMap, "vivo", vivoList);

        List<PermissionSettingsConfig> meizuList = new ArrayList<>();
        meizuList.add(createMeizuConfig(pkg));
        NullSafeOps.safeMapPut(resultMap, "meizu", meizuList);

        return resultMap;
    }

    /**
     * Used for two entries that share action and package and differ only in the target class; the
     * app package goes in the "extra_pkgname" extra.
     */
    private static PermissionSettingsConfig createMiuiConfig(String pkg, String cmpCls) {
        PermissionSettingsConfig config = new PermissionSettingsConfig();
        config.minSdk = 23;
        config.maxSdk = Integer.MAX_VALUE;

        PermissionSettingsConfig.IntentParams intentParams = new PermissionSettingsConfig.IntentParams();
        intentParams.action = "miui.intentParams.action.APP_PERM_EDITOR";
        intentParams.cmpPkg = "com.miui.securitycenter";
        intentParams.cmpCls = cmpCls;

        Map<String, String> extra = new LinkedHashMap<>();
        extra.put("extra_pkgname", pkg);
        intentParams.extra = extra;
        config.intentParams = intentParams;
        return config;
    }

    private static PermissionSettingsConfig createHuaweiMainConfig(String pkg) {
        PermissionSettingsConfig config = new PermissionSettingsConfig();
        config.minSdk = 23;
        config.maxSdk = Integer.MAX_VALUE;

        PermissionSettingsConfig.IntentParams intentParams = new PermissionSettingsConfig.IntentParams();
        intentParams.cmpPkg = "com.huawei.systemmanager";
        intentParams.cmpCls = "com.huawei.permissionmanager.ui.MainActivity";

        Map<String, String> extra = new LinkedHashMap<>();
        extra.put("packageName", pkg);
        intentParams.extra = extra;

        config.intentParams = intentParams;
        return config;
    }

    /**
     * Placed before the main-screen entry in its list, so it is tried first.
     */
    private static PermissionSettingsConfig createHuaweiSingleAppConfig(String pkg) {
        PermissionSettingsConfig config = new PermissionSettingsConfig();
        config.minSdk = 23;
        config.maxSdk = Integer.MAX_VALUE;

        PermissionSettingsConfig.IntentParams intentParams = new PermissionSettingsConfig.IntentParams();
        intentParams.cmpPkg = "com.huawei.systemmanager";
        intentParams.cmpCls = "com.huawei.permissionmanager.ui.SingleAppActivity";

        Map<String, String> extra = new LinkedHashMap<>();
        extra.put("packageName", pkg);
        intentParams.extra = extra;

        config.intentParams = intentParams;
        return config;
    }

    /**
     * The three entries in this group are tried in the order they are added to their list; each
     * passes the app package under "packageName".
     */
    private static PermissionSettingsConfig createColorOsSafeConfig(String pkg) {
        PermissionSettingsConfig config = new PermissionSettingsConfig();
        config.minSdk = 23;
        config.maxSdk = Integer.MAX_VALUE;

        PermissionSettingsConfig.IntentParams intentParams = new PermissionSettingsConfig.IntentParams();
        intentParams.cmpPkg = "com.coloros.safecenter";
        intentParams.cmpCls = "com.coloros.safecenter.permission.PermissionManagerActivity";

        Map<String, String> extra = new LinkedHashMap<>();
        extra.put("packageName", pkg);
        intentParams.extra = extra;

        config.intentParams = intentParams;
        return config;
    }

    private static PermissionSettingsConfig createColorOsAllPermConfig(String pkg) {
        PermissionSettingsConfig config = new PermissionSettingsConfig();
        config.minSdk = 23;
        config.maxSdk = Integer.MAX_VALUE;

        PermissionSettingsConfig.IntentParams intentParams = new PermissionSettingsConfig.IntentParams();
        intentParams.cmpPkg = "com.coloros.securitypermission";
        intentParams.cmpCls = "com.coloros.securitypermission.permission.PermissionAppAllPermissionActivity";

        Map<String, String> extra = new LinkedHashMap<>();
        extra.put("packageName", pkg);
        intentParams.extra = extra;

        config.intentParams = intentParams;
        return config;
    }

    private static PermissionSettingsConfig createColorOsTopConfig(String pkg) {
        PermissionSettingsConfig config = new PermissionSettingsConfig();
        config.minSdk = 23;
        config.maxSdk = Integer.MAX_VALUE;

        PermissionSettingsConfig.IntentParams intentParams = new PermissionSettingsConfig.IntentParams();
        intentParams.cmpPkg = "com.coloros.safecenter";
        intentParams.cmpCls = "com.coloros.privacypermissionsentry.PermissionTopActivity";

        Map<String, String> extra = new LinkedHashMap<>();
        extra.put("packageName", pkg);
        intentParams.extra = extra;

        config.intentParams = intentParams;
        return config;
    }

    /**
     * Carries no intentParams, so launchPermissionSettings never launches it. It only supplies
     * per-permission texts through appDetailMap, which the second pass of findMatchingConfig
     * finds.
     */
    private static PermissionSettingsConfig createVivoDetailConfig(String pkg) {
        PermissionSettingsConfig config = new PermissionSettingsConfig();
        config.minSdk = 23;
        config.maxSdk = Integer.MAX_VALUE;

        Map<String, String> map = new HashMap<>();
        NullSafeOps.safeMapPut(map, "android.permission.READ_EXTERNAL_STORAGE", "请在设备的“权限-存储”选项中，允许示例应用访问你的相册");
        NullSafeOps.safeMapPut(map, "android.permission.WRITE_EXTERNAL_STORAGE", "请在设备的“权限-存储”选项中，允许示例应用访问你的相册");
        NullSafeOps.safeMapPut(map, "android.permission.CAMERA", "请在设备的“权限-相机”选项中，允许示例应用访问你的相机");
        NullSafeOps.safeMapPut(map, "android.permission.RECORD_AUDIO", "请在设备的“权限-麦克风”选项中，允许示例应用访问你的麦克风");
        config.appDetailMap = map;

        return config;
    }

    /**
     * Action-only entry with no component, so toIntent sets no component and the system resolves
     * the action. launchPermissionSettings accepts it because the action is non-empty.
     */
    private static PermissionSettingsConfig createMeizuConfig(String pkg) {
        PermissionSettingsConfig config = new PermissionSettingsConfig();
        config.minSdk = 23;
        config.maxSdk = Integer.MAX_VALUE;

        PermissionSettingsConfig.IntentParams intentParams = new PermissionSettingsConfig.IntentParams();
        intentParams.action = "com.meizu.safe.security.SHOW_APPSEC";

        Map<String, String> extra = new LinkedHashMap<>();
        extra.put("packageName", pkg);
        intentParams.extra = extra;

        config.intentParams = intentParams;
        return config;
    }

    /**
     * Null params give a null intent, which canResolveIntent treats as unresolvable. The action is
     * set only if non-empty, the component only when both package and class are non-empty, and
     * each extra is added as a string.
     */
    private static Intent toIntent(PermissionSettingsConfig.IntentParams params) {
        if (params == null) {
            return null;
        }
        Intent intent = new Intent();
        if (!TextUtils.isEmpty(params.action)) {
            intent.setAction(params.action);
        }
        if (!TextUtils.isEmpty(params.cmpPkg) && !TextUtils.isEmpty(params.cmpCls)) {
            intent.setComponent(new ComponentName(params.cmpPkg, params.cmpCls));
        }
        if (params.extra != null && !params.extra.isEmpty()) {
            for (String key : params.extra.keySet()) {
                intent.putExtra(key, params.extra.get(key));
            }
        }
        return intent;
    }

    /**
     * 每个权限跳转授权界面的提示
     */
    public String getPermissionTip(String permission) {
        // 先查是否有定制的文案
        String configContent = queryConfigValue(permission);

        // Config text takes priority, even over the built-in resource text for known permissions.
        if (!TextUtils.isEmpty(configContent)) {
            return configContent;
        }

        String content;

        // Each case pairs a hash value with an exact string comparison, so another permission
        // sharing that hash still gets the default text. A null or unlisted permission also falls
        // through to the default.
        switch (NullSafeOps.safeStringHashCode(permission)) {
            case 463403621: {
                if (NullSafeOps.safeStringEquals(permission, "android.permission.CAMERA"))
                    content = ResourceStrings.getString(R.string.permission_camera_go_settings);
                else
                    content = ResourceStrings.getString(R.string.permission_default_go_settings);
                break;
            }
            case -1925850455: {
                if (NullSafeOps.safeStringEquals(permission, "android.permission.POST_NOTIFICATIONS"))
                    content = ResourceStrings.getString(R.string.permission_notification_go_settings);
                else
                    content = ResourceStrings.getString(R.string.permission_default_go_settings);
                break;
            }
            case 1780337063: {
                if (NullSafeOps.safeStringEquals(permission, "android.permission.ACTIVITY_RECOGNITION"))
                    content = ResourceStrings.getString(R.string.permission_activity_recognition_go_settings);
                else
                    content = ResourceStrings.getString(R.string.permission_default_go_settings);
                break;
            }
            case -406040016: {
                if (NullSafeOps.safeStringEquals(permission, "android.permission.READ_EXTERNAL_STORAGE"))
                    content = ResourceStrings.getString(R.string.permission_storage_go_settings);
                else
                    content = ResourceStrings.getString(R.string.permission_default_go_settings);
                break;
            }
            case 1365911975: {
                if (NullSafeOps.safeStringEquals(permission, "android.permission.WRITE_EXTERNAL_STORAGE"))
                    content = ResourceStrings.getString(R.string.permission_storage_go_settings);
                else
                    content = ResourceStrings.getString(R.string.permission_default_go_settings);
                break;
            }
            case 1831139720: {
                if (NullSafeOps.safeStringEquals(permission, "android.permission.RECORD_AUDIO")) {
                    // Below API 23 (M), a different record-audio text is used.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        content = ResourceStrings.getString(R.string.permission_record_go_settings);
                    } else {
                        content = ResourceStrings.getString(R.string.permission_record_go_settings_low_ver);
                    }
                } else {
                    content = ResourceStrings.getString(R.string.permission_default_go_settings);
                }
                break;
            }
            case 1977429404: {
                if (NullSafeOps.safeStringEquals(permission, "android.permission.READ_CONTACTS"))
                    content = ResourceStrings.getString(R.string.permission_contacts_go_settings);
                else
                    content = ResourceStrings.getString(R.string.permission_default_go_settings);
                break;
            }
            case -1888586689: {
                if (NullSafeOps.safeStringEquals(permission, "android.permission.ACCESS_FINE_LOCATION"))
                    content = ResourceStrings.getString(R.string.permission_location_go_settings);
                else
                    content = ResourceStrings.getString(R.string.permission_default_go_settings);
                break;
            }
            case -63024214: {
                if (NullSafeOps.safeStringEquals(permission, "android.permission.ACCESS_COARSE_LOCATION"))
                    content = ResourceStrings.getString(R.string.permission_location_go_settings);
                else
                    content = ResourceStrings.getString(R.string.permission_default_go_settings);
                break;
            }
            case 175802396: {
                if (NullSafeOps.safeStringEquals(permission, "android.permission.READ_MEDIA_IMAGES")) {
                    content = ResourceStrings.getString(R.string.permission_images_and_video_toast);
                } else {
                    content = ResourceStrings.getString(R.string.permission_default_go_settings);
                }
                break;
            }
            case -524940856: {
                if (NullSafeOps.safeStringEquals(permission, "xunmeng.permission.READ_EXTERNAL_ALL_MEDIA")) {
                    content = ResourceStrings.getString(R.string.permission_all_media_toast);
                } else {
                    content = ResourceStrings.getString(R.string.permission_default_go_settings);
                }
                break;
            }
            default:
                content = ResourceStrings.getString(R.string.permission_default_go_settings);
                break;
        }
        return content;
    }

    /**
     * Tries each cached entry that has an action or a full component, in list order, and stops at
     * the first successful launch. If none succeeds or the list is empty, the standard app-details
     * screen is opened instead.
     */
    public void launchPermissionSettings(String permission, int requestCode) {
        List<PermissionSettingsConfig> loadedConfigs = loadConfigs();
        if (loadedConfigs != null && NullSafeOps.safeListSize(loadedConfigs) > 0) {
            Iterator iterator = NullSafeOps.safeListIterator(loadedConfigs);
            while (iterator.hasNext()) {
                PermissionSettingsConfig config = (PermissionSettingsConfig) iterator.next();
                if (config.intentParams != null &&
                        (!TextUtils.isEmpty(config.intentParams.action) ||
                        (!TextUtils.isEmpty(config.intentParams.cmpPkg) &&
                                !TextUtils.isEmpty(config.intentParams.cmpCls)))) {
                    if (tryLaunchIntent(config.intentParams, permission, requestCode)) {
                        return;
                    }
                }
            }
        }
        openAppDetailSettings(permission, requestCode);
    }

    public void showPermissionDialog(Context context, String permission, String dialogContent, String leftText,
                                     String rightText, PermissionManager.BooleanCallBack callback) {
        // A dialog needs a live Activity, so any other context or a finishing activity makes this
        // a silent no-op, and the callback is not called.
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        if (activity.isFinishing()) {
            return;
        }
        String defaultTip = PermissionSettingsHelper.getInstance().getPermissionTip(permission);
        // A non-empty dialogContent replaces the default tip and is parsed as HTML.
        CharSequence content = defaultTip;
        if (!TextUtils.isEmpty(dialogContent)) {
            content = Html.fromHtml(dialogContent);
        }

        // Only the contacts permission is tracked; the show, cancel and confirm events pass
        // different flag pairs to trackPopupElement.
        boolean isContactsPermission = NullSafeOps.safeStringEquals(permission, android.Manifest.permission.READ_CONTACTS);

        // One listener serves both the second button and the close action, so closing counts as a
        // refusal and the callback gets false.
        View.OnClickListener onCancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onResult(false);
                if (isContactsPermission) {
                    PermissionTracker.trackPopupElement(context, false, false);
                }
                if (activity instanceof PermissionRequestActivity) {
                    ActivityCloser.close(activity);
                }
            }
        };

        // Empty button labels fall back to fixed default texts. The dialog ignores back and
        // outside touches, so it is left only through the two buttons or the close action.
        AlertDialogHelper.create(context).setMessage(content)
                .setSecondButtonText(TextUtils.isEmpty(leftText)? "取消" : leftText)
                .setFirstButtonText(TextUtils.isEmpty(rightText)? "设置" : rightText)
                .setFirstButtonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null) callback.onResult(true);
                        if (isContactsPermission) {
                            PermissionTracker.trackPopupElement(context, false, true);
                        }

                        // The notification permission opens the notification settings page. Every
                        // other permission goes through launchPermissionSettings, which here
                        // receives no permission and request code -1.
                        if (NullSafeOps.safeStringEquals("android.permission.POST_NOTIFICATIONS", permission)) {
                            JsValue.openNotificationSettings(context);
                        } else {
                            PermissionSettingsHelper.this.launchPermissionSettings(null, -1);
                        }
                        // When the dialog is hosted by PermissionRequestActivity, that activity is
                        // closed after either choice.
                        if (activity instanceof PermissionRequestActivity) {
                            ActivityCloser.close(activity);
                        }
                    }
                }).setSecondButtonListener(onCancelListener).setCloseListener(onCancelListener)
                .setCancelable(false).setCanceledOnTouchOutside(false).show2();

        // The show event is tracked after show2 returns.
        if (isContactsPermission) {
            PermissionTracker.trackPopupElement(context, true, true);
        }
    }

    /**
     * Opens the system app-details screen via ACTION_APPLICATION_DETAILS_SETTINGS, with data of
     * the form "package:" followed by the app's package name. Any exception while starting is
     * logged and reported to the user with a toast.
     */
    public void openAppDetailSettings(String permission, int requestCode) {
        Application application = PddActivityThread.getApplication();
        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        putPermissionExtras(settingsIntent, permission);
        settingsIntent.setData(Uri.parse("package:" + NullSafeOps.safeGetPackageName(application)));
        try {
            if ((Object) application instanceof Activity) {
                ((Activity) (Object) application).startActivityForResult(settingsIntent, requestCode);
            } else {
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                IntentSender.startActivitySafe(application, settingsIntent);
            }
        } catch (Exception e) {
            Logger.e(TAG, "rom does not support go settings directly!");
            ToastUtils.showToast(application, ResourceStrings.getString(R.string.permission_can_not_go_settings));
        }
    }

}
