/*
 * Static helpers used across power monitoring for clocks, timestamps, battery and network state,
 * memory, device identity, and small parsing and formatting jobs. Most methods read system
 * services or app singletons on each call. The only mutable state is a cached last-update time;
 * the formatters are shared statics. Failures mostly fall back to defaults such as 0, false or a
 * fallback string rather than throwing. parseJsonArrayToMaps is the exception and declares
 * JSONException.
 */
package com.valdanor.pinduoduo.power_monitor.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.melvetor.android.common.useragent.UserAgentHelper;
import com.valdanor.pinduoduo.basekit.commonutil.AppUtils;
import com.valdanor.pinduoduo.basekit.util.StringUtil;
import com.valdanor.pinduoduo.bridge.BridgeConfig;
import com.valdanor.pinduoduo.power.base.util.PowerAbUtils;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.station.biztools.utils.IntentSender;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PowerUtils {

    /**
     * Local-time pattern that produces a 14-digit string, running from year down to second.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    private static final SimpleDateFormat hourFormat = new SimpleDateFormat("yyyyMMddHH");

    /**
     * Allows up to six fraction digits and drops trailing zeros, so 1.23456789 formats as
     * "1.234568" and 3.0 as "3".
     */
    private static final DecimalFormat df = new DecimalFormat("#.######");

    public static long getElapsedRealtimeSeconds() {
        // Elapsed realtime counts from boot and includes deep sleep. Integer division drops the
        // partial second, so 12,999 ms gives 12.
        return SystemClock.elapsedRealtime() / 1000;
    }

    public static long getElapsedRealtimeMillis() {
        return SystemClock.elapsedRealtime();
    }

    public static String getTimestampString() {
        try {
            return timeFormat.format(System.currentTimeMillis());
        } catch (Exception e) {
            // If formatting throws, this falls back to epoch seconds as text, which has a
            // different shape from the 14-digit form.
            return String.valueOf(System.currentTimeMillis() / 1000);
        }
    }

    public static boolean isBatteryCharging(Context context) {
        try {
            IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = IntentSender.registerReceiverSafe(context, null, iFilter, "com.valdanor.pinduoduo.power_monitor.utils.d_5", "a");
            if (batteryStatus == null) {
                return false;
            }
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            Logger.d("PowerUtils", "update newest battery status is %s ! ", status);
            // Only the CHARGING status counts. FULL or any other state returns false even while
            // plugged in, unlike BatteryUtils.isCharging, which checks the plug.
            return status == BatteryManager.BATTERY_STATUS_CHARGING;
        } catch (Throwable e) {
            Logger.e("PowerUtils", e);
        }
        return false;
    }

    public static boolean isAppForeground() {
        return AppUtils.isAppOnForeground(NewBaseApplication.getContext());
    }


    /**
     * Returns a (downstream, upstream) pair for the first connected or connecting network whose
     * type name equals txt, ignoring case, and that reports a positive bandwidth. Without
     * ACCESS_NETWORK_STATE, both values stay 0.
     */
    public static Pair<Long, Long> getNetworkBandwidth(Context context, String txt) {
        long downSteam = 0;
        long upSteam = 0;
        int permission = context.checkPermission(android.Manifest.permission.ACCESS_NETWORK_STATE, android.os.Process.myPid(), android.os.Process.myUid());
        if (permission == PackageManager.PERMISSION_GRANTED) {
            ConnectivityManager cm = (ConnectivityManager) NullSafeOps.safeGetSystemService(context, Context.CONNECTIVITY_SERVICE);
            Network[] networks = cm.getAllNetworks();
            for (Network network : networks) {
                NetworkInfo info = cm.getNetworkInfo(network);
                // Skips networks with no info, and networks that are neither connected nor
                // connecting.
                if (info == null || (!info.isConnected() && !info.isConnectedOrConnecting())) {
                    continue;
                }
                if (NullSafeOps.safeStringEqualsIgnoreCase(info.getTypeName(), txt)) {
                    NetworkCapabilities nc = cm.getNetworkCapabilities(network);
                    if (nc != null) {
                        // Link kbps is multiplied by 1024, so 10,000 kbps becomes 10,240,000. A
                        // matching network with both values 0 leaves them set, and the loop moves
                        // on.
                        downSteam = nc.getLinkDownstreamBandwidthKbps() * 1024L;
                        upSteam = nc.getLinkUpstreamBandwidthKbps() * 1024L;
                        if (downSteam > 0 || upSteam > 0) {
                            break;
                        }
                    }
                }
            }
        }
        return new Pair<>(downSteam, upSteam);
    }

    public static boolean isPowerFeatureEnabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        // Below Android 10 the feature is always off; otherwise PowerAbUtils.isSysThermalEnabled
        // decides.
        return PowerAbUtils.isSysThermalEnabled();
    }

    public static String formatDouble(double num) {
        return df.format(num);
    }

    /**
     * 将 JSON 数组字符串转换为 List<Map<String, Object>>
     * @param jsonArrayString 输入的 JSON 数组字符串
     * @return List<Map<String, Object>>
     * @throws JSONException 如果解析失败
     */
    public static List<Map<String, Object>> parseJsonArrayToMaps(String jsonArrayString) throws JSONException {
        // Only object elements are kept, and every value is stored in its string form via
        // optString. So [{"a":1},5] yields one map, {"a":"1"}, and nested objects become JSON
        // text. Input that is not a JSON array throws JSONException.
        List<Map<String, Object>> resultList = new ArrayList<>();

        // 解析整个JSON数组
        JSONArray jsonArray = new JSONArray(jsonArrayString);

        // 遍历JSON数组中的每个对象
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            if (jsonObject != null) {
                Map<String, Object> map = new HashMap<>();
                // 遍历JSON对象中的所有键
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // 直接使用Object类型来存储值
                    Object value = jsonObject.optString(key);
                    if (value != null) {
                        NullSafeOps.safeMapPut(map, key, value);
                    }
                }
                resultList.add(map);
            }
        }

        return resultList;
    }


    /**
     * 方法用于生成会话ID
     *
     * @return 返回前缀与UUID组成的最多32位字符串
     */
    public static String generateSessionId() {
        // A fixed prefix is added and the result is capped at 32 characters. If the UUID part is
        // 32 characters long, the 38-character string keeps the prefix plus the first 26 UUID
        // characters.
        String rawId = "hctrue" + StringUtil.get32UUID();
        return NullSafeOps.safeStringLength(rawId) > 32 ? SafeOperations.safeSubstringRange(rawId, 0, 32) : rawId;
    }

    /**
     * Cache for the package's last update time; 0 means it has not been loaded yet.
     */
    private static long appLastUpdateTime = 0;

    public static long getAppLastUpdateTime() {
        // While the value is 0, the lookup runs again on each call, so a failed lookup is retried
        // later. Once the value is nonzero, it is never refreshed.
        if (0 == appLastUpdateTime) {
            Context context = NewBaseApplication.getApplication().getApplicationContext();
            if (context != null) {
                try {
                    android.content.pm.PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    appLastUpdateTime = packageInfo.lastUpdateTime;
                } catch (Throwable e) {
                    Logger.e("PowerUtils", e);
                }
            }
        }
        return appLastUpdateTime;
    }

    public static int getDeviceTier() {
        if (!BridgeConfig.isTestServer()) {
            // Returns a fixed code chosen by test-server state, then local build, then profiling.
            // Local build wins when both flags are set.
            return AppBuildConfig.isLocalBuild ? 59 : AppBuildConfig.isProfiling ? 33 : 3;
        }
        return AppBuildConfig.isLocalBuild ? 44 : AppBuildConfig.isProfiling ? 20 : 1;
    }

    public static String getUserAgent() {
        String userAgent = "";

        try {
            userAgent = UserAgentHelper.getUserAgent();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If UserAgentHelper throws or returns empty, the fallback joins "android", the
        // manufacturer, the app version from PapmContext and the OS release with slashes.
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = "android/" + Build.MANUFACTURER + "/" + PapmContext.getInstance().getConfig().getAppVersion() + "/" + Build.VERSION.RELEASE;
        }

        return userAgent;
    }

    public static long getTotalMemory() {
        // Below API 16 this returns 0; otherwise it returns the device's total RAM in bytes, read
        // into a fresh MemoryInfo.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Logger.e("PowerUtils", "low Android version, can't get total memory");
            return 0;
        }

        ActivityManager am = (ActivityManager) NullSafeOps.safeGetSystemService(NewBaseApplication.getContext(), Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }

    public static long getAvailableMemory() {
        // Follows the same path as getTotalMemory but returns availMem, the RAM currently
        // available, in bytes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Logger.e("PowerUtils", "low Android version, can't get available memory");
            return 0;
        }

        ActivityManager am = (ActivityManager) NullSafeOps.safeGetSystemService(NewBaseApplication.getContext(), Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }
}
